package com.renlavan.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.LoginActivity;
import com.renlavan.mylib.util.AppUtility;

import libserver.LibServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: a fresh server stand-in per test, the app pointed at it, its session state reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected LibServer server;

    @Before
    public void startServer() throws Exception {
        resetStatics(AppUtility.class);
        resetStatics(MainActivity.class);
        server = LibServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref.siteurl", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads); fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests answer: runs the looper for the given time. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Signs in on the login screen that {@code from} started with {@code li}; its result goes back to {@code from}. */
    protected static LoginActivity logIn(Activity from, Intent li, String card, String pwd) {
        LoginActivity la = start(LoginActivity.class, li);
        ((TextView) la.findViewById(R.id.email)).setText(card);
        ((TextView) la.findViewById(R.id.password)).setText(pwd);
        la.findViewById(R.id.sign_in_button).performClick();
        waitFor("login", la::isFinishing);
        if (from != null) shadowOf(from).receiveResult(li, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
        return la;
    }

    /** The newest dialog's message text, or null when none is shown. */
    protected static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /** The text of a TextView of the activity. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** All visible texts below a view, joined by newlines. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Sets a class's mutable static state back to its first-use value (null, 0, false, empty collections). */
    protected static void resetStatics(Class<?> c) throws IllegalAccessException {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m)) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (Modifier.isFinal(m)) {
                if (v instanceof Collection) ((Collection<?>) v).clear();
                if (v instanceof Map) ((Map<?, ?>) v).clear();
            } else if (!f.getType().isPrimitive()) {
                f.set(null, null);
            } else if (f.getType() == int.class) {
                f.setInt(null, 0);
            } else if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            }
        }
    }
}
