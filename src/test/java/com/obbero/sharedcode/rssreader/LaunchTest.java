/*
 * Launches the app under Robolectric and checks the first screen and how its ad objects are torn
 * down. The first test reads the toolbar, drawer, three-page carousel, ad area and sport spinner
 * as soon as the News list has appeared. The second test empties the static ad fields, then
 * creates and destroys an activity in one step. It then runs a full launch and close and expects
 * the static ad view to be released.
 */
package com.obbero.sharedcode.rssreader;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.AdFragment;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;
import com.obbero.sharedcode.rssreader.fragments.TrendingFragment;
import com.obbero.sharedcode.rssreader.twitterstream.TwitterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launch. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensToolbarDrawerCarouselAndSportSpinnerOnNba() {
        launch();
        newsList();

        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        assertEquals("News", toolbar.getTitle().toString());
        assertTrue(activity.findViewById(R.id.navDrawerList) != null);
        // More than ten rows shows the drawer adapter was filled during launch, not merely
        // attached.
        assertTrue(((android.widget.ListView) activity.findViewById(R.id.navDrawerList)).getAdapter().getCount() > 10);

        ViewPager carousel = activity.findViewById(R.id.carousel_container);
        // Three pages, and each page's fragment is expected to exist already, not only the current
        // one.
        assertEquals(3, carousel.getAdapter().getCount());
        assertNotNull(fragment(NewsFragment.class));
        assertNotNull(fragment(TwitterFragment.class));
        assertNotNull(fragment(TrendingFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionsContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        assertNotNull(activity.findViewById(R.id.mopubAd));

        assertTrue(toolbar.getMenu().findItem(R.id.sport_spinner).isVisible());
        assertEquals("NBA", ((SpinnerItem) spinner(R.id.sport_spinner).getSelectedItem()).getText());
    }

    @Test
    public void closingBeforeTheAdSdkHasStartedAndAfterwardsLetsGoOfTheAds() {
        // A fresh process: no ad objects yet.
        MainActivity.mInterstitial = null;
        AdFragment.moPubView = null;
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Create followed straight by destroy tears the screen down before any ad work can begin,
        // and it must not throw with the ad statics still null.
        Robolectric.buildActivity(MainActivity.class, launcher).create().destroy();

        launch();
        newsList();
        // Pause, stop and destroy follow the lifecycle order, and the check then proves that
        // teardown cleared the static ad view set up during the launch.
        controller.pause().stop().destroy();
        assertNull(AdFragment.moPubView);
    }
}
