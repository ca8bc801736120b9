/*
 * Runs the app's start as a JUnit test under Robolectric. main hands Start to JUnitCore, and
 * start() drives the Robolectric main looper by hand, because nothing else advances it. The web
 * replacement and Picasso's provider are set up before the activity exists. Then start() polls
 * until the News list has rows, waits a short settling spell, prints the stories and saves the
 * screenshot.
 */
package start;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obbero.sharedcode.rssreader.fragments.MainActivity;
import com.obbero.sharedcode.rssreader.fragments.NewsFragment;
import com.obbero.sharedcode.rssreader.rss.RSSItem;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.web.WebReplacement;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. Under Robolectric it launches MainActivity from
 * the launcher intent, with the web replacement on the sample folder (system property web.root),
 * lets the loaders finish, prints a line per story on the News page and saves a screenshot of
 * the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Running JUnitCore lets the class start as a plain program, with the Robolectric runner still
     * building the sandbox.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed, so a failed assertion or exception
        // reaches the caller as status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Installed before the activity is built, so the first loads already go to the web.root
        // folder.
        WebReplacement.install();
        // The host creates the manifest's providers; Robolectric leaves Picasso's to us.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the intent rather than named here; asSubclass throws if
        // the launcher activity is not a MainActivity.
        Class<?> launcherClass = Class.forName(launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(launcherClass.asSubclass(MainActivity.class), launcher).setup().get();

        ListView news = null;
        // Polls for at most 20 seconds, idling the main looper each round so the loaders' results
        // are delivered. It stops early once a NewsFragment with a view has a non-empty adapter.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            news = activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof NewsFragment && f.getView() != null)
                    .map(f -> ((NewsFragment) f).getListView()).findFirst().orElse(null);
            if (news != null && news.getAdapter() != null && news.getAdapter().getCount() > 0)
                break;
            Thread.sleep(100);
        }
        // About two more seconds of idling let work queued after the first rows, such as image
        // loads, settle before printing and drawing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        // On a timeout news can still be null; the loop then prints nothing rather than throwing.
        ListAdapter adapter = news == null ? null : news.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            RSSItem item = (RSSItem) adapter.getItem(i);
            System.out.println(item.title + " | " + NewsFragment.getSource(item.link));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
