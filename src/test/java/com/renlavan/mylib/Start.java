package com.renlavan.mylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renlavan.mylib.ui.MainActivity;

import libserver.LibServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the Android host. Starts the library server stand-in, points the app at it, starts
 * the launcher activity, waits for the home page, prints what the screen shows and saves target/start.png.
 * Run with: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LibServer server = LibServer.start();
        try {
            // commit() writes synchronously, so the URL is in place before MainActivity reads it
            // on setup.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref.siteurl", server.url()).commit();
            MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            AdapterView<?> grid = act.findViewById(R.id.gridbook);
            // Stops as soon as the grid has items or after 20000 ms; each pass idles the main
            // looper so posted server results run, then sleeps 20 ms. A timeout is not a failure:
            // whatever shows is printed.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && grid.getAdapter().getCount() == 0; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = act.getWindow().getDecorView();
            // 720 x 1280 px matches the qualifiers: 360 dp and 640 dp at xhdpi's factor of 2.
            // Measuring and laying out by hand gives draw its sizes.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            System.out.println("Server stand-in: " + server.url());
            print(root);
            Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File out = new File("target/start.png");
            // try-with-resources closes the stream even if compress throws; the target directory
            // must already exist.
            try (FileOutputStream os = new FileOutputStream(out)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            // Runs even when an exception ends the run, so the server never outlives the test.
            server.stop();
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
