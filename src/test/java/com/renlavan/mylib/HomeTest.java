/*
 * Drives MainActivity against the local server. It checks the home grid of recommended books, the
 * version check with its update dialog and installer intent, and the push registration PushManager
 * records. It also covers the rank and guess-you-like tabs, the bottom tabs with their login
 * guard, and the back key. Rows are rendered through each list's adapter and compared with the
 * store's book fixtures, so rows off the screen count too.
 */
package com.renlavan.mylib;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.renlavan.mylib.ui.BookDetailActivity;
import com.renlavan.mylib.ui.BookTypeFragment;
import com.renlavan.mylib.ui.HotSearchFragment;
import com.renlavan.mylib.ui.IndexFragment;
import com.renlavan.mylib.ui.LoginActivity;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.upgrade.UpdateApplication;
import com.renlavan.mylib.util.AppUtility;

import libserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: home page, version check, push registration, the home tabs, the bottom tabs and back. */
public class HomeTest extends AppTest {

    /**
     * Clears the statics of UpdateApplication and PushManager, so a version reply or push
     * registration from an earlier test cannot satisfy this one.
     */
    @Before
    public void resetStartState() throws Exception {
        resetStatics(UpdateApplication.class);
        resetStatics(PushManager.class);
    }

    /**
     * Returns only once the home grid's adapter has rows.
     */
    private MainActivity home() {
        MainActivity act = start(MainActivity.class);
        waitFor("home grid", () -> count(act, R.id.gridbook) > 0);
        return act;
    }

    private static int count(MainActivity act, int id) {
        AdapterView<?> v = act.findViewById(id);
        // Gives 0 while the view is absent from the current layout or has no adapter yet, so
        // `waitFor` can poll before a fragment loads.
        return v == null || v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    /** The first text of each row the list's adapter renders. */
    private static List<String> rows(MainActivity act, int id) {
        AdapterView<?> v = act.findViewById(id);
        List<String> l = new ArrayList<>();
        // Each row is built by the adapter's getView, so off-screen rows are included too.
        for (int i = 0; i < v.getAdapter().getCount(); i++) l.add(texts(v.getAdapter().getView(i, null, v)).trim());
        return l;
    }

    /** Each row's texts begin with the expected text, in order. */
    private static void rowsStartWith(List<String> expected, List<String> rows) {
        assertEquals(expected.size(), rows.size());
        // A newline is appended to both sides, so expected "AB" matches the row "AB\nC" or "AB"
        // but not "ABC".
        for (int i = 0; i < rows.size(); i++) assertTrue(rows.get(i), (rows.get(i) + "\n").startsWith(expected.get(i) + "\n"));
    }

    private List<String> titles(List<Store.Book> books) {
        List<String> l = new ArrayList<>();
        for (Store.Book b : books) l.add(b.title);
        return l;
    }

    private List<Store.Book> recommended() {
        List<Store.Book> l = new ArrayList<>();
        for (Store.Book b : server.store.books) if (b.recommended) l.add(b);
        return l;
    }

    private static Fragment shown(MainActivity act) {
        return act.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the book at pos and checks that BookDetailActivity starts for it. */
    private static void opensDetail(MainActivity act, int id, int pos, Store.Book expected) {
        AdapterView<?> v = act.findViewById(id);
        // Clicks the item at pos without a view, using pos as the id as well.
        v.performItemClick(null, pos, pos);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), i.getComponent().getClassName());
        // AppUtility's current book must be set to the tapped book by the time the detail screen
        // starts.
        assertEquals(expected.id, (long) AppUtility.getCurrentBook().getBookRecNo());
        assertEquals(expected.title, AppUtility.getCurrentBook().getTitle());
    }

    @Test
    public void homeGridShowsRecommendedBooksAndATapOpensTheBook() {
        MainActivity act = home();
        rowsStartWith(titles(recommended()), rows(act, R.id.gridbook));
        opensDetail(act, R.id.gridbook, 1, recommended().get(1));
    }

    @Test
    public void versionCheckAsksOnlyForANewerVersionAndInstallsTheDownload() throws Exception {
        // A server version of 7 must make the app offer the update dialog.
        server.store.serverVersion = 7;
        MainActivity act = start(MainActivity.class);
        waitFor("update dialog", () -> dialogMessage() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Peeking waits for the installer start without consuming it, so the next line can still
        // take it.
        waitFor("installer", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The file the install intent points to must hold exactly the bytes the server served.
        assertEquals("mylib stand-in apk", new String(Files.readAllBytes(new File(i.getData().getPath()).toPath()), "UTF-8"));

        act.finish();
        ShadowDialog.reset();
        // Resetting the static to 0 lets the next wait detect a new reply, since the server now
        // reports the app's own version.
        UpdateApplication.serverVersion = 0;
        server.store.serverVersion = AppUtility.getVersionCode(act);
        start(MainActivity.class);
        // The wait is on the reply and not on the absence of a dialog, because absence would hold
        // before any reply arrived.
        waitFor("version reply", () -> UpdateApplication.serverVersion == server.store.serverVersion);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushRegistersWithTheManifestKeyAndNamedResources() {
        start(MainActivity.class);
        // Starting MainActivity registers push with this API key.
        assertEquals("mylib-push-key", PushManager.lastApiKey);
        // The builder registered under id 1 must point at the app's custom notification layout and
        // its views.
        CustomPushNotificationBuilder b = PushManager.notificationBuilders.get(1);
        assertEquals(R.layout.notification_custom_builder, b.layoutId);
        assertEquals(R.id.notification_icon, b.iconId);
        assertEquals(R.id.notification_title, b.titleId);
        assertEquals(R.id.notification_text, b.textId);
        assertEquals(R.drawable.simple_notification_icon, b.layoutDrawable);
    }

    @Test
    public void borrowRankShowsTopThreeRankedInTheGridAndTheRestInTheList() {
        MainActivity act = home();
        act.findViewById(R.id.borrow_rank).performClick();
        waitFor("rank grid", () -> count(act, R.id.book_list) > 0);
        List<Store.Book> ranked = new ArrayList<>(server.store.books);
        // Sorts by descending borrow count through negation; List.sort is stable, so ties keep
        // store order.
        ranked.sort(Comparator.comparingInt((Store.Book b) -> -b.borrowCount));
        List<String> grid = rows(act, R.id.gridbook);
        assertEquals(3, grid.size());
        // The grid shows the top three as "rank\ntitle", for example "1\n" followed by the
        // most-borrowed title; the list then holds ranks 4 to 10, which is subList(3, 10), seven
        // books.
        for (int i = 0; i < 3; i++) assertEquals((i + 1) + "\n" + ranked.get(i).title, grid.get(i));
        rowsStartWith(titles(ranked.subList(3, 10)), rows(act, R.id.book_list));
    }

    @Test
    public void guessYouLikeListsRecommendedBooksAndOpensTheTappedOne() {
        MainActivity act = home();
        act.findViewById(R.id.guess_you_like).performClick();
        waitFor("guess-you-like list", () -> count(act, R.id.book_list) > 0);
        rowsStartWith(titles(recommended()), rows(act, R.id.book_list));
        opensDetail(act, R.id.book_list, 2, recommended().get(2));
    }

    @Test
    public void bottomTabsSwitchPagesAndAskForLoginWhenNobodyIsLoggedIn() {
        MainActivity act = home();
        act.findViewById(R.id.btn_search).performClick();
        waitFor("search page", () -> shown(act) instanceof HotSearchFragment);
        act.findViewById(R.id.btn_type).performClick();
        waitFor("categories", () -> shown(act) instanceof BookTypeFragment && count(act, R.id.category_list) > 0);
        rowsStartWith(new ArrayList<>(server.store.categories.values()), rows(act, R.id.category_list));
        act.findViewById(R.id.btn_index).performClick();
        // Back on the index page, the grid must hold exactly the recommended books again.
        waitFor("home page from the loaded books", () -> shown(act) instanceof IndexFragment
                && count(act, R.id.gridbook) == recommended().size());
        // Pairs each guarded tab with the request code its login intent must carry; the index page
        // stays shown behind it.
        int[][] guarded = { { R.id.btn_mylib, 108 }, { R.id.btn_myorder, 107 } };
        for (int[] g : guarded) {
            act.findViewById(g[0]).performClick();
            Intent i = shadowOf(act).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(g[1], i.getIntExtra("request.code", 0));
            assertTrue(shown(act) instanceof IndexFragment);
        }
    }

    @Test
    public void firstBackPressOnlyWarns() {
        MainActivity act = home();
        // A single back press only shows the warning toast; the activity does not finish and its
        // page stays.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        assertNotNull(shown(act));
    }
}
