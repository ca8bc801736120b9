/*
 * Robolectric tests for two list pages, the Twitter trends page and the YouTube most-popular page,
 * each put into the running MainActivity with replaceFragment. Each test first serves canned JSON
 * for the page's URLs, built by the trend, tweet and video helpers. hostAndLoad then launches the
 * app, swaps the page in and waits until that page's refresh spinner stops. The tests read row
 * columns to check order and number formatting, then tap rows: a trend fills the Tweets page's
 * search and moves the carousel, and a video starts a view intent.
 */
package com.obbero.sharedcode.rssreader;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterTrendFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import youtube.YouTubeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trend builds' pages, hosted in MainActivity's fragment_container since this
 * package's carousel does not hold them.
 */
public class TrendBuildsTest extends AppTest {

    /**
     * A null volume is concatenated as the literal null, so the JSON carries "tweet_volume":null,
     * which is the unmeasured case the first test expects to be dropped.
     */
    static String trend(String name, Integer volume) {
        return "{\"name\":\"" + name + "\",\"tweet_volume\":" + volume + "}";
    }

    /**
     * The date and the ESPNNBA handle are fixed; the text is pasted in unescaped, so it must hold
     * no quote or backslash.
     */
    static String tweet(String text) {
        return "{\"created_at\":\"Wed Dec 16 19:10:00 +0000 2026\",\"text\":\"" + text
                + "\",\"favorite_count\":1,\"user\":{\"screen_name\":\"ESPNNBA\"},\"entities\":{\"urls\":[]}}";
    }

    /**
     * viewCount is a JSON string rather than a number, and thumbnails is an empty object, so no
     * row has an image URL; the null drawable check relies on this.
     */
    static String video(String id, String title, String channel, String published, String views) {
        return "{\"id\":\"" + id + "\",\"snippet\":{\"publishedAt\":\"" + published + "\",\"title\":\"" + title
                + "\",\"channelTitle\":\"" + channel + "\",\"thumbnails\":{}},\"statistics\":{\"viewCount\":\""
                + views + "\"}}";
    }

    /** Hosts the page and waits for its list and for its refresh spinner to stop. */
    ListView hostAndLoad(ListFragment page) {
        launch();
        newsList();
        // launch and newsList run first so the activity exists before the page is swapped into its
        // fragment_container.
        activity.replaceFragment(page);
        // The f == page test keeps an earlier instance of the same fragment class from satisfying
        // the wait, and a stopped spinner marks the load as finished.
        return loaded(page.getClass(), f -> f == page
                && !((SwipeRefreshLayout) f.getView().findViewById(R.id.twitter_trend_swipe_container)).isRefreshing());
    }

    @Test
    public void trendsByVolumeWithoutUnmeasuredOnesAndTapSearchesThemOnTheTweetsPage() throws Exception {
        // Clears the static auth object so this page starts without one left over from an earlier
        // test.
        TwitterFragment.authObj = null;
        // Five trends, two with null volume. The rest sort by volume, highest first: 12345678
        // shows as 12.3M, 2000000 as 2M, and 48210 is truncated to 48K.
        serve("https://api.twitter.com/1.1/trends/place.json?id=23424977",
                "[{\"trends\":[" + trend("Quiet Trend", 48210) + "," + trend("Unmeasured", null) + "," + trend("Also Unmeasured", null) + ","
                        + trend("Zorblax Dunk", 12345678) + "," + trend("Two Million", 2000000) + "]}]");
        // The search at the end expects only the first tweet, whose text holds "Zorblax dunk"
        // while the typed trend reads "Zorblax Dunk".
        serve("https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=ESPNNBA",
                "[" + tweet("A Zorblax dunk tonight") + "," + tweet("Nothing to see") + "]");

        ListView list = hostAndLoad(new TwitterTrendFragment());
        assertEquals(Arrays.asList("1", "2", "3"), column(list, R.id.position));
        assertEquals(Arrays.asList("Zorblax Dunk", "Two Million", "Quiet Trend"), column(list, R.id.tvTitle));
        assertEquals(Arrays.asList("12.3M", "2M", "48K"), column(list, R.id.txtClicks));

        TwitterFragment tweets = fragment(TwitterFragment.class);
        waitFor(() -> tweets.getListAdapter() != null);
        // Keeps the adapter in use before the tap so the later wait can tell when a new load has
        // replaced it.
        ListAdapter timelines = tweets.getListAdapter();
        // Tapping the top trend copies its name into the static search box and moves the carousel
        // to item 1, the Tweets page.
        row(list, 0).performClick();
        assertEquals("Zorblax Dunk", TwitterFragment.actvSearch.getText().toString());
        assertEquals(1, MainActivity.carouselPager.getCurrentItem());

        tweets.loadTweets(); // the Tweets page's next load, as its pull to refresh starts it
        waitFor(() -> tweets.getListAdapter() != timelines);
        assertEquals(Collections.singletonList("A Zorblax dunk tonight"), column(tweets.getListView(), R.id.tvTitle));
    }

    @Test
    public void youTubeListsTheMostPopularVideosAndTapOpensTheVideo() throws Exception {
        // 73 hours rather than 72, so the age is past three whole days and reads "3 days ago".
        String threeDaysAgo = ago("yyyy-MM-dd'T'HH:mm:ss'Z'", Duration.ofHours(73));
        // The view counts show how they are formatted: 1234567 gives 1.2M, 999 stays 999, and
        // 3000000000, beyond the int range, is expected to give an empty string.
        serve("https://www.googleapis.com/youtube/v3/videos?chart=mostPopular",
                "{\"items\":[" + video("vid1", "First Video", "Hoops Daily", threeDaysAgo, "1234567") + ","
                        + video("vid2", "Second Video", "Kitchen Club", threeDaysAgo, "999") + ","
                        + video("vid3", "Third Video", "Big Channel", threeDaysAgo, "3000000000") + "]}");

        ListView list = hostAndLoad(new YouTubeFragment());
        assertEquals(Arrays.asList("First Video", "Second Video", "Third Video"), column(list, R.id.tvTitle));
        assertEquals(Arrays.asList("Hoops Daily", "Kitchen Club", "Big Channel"), column(list, R.id.user_name));
        assertEquals(Arrays.asList("3 days ago", "3 days ago", "3 days ago"), column(list, R.id.date));
        assertEquals(Arrays.asList("1.2M", "999", ""), column(list, R.id.likes));
        assertNull(((ImageView) row(list, 0).findViewById(R.id.twitter_image)).getDrawable());

        // A list on a second screen leaves this one's rows to this screen.
        YouTubeFragment other = new YouTubeFragment();
        Robolectric.buildActivity(MainActivity.class).setup().get().replaceFragment(other);
        waitFor(() -> other.getListAdapter() != null);
        // The row's context must still be the first activity, not the second one built just above.
        assertSame(activity, row(list, 1).getContext());
        row(list, 1).performClick();
        // Tapping the second row starts a view intent whose data is the vnd.youtube scheme
        // followed by that video's id.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("vnd.youtube:vid2", open.getDataString());
    }
}
