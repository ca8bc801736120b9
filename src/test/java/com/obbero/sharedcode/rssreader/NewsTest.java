/*
 * Drives the News page and its drawer with generated feeds. It checks which items are shown and in
 * what order, what a tap opens and records in the database, and how source toggles, search and a
 * typed feed address change the list. Tests at the end pin the relative date text, the date
 * comparator and the source name taken from a link. Helpers wait for the swipe refresh to stop,
 * toggle the drawer from the toolbar, type text followed by an Enter press, and tap a row by its
 * title.
 */
package com.obbero.sharedcode.rssreader;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.FirebaseDatabase;
import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;
import com.obbero.sharedcode.rssreader.rss.CustomComparator;
import com.obbero.sharedcode.rssreader.rss.RSSItem;
import com.obbero.sharedcode.rssreader.shared.SharedService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static java.time.Duration.ofMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The News page, opening a story, the drawer's sources, search and custom feed. */
public class NewsTest extends AppTest {

    /** The News page once its current load has finished. */
    ListView loaded() {
        // The page counts as loaded when its swipe-refresh indicator stops, so every caller waits
        // for the load in progress.
        return loaded(NewsFragment.class, f -> !((SwipeRefreshLayout) f.getView().findViewById(R.id.news_swipe_refresh)).isRefreshing());
    }

    List<String> titles() {
        return column(loaded(), R.id.tvTitle);
    }

    /** The toolbar's drawer button. */
    void toggleDrawer() {
        // The drawer button is reported as the menu item android.R.id.home.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames();
    }

    /** Text plus Enter, as the keyboard delivers it to a single-line field. */
    void enter(TextView field, String text) {
        // Both the down and the up event for Enter are sent, as a real key press gives, so a
        // handler reacting to either one fires.
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        frames();
    }

    void tap(ListView list, String title) {
        // The title must be on screen; otherwise indexOf gives -1.
        int i = column(list, R.id.tvTitle).indexOf(title);
        list.performItemClick(row(list, i), i, i);
        // idle runs pending work, so the click's effects are in place before the caller's checks.
        idle();
    }

    @Test
    public void newsPageDropsUntitledFutureRepeatedAndListedHostsAndShowsNewestFirst() throws Exception {
        String e = "https://www.espn.com/nba/story/";
        // Minutes ago are 4330 for the signing, 185 and 184 for the two items sharing a title, and
        // -20 for the future one. Of the ten items only three should survive. The dropped ones are
        // the untitled item (its title element is removed below), the empty and blank titles, the
        // future item, the two on listed hosts and the repeated title. The description check
        // further down proves the first-listed 185-minute copy is the one kept.
        feeds(rss(item("Bucks sign a guard", e + "1", "Signing", 3 * 24 * 60 + 10),
                item("Lakers rally past Suns", e + "2", "Full recap of the comeback", 3 * 60 + 5),
                item("Lakers rally past Suns", e + "3", "Repeat", 3 * 60 + 4),
                item("@", e + "4", "Untitled", 50),
                item("", e + "11", "Empty title", 40),
                item(" ", e + "12", "Blank title", 45),
                item("Tip-off preview", e + "5", "Future", -20),
                item("Streaming picks", "https://decider.com/6", "Listed host", 60),
                item("Courtside gossip", "https://pagesix.com/7", "Listed host", 70),
                item("Celtics win at the buzzer", e + "8", "Late three", 30))
                .replace("<title>@</title>", ""), rss());
        // This extra feed is served, yet its item must not appear on the page.
        serve("https://www.slamonline.com/feed/", rss(item("SLAM exclusive", "https://www.slamonline.com/9", "Off", 10)));
        launch();

        ListView list = loaded();
        // Newest first: 30 minutes, then 185, then 4330.
        assertEquals(Arrays.asList("Celtics win at the buzzer", "Lakers rally past Suns", "Bucks sign a guard"), titles());
        // subList(1, 3) takes rows 1 and 2; 185 minutes shows as 3 hours and 4330 minutes as 3
        // days, both rounded down.
        assertEquals(Arrays.asList("3 hours ago", "3 days ago"), column(list, R.id.txtDate).subList(1, 3));
        assertEquals(Collections.nCopies(3, "espn.com"), column(list, R.id.txtSource));
        ImageView logo = row(list, 1).findViewById(R.id.story_image);
        // The row's image must be created from the source's drawable resource.
        assertEquals(R.drawable.espn, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // The arrow shows the description, the other arrow hides it again.
        frames();
        list.getChildAt(1).findViewById(R.id.white_arrow_down).performClick();
        frames();
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.tvDescription).getVisibility());
        assertEquals("Full recap of the comeback", text(list.getChildAt(1), R.id.tvDescription));
        list.getChildAt(1).findViewById(R.id.collapseIb).performClick();
        frames();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvDescription).getVisibility());

        // A tap while a refresh is still reading opens the story shown in that row.
        serve(ESPN, rss(item("Trade deadline deal done", e + "10", "Breaking", 5)));
        // loadStories is private, hence the reflective call; the sleep gives the new load time to
        // begin while the list still shows the old rows.
        ReflectionHelpers.callInstanceMethod(fragment(NewsFragment.class), "loadStories");
        Thread.sleep(500);
        list.performItemClick(row(list, 0), 0, 0);
        // The tap must open the story the tapped row displayed, not one from the feed being read.
        assertEquals(e + "8", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Collections.singletonList("Trade deadline deal done"), titles());

        // Pull to refresh reloads.
        pull(R.id.news_swipe_refresh);
        // After a pull the list still holds the single new story, so the reload replaced rows
        // rather than adding them.
        assertEquals(Collections.singletonList("Trade deadline deal done"), titles());
    }

    @Test
    public void tappingStoryOpensItsLinkCountsClicksAndShowsInterstitialOnSecondClick() throws Exception {
        // The title mixes ., $, [, ], # and /, none of which a Firebase database key may contain.
        String t = "Mr. Big signs $5M [max] deal #NBA 1/2", a = "https://www.espn.com/nba/story/a", date = ago(PATTERN, ofMinutes(60));
        SimpleDateFormat cet = new SimpleDateFormat(PATTERN, Locale.US);
        cet.setTimeZone(TimeZone.getTimeZone("CET"));
        feeds(rss(new String[]{t, a, "A", date},
                item("Nets trade", "https://www.espn.com/nba/story/b", "B", 120),
                new String[]{"Berlin game", "https://www.espn.com/nba/story/c", "C", cet.format(new Date(System.currentTimeMillis() - 9000000))},
                item("No link here", "-", "D", 180)).replace("<link>-</link>", ""), rss());
        // The flag is static, so it is cleared before launch in case another test left it set.
        MainActivity.isInterstitialDismiss = false;
        launch();
        ListView list = loaded();
        // The expected key is the title with those characters dropped, so "1/2" becomes "12" and
        // "$5M" becomes "5M".
        String key = "trendingV2/Mr Big signs 5M max deal NBA 12";

        tap(list, t);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(a, open.getDataString());
        assertEquals(1L, ((Map<?, ?>) db(key)).get("clicks"));
        SimpleDateFormat f = new SimpleDateFormat(PATTERN, Locale.US);
        // The stored timestamp is the item's pubDate parsed with PATTERN, not the time of the
        // click.
        assertEquals(f.parse(date).getTime(), ((Map<?, ?>) db(key)).get("timestamp"));
        assertTrue(((Map<?, ?>) db("allTime")).containsKey("Mr Big signs 5M max deal NBA 12"));
        assertFalse(MainActivity.isInterstitialDismiss);

        // The same link twice in a row counts once; the second click shows the interstitial.
        tap(list, t);
        assertEquals(1L, ((Map<?, ?>) db(key)).get("clicks"));
        // A second tap on the same link leaves clicks at 1 and shows the interstitial, which sets
        // the flag.
        assertTrue(MainActivity.isInterstitialDismiss);

        // A, B, A counts A twice.
        tap(list, "Nets trade");
        tap(list, t);
        assertEquals(2L, ((Map<?, ?>) db(key)).get("clicks"));

        // A date in a zone that Date can't read still opens and counts; a story without a link
        // is listed and opens nothing.
        tap(list, "Berlin game");
        // 9,000,000 ms is two and a half hours before now, written with the CET zone.
        assertEquals("https://www.espn.com/nba/story/c", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(((Map<?, ?>) db("allTime")).containsKey("Berlin game"));
        // Clearing the started intents ensures the null check below sees only what the linkless
        // tap started.
        shadowOf(activity).clearNextStartedActivities();
        tap(list, "No link here");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fullAllTimeListAdmitsOnlyStoriesBeatingItsLowestAndDropsThatOne() throws Exception {
        feeds(rss(item("Hot story", "https://www.espn.com/hot", "H", 60),
                item("Cold story", "https://www.espn.com/cold", "C", 90)), rss());
        launch();
        ListView list = loaded();
        // A full list, one over TRENDING_COUNT, clicks 2 upwards.
        for (int i = 0; i <= MainActivity.TRENDING_COUNT; i++)
            FirebaseDatabase.getInstance().getReference("allTime/Seed " + i).setValue(Map.of("title", "Seed " + i, "clicks", i + 2));
        // The seeds run from Seed 0 with 2 clicks up to Seed TRENDING_COUNT with TRENDING_COUNT +
        // 2, so 2 is the lowest. Hot story already has 4 clicks in trendingV2, so its tap brings
        // it to 5.
        FirebaseDatabase.getInstance().getReference("trendingV2/Hot story")
                .setValue(Map.of("title", "Hot story", "clicks", 4, "timestamp", System.currentTimeMillis()));

        // Cold story's first tap gives it 1 click, which does not beat the lowest 2, so it stays
        // out of allTime.
        tap(list, "Cold story");
        assertFalse(((Map<?, ?>) db("allTime")).containsKey("Cold story"));
        tap(list, "Hot story");
        Map<?, ?> allTime = (Map<?, ?>) db("allTime");
        // Hot story at 5 beats Seed 0's 2, so it enters, Seed 0 is removed and the size stays at
        // TRENDING_COUNT + 1.
        assertEquals(5L, ((Map<?, ?>) allTime.get("Hot story")).get("clicks"));
        assertFalse(allTime.containsKey("Seed 0"));
        assertEquals(MainActivity.TRENDING_COUNT + 1, allTime.size());
    }

    @Test
    public void uncheckedSourceIsLeftOutAfterDrawerClosesAndTappingSourceNameLoadsThatFeed() throws Exception {
        feeds(rss(item("ESPN story", "https://www.espn.com/s", "E", 60)),
                rss(item("Yahoo story", "https://sports.yahoo.com/s", "Y", 90)));
        launch();
        // Both feeds contribute, and the 60-minute story comes before the 90-minute one.
        assertEquals(Arrays.asList("ESPN story", "Yahoo story"), titles());

        toggleDrawer();
        assertTrue(MainActivity.navDrawer.isDrawerOpen(MainActivity.drawerLV));
        View espnBox = drawerRow("ESPN").findViewById(R.id.storyCheckBox);
        assertTrue(((android.widget.CheckBox) espnBox).isChecked());
        // Unchecking is saved at once: the source's id "1" leaves the string set stored under
        // "set" in "selectedSources".
        espnBox.performClick();
        assertFalse(activity.getSharedPreferences("selectedSources", Context.MODE_PRIVATE)
                .getStringSet("set", null).contains("1"));
        // The list changes only once the drawer closes, and then shows just the other feed.
        toggleDrawer();
        assertFalse(MainActivity.navDrawer.isDrawerOpen(MainActivity.drawerLV));
        assertEquals(Collections.singletonList("Yahoo story"), titles());

        toggleDrawer();
        // Tapping the source name rather than its box loads that feed alone and closes the drawer.
        drawerRow("ESPN").findViewById(R.id.drawer_item).performClick();
        frames();
        assertFalse(MainActivity.navDrawer.isDrawerOpen(MainActivity.drawerLV));
        assertEquals(Collections.singletonList("ESPN story"), titles());
    }

    @Test
    public void searchRowListsOnlyMatchingStoriesAndToastsWhenNone() throws Exception {
        feeds(rss(item("Lakers rally past Suns", "https://www.espn.com/1", "LeBron scores 30", 60),
                item("Celtics win late", "https://www.espn.com/2", "Tatum hits the three", 90)),
                rss(item("Heat top Knicks", "https://sports.yahoo.com/3", "Miami again", 120)));
        launch();
        assertEquals(3, titles().size());

        toggleDrawer();
        // Drawer row 0 holds the search field. "TATUM" is upper case and appears only in a
        // description, so the match ignores case and covers descriptions.
        enter(row(MainActivity.drawerLV, 0).findViewById(R.id.actvSearch), "TATUM");
        assertFalse(MainActivity.navDrawer.isDrawerOpen(MainActivity.drawerLV));
        assertEquals(Collections.singletonList("Celtics win late"), titles());

        toggleDrawer();
        enter(row(MainActivity.drawerLV, 0).findViewById(R.id.actvSearch), "curling");
        assertEquals(0, loaded().getAdapter().getCount());
        // With no match the list is emptied and a toast says so.
        assertEquals("No stories found...", ShadowToast.getTextOfLatestToast());

        // The screen closes while such a search is loading.
        NewsFragment.searchStr = "curling";
        ReflectionHelpers.callInstanceMethod(fragment(NewsFragment.class), "loadStories");
        controller.pause().stop().destroy();
        // This part has no assertion: it passes when the load ending after destroy throws nothing.
        idle();
    }

    @Test
    public void customRowLoadsTheTypedFeed() throws Exception {
        feeds(rss(item("ESPN story", "https://www.espn.com/s", "E", 60)), rss());
        serve("https://hoops.example.org/rss.xml", rss(item("Custom story", "https://hoops.example.org/1", "C", 30)));
        launch();
        assertEquals(Collections.singletonList("ESPN story"), titles());

        toggleDrawer();
        View custom = drawerRow("Custom").findViewById(R.id.custom_searchbar_container);
        assertEquals(View.VISIBLE, custom.getVisibility());
        // Entering the address in the custom row's field swaps the list for that feed's story and
        // closes the drawer.
        enter(custom.findViewById(R.id.actvSearch), "https://hoops.example.org/rss.xml");
        assertFalse(MainActivity.navDrawer.isDrawerOpen(MainActivity.drawerLV));
        assertEquals(Collections.singletonList("Custom story"), titles());
    }

    @Test
    public void formatDateGivesRelativeTextAndMarksFutureDates() {
        // For future dates, -5 minutes still reads "Just now" but -15 reads "In future", so a
        // small clock difference is tolerated.
        assertEquals("Just now", SharedService.formatDate(ago(PATTERN, ofMinutes(-5)), PATTERN));
        assertEquals("In future", SharedService.formatDate(ago(PATTERN, ofMinutes(-15)), PATTERN));
        assertEquals("In future", SharedService.formatDate(ago(PATTERN, ofMinutes(-125)), PATTERN));
        assertEquals("5 minutes ago", SharedService.formatDate(ago(PATTERN, ofMinutes(5)), PATTERN));
        // 90 minutes gives "1 hour ago", so hours are rounded down.
        assertEquals("1 hour ago", SharedService.formatDate(ago(PATTERN, ofMinutes(90)), PATTERN));
        // The extra minute keeps each value past its boundary, so 301 minutes reads as 5 hours and
        // 1441 as 1 day.
        assertEquals("5 hours ago", SharedService.formatDate(ago(PATTERN, ofMinutes(5 * 60 + 1)), PATTERN));
        assertEquals("1 day ago", SharedService.formatDate(ago(PATTERN, ofMinutes(24 * 60 + 1)), PATTERN));
        assertEquals("30 days ago", SharedService.formatDate(ago(PATTERN, ofMinutes(30 * 24 * 60 + 1)), PATTERN));
        String old = ago(PATTERN, ofMinutes(40 * 24 * 60));
        // At 40 days old, past the relative range, the date is shown as month, day and time in the
        // default locale and zone.
        assertEquals(new SimpleDateFormat("MMM d  h:mm a").format(new Date(old)), SharedService.formatDate(old, PATTERN));
        // Text PATTERN can't parse, and null, both give an empty string.
        assertEquals("", SharedService.formatDate("yesterday", PATTERN));
        assertEquals("", SharedService.formatDate(null, PATTERN));
    }

    @Test
    public void feedDatesReadInEnglishOnAFrenchDeviceAndTheOrderAgreesBothWays() throws Exception {
        Locale device = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            feeds(rss(item("Older story", "https://www.espn.com/1", "O", 120),
                    item("Newer story", "https://www.espn.com/2", "N", 30)), rss());
            launch();
            // Month and day names in the feed stay English, so parsing must not follow the French
            // default.
            assertEquals(Arrays.asList("Newer story", "Older story"), titles());
            assertEquals(Arrays.asList("30 minutes ago", "2 hours ago"), column(loaded(), R.id.txtDate));
            assertTrue(SharedService.isLast6Hours(ago(PATTERN, ofMinutes(60))));
        } finally {
            Locale.setDefault(device);
        }
        RSSItem a = new RSSItem(), b = new RSSItem(), undated = new RSSItem(), garbled = new RSSItem();
        a.date = b.date = ago(PATTERN, ofMinutes(10));
        garbled.date = "yesterday";
        CustomComparator c = new CustomComparator();
        // Equal dates compare as 0. A dated item sorts before one with no date (-1), and an
        // unparseable date sorts after a dated one (1). An undated item and a garbled one tie.
        assertEquals(0, c.compare(a, b));
        assertEquals(-1, c.compare(a, undated));
        assertEquals(1, c.compare(garbled, a));
        assertEquals(0, c.compare(undated, garbled));
    }

    @Test
    public void getSourceNamesTheLinksHost() {
        assertEquals("espn.com", NewsFragment.getSource("\nhttps://www.espn.com/nba/story/_/id/1\n"));
        assertEquals("talkbasket.net", NewsFragment.getSource("https://www.talkbasket.net/12/x"));
        assertEquals("nba.org", NewsFragment.getSource("https://www.nba.org/news/x"));
        // A two-part country suffix keeps three labels, while a subscriber or feeds subdomain is
        // dropped.
        assertEquals("bbc.co.uk", NewsFragment.getSource("https://www.bbc.co.uk/sport/x"));
        assertEquals("athletic.com", NewsFragment.getSource("https://subscribers.athletic.com/x"));
        assertEquals("foxnews.com", NewsFragment.getSource("https://feeds.foxnews.com/x"));
        // One feed relay host is mapped to a fixed site name.
        assertEquals("thehockeywriters.com", NewsFragment.getSource("https://api.follow.it/x"));
        // Hosts that aren't recognised, and null, give an empty string.
        assertEquals("", NewsFragment.getSource("http://feedproxy.google.com/~r/x"));
        assertEquals("", NewsFragment.getSource("https://hoops.example.io/x"));
        assertEquals("", NewsFragment.getSource(null));
    }
}
