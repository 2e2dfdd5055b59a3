package com.renlavan.mylib;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.renlavan.mylib.ui.MainActivity;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Tests of my-library screens reached as a reader reaches them: the entry asks for a login first. */
public abstract class ReaderTest extends AppTest {

    /** Starts the app, taps a my-library entry with nobody logged in and signs in on the login screen it opens. */
    protected static MainActivity login(Consumer<MainActivity> entry, String card, String pwd) {
        MainActivity main = start(MainActivity.class);
        entry.accept(main);
        logIn(main, shadowOf(main).getNextStartedActivity(), card, pwd);
        return main;
    }

    /** The activity {@code from} starts next, set up. */
    protected static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent[] i = new Intent[1];
        waitFor(c.getSimpleName() + " started", () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return start(c, i[0]);
    }

    /** The rows a list shows, each as its texts. */
    protected static String[] rows(ListView list) {
        shadowOf(list).populateItems();
        String[] r = new String[list.getChildCount()];
        for (int i = 0; i < r.length; i++) r[i] = texts(list.getChildAt(i));
        return r;
    }
}
