/*
 * Robolectric tests of the buy-for-the-library programme that drive real activities from the home
 * page. Each test clicks views, catches the Intent that was fired with nextStarted, and starts the
 * target activity with it, so screens chain in the order a reader reaches them. Results are
 * checked on screen, through list rows, dialog messages and toasts. They are also checked in
 * server.store, whose programme books (looked up by id with book) hold reservation counts and
 * holders. Login is shared state: programmePage signs in only while AppUtility.user is null, so
 * later steps of a test reuse that reader.
 */
package com.renlavan.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renlavan.mylib.ui.LoginActivity;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.PrePayBookMainActivity;
import com.renlavan.mylib.ui.PrePayBookOnLineActivity;
import com.renlavan.mylib.ui.PrePayBookOnLineDetailsActivity;
import com.renlavan.mylib.ui.PrePayBookScanActivity;
import com.renlavan.mylib.ui.PrePayBookScanDetailsActivity;
import com.renlavan.mylib.ui.PrePayBookStoreScanResultActivity;
import com.renlavan.mylib.util.AppUtility;

import libserver.Pay4uRoutes;
import libserver.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buy-for-the-library (你选书我买单): entry, online choice and reservation, detail page, bookstore scan. */
public class Pay4uTest extends AppTest {

    // ---- entry ----

    @Test
    public void prePayButtonAsksForLoginThenOpensProgrammeWithRules() {
        // Waits until the home grid has content, so the pre-pay button is clicked on a loaded
        // page.
        MainActivity main = homePage();
        main.findViewById(R.id.btn_pre_pay_book).performClick();
        // With nobody logged in, the first click must open the login screen rather than the
        // programme.
        Intent li = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), li.getComponent().getClassName());
        // After signing in, the programme page is expected to follow without a second click on the
        // button.
        logIn(main, li, "0440001001", "123456");
        PrePayBookMainActivity pm = start(PrePayBookMainActivity.class, nextStarted(main, PrePayBookMainActivity.class));
        String rules = server.store.pay4u.rules;
        // The page's rules text must equal the server's programme rules character for character.
        waitFor("rules", () -> rules.equals(((TextView) pm.findViewById(R.id.rules)).getText().toString()));

        // logged in now: the button asks the stand-in straight away and opens the programme again
        main.findViewById(R.id.btn_pre_pay_book).performClick();
        nextStarted(main, PrePayBookMainActivity.class);
        // The reader qualifies, so no dialog appears alongside the page.
        assertNull(dialogMessage());
    }

    @Test
    public void unqualifiedReaderGetsTheReasonInADialog() {
        MainActivity main = homePage();
        main.findViewById(R.id.btn_pre_pay_book).performClick();
        Intent li = shadowOf(main).getNextStartedActivity();
        logIn(main, li, "0440001003", "654321");
        waitFor("reason dialog", () -> dialogMessage() != null);
        // The refusal carries the server's reason verbatim, here an unpaid 5.00 debt.
        assertEquals("您有5.00元欠费未缴清，缴清后才能参加“你选书我买单”活动", dialogMessage());
        // Gives any late activity start time to happen before asserting that none did.
        settle(300);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- online choice ----

    @Test
    public void onlineListShowsPlacesAndLoadsPagesToTheEnd() {
        Pay4uRoutes.Book b4 = book(4);
        // Book 4 is 人类简史, the fourth row, and it gets more reservations than it has places; its
        // row is still expected to read 0, not a negative count.
        b4.reservenum = 10; // 6 - 2 - 10 < 0
        PrePayBookOnLineActivity on = openOnline();
        ListView list = on.findViewById(R.id.list_online_book);
        List<String> r = rows(list);
        // The first page holds four books; rows leaves the footer out.
        assertEquals(4, r.size());
        assertTrue(r.get(0), r.get(0).contains("百年孤独") && r.get(0).contains("978-7-5442-5399-4")
                && r.get(0).contains("南海出版公司") && r.get(0).contains("加西亚·马尔克斯") && r.get(0).contains("剩余名额：3"));
        assertTrue(r.get(2), r.get(2).contains("解忧杂货店") && r.get(2).contains("剩余名额：0"));
        assertTrue(r.get(3), r.get(3).contains("人类简史") && r.get(3).contains("剩余名额：0"));

        scrollToEnd(list);
        waitFor("second page", () -> rows(list).size() == 8);
        assertTrue(rows(list).get(4).contains("思考，快与慢"));
        // The second page must have been fetched through exactly this request path.
        assertTrue(server.requests.contains("GET /cloudils/api/pay4u/prePayBook/online/query/1/4"));
        // A full second page of four must not yet trigger the end-of-list toast.
        assertFalse("没有更多参加活动的书啦!".equals(ShadowToast.getTextOfLatestToast()));
        scrollToEnd(list);
        // The third page adds only two books, 10 rows in all; a page shorter than four ends the
        // list and shows the no-more-books toast.
        waitFor("last page", () -> rows(list).size() == 10);
        assertEquals("没有更多参加活动的书啦!", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(list).get(9).contains("百年孤独（精装纪念版）"));
        // Once the end is reached, a further scroll loads nothing, so the count stays at 10.
        scrollToEnd(list);
        settle(300);
        assertEquals(10, rows(list).size());
    }

    @Test
    public void typeButtonListsClassesOnceAndShowsTheBooksOfAClass() {
        // Opening the page twice checks that the class popup is rebuilt rather than appended to:
        // five entries, not ten.
        openOnline().finish();
        PrePayBookOnLineActivity on = openOnline(); // a second visit must not repeat the entries
        ListView list = on.findViewById(R.id.list_online_book);
        on.findViewById(R.id.btn_right).performClick();
        // The popup is the application shadow's latest one, the one btn_right just showed.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) pop.getContentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) names.add(String.valueOf(types.getAdapter().getItem(i)));
        assertEquals(Arrays.asList("全部", "文学", "社科", "科技", "少儿"), names);

        // Index 3 is 科技 in the order asserted above: 全部 at 0, then 文学, 社科, 科技, 少儿.
        pickType(on, 3);
        // This class has two books, fewer than a page.
        waitFor("科技 books", () -> titles(list).equals(Arrays.asList("Python编程入门", "浪潮之巅")));
        assertEquals("科技", ((TextView) on.findViewById(R.id.text_paybook_type)).getText().toString());
        pickType(on, 4); // after a class shorter than a page, another class still loads
        waitFor("少儿 books", () -> titles(list).equals(Arrays.asList("小王子", "窗边的小豆豆")));
        pickType(on, 0); // back to all: the first page again
        waitFor("all books", () -> titles(list).equals(Arrays.asList("百年孤独", "白鹿原", "解忧杂货店", "人类简史")));
    }

    @Test
    public void titleSearchShowsTheMatches() {
        PrePayBookOnLineActivity on = openOnline();
        ListView list = on.findViewById(R.id.list_online_book);
        search(on, "孤独");
        // A title keyword matches both books whose titles contain it, in list order.
        waitFor("matches", () -> titles(list).equals(Arrays.asList("百年孤独", "百年孤独（精装纪念版）")));
        search(on, "东野圭吾"); // author
        waitFor("author match", () -> titles(list).equals(Arrays.asList("解忧杂货店")));
        pickType(on, 2); // a class picked with a title entered: that title's first page again
        waitFor("author match again", () -> titles(list).equals(Arrays.asList("解忧杂货店")));
    }

    // ---- online reserve and detail page ----

    @Test
    public void reserveFromListAndFromDetailPage() {
        // The logged-in reader is looked up so that holders can be checked by identity.
        Store.Reader zw = server.store.reader("0440001001");
        PrePayBookOnLineActivity on = openOnline();
        ListView list = on.findViewById(R.id.list_online_book);
        // btn_see_book on a row reserves straight from the list, but only after the custom confirm
        // dialog is accepted.
        row(list, 1).findViewById(R.id.btn_see_book).performClick(); // 白鹿原
        confirm();
        waitFor("reserve message", () -> dialogMessage() != null);
        assertEquals("预约成功，请等待图书馆采购《白鹿原》", dialogMessage());
        // The server counts the new reservation on book 2 (白鹿原) and records the reader among its
        // holders.
        assertEquals(1, book(2).reservenum);
        assertTrue(book(2).holders.contains(zw));
        search(on, "白鹿原");
        // Searching reloads the row, so its remaining places reflect the new reservation.
        waitFor("places dropped", () -> rows(list).size() == 1 && rows(list).get(0).contains("剩余名额：3"));

        search(on, "思考");
        waitFor("book 5", () -> titles(list).equals(Arrays.asList("思考，快与慢")));
        // The detail page for the single match reserves through btn_select_book, with the same
        // confirm step.
        PrePayBookOnLineDetailsActivity d = openDetail(on, list, 0);
        d.findViewById(R.id.btn_select_book).performClick();
        confirm();
        waitFor("reserve message", () -> "预约成功，请等待图书馆采购《思考，快与慢》".equals(dialogMessage()));
        assertEquals(1, book(5).reservenum);
        assertTrue(book(5).holders.contains(zw));
    }

    @Test
    public void refusedReservationsShowTheReasonAndChangeNothing() {
        PrePayBookOnLineActivity on = openOnline();
        ListView list = on.findViewById(R.id.list_online_book);
        row(list, 0).findViewById(R.id.btn_see_book).performClick(); // 百年孤独, held already
        confirm();
        // A repeat reservation is refused with the server's reason.
        waitFor("held", () -> "您已经预约过《百年孤独》".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        PrePayBookOnLineDetailsActivity d = openDetail(on, list, 2); // 解忧杂货店, no place left
        d.findViewById(R.id.btn_select_book).performClick();
        confirm();
        waitFor("full", () -> "《解忧杂货店》的名额已满".equals(dialogMessage()));
        // Both refused books keep a reservation count of 1, so neither refusal changed the store.
        assertEquals(1, book(1).reservenum);
        assertEquals(1, book(3).reservenum);
    }

    @Test
    public void detailPageShowsTheBookAndShares() {
        PrePayBookOnLineActivity on = openOnline();
        PrePayBookOnLineDetailsActivity d = openDetail(on, on.findViewById(R.id.list_online_book), 0);
        // The detail fields come from the tapped first row, 百年孤独, and its remaining places read 3,
        // as in the list.
        assertEquals("百年孤独", text(d, R.id.text_online_item_book_name));
        assertEquals("南海出版公司", text(d, R.id.text_online_item_book_publisher));
        assertEquals("加西亚·马尔克斯", text(d, R.id.text_online_item_book_auther));
        assertEquals("978-7-5442-5399-4", text(d, R.id.text_online_item_book_isbn));
        assertEquals("剩余名额：3", text(d, R.id.text_online_item_book_remain_number));
        assertEquals("布恩迪亚家族七代人的传奇故事。", text(d, R.id.text_book_dis));
        // A cover image must be set, though its content is not checked.
        assertNotNull(((ImageView) d.findViewById(R.id.image_online_book_item)).getDrawable());

        d.findViewById(R.id.btn_right).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent carrying the
        // text.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the title with a share link whose bookrenco is the book's id, 1.
        assertEquals("百年孤独的更多详情尽在https://library.example/cloudils/book/share?bookrenco=1&libcode=paybook",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- bookstore scan ----

    @Test
    public void bookstoreScanListsBooksSearchesAnotherIsbnAndReserves() {
        PrePayBookMainActivity pm = programmePage();
        pm.findViewById(R.id.btn_at_book_store).performClick();
        PrePayBookScanActivity scan = start(PrePayBookScanActivity.class, nextStarted(pm, PrePayBookScanActivity.class));

        // An EAN-13 code outside the programme list is fed straight to the decode callback,
        // without a camera.
        scan.handleDecode(new Result("9787000000001", null, null, BarcodeFormat.EAN_13), null);
        waitFor("unknown isbn", () -> "这本书不在“你选书我买单”活动书目中".equals(dialogMessage()));
        // While the refusal dialog is up, the scanner stays paused.
        assertFalse(scan.isScannerArmed());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Only the dialog's positive button resumes scanning, and no activity is started for the
        // unknown code.
        waitFor("scanning goes on", scan::isScannerArmed);
        assertNull(shadowOf(scan).getNextStartedActivity());

        // A code in the list opens the scan result page, which here lists two books for this code.
        scan.handleDecode(new Result("9787544253994", null, null, BarcodeFormat.EAN_13), null);
        PrePayBookStoreScanResultActivity res = start(PrePayBookStoreScanResultActivity.class,
                nextStarted(scan, PrePayBookStoreScanResultActivity.class));
        ListView list = res.findViewById(R.id.list_scan_result);
        assertEquals(Arrays.asList("百年孤独", "百年孤独（精装纪念版）"), scanTitles(list));

        ((EditText) res.findViewById(R.id.edit_search_pre_book)).setText("978-7-5086-3372-7");
        res.findViewById(R.id.btn_search).performClick();
        waitFor("another isbn", () -> scanTitles(list).equals(Arrays.asList("思考，快与慢")));

        // Tapping the row opens the scan details page for that book.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PrePayBookScanDetailsActivity d = start(PrePayBookScanDetailsActivity.class,
                nextStarted(res, PrePayBookScanDetailsActivity.class));
        assertEquals("思考，快与慢", text(d, R.id.text_pre_pay_book_name_item));
        assertEquals("3", text(d, R.id.text_pre_pay_book_borrow_number));
        // On this page btn_borrow reserves without the confirm dialog the online pages need.
        d.findViewById(R.id.btn_borrow).performClick();
        waitFor("reserved", () -> "预约成功，请等待图书馆采购《思考，快与慢》".equals(dialogMessage()));
        assertEquals(1, book(5).reservenum);
        assertTrue(book(5).holders.contains(server.store.reader("0440001001")));
    }

    // ---- helpers ----

    private MainActivity homePage() {
        MainActivity main = start(MainActivity.class);
        AdapterView<?> grid = main.findViewById(R.id.gridbook);
        waitFor("home page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return main;
    }

    /** The programme page with its rules, 张伟 logged in through the login screen first when nobody is. */
    private PrePayBookMainActivity programmePage() {
        // Signs in without a calling activity only when no user is set; a test that already logged
        // in keeps its reader.
        if (AppUtility.user == null) logIn(null, new Intent(), "0440001001", "123456");
        PrePayBookMainActivity pm = start(PrePayBookMainActivity.class);
        // Any non-empty rules text marks the page as loaded.
        waitFor("rules", () -> ((TextView) pm.findViewById(R.id.rules)).getText().length() > 0);
        return pm;
    }

    private PrePayBookOnLineActivity openOnline() {
        PrePayBookMainActivity pm = programmePage();
        pm.findViewById(R.id.btn_online_select_book).performClick();
        PrePayBookOnLineActivity on = start(PrePayBookOnLineActivity.class, nextStarted(pm, PrePayBookOnLineActivity.class));
        // popType is a private field read by reflection; waiting until its list fills makes the
        // class popup ready before a test opens it.
        PopupWindow pop = (PopupWindow) ReflectionHelpers.getField(on, "popType");
        waitFor("classes", () -> ((ListView) pop.getContentView()).getAdapter().getCount() > 0);
        return on;
    }

    private PrePayBookOnLineDetailsActivity openDetail(Activity on, ListView list, int pos) {
        // Clicks the row view at pos, using pos as both position and id.
        list.performItemClick(row(list, pos), pos, pos);
        return start(PrePayBookOnLineDetailsActivity.class, nextStarted(on, PrePayBookOnLineDetailsActivity.class));
    }

    private static Intent nextStarted(Activity a, Class<?> c) {
        // A one-slot array lets the polling lambda keep the Intent it took; the first one seen is
        // checked, so the assert fails if another activity started first.
        Intent[] i = new Intent[1];
        waitFor(c.getSimpleName() + " started", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    private static void pickType(PrePayBookOnLineActivity on, int index) {
        on.findViewById(R.id.btn_right).performClick();
        ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Each call reopens the popup, so the latest popup window is the fresh one.
        types.performItemClick(types.getAdapter().getView(index, null, types), index, index);
    }

    private static void search(PrePayBookOnLineActivity on, String text) {
        ((EditText) on.findViewById(R.id.edit_search_pre_book)).setText(text);
        on.findViewById(R.id.btn_search).performClick();
    }

    /** Taps the confirm button of the newest (custom) confirmation dialog. */
    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirmed).performClick();
    }

    /** Scrolls the list to its last row and lets it stop there. */
    private static void scrollToEnd(ListView list) {
        // Idling the main looper first lets pending page loads lay out the list before the
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getCount() - 2); // the last book; the footer below it is not selectable
        shadowOf(Looper.getMainLooper()).idle();
        // The footer being the last visible item shows the list reached its end before the
        // idle-state callback is fired.
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static View row(ListView list, int pos) {
        // Builds a fresh row view from the adapter rather than reading laid-out children, so
        // off-screen rows can be read too.
        return list.getAdapter().getView(pos, null, list);
    }

    /** The texts of the list's book rows (footer left out). */
    private static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        // The adapter count includes the footer view, so the footers are subtracted.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) r.add(texts(row(list, i)));
        return r;
    }

    /**
     * Same footer rule as rows, but reads only the title view of each row.
     */
    private static List<String> titles(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            r.add(((TextView) row(list, i).findViewById(R.id.text_online_item_book_name)).getText().toString());
        return r;
    }

    /**
     * Scan results have no footer, so every adapter item is a book.
     */
    private static List<String> scanTitles(ListView list) {
        ListAdapter a = list.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            r.add(((TextView) a.getView(i, null, list).findViewById(R.id.text_pre_pay_book_name_item)).getText().toString());
        return r;
    }

    private Pay4uRoutes.Book book(int id) {
        for (Pay4uRoutes.Book b : server.store.pay4u.books) if (b.id == id) return b;
        // An unknown id fails the test with a message rather than returning null.
        throw new AssertionError("no programme book " + id);
    }
}
