package com.obbero.sharedcode.rssreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obbero.sharedcode.R;
import com.obbero.sharedcode.rssreader.fragments.FollowingFragment;
import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;
import com.obbero.sharedcode.rssreader.fragments.WebViewFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import stubs.web.WebReplacement;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test does as the host: the web replacement on a folder of the test's own (a copy of
 * the sample, which the test overwrites where it asserts), Picasso's provider, an empty database,
 * the shared static state of a fresh process; then MainActivity from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.FramedToast.class)
public abstract class AppTest {

    /** The feeds' date pattern, as the app reads it. */
    protected static final String PATTERN = "EE, dd MMM yyyy HH:mm:ss z";
    protected static final String ESPN = "https://www.espn.com/espn/rss/nba/news";
    protected static final String YAHOO = "https://sports.yahoo.com/nba/rss.xml";

    /**
     * The host's part: with the app's targetSdkVersion 29 a text toast comes with its framed view
     * (the app tints its background), which Robolectric's makeText leaves out.
     */
    @Implements(Toast.class)
    public static class FramedToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(LayoutInflater.from(context).inflate(Resources.getSystem()
                    .getIdentifier("transient_notification", "layout", "android"), null));
            return toast;
        }
    }

    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        Path sample = Paths.get("stubs/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = web.getRoot().toPath().resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(to);
                else
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("web.root", web.getRoot().getPath());
        WebReplacement.install();
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseDatabase.getInstance().getReference().removeValue();

        MainActivity.lastClicked = "";
        MainActivity.adShowCount = 0;
        MainActivity.categoryPos = 0;
        MainActivity.trendingPosition = 0;
        MainActivity.isInitialLoad = true;
        MainActivity.refreshOnClose = false;
        MainActivity.isRatingAsked = false;
        MainActivity.subjectsArr = null;
        MainActivity.lstAutoComplete.clear();
        NewsFragment.singleRSSFeed = "";
        NewsFragment.feedArrStr = "";
        NewsFragment.searchStr = "";
        FollowingFragment.followingALFromPrefs.clear();
        WebViewFragment.setFeed(null);
    }

    /** Writes the answer the web replacement gives for this URL. */
    protected void serve(String url, String body) throws Exception {
        File file = WebReplacement.fileFor(new URL(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** An RSS 2.0 feed; each item is {title, link, description, pubDate}. */
    protected static String rss(String[]... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>t</title>");
        for (String[] i : items)
            sb.append("<item><title>").append(i[0]).append("</title><link>").append(i[1])
                    .append("</link><description>").append(i[2]).append("</description><pubDate>")
                    .append(i[3]).append("</pubDate></item>");
        return sb.append("</channel></rss>").toString();
    }

    /** The time this long before now (negative: ahead) in this date pattern, in GMT. */
    protected static String ago(String pattern, Duration before) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(System.currentTimeMillis() - before.toMillis()));
    }

    /** A feed item dated the given minutes before now (negative: ahead). */
    protected static String[] item(String title, String link, String description, long minutesAgo) {
        return new String[]{title, link, description, ago(PATTERN, Duration.ofMinutes(minutesAgo))};
    }

    /** Only ESPN and Yahoo have stories; the other checked sources answer empty feeds. */
    protected void feeds(String espn, String yahoo) throws Exception {
        serve(ESPN, espn);
        serve(YAHOO, yahoo);
        serve("https://www.cbssports.com/rss/headlines/nba/", rss());
        serve("https://www.basketballinsiders.com/feed/", rss());
        serve("https://www.talkbasket.net/feed", rss());
    }

    protected MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * A new launch in a new process: the old screen closes; the saved state stays, the in-memory
     * follow list does not, the menus restore their choice and the rater may ask again.
     */
    protected void relaunch() {
        controller.pause().stop().destroy();
        FollowingFragment.followingALFromPrefs.clear();
        MainActivity.isInitialLoad = true;
        MainActivity.isRatingAsked = false;
        launch();
        newsList();
    }

    /** Runs the main thread, as the loaders and the database answer, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected void idle() {
        for (int i = 0; i < 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The host's frames: the drawer's slide and the views' animations move only as it draws. */
    protected void frames() {
        View decor = activity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The database's value at this path once it has answered; null when there is none. */
    protected Object db(String path) {
        Object[] out = {this};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                out[0] = s.getValue();
            }

            public void onCancelled(DatabaseError e) {
            }
        });
        waitFor(() -> out[0] != this);
        return out[0];
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return (T) f;
        return null;
    }

    /** The list of the shown page of this type once it has an adapter and the page is done. */
    protected <T extends ListFragment> ListView loaded(Class<T> type, Predicate<T> done) {
        waitFor(() -> fragment(type) != null && fragment(type).getListAdapter() != null && done.test(fragment(type)));
        return fragment(type).getListView();
    }

    /** The list of the shown page of this type once its load has filled it. */
    protected ListView page(Class<? extends ListFragment> type) {
        return loaded(type, f -> f.getListAdapter().getCount() > 0);
    }

    /** The News page's list once its load has filled it. */
    protected ListView newsList() {
        return page(NewsFragment.class);
    }

    /** A person's pull down on the list in this swipe layout; the frames end the pull's animation. */
    protected void pull(int swipeLayoutId) {
        View swipe = activity.findViewById(swipeLayoutId);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        frames();
    }

    /** The spinner of this toolbar menu item. */
    protected Spinner spinner(int id) {
        return (Spinner) ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().findItem(id).getActionView();
    }

    /** The drawer's row with this title, as its adapter draws it. */
    protected View drawerRow(String title) {
        return row(MainActivity.drawerLV, drawerPosition(title));
    }

    /** Taps the drawer row with this title; returns the activity it started, if any. */
    protected Intent tapDrawer(String title) {
        int i = drawerPosition(title);
        MainActivity.drawerLV.performItemClick(row(MainActivity.drawerLV, i), i, i);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private int drawerPosition(String title) {
        for (int i = 0; i < MainActivity.drawerLV.getAdapter().getCount(); i++)
            if (text(row(MainActivity.drawerLV, i), R.id.title).equals(title))
                return i;
        throw new AssertionError("no drawer row " + title);
    }

    /** The row view of a list as it is drawn. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of one id across a list's rows. */
    protected static java.util.List<String> column(ListView list, int id) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(text(row(list, i), id));
        return out;
    }
}
