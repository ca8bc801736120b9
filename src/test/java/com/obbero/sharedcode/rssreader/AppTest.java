package com.obbero.sharedcode.rssreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;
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

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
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

    protected MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        return activity;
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

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null)
                return (T) f;
        return null;
    }

    /** The News page's list once its load has filled it. */
    protected ListView newsList() {
        waitFor(() -> fragment(NewsFragment.class) != null
                && fragment(NewsFragment.class).getListView().getAdapter() != null
                && fragment(NewsFragment.class).getListView().getAdapter().getCount() > 0);
        return fragment(NewsFragment.class).getListView();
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
