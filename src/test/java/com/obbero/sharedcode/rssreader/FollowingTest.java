/*
 * Checks the Following page and the player list under AppTest's host: served player names reach
 * both search fields, and following, notifications and removal persist through shared preferences
 * and the database. Each test launches MainActivity and waits for the News list before opening
 * other pages. Every check of the database goes through db(), which waits for its single answer.
 * Some checks stand in for a new process with relaunch(). The last test instead starts from a push
 * message and the intent of the notification it posts.
 */
package com.obbero.sharedcode.rssreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.firebase.FirebaseNotificationService;
import com.obbero.sharedcode.rssreader.fragments.FollowingFragment;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player list, Following, and a push opening the article view. */
public class FollowingTest extends AppTest {

    /**
     * The device token forms the database paths followersById/<token>/<name> and
     * followingLst/<name>/<token> that the assertions read.
     */
    private final String token = FirebaseInstanceId.getInstance().getToken();

    /**
     * Two players are served; "Lakers", "Mavericks" and "Magic" come back without appearing in
     * that file. The suggestion lists are compared with equals, so their order is asserted too.
     */
    @Test
    public void playerListFromFirstLoadFeedsFollowingAndDrawerSearchSuggestions() throws Exception {
        serve("http://data.nba.net/10s/prod/v1/2016/players.json", "{\"league\":{\"standard\":["
                + "{\"firstName\":\"Marcus\",\"lastName\":\"Hale\"},{\"firstName\":\"Zion\",\"lastName\":\"Ward\"}]}}");
        launch();
        newsList();
        // The suggestions can only be checked once subjectsArr is set by the player load.
        waitFor(() -> MainActivity.subjectsArr != null);

        AutoCompleteTextView search = row(MainActivity.drawerLV, 0).findViewById(R.id.actvSearch);
        assertEquals(2, search.getThreshold());
        assertSuggests(search, "Zi", "Zion Ward");
        assertSuggests(search, "Lak", "Lakers");

        openFollowing();
        AutoCompleteTextView field = fragment(FollowingFragment.class).getView().findViewById(R.id.autoCompleteTextView);
        assertEquals(2, field.getThreshold());
        assertSuggests(field, "Ma", "Marcus Hale", "Mavericks", "Magic");
    }

    /**
     * Two names are followed, and the newest is shown first. The checkbox writes both database
     * paths, and unchecking it removes them. Two unfollow taps then empty the list, and that empty
     * list survives a relaunch.
     */
    @Test
    public void followingAddsKeepsAcrossLaunchesNotifiesAndRemoves() {
        launch();
        newsList();
        openFollowing();
        assertEquals(View.GONE, followingView(R.id.btnSearchFollowing).getVisibility());
        follow("lebron james");
        follow("marcus HALE");
        assertEquals(Arrays.asList("Marcus Hale", "Lebron James"), column(followingList(), R.id.name));
        assertEquals(View.VISIBLE, followingView(R.id.btnSearchFollowing).getVisibility());

        checkbox(0).performClick();
        assertEquals(true, db("followersById/" + token + "/Marcus Hale"));
        assertEquals(true, db("followingLst/Marcus Hale/" + token));

        relaunch();
        openFollowing();
        List<String> names = column(followingList(), R.id.name);
        // After the relaunch the rows are compared as a set, so their order is not asserted;
        // indexOf finds Hale's row. Then 1 - hale is the other row, which holds only because there
        // are exactly two.
        assertEquals(new HashSet<>(Arrays.asList("Lebron James", "Marcus Hale")), new HashSet<>(names));
        int hale = names.indexOf("Marcus Hale");
        assertTrue(checkbox(hale).isChecked());
        assertFalse(checkbox(1 - hale).isChecked());

        checkbox(hale).performClick();
        assertNull(db("followersById/" + token + "/Marcus Hale"));
        // The whole followingLst/Marcus Hale node is gone, since this token was its only child.
        assertNull(db("followingLst/Marcus Hale"));

        // Row 1 is removed before row 0, so each index still names a row when it is tapped.
        row(followingList(), 1).findViewById(R.id.unfollow_button).performClick();
        row(followingList(), 0).findViewById(R.id.unfollow_button).performClick();
        assertEquals(0, followingList().getAdapter().getCount());
        assertEquals(View.GONE, followingView(R.id.btnSearchFollowing).getVisibility());

        relaunch();
        openFollowing();
        assertEquals(0, followingList().getAdapter().getCount());
    }

    /**
     * The page is shown directly and the name is added at once, without waiting for the database
     * answer that openFollowing waits for. Leaving and coming back must still show the name.
     */
    @Test
    public void addingAndLeavingBeforeTheDatabaseAnswersKeepTheName() {
        launch();
        newsList();
        activity.replaceFragment(new FollowingFragment());
        activity.getSupportFragmentManager().executePendingTransactions();
        follow("marcus hale");
        activity.onBackPressed();
        idle();
        openFollowing();
        assertEquals(Arrays.asList("Marcus Hale"), column(followingList(), R.id.name));
    }

    /**
     * "ray" is refused because it has only three letters. Surrounding quotes are stripped and the
     * case is normalised ("\"j.j. REDICK\"" becomes "J.j. Redick"). The repeat in other case is
     * refused as a duplicate. In database keys each dot becomes "&", since Firebase keys cannot
     * contain ".".
     */
    @Test
    public void namesAreTitleCasedLongerThanThreeUniqueAndKeyedWithAmpersands() {
        launch();
        newsList();
        openFollowing();
        follow("ray");
        follow("\"j.j. REDICK\"");
        follow("J.J. redick");
        assertEquals(Arrays.asList("J.j. Redick"), column(followingList(), R.id.name));

        checkbox(0).performClick();
        assertEquals(true, db("followersById/" + token + "/J&j& Redick"));
        assertEquals(true, db("followingLst/J&j& Redick/" + token));

        activity.onBackPressed();
        openFollowing();
        assertTrue(checkbox(0).isChecked());
    }

    /**
     * One source has three stories. The first names Hale in its title and the second only in its
     * description, in lower case. The search must find both, and only these two.
     */
    @Test
    public void searchButtonListsOnlyStoriesMentioningFollowedNames() throws Exception {
        feeds(rss(item("Marcus Hale scores 41", "https://www.espn.com/nba/1", "Big night.", 60),
                item("Lakers win again", "https://www.espn.com/nba/2", "Led by marcus hale off the bench.", 120),
                item("Celtics extend streak", "https://www.espn.com/nba/3", "Four in a row.", 180)), rss());
        launch();
        assertEquals(3, newsList().getAdapter().getCount());
        openFollowing();

        follow("zed nobody");
        // The reset drops earlier toasts, so the check below sees only the one from this search.
        ShadowToast.reset();
        assertEquals(0, followingSearch().getCount());
        assertTrue(ShadowToast.showedToast("No stories found"));

        // Going back returns to Following, whose list is refilled from the database, so the test
        // waits again before unfollowing "zed nobody".
        activity.onBackPressed();
        waitFor(() -> fragment(FollowingFragment.class) != null && followingList().getAdapter() != null);
        row(followingList(), 0).findViewById(R.id.unfollow_button).performClick();
        follow("marcus hale");
        ListAdapter found = followingSearch();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < found.getCount(); i++)
            titles.add(text(found.getView(i, null, null), R.id.tvTitle));
        assertEquals(Arrays.asList("Marcus Hale scores 41", "Lakers win again"), titles);
    }

    /**
     * The push's subject and title become the notification's title and text. Its content intent
     * opens MainActivity with the url extra, which shows the article with the follow controls. The
     * follow button toggles the shared-preferences set. The notifications switch writes the
     * database and leaves the player followed.
     */
    @Test
    public void pushPostsNotificationThatOpensArticleWithFollowAndNotifications() {
        Map<String, String> data = new HashMap<>();
        data.put("url", "https://www.espn.com/nba/story/7");
        data.put("subject", "Marcus Hale");
        data.put("title", "Hale scores 41");
        Robolectric.setupService(FirebaseNotificationService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Marcus Hale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hale scores 41", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.espn.com/nba/story/7", open.getStringExtra("url"));

        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        activity = controller.get();
        waitFor(() -> fragment(WebViewFragment.class) != null);
        idle();
        WebView web = fragment(WebViewFragment.class).getView().findViewById(R.id.web_view);
        assertEquals("https://www.espn.com/nba/story/7", shadowOf(web).getLastLoadedUrl());
        assertEquals("Marcus Hale", text(activity.getWindow().getDecorView(), R.id.subject));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webviewActions).getVisibility());

        Button followBtn = activity.findViewById(R.id.followBtn);
        assertEquals("Follow", followBtn.getText().toString());
        followBtn.performClick();
        assertEquals("You are now following: Marcus Hale", ShadowToast.getTextOfLatestToast());
        assertEquals("Unfollow", followBtn.getText().toString());
        assertTrue(followedPlayers().contains("Marcus Hale"));
        followBtn.performClick();
        assertEquals("You are no longer following: Marcus Hale", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", followBtn.getText().toString());
        // isEmpty rather than null: unfollowing leaves an empty set stored under the key.
        assertTrue(followedPlayers().isEmpty());

        activity.findViewById(R.id.notificationsSwitch).performClick();
        assertEquals(true, db("followersById/" + token + "/Marcus Hale"));
        assertEquals(true, db("followingLst/Marcus Hale/" + token));
        assertEquals("Unfollow", followBtn.getText().toString());

        openFollowing();
        assertEquals(Arrays.asList("Marcus Hale"), column(followingList(), R.id.name));
        assertTrue(checkbox(0).isChecked());
    }

    /** The drawer's Following entry, tapped; waits for the list that the database answer fills. */
    private void openFollowing() {
        // The intent returned by tapDrawer is ignored; Following is a fragment, not a new
        // activity.
        tapDrawer("Following");
        waitFor(() -> fragment(FollowingFragment.class) != null && followingList().getAdapter() != null);
    }

    /**
     * The Following page must be shown with its view, or this throws a NullPointerException.
     */
    private View followingView(int id) {
        return fragment(FollowingFragment.class).getView().findViewById(id);
    }

    private ListView followingList() {
        return (ListView) followingView(R.id.followingLV);
    }

    /**
     * row() builds a fresh view from the adapter each time, so every call reflects the adapter's
     * current state.
     */
    private CheckBox checkbox(int position) {
        return row(followingList(), position).findViewById(R.id.notifications_checkbox);
    }

    /**
     * Mirrors a user typing the name and tapping Add; the text is taken as typed, and the trimming
     * and casing happen in the app.
     */
    private void follow(String typed) {
        ((TextView) followingView(R.id.autoCompleteTextView)).setText(typed);
        followingView(R.id.btnAddFollowing).performClick();
    }

    /** Taps Following's search button and waits for the news list it pushes. */
    private ListAdapter followingSearch() {
        // The search replaces the page in fragment_container with a list fragment. The wait lasts
        // until that fragment has a view and an adapter.
        followingView(R.id.btnSearchFollowing).performClick();
        waitFor(() -> {
            ListFragment f = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return f != null && f.getView() != null && f.getListAdapter() != null;
        });
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListAdapter();
    }

    /** Types into a field and waits until its drop-down offers exactly these names. */
    private void assertSuggests(AutoCompleteTextView field, String typed, String... names) {
        // Filtering runs asynchronously, so the drop-down is polled until it offers exactly these
        // names.
        field.setText(typed);
        waitFor(() -> {
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < field.getAdapter().getCount(); i++)
                offered.add(field.getAdapter().getItem(i).toString());
            return offered.equals(Arrays.asList(names));
        });
    }

    /**
     * Returns null when the set was never written.
     */
    private java.util.Set<String> followedPlayers() {
        return activity.getSharedPreferences("followedPlayers", Context.MODE_PRIVATE).getStringSet("key", null);
    }
}
