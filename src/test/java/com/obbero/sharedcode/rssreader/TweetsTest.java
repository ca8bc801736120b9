/*
 * Robolectric tests for the sport spinner, the merged Tweets page, the Trending page and the rules
 * behind them: SharedService.formatNumber and the two comparators. The Trending page is backed by
 * the trendingV2 node of the in-memory Firebase database. Tests serve canned feed and timeline
 * responses, or seed trendingV2 through record, then launch the activity, move the carousel and
 * read row columns. Taps on the Tweets page write to trendingV2 and the Trending page reads them
 * back, so one test follows a tweet from tap to trending row. Some tests set static state, such as
 * the default zone and locale or MainActivity.packageName, before the code under test reads it.
 */
package com.obbero.sharedcode.rssreader;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.TrendingFragment;
import com.obbero.sharedcode.rssreader.fragments.WebViewFragment;
import com.obbero.sharedcode.rssreader.schema.TrendingObj;
import com.obbero.sharedcode.rssreader.shared.SharedService;
import com.obbero.sharedcode.rssreader.twitterstream.Trend;
import com.obbero.sharedcode.rssreader.twitterstream.TrendingTweetComparator;
import com.obbero.sharedcode.rssreader.twitterstream.Tweet;
import com.obbero.sharedcode.rssreader.twitterstream.TweetComparator;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.web.WebReplacement;

import static java.time.Duration.ofHours;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The sport spinner, the Tweets page, the Trending page and the rules they rest on. */
public class TweetsTest extends AppTest {

    /**
     * Each handle's timeline URL is this prefix with the screen name appended.
     */
    static final String TIMELINE = "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=";

    /** One timeline tweet, created hours ago, with an optional link. */
    static String tweet(String handle, String text, String link, int favs, int hours) {
        // The link, when present, is appended to the text after a space and also listed in
        // entities.urls. The page shows the text up to the link, which is why "Lakers win " keeps
        // its trailing space.
        return "{\"created_at\":\"" + ago("EEE MMM dd HH:mm:ss Z yyyy", ofHours(hours)) + "\",\"text\":\"" + text
                + (link == null ? "" : " " + link) + "\",\"favorite_count\":" + favs + ",\"user\":{\"screen_name\":\""
                + handle + "\"},\"entities\":{\"urls\":[" + (link == null ? "" : "{\"url\":\"" + link + "\"}") + "]}}";
    }

    /** A trendingV2 entry as a click writes it. */
    static void record(String title, String link, int clicks, int hours) {
        // Writes the entry through toMap under trendingV2/<title>, so the title becomes the node
        // key.
        TrendingObj o = new TrendingObj();
        o.title = title;
        o.link = link;
        o.clicks = clicks;
        o.date = ago(PATTERN, ofHours(hours));
        // The L suffix makes the product long: 30 hours gives 108000000 ms, and the timestamp then
        // sits 30 hours before now.
        o.timestamp = System.currentTimeMillis() - hours * 3600000L;
        FirebaseDatabase.getInstance().getReference("trendingV2").child(title).setValue(o.toMap());
    }

    @Test
    public void sportSpinnerReloadsNewsAndTweetsFromTheChosenSport() throws Exception {
        // The NFL feed is served alongside the ESPN one so that switching sports has something new
        // to show.
        serve("https://www.espn.com/espn/rss/nfl/news", rss(new String[]{"Quarterback signs extension",
                "https://www.espn.com/nfl/story/1", "d", ago("EEE, dd MMM yyyy HH:mm:ss Z", ofHours(1))}));
        serve(ESPN, rss(new String[]{"Lakers top Nuggets",
                "https://www.espn.com/nba/story/1", "d", ago("EEE, dd MMM yyyy HH:mm:ss Z", ofHours(1))}));
        launch();
        newsList();
        // Waits for the default sport's tweets to appear first, so the later checks see a real
        // switch rather than a first load.
        waitFor(() -> column(page(TwitterFragment.class), R.id.user_name).contains("@ESPNNBA"));

        // Index 0 is NFL, as the assert below the waits confirms; index 2 later brings the NBA
        // sources back.
        spinner(R.id.sport_spinner).setSelection(0);
        waitFor(() -> column(newsList(), R.id.tvTitle).equals(Arrays.asList("Quarterback signs extension")));
        // The handles are compared as sets, so neither row order nor repeated handles affect the
        // wait.
        waitFor(() -> new HashSet<>(column(page(TwitterFragment.class), R.id.user_name))
                .equals(new HashSet<>(Arrays.asList("@RotoWorld_FB", "@MatthewBerryTMR", "@ESPNNFL"))));
        assertEquals("NFL", ((SpinnerItem) spinner(R.id.sport_spinner).getSelectedItem()).getText());

        spinner(R.id.sport_spinner).setSelection(2);
        waitFor(() -> column(newsList(), R.id.tvTitle).contains("Lakers top Nuggets"));
        waitFor(() -> column(page(TwitterFragment.class), R.id.user_name).contains("@ESPNNBA"));
        // Both checks make sure the old sport's rows were replaced rather than added to.
        assertFalse(column(newsList(), R.id.tvTitle).contains("Quarterback signs extension"));
        assertFalse(column(page(TwitterFragment.class), R.id.user_name).contains("@ESPNNFL"));
    }

    @Test
    public void tweetsPageMergesTimelinesAndTapOpensTheLinkAndRecordsIt() throws Exception {
        // Outside UTC and the US zones, on a French device: the tweets are ordered and a tweet's
        // trending date must still read back.
        TimeZone zone = TimeZone.getDefault();
        Locale device = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Locale.setDefault(Locale.FRANCE);
        try {
            // Favourites and ages are 50 at 2h and 10 at 1h for ESPNNBA, 5000 at 4h for SLAMonline
            // and 300 at 6h for Rotoworld_BK. Per hour that is 1250, 50, 25 and 10, which matches
            // the expected order.
            serve(TIMELINE + "ESPNNBA", "[" + tweet("ESPNNBA", "Lakers win", "https://t.co/abcdefghij", 50, 2) + ","
                    + tweet("ESPNNBA", "Who wins tonight?", null, 10, 1) + "]");
            serve(TIMELINE + "SLAMonline", "[" + tweet("SLAMonline", "Top dunks", "https://t.co/0123456789", 5000, 4) + "]");
            // An empty timeline adds no rows and must not stop the others from merging.
            serve(TIMELINE + "CBSSportsNBA", "[]");
            // The &amp; entity is expected to show as a plain ampersand.
            serve(TIMELINE + "Rotoworld_BK", "[" + tweet("Rotoworld_BK", "Injury &amp; notes", null, 300, 6) + "]");
            launch();
            MainActivity.carouselPager.setCurrentItem(1);
            ListView tweets = page(TwitterFragment.class);

            // Merged, most favourited first; text up to the link, relative date.
            assertEquals(Arrays.asList("@SLAMonline", "@Rotoworld_BK", "@ESPNNBA", "@ESPNNBA"), column(tweets, R.id.user_name));
            assertEquals(Arrays.asList("Top dunks ", "Injury & notes", "Lakers win ", "Who wins tonight?"), column(tweets, R.id.tvTitle));
            assertEquals(Arrays.asList("4 hours ago", "6 hours ago", "2 hours ago", "1 hour ago"), column(tweets, R.id.date));

            // Row 3 has no link, so a tap opens no web page and the carousel stays visible.
            row(tweets, 3).performClick();
            idle();
            assertEquals(View.VISIBLE, MainActivity.carouselPager.getVisibility());
            assertNull(fragment(WebViewFragment.class));

            // Row 2 carries a link: the tap opens it in WebViewFragment and hides the carousel.
            row(tweets, 2).performClick();
            waitFor(() -> fragment(WebViewFragment.class) != null);
            assertEquals(View.GONE, MainActivity.carouselPager.getVisibility());
            assertEquals("https://t.co/abcdefghij", WebViewFragment.getFeed());

            activity.onBackPressed();
            MainActivity.carouselPager.setCurrentItem(2);
            waitFor(() -> db("trendingV2") != null);
            // The recorded timestamp must equal the tweet's creation time two hours ago, within a
            // minute, and not the time of the tap. Under the Berlin zone and French locale this
            // shows the stored date reads back. The node key keeps the trailing space from the
            // shown text.
            assertEquals(System.currentTimeMillis() - 2 * 3600000.0, ((Number) db("trendingV2/Lakers win /timestamp")).doubleValue(), 60000);
            pull(R.id.swipe_container);
            ListView trending = page(TrendingFragment.class);
            assertEquals("Lakers win", text(row(trending, 0), R.id.tvTitle).trim());
            assertEquals("@ESPNNBA", text(row(trending, 0), R.id.txtSource));
            assertEquals("2 hours ago", text(row(trending, 0), R.id.txtDate));
            // The single tap counts as one click.
            assertEquals("1 ♡", text(row(trending, 0), R.id.txtClicks));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(device);
        }
    }

    @Test
    public void trendingPageListsMostClickedFirstAndTapOpensAndCounts() throws Exception {
        // Clicks and ages are 2 at 3h, 7 at 1h and 1 at 30h. The order goes by clicks, the source
        // is the link's host without www, and 30 hours reads "1 day ago".
        record("Story A", "https://www.espn.com/nba/story/a", 2, 3);
        record("Story B", "https://sports.yahoo.com/nba/b", 7, 1);
        record("Old story", "https://www.cbssports.com/nba/old", 1, 30);
        launch();
        MainActivity.carouselPager.setCurrentItem(2);
        ListView trending = page(TrendingFragment.class);
        assertEquals(Arrays.asList("Story B", "Story A", "Old story"), column(trending, R.id.tvTitle));
        assertEquals(Arrays.asList("sports.yahoo.com", "espn.com", "cbssports.com"), column(trending, R.id.txtSource));
        assertEquals(Arrays.asList("1 hour ago", "3 hours ago", "1 day ago"), column(trending, R.id.txtDate));
        assertEquals(Arrays.asList("7 ♡", "2 ♡", "1 ♡"), column(trending, R.id.txtClicks));

        // On "24 hours" a tap opens the link and counts the click; the click prunes entries older
        // than a day; pulling shows it.
        trending.performItemClick(row(trending, 1), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.espn.com/nba/story/a", open.getDataString());
        waitFor(() -> db("trendingV2/Old story") == null);
        pull(R.id.swipe_container);
        waitFor(() -> column(page(TrendingFragment.class), R.id.txtClicks).equals(Arrays.asList("7 ♡", "3 ♡")));

        // "All Time" reloads; for this package (its name holds "news") it still reads trendingV2,
        // and a tap there opens the link without counting.
        record("Story E", "https://www.espn.com/nba/story/e", 9, 1);
        // Index 1 is "All Time". Story E's 9 clicks put it first, and the pruned Old story stays
        // gone.
        spinner(R.id.trendingSpinner).setSelection(1);
        waitFor(() -> column(page(TrendingFragment.class), R.id.tvTitle).equals(Arrays.asList("Story E", "Story B", "Story A")));
        trending = page(TrendingFragment.class);
        trending.performItemClick(row(trending, 1), 1, 1);
        assertEquals("https://sports.yahoo.com/nba/b", shadowOf(activity).getNextStartedActivity().getDataString());
        idle();
        // Still 7 after the tap, so "All Time" opens links without counting.
        assertEquals(7L, db("trendingV2/Story B/clicks"));

        // The choice outlives a page switch.
        MainActivity.carouselPager.setCurrentItem(0);
        idle();
        MainActivity.carouselPager.setCurrentItem(2);
        idle();
        assertEquals("All Time", ((SpinnerItem) spinner(R.id.trendingSpinner).getSelectedItem()).getText());
        assertEquals(Arrays.asList("Story E", "Story B", "Story A"), column(page(TrendingFragment.class), R.id.tvTitle));

        // Leaving before a read answers.
        fragment(TrendingFragment.class).loadTrending();
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void formatNumberTruncatesToKAndMillions() {
        List<String> out = new java.util.ArrayList<>();
        // Chosen around the unit boundaries to show truncation rather than rounding: 999999 gives
        // 999K, 9999999 gives 9.9M and 2345678 gives 2.3M.
        for (int n : new int[]{999, 1000, 999999, 1000000, 2345678, 9999999, 10000000, 12345678})
            out.add(SharedService.formatNumber(n, ""));
        assertEquals(Arrays.asList("999", "1K", "999K", "1M", "2.3M", "9.9M", "10M", "12.3M"), out);
        // 1500 truncates to 1K and the suffix is appended unchanged.
        assertEquals("1K views", SharedService.formatNumber(1500, " views"));
    }

    @Test
    public void tweetsSurviveAMissingTimelineAndTwoLoadsAtOnceAndSearchTheWholeTypedText() throws Exception {
        serve(TIMELINE + "ESPNNBA", "[" + tweet("ESPNNBA", "Lakers & Nuggets tip off", null, 50, 2) + ","
                + tweet("ESPNNBA", "Lakers win", null, 10, 1) + "]");
        serve(TIMELINE + "SLAMonline", "[" + tweet("SLAMonline", "Top dunks", null, 5000, 4) + "]");
        serve(TIMELINE + "Rotoworld_BK", "[]");
        // Deleting the stored response leaves the CBSSportsNBA timeline with no answer, and the
        // other timelines must still be shown.
        WebReplacement.fileFor(new URL(TIMELINE + "CBSSportsNBA")).delete();
        launch();
        MainActivity.carouselPager.setCurrentItem(1);
        // By favourites per hour: 5000/4 is 1250, 50/2 is 25 and 10/1 is 10.
        List<String> all = Arrays.asList("Top dunks", "Lakers & Nuggets tip off", "Lakers win");
        assertEquals(all, column(page(TwitterFragment.class), R.id.tvTitle));

        // A pull while the last load is still fetching.
        fragment(TwitterFragment.class).loadTweets();
        fragment(TwitterFragment.class).loadTweets();
        idle();
        assertEquals(all, column(page(TwitterFragment.class), R.id.tvTitle));

        // After the process restarts, the page still searches, and with the whole typed text.
        ReflectionHelpers.setStaticField(TwitterFragment.class, "fragmentType", null);
        controller.recreate();
        activity = controller.get();
        page(TwitterFragment.class);
        // The typed text holds an ampersand and spaces. Only the tweet containing the whole phrase
        // may remain, not "Lakers win", which shares just the first word.
        TwitterFragment.actvSearch.setText("Lakers & Nuggets");
        fragment(TwitterFragment.class).loadTweets();
        waitFor(() -> column(page(TwitterFragment.class), R.id.tvTitle).equals(Arrays.asList("Lakers & Nuggets tip off")));
    }

    @Test
    public void tweetComparatorsRankFavouritesPerAgeWithTheUndatedFirstAndEqualsEqual() {
        // The comparator's behaviour depends on this package name, so it is set before comparing.
        MainActivity.packageName = RuntimeEnvironment.getApplication().getPackageName();
        Gson gson = new Gson();
        Tweet dated = gson.fromJson(tweet("a", "x", null, 5, 1), Tweet.class);
        Tweet undated = gson.fromJson("{\"text\":\"y\",\"favorite_count\":900}", Tweet.class);
        Tweet garbled = gson.fromJson("{\"created_at\":\"yesterday\",\"text\":\"z\",\"favorite_count\":1}", Tweet.class);
        TweetComparator c = new TweetComparator();
        // The tweet with no date is ranked first despite its 900 favourites.
        assertEquals(-1, c.compare(undated, dated));
        // A date that cannot be parsed compares equal in both directions.
        assertEquals(0, c.compare(garbled, dated));
        assertEquals(0, c.compare(dated, garbled));
        // 100 in the last hour beat 300 over ten hours.
        Tweet fresh = gson.fromJson(tweet("b", "x", null, 100, 1), Tweet.class);
        // 100 favourites in one hour is 100 per hour, against 300 over ten hours at 30 per hour,
        // so the fresh tweet comes first.
        assertEquals(-1, c.compare(fresh, gson.fromJson(tweet("c", "x", null, 300, 10), Tweet.class)));

        MainActivity.packageName = "com.obbero.twittertrends";
        // Under this package name, tweets with equal favourites compare equal even though their
        // ages differ.
        assertEquals(0, c.compare(fresh, gson.fromJson(tweet("d", "y", null, 100, 5), Tweet.class)));
        Trend trend = gson.fromJson("{\"name\":\"a\",\"tweet_volume\":5}", Trend.class);
        // Trends with the same volume compare equal whatever their names.
        assertEquals(0, new TrendingTweetComparator().compare(trend, gson.fromJson("{\"name\":\"b\",\"tweet_volume\":5}", Trend.class)));
    }
}
