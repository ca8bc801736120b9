/*
 * Checks screens and drawer entries beyond the news list: the dark-theme switch and its
 * persistence, the Share, Rate and website entries, the rating prompt's launch and time
 * thresholds, and Back from pushed screens. The rating prompt is driven through the preferences
 * file rater() opens, seeded before launch and polled after it. Back is tried both with the system
 * back press and with the on-screen back button. A screen counts as pushed when the carousel and
 * actions bar are gone and the back button is shown.
 */
package com.obbero.sharedcode.rssreader;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;
import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme switch, Share/Rate/website, the rating prompt, Back. */
public class ScreensTest extends AppTest {

    /**
     * The package id names the rater preferences and builds the store links.
     */
    private static final String PKG = "com.obbero.fantasybasketballnews";
    private static final String STORE = "https://play.google.com/store/apps/details?id=" + PKG;

    // The switch saves the choice and recreates the screen dark; the next launch opens
    // dark; switching back restores the light theme.
    @Test
    public void themeSwitchRecreatesInDarkThemeAndNextLaunchOpensDark() {
        launch();
        newsList();
        // 0xffe0e0e0 is the actions bar colour in the light theme and 0xff303030 in the dark one.
        assertEquals(0xffe0e0e0, actionsColor());

        toggleTheme();
        // The choice is saved under "isDarkTheme" in the "theme" preferences.
        assertTrue(activity.getSharedPreferences("theme", Context.MODE_PRIVATE).getBoolean("isDarkTheme", false));
        assertEquals(0xff303030, actionsColor());

        // After a relaunch the dark colour must still be showing.
        relaunch();
        assertEquals(0xff303030, actionsColor());
        toggleTheme();
        // The default of true means this passes only if false is actually stored.
        assertFalse(activity.getSharedPreferences("theme", Context.MODE_PRIVATE).getBoolean("isDarkTheme", true));
        assertEquals(0xffe0e0e0, actionsColor());
    }

    // Share, Rate and the website row the database names.
    @Test
    public void shareRateAndWebsiteEntriesStartTheirIntents() {
        // The address is written to the database before launch, so the drawer's last row is built
        // from it.
        FirebaseDatabase.getInstance().getReference("website").setValue("https://example.com/site");
        launch();
        newsList();
        ListView drawer = activity.findViewById(R.id.navDrawerList);
        assertEquals("Check out our website!", text(row(drawer, drawer.getAdapter().getCount() - 1), R.id.title));

        Intent chooser = tapDrawer("Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store page plus an hl parameter for the en_US locale.
        assertEquals(STORE + "&hl=en_US", share.getStringExtra(Intent.EXTRA_TEXT));

        Intent rate = tapDrawer("Rate");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + PKG, rate.getDataString());

        Intent site = tapDrawer("Check out our website!");
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://example.com/site", site.getDataString());
    }

    @Test
    public void websiteHideGivesNoWebsiteRow() {
        // "hide" suppresses the website row: 14 rows remain, and the last one, index 13, is Rate.
        FirebaseDatabase.getInstance().getReference("website").setValue("hide");
        launch();
        newsList();
        ListView drawer = activity.findViewById(R.id.navDrawerList);
        assertEquals(14, drawer.getAdapter().getCount());
        assertEquals("Rate", text(row(drawer, 13), R.id.title));
    }

    // The rating prompt and its thresholds: the 4th launch shows nothing, the 5th two days after
    // the first shows the prompt; Rate opens the store and stops the prompt.
    @Test
    public void raterPromptsOnFifthLaunchAfterTwoDaysAndRateOpensStore() {
        // With three launches counted and the first launch two days and one minute ago, the next
        // launch makes four and the one after makes five, both past two days.
        rater().edit().putLong("launch_count", 3)
                .putLong("date_firstlaunch", daysAgo(2) - 60000).commit();
        launchCounted(4);
        // Four launches aren't enough, even after two days.
        assertNull(prompt());

        relaunchCounted(5);
        Dialog dialog = prompt();
        assertEquals("Fantasy Basketball News", text(dialog.findViewById(R.id.tvTitle)));
        dialog.findViewById(R.id.btnRate).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // Rating sets dontshowagain, so the prompt won't return.
        assertTrue(rater().getBoolean("dontshowagain", false));
    }

    @Test
    public void raterWaitsTwoDaysEvenAfterFiveLaunches() {
        // Four launches counted and the first launch one hour short of two days: the fifth launch
        // meets the count but not the time, so nothing shows.
        rater().edit().putLong("launch_count", 4)
                .putLong("date_firstlaunch", daysAgo(2) + TimeUnit.HOURS.toMillis(1)).commit();
        launchCounted(5);
        assertNull(prompt());
    }

    // "No thanks" with the box unchecked lets the prompt come back; checked, it stops it and
    // launches are no longer counted.
    @Test
    public void noThanksStopsThePromptOnlyWithDontShowAgainChecked() {
        rater().edit().putLong("launch_count", 4).putLong("date_firstlaunch", daysAgo(3)).commit();
        launchCounted(5);
        // Three days have passed, so the fifth launch prompts; No thanks with the box unchecked
        // only dismisses the prompt.
        prompt().findViewById(R.id.btnDontRate).performClick();
        assertNull(prompt());
        assertFalse(rater().getBoolean("dontshowagain", false));

        // The sixth launch prompts again.
        relaunchCounted(6);
        Dialog dialog = prompt();
        dialog.findViewById(R.id.cbDontShowAgain).performClick();
        dialog.findViewById(R.id.btnDontRate).performClick();
        assertTrue(rater().getBoolean("dontshowagain", false));

        // This is a plain relaunch, because the count must stay at 6 and waiting for 7 would never
        // succeed.
        relaunch();
        assertNull(prompt());
        assertEquals(6, rater().getLong("launch_count", 0));
    }

    // Back and the back button return from each pushed screen to the carousel.
    @Test
    public void backAndBackButtonReturnFromPushedScreensToTheCarousel() {
        launch();
        newsList();
        // Each of the three screens is opened twice, left once by the back key and once by the
        // on-screen button.
        for (String screen : new String[]{"Following", "Standings", "Stat Leaders"})
            for (boolean key : new boolean[]{true, false}) {
                tapDrawer(screen);
                assertPushed();
                back(key);
                assertCarousel("News");
            }

        // drawerIcon2 switches the carousel to the tweets page, index 1.
        activity.findViewById(R.id.drawerIcon2).performClick();
        ListView tweets = page(TwitterFragment.class);
        for (boolean key : new boolean[]{true, false}) {
            int i = 0;
            // The first row whose link text starts with "http" is used, and rows before it are
            // skipped.
            while (!text(row(tweets, i), R.id.link).startsWith("http"))
                i++;
            row(tweets, i).performClick();
            idle();
            assertPushed();
            back(key);
            assertCarousel("Tweets");
            // Back must return to the tweets page, not to page 0.
            assertEquals(1, ((ViewPager) activity.findViewById(R.id.carousel_container)).getCurrentItem());
        }
    }

    private void assertPushed() {
        assertEquals(View.GONE, activity.findViewById(R.id.carousel_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actionsContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back_btn_container).getVisibility());
    }

    private void assertCarousel(String title) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carousel_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionsContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.back_btn_container).getVisibility());
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        // An empty back stack shows the pushed screen was popped, not just hidden.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private void back(boolean key) {
        if (key)
            activity.onBackPressed();
        else
            activity.findViewById(R.id.back_btn).performClick();
        // idle runs the pending fragment work before the caller checks the views.
        idle();
    }

    private void toggleTheme() {
        // The switch recreates the activity, so activity is read again from the controller before
        // the news list is awaited.
        drawerRow("Dark Theme").findViewById(R.id.themeSwitch).performClick();
        idle();
        activity = controller.get();
        newsList();
    }

    private int actionsColor() {
        return ((ColorDrawable) activity.findViewById(R.id.actionsContainer).getBackground()).getColor();
    }

    private void launchCounted(long count) {
        launch();
        // The count isn't in place when launch returns, so this waits until it reaches the
        // expected value.
        waitFor(() -> rater().getLong("launch_count", 0) == count);
    }

    private void relaunchCounted(long count) {
        relaunch();
        waitFor(() -> rater().getLong("launch_count", 0) == count);
    }

    private static SharedPreferences rater() {
        // The file is named after the package id plus "apprater", in the application's private
        // storage.
        return RuntimeEnvironment.getApplication().getSharedPreferences(PKG + "apprater", Context.MODE_PRIVATE);
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    /** The rating dialog, when one is showing. */
    private static Dialog prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is closed, so assertNull
        // checks that no prompt is showing.
        return d != null && d.isShowing() ? d : null;
    }

    private static String text(View view) {
        // The view passed must be a TextView, or the cast throws ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
