/*
 * Exercises the standings and stat-leaders screens opened from the drawer, feeding them JSON built
 * here and served at the two addresses below. Helpers build that JSON, pick a spinner entry and
 * wait for the rebuilt list, and hold AsyncTask's serial queue so a load can be caught in flight.
 * The tests check the rows each screen shows and the search a tap starts. They also check that
 * recreating the screen mid-load still ends with the chosen entry shown and no loading dialog
 * open. A missing file must yield an empty list.
 */
package com.obbero.sharedcode.rssreader;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.ListFragment;

import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.NBALeadersFrag;
import com.obbero.sharedcode.rssreader.fragments.NBAStandingsFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

/** Standings and Stat Leaders, opened from the drawer. */
public class NbaTest extends AppTest {

    static final String STANDINGS = "https://data.nba.net/prod/v1/current/standings_conference.json";
    static final String LEADERS = "https://stats.nba.com/stats/leagueLeaders?StatCategory=";

    /**
     * Two teams per conference; team() derives every other field from the rank, so rank 1 gives 49
     * wins, 1 loss and a win percentage of .61.
     */
    static final String TWO_BY_TWO = "{\"league\":{\"standard\":{\"conference\":{\"east\":["
            + team("1610612738", "1", "0", "x") + "," + team("1610612752", "2", "3.5", "") + "],\"west\":["
            + team("1610612743", "1", "0", "") + "," + team("1610612747", "2", "2", "y") + "]}}}}";

    /**
     * Wins are 50 minus the rank and losses equal the rank, so rank "2" gives win 48, loss 2 and
     * winPct .62, which the record column shows as "48 - 2  (.62)". The rank must parse as an int,
     * or Integer.parseInt throws NumberFormatException.
     */
    static String team(String id, String rank, String gb, String clinched) {
        return "{\"teamId\":\"" + id + "\",\"win\":\"" + (50 - Integer.parseInt(rank)) + "\",\"loss\":\"" + rank
                + "\",\"winPct\":\".6" + rank + "\",\"confRank\":\"" + rank + "\",\"gamesBehind\":\"" + gb
                + "\",\"streak\":\"1\",\"clinchedPlayoffsCode\":\"" + clinched + "\"}";
    }

    /** A rowSet row of the leaders file: column i holds i + 0.5 past the name and team. */
    static String leader(int rank, String name, String team) {
        // Columns 0 to 3 hold a leading 1, the rank, the name and the team; the loop fills columns
        // 4 to 23, so a row has 24 columns.
        StringBuilder sb = new StringBuilder("[1," + rank + ",\"" + name + "\",\"" + team + "\"");
        for (int i = 4; i < 24; i++)
            sb.append(",").append(i).append(".5");
        return sb.append("]").toString();
    }

    /** The list of the shown page of this type once its loading dialog has closed. */
    ListView loaded(Class<? extends ListFragment> type) {
        // The page counts as loaded once the latest dialog, the loading one, is no longer showing.
        return loaded(type, f -> !getLatestDialog().isShowing());
    }

    /** Chooses a spinner entry and waits for the list that load builds. */
    ListView choose(ListFragment f, int spinnerId, int position) {
        // The old adapter is kept because the wait below takes a different adapter object as the
        // sign that the new load finished; a load that reused the same adapter would never satisfy
        // it.
        Object before = f.getListAdapter();
        ((Spinner) f.getView().findViewById(spinnerId)).setSelection(position);
        waitFor(() -> f.getListAdapter() != before && !getLatestDialog().isShowing());
        return f.getListView();
    }

    @Test
    public void standingsListEastThenWestAndTapSearchesTheTeam() throws Exception {
        serve(STANDINGS, TWO_BY_TWO);
        launch();
        newsList();
        tapDrawer("Standings");
        ListView list = loaded(NBAStandingsFrag.class);
        NBAStandingsFrag standings = fragment(NBAStandingsFrag.class);

        // East is shown first; the clinched code "x" is prefixed to the rank, zero games behind
        // shows as "-  " and 3.5 as "- 3.5".
        assertEquals(Arrays.asList("x 1", "2"), column(list, R.id.confRank));
        assertEquals(Arrays.asList("Boston Celtics", "New York Knicks"), column(list, R.id.team));
        assertEquals(Arrays.asList("49 - 1  (.61)", "48 - 2  (.62)"), column(list, R.id.record));
        assertEquals(Arrays.asList("-  ", "- 3.5"), column(list, R.id.gamesBehind));

        list = choose(standings, R.id.nba_standings_spinner, 1);
        // The west's second team carries the code "y" in TWO_BY_TWO yet is expected as "x 2", so
        // here any non-empty code gives the same prefix.
        assertEquals(Arrays.asList("1", "x 2"), column(list, R.id.confRank));
        assertEquals(Arrays.asList("Denver Nuggets", "Los Angeles Lakers"), column(list, R.id.team));

        // Row 1 is the second west team, and its name becomes the q query parameter of the VIEW
        // intent.
        list.performItemClick(row(list, 1), 1, 1);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("Los Angeles Lakers", search.getData().getQueryParameter("q"));
    }

    @Test
    public void leadersShowPointsThenTheChosenStatAndTapSearchesThePlayer() throws Exception {
        serve(LEADERS + "PTS", "{\"resultSet\":{\"rowSet\":[" + leader(1, "Ann Archer", "LAL") + ","
                + leader(2, "Bo Baker", "BOS") + "]}}");
        serve(LEADERS + "AST", "{\"resultSet\":{\"rowSet\":[" + leader(1, "Cy Carter", "DEN") + "]}}");
        launch();
        newsList();
        tapDrawer("Stat Leaders");
        ListView list = loaded(NBALeadersFrag.class);
        NBALeadersFrag leaders = fragment(NBALeadersFrag.class);

        assertEquals(Arrays.asList("1", "2"), column(list, R.id.position));
        assertEquals(Arrays.asList("Ann Archer", "Bo Baker"), column(list, R.id.displayName));
        assertEquals(Arrays.asList("LAL", "BOS"), column(list, R.id.team));
        // Both rows read 22.5, the value leader() puts in column 22, so the points view reads its
        // average from that column.
        assertEquals(Arrays.asList("22.5", "22.5"), column(list, R.id.avgPrice));

        // Position 2 is expected to fetch the AST address; its only row shows 18.5, the value
        // leader() puts in column 18.
        list = choose(leaders, R.id.nba_leaders_spinner, 2);
        assertEquals(Collections.singletonList("Cy Carter"), column(list, R.id.displayName));
        assertEquals(Collections.singletonList("18.5"), column(list, R.id.avgPrice));

        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("Cy Carter", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("q"));
    }

    /** Holds AsyncTask's serial queue: the fetches started next wait until it is counted down. */
    static CountDownLatch holdFetches() {
        // The queued task blocks until the latch is counted down, and SERIAL_EXECUTOR runs one
        // task at a time, so every AsyncTask started on it afterwards waits behind this one. A
        // test that never counts down leaves the queue stuck for whatever runs next. An interrupt
        // is rethrown unchecked because a Runnable can't throw checked exceptions.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    @Test
    public void standingsLoadOnceOnReturnAndSurviveARestartWhileLoading() throws Exception {
        serve(STANDINGS, TWO_BY_TWO);
        launch();
        newsList();
        tapDrawer("Standings");
        loaded(NBAStandingsFrag.class);
        // Leaving for Following and pressing Back brings the standings page back; the idle wait
        // then checks that the east rows were not replaced by a second load.
        tapDrawer("Following");
        activity.onBackPressed();
        ListView list = loaded(NBAStandingsFrag.class);
        idle();
        assertEquals(Arrays.asList("Boston Celtics", "New York Knicks"), column(list, R.id.team));

        // West is chosen, and the process restarts while it loads (the queue held): the statics
        // are gone.
        CountDownLatch hold = holdFetches();
        ((Spinner) fragment(NBAStandingsFrag.class).getView().findViewById(R.id.nba_standings_spinner)).setSelection(1);
        // idle lets the spinner's selection handler run, so the west fetch is queued behind the
        // hold before the recreate.
        idle();
        // Nulling the static conference field makes the recreated screen start without the state
        // kept from before, as after a process restart.
        ReflectionHelpers.setStaticField(NBAStandingsFrag.class, "conference", null);
        controller.recreate();
        activity = controller.get();
        // The hold is released only after the recreate, so the queued fetch completes while the
        // new activity is showing.
        hold.countDown();
        list = loaded(NBAStandingsFrag.class);
        assertEquals(Arrays.asList("Denver Nuggets", "Los Angeles Lakers"), column(list, R.id.team));
        assertEquals("West", ((Spinner) fragment(NBAStandingsFrag.class).getView().findViewById(R.id.nba_standings_spinner)).getSelectedItem());
        // Every dialog shown during the test must now be closed, including any that the destroyed
        // activity opened.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing());

        activity.onBackPressed();
        // A fresh instance opened with "west" must select West in its spinner and show the west
        // rows.
        activity.replaceFragment(NBAStandingsFrag.newInstance("west"));
        list = loaded(NBAStandingsFrag.class);
        assertEquals("West", ((Spinner) fragment(NBAStandingsFrag.class).getView().findViewById(R.id.nba_standings_spinner)).getSelectedItem());
        assertEquals(Arrays.asList("Denver Nuggets", "Los Angeles Lakers"), column(list, R.id.team));
    }

    @Test
    public void leadersTurnedWhileLoadingShowTheChosenStatOnce() throws Exception {
        serve(LEADERS + "AST", "{\"resultSet\":{\"rowSet\":[" + leader(1, "Cy Carter", "DEN") + "]}}");
        launch();
        newsList();
        tapDrawer("Stat Leaders");
        loaded(NBALeadersFrag.class);
        // The queue is held before position 2 is chosen, so the AST fetch is still pending when
        // the activity is recreated; the new screen must still end up showing that stat's single
        // row.
        CountDownLatch hold = holdFetches();
        ((Spinner) fragment(NBALeadersFrag.class).getView().findViewById(R.id.nba_leaders_spinner)).setSelection(2);
        idle();
        controller.recreate();
        activity = controller.get();
        hold.countDown();
        ListView list = loaded(NBALeadersFrag.class);
        // The extra idle gives any further pending result time to arrive before the single-row
        // check.
        idle();
        assertEquals(Collections.singletonList("Cy Carter"), column(list, R.id.displayName));
    }

    @Test
    public void missingFilesGiveEmptyListsAndCloseTheLoadingDialog() throws Exception {
        // Deleting the standings file from the served root makes that fetch find nothing; the
        // screen must still close its dialog and show an empty list.
        new java.io.File(web.getRoot(), "data.nba.net/prod/v1/current/standings_conference.json").delete();
        launch();
        newsList();
        tapDrawer("Standings");
        assertEquals(0, loaded(NBAStandingsFrag.class).getAdapter().getCount());

        activity.onBackPressed();
        tapDrawer("Stat Leaders");
        // The default stat file for the leaders is still present, so only the standings request
        // lacks data.
        assertTrue(loaded(NBALeadersFrag.class).getAdapter().getCount() > 0);
        NBALeadersFrag leaders = fragment(NBALeadersFrag.class);
        // No file is served for position 3, so the list empties and the dialog closes.
        ListView list = choose(leaders, R.id.nba_leaders_spinner, 3);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(getLatestDialog().isShowing());
    }
}
