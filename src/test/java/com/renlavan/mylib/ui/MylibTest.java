package com.renlavan.mylib.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.AppTest;
import com.renlavan.mylib.R;
import com.renlavan.mylib.util.AppUtility;

import libserver.MylibRoutes;
import libserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The my-library tab and the screens it opens, against the server stand-in. */
public class MylibTest extends AppTest {
    /**
     * The card every test logs in with; notices and feedback lookups filter by it.
     */
    private static final String CARD = "0440001001";
    /**
     * Screens show times in this pattern; tests format store times with it to compare.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- helpers

    /** Starts the app, taps the my-library tab and logs in through the LoginActivity it starts. */
    private MainActivity loginToMylib() {
        MainActivity main = start(MainActivity.class);
        // Tapping the tab while logged out starts LoginActivity.
        main.findViewById(R.id.btn_mylib).performClick();
        Intent li = next(main, LoginActivity.class);
        Activity la = login(li, "123456");
        // The login screen finishes only on success.
        assertTrue(la.isFinishing());
        // Hands the login result to main the way the framework would, which triggers the tab's
        // set-up.
        shadowOf(main).receiveResult(li, shadowOf(la).getResultCode(), shadowOf(la).getResultIntent());
        // The fragment and its view exist only after the result is handled, possibly later, so
        // this polls.
        waitFor("my library tab", () -> main.mylibfra != null && main.mylibfra.getView() != null);
        return main;
    }

    /** Fills and submits LoginActivity; waits for its answer. */
    private static Activity login(Intent li, String pwd) {
        Activity la = start(LoginActivity.class, li);
        ((EditText) la.findViewById(R.id.email)).setText(CARD);
        ((EditText) la.findViewById(R.id.password)).setText(pwd);
        la.findViewById(R.id.sign_in_button).performClick();
        TextView msg = la.findViewById(R.id.login_info_message);
        // Returns on success (finishing) or on a message with the failure prefix; callers check
        // isFinishing to tell which.
        waitFor("login answer", () -> la.isFinishing() || msg.getText().toString().startsWith("登录失败"));
        return la;
    }

    /** The next started activity of that class (others started meanwhile are skipped). */
    private static Intent next(Activity from, Class<?> c) {
        // Consumes the shadow's queue of started intents; skipped ones are gone for later calls.
        // Intents without a component are passed over.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        // fail throws, so the return only satisfies the compiler.
        fail("not started: " + c.getSimpleName());
        return null;
    }

    /** Taps a row of the page's list (grid=false) or a tile (grid=true); builds the screen it starts. */
    private static <T extends Activity> T open(MainActivity main, boolean grid, int pos, Class<T> c) {
        tap(main.findViewById(grid ? R.id.mylibgrid : R.id.mylib_list), pos);
        return start(c, next(main, c));
    }

    private static void tap(AdapterView<?> list, int pos) {
        // Passes a freshly built row as the clicked view, with id equal to position, so this works
        // even if the list is not laid out.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private static View tile(MainActivity main, int pos) {
        AdapterView<?> grid = main.findViewById(R.id.mylibgrid);
        // Builds the tile anew from the adapter, so it reflects current data (for example after
        // receiveResult) rather than a stale child view.
        return grid.getAdapter().getView(pos, null, grid);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private List<MylibRoutes.Notice> notices() {
        List<MylibRoutes.Notice> l = new ArrayList<>();
        // Keeps store order, oldest first; the list shows newest first, so list row 0 matches
        // notices().get(2).
        for (MylibRoutes.Notice n : server.store.mylib.notices) if (n.reader.card.equals(CARD)) l.add(n);
        return l;
    }

    /** How many requests of this "METHOD path" the stand-in received. */
    private long sent(String request) {
        // Requests are stored as "METHOD path" strings and must match exactly.
        return server.requests.stream().filter(request::equals).count();
    }

    /** Favourites of the reader at the stand-in: the first n books. */
    private void addFavs(int n) {
        for (int i = 0; i < n; i++) {
            Store.Fav f = new Store.Fav();
            // Each favourite gets a fresh id; favourite i is books.get(i), which the favourites
            // test relies on row by row.
            f.favId = server.store.nextId(); f.reader = server.store.reader(CARD); f.book = server.store.books.get(i);
            f.created = Store.now();
            server.store.favs.add(f);
        }
    }

    private static int bg(View row) {
        // The row's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) row.findViewById(R.id.item_address).getBackground()).getColor();
    }

    private static void longPress(ListView lv, int pos) {
        // Calls the long-click listener directly; pos must be an index of a laid-out child.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(pos), pos, pos);
    }

    // ---- the page

    @Test
    public void pageShowsReaderCountsPointVersionAndOpensEachScreen() {
        // Two favourites, so tile 0 should count 2.
        addFavs(2);
        MainActivity main = loginToMylib();
        assertEquals("张伟", text(main.getWindow().getDecorView(), R.id.myaccount));
        assertEquals("2", text(tile(main, 0), R.id.number));
        // Tile 1 counts unread notices; with unread ones its mark shows, while tile 0 has none.
        assertEquals("2", text(tile(main, 1), R.id.number));
        assertEquals(View.VISIBLE, tile(main, 1).findViewById(R.id.isReadImg).getVisibility());
        assertEquals(View.GONE, tile(main, 0).findViewById(R.id.isReadImg).getVisibility());
        // Tile 2 shows the reader's pick-up point code.
        assertEquals("440303001", text(tile(main, 2), R.id.number));
        AdapterView<?> list = main.findViewById(R.id.mylib_list);
        // Row 9 follows the nine screen rows and shows the version.
        assertEquals("软件版本: 1.0", text(list.getAdapter().getView(9, null, list), R.id.name));

        // The list's rows 0 to 8 in order; next fails if a tap starts a different screen.
        Class<?>[] rows = {CurrentBorrowActivity.class, BorrowHistoryActivity.class, FinManagementActivity.class,
                HistoryOrderActivity.class, MyInfoActivity.class, ChangePwdActivity.class, ChangeMobActivity.class,
                ReturnBookInAdvanceActivity.class, FeedBackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(list, i);
            // next drains the queue, so each pass sees only the screen its own tap started.
            next(main, rows[i]);
        }
        Class<?>[] tiles = {MyFavoriteActivity.class, NotificationActivity.class, MyAddressActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(main.findViewById(R.id.mylibgrid), i);
            next(main, tiles[i]);
        }
    }

    // ---- favourites

    @Test
    public void favouritesListOpenAndDelete() {
        addFavs(3);
        MainActivity main = loginToMylib();
        tap(main.findViewById(R.id.mylibgrid), 0);
        Intent fi = next(main, MyFavoriteActivity.class);
        MyFavoriteActivity fav = start(MyFavoriteActivity.class, fi);
        ListView lv = fav.findViewById(R.id.myfavoritebook_list);
        // Waits for laid-out children too, since the checks below use getChildAt.
        waitFor("favourites", () -> lv.getAdapter().getCount() == 3 && lv.getChildCount() == 3);
        assertEquals(server.store.books.get(1).title, text(lv.getChildAt(1), R.id.book_title));
        assertEquals(server.store.books.get(1).author, text(lv.getChildAt(1), R.id.book_author));

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        next(fav, BookDetailActivity.class);
        // The tap records the chosen book globally before the detail screen starts.
        assertEquals(server.store.books.get(1).id, (long) AppUtility.getCurrentBook().getBookRecNo());

        // a leftward swipe on the second row shows its delete button; tapping it deletes
        View row = lv.getChildAt(1);
        // A swipe from x 400 to x 100 along the middle of row 1: 300 px leftward within 30 ms.
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, y, 0));
        View del = row.findViewById(R.id.del_btn);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        waitFor("deleted", () -> lv.getAdapter().getCount() == 2);
        assertEquals(2, server.store.favs.size());
        for (Store.Fav f : server.store.favs) assertNotEquals(server.store.books.get(1), f.book);
        // Lets the list lay out again, so child 1 is now the former third row.
        settle(100);
        assertEquals(server.store.books.get(2).title, text(lv.getChildAt(1), R.id.book_title));

        // Even a cancelled return makes the page refresh its favourites count.
        shadowOf(main).receiveResult(fi, Activity.RESULT_CANCELED, null);
        assertEquals("2", text(tile(main, 0), R.id.number));
    }

    // ---- notifications

    @Test
    public void notificationsReadDeleteMarkAllDeleteAll() {
        MainActivity main = loginToMylib();
        tap(main.findViewById(R.id.mylibgrid), 1);
        Intent ni = next(main, NotificationActivity.class);
        NotificationActivity na = start(NotificationActivity.class, ni);
        ListView lv = na.findViewById(R.id.noti_list);
        waitFor("notifications", () -> lv.getChildCount() == 3);
        // newest first: 闭馆通知 (unread), 图书已到取书点 (unread), 借阅到期提醒 (read)
        assertEquals("闭馆通知", text(lv.getChildAt(0), R.id.noti_title));
        assertEquals("本周一图书馆设备维护，闭馆一天。", text(lv.getChildAt(0), R.id.noti_content));
        assertEquals(notices().get(2).time.format(TIME), text(lv.getChildAt(0), R.id.noti_time));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.noti_unread).getVisibility());
        assertEquals(View.VISIBLE, lv.getChildAt(1).findViewById(R.id.noti_unread).getVisibility());
        assertEquals(View.GONE, lv.getChildAt(2).findViewById(R.id.noti_unread).getVisibility());

        // a tap shows it and marks it read at the stand-in; its mark goes
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        assertEquals("您的订单图书已送到罗湖图书馆取书点，请凭取包裹密码取书。", dialogMessage());
        MylibRoutes.Notice arrived = notices().get(1);
        waitFor("read at the stand-in", () -> arrived.read);
        waitFor("mark gone", () -> lv.getChildCount() == 3
                && lv.getChildAt(1).findViewById(R.id.noti_unread).getVisibility() == View.GONE);
        // Only the tapped notice changed.
        assertFalse(notices().get(2).read);

        // long press: delete this one
        longPress(lv, 2);
        // The long-press menu: item 0 deletes the row, 1 marks all read, 2 deletes all.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("deleted", () -> notices().size() == 2 && lv.getChildCount() == 2);
        assertEquals("闭馆通知", text(lv.getChildAt(0), R.id.noti_title));
        assertEquals("图书已到取书点", text(lv.getChildAt(1), R.id.noti_title));

        // mark all read
        longPress(lv, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("all read", () -> notices().get(1).read && lv.getChildCount() == 2
                && lv.getChildAt(0).findViewById(R.id.noti_unread).getVisibility() == View.GONE);
        assertTrue(notices().get(0).read);
        // Another reader's unread count is untouched, still 1.
        assertEquals(1, server.store.mylib.unread(server.store.reader("0440001002")));

        // back on the page: no unread, no mark
        shadowOf(main).receiveResult(ni, Activity.RESULT_CANCELED, null);
        // The page queries again on return and shows zero unread.
        assertEquals("0", text(tile(main, 1), R.id.number));
        assertEquals(View.GONE, tile(main, 1).findViewById(R.id.isReadImg).getVisibility());

        // delete all (only this reader's)
        longPress(lv, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor("all deleted", () -> notices().isEmpty() && lv.getAdapter().getCount() == 0);
        // Deleting all leaves the store's other two notices, which belong to another reader.
        assertEquals(2, server.store.mylib.notices.size());
    }

    // ---- pick-up point

    @Test
    public void pickUpPointShowChooseSave() {
        MainActivity main = loginToMylib();
        tap(main.findViewById(R.id.mylibgrid), 2);
        Intent ai = next(main, MyAddressActivity.class);
        MyAddressActivity aa = start(MyAddressActivity.class, ai);
        View root = aa.getWindow().getDecorView();
        // The current point loads asynchronously.
        waitFor("current point", () -> text(root, R.id.address).equals("罗湖区图书馆"));
        assertEquals("罗湖区", text(root, R.id.tv_district));
        assertEquals("周一至周日 9:00-21:00", text(root, R.id.description));

        ListView points = root.findViewById(R.id.list1);
        waitFor("罗湖区 points", () -> points.getChildCount() == 2);
        // The current point's row gets a background colour different from the other row's.
        assertEquals(0x33bb5998, bg(points.getChildAt(0)));
        assertEquals(0xFFFFFFFF, bg(points.getChildAt(1)));

        // nothing chosen: refused without a request
        root.findViewById(R.id.button_save).performClick();
        // The save is refused locally; settle then a zero request count prove nothing was sent.
        assertEquals("您的取书点为空，请选择.", toast());
        settle(200);
        assertEquals(0, sent("POST /cloudils/api/users/pickaddress/update"));

        // choosing 福田区 lists its points
        Spinner sp = root.findViewById(R.id.spinner_district);
        // Spinner index 1 is the second district; selecting it reloads the point list.
        assertEquals("福田区", sp.getAdapter().getItem(1));
        sp.setSelection(1);
        waitFor("福田区 points", () -> points.getAdapter().getCount() == 3 && points.getChildCount() == 3);
        assertEquals("福田区图书馆", text(points.getChildAt(0), R.id.title));

        points.performItemClick(points.getChildAt(1), 1, 1);
        // Choosing a point sets the district label from that point.
        assertEquals("福田区", text(root, R.id.tv_district));
        root.findViewById(R.id.button_save).performClick();
        waitFor("saved", () -> "保存成功。".equals(dialogMessage()));
        // The store now holds the new district and point codes.
        assertEquals("440304", server.store.reader(CARD).district);
        assertEquals("440304002", server.store.reader(CARD).point);
        assertEquals(server.store.point("440304002").name, text(root, R.id.address));
        // The save button is enabled again after the reply.
        assertTrue(root.findViewById(R.id.button_save).isEnabled());

        shadowOf(main).receiveResult(ai, Activity.RESULT_CANCELED, null);
        assertEquals("440304002", text(tile(main, 2), R.id.number));
        // opened again (districts already fetched): the new point is the current one
        View again = open(main, true, 2, MyAddressActivity.class).getWindow().getDecorView();
        waitFor("new current point", () -> text(again, R.id.address).equals("华强北自助点"));
        assertEquals("福田区", text(again, R.id.tv_district));
    }

    // ---- session ends while a screen of the tab is open

    @Test
    public void sessionOutClosesScreenAndLogsOut() {
        // the same card logged in elsewhere: notifications refused with 110
        MainActivity main = loginToMylib();
        // Logging the same reader in at the store directly starts a new session, so the app's
        // token is taken over.
        server.store.login(server.store.reader(CARD));
        tap(main.findViewById(R.id.mylibgrid), 1);
        Intent ni = next(main, NotificationActivity.class);
        NotificationActivity na = start(NotificationActivity.class, ni);
        // The screen finishes on the refusal; its result, passed to main, brings the dialog and
        // the logout.
        waitFor("closed", na::isFinishing);
        shadowOf(main).receiveResult(ni, shadowOf(na).getResultCode(), shadowOf(na).getResultIntent());
        waitFor("taken-over dialog", () -> "您的帐号已经在其他位置登录，您当前的连接已过期。".equals(dialogMessage()));
        assertNull(AppUtility.user);

        // logged in again, then the session expires: favourites refused with 100
        main = loginToMylib();
        // Ends the app's session at the store, so its next request is refused as expired.
        server.store.logout(AppUtility.getJwt());
        tap(main.findViewById(R.id.mylibgrid), 0);
        Intent fi = next(main, MyFavoriteActivity.class);
        MyFavoriteActivity fa = start(MyFavoriteActivity.class, fi);
        waitFor("closed", fa::isFinishing);
        shadowOf(main).receiveResult(fi, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
        waitFor("expired dialog", () -> "您当前的连接已过期。请重新登录。".equals(dialogMessage()));
        assertNull(AppUtility.user);
    }

    // ---- my info

    @Test
    public void myInfoShowsTheReader() {
        MainActivity main = loginToMylib();
        View v = open(main, false, 4, MyInfoActivity.class).getWindow().getDecorView();
        Store.Reader r = server.store.reader(CARD);
        assertEquals(r.card, text(v, R.id.cardnum));
        assertEquals(r.displayName, text(v, R.id.username));
        assertEquals(r.startDate, text(v, R.id.startdate));
        assertEquals(r.endDate, text(v, R.id.enddate));
        assertEquals(r.sex, text(v, R.id.sex));
        assertEquals(r.birthDay, text(v, R.id.birth));
        assertEquals(r.mobile, text(v, R.id.phone));
        assertEquals(r.address, text(v, R.id.address));
        assertEquals(r.email, text(v, R.id.email));

        AppUtility.user = null;                          // rebuilt with only the stored account
        // Started without the intent from the tab, so it must get the reader by itself.
        View w = start(MyInfoActivity.class).getWindow().getDecorView();
        waitFor("filled after the stored account's login", () -> r.card.equals(text(w, R.id.cardnum)));
    }

    // ---- password

    @Test
    public void changePassword() {
        MainActivity main = loginToMylib();
        ChangePwdActivity cp = open(main, false, 5, ChangePwdActivity.class);
        EditText oldp = cp.findViewById(R.id.oldpwd), newp = cp.findViewById(R.id.newpwd),
                conf = cp.findViewById(R.id.confirmpwd);
        View ok = cp.findViewById(R.id.confirm);
        Store.Reader r = server.store.reader(CARD);

        oldp.setText("123456");
        newp.setText("   ");
        conf.setText("   ");
        // Spaces only count as no new password: a toast and no request.
        ok.performClick();
        assertEquals("请输入修改后的新密码！", toast());
        newp.setText("654321");
        conf.setText("654322");
        // Mismatched entries are refused locally with a dialog.
        ok.performClick();
        assertEquals("两次输入的密码不一样，请确认密码", dialogMessage());
        settle(200);
        // Neither refusal sent a request.
        assertEquals(0, sent("POST /cloudils/api/users/password/update"));

        oldp.setText("111111");
        conf.setText("654321");
        ok.performClick();
        waitFor("1002 dialog", () -> "原密码不正确，请重新输入!".equals(dialogMessage()));
        assertEquals("123456", r.password);

        oldp.setText("123456");
        ok.performClick();
        waitFor("changed", () -> "书香苏州密码成功！".equals(toast()));
        assertEquals("654321", r.password);

        // the next login needs the new password
        Intent li = new Intent(main, LoginActivity.class).putExtra("request.code", 108);
        Activity la = login(li, "123456");
        // The old password fails, so the screen stays open.
        assertFalse(la.isFinishing());
        assertTrue(login(li, "654321").isFinishing());
    }

    // ---- mobile

    @Test
    public void changeMobile() {
        MainActivity main = loginToMylib();
        ChangeMobActivity cm = open(main, false, 6, ChangeMobActivity.class);
        EditText mobile = cm.findViewById(R.id.edit_mobile), code = cm.findViewById(R.id.edit_vcode);
        assertEquals("13800138001", mobile.getText().toString());

        mobile.setText("1390013");
        cm.findViewById(R.id.button_get).performClick();
        // Seven digits are refused before any request.
        assertEquals("手机号码为空或格式不正确!", toast());

        mobile.setText("13700137000");                   // first a code for another number, a minute earlier
        cm.findViewById(R.id.button_get).performClick();
        waitFor("first code", () -> server.store.lastCode("13700137000") != null && !cm.findViewById(R.id.progressbar).isShown());
        // Runs everything posted for the next 61 seconds, so the second request comes over a
        // minute after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        mobile.setText("13900139000");
        cm.findViewById(R.id.button_get).performClick();
        View busy = cm.findViewById(R.id.progressbar);
        waitFor("code received", () -> server.store.lastCode("13900139000") != null && busy.getVisibility() != View.VISIBLE);
        String sent = server.store.lastCode("13900139000");

        // A code sure to differ from the sent one: 111111 if the sent code is 000000, else 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        cm.findViewById(R.id.confirm).performClick();
        assertEquals("验证码不正确", dialogMessage());
        code.setText(sent);                              // the right code, but the number edited since
        mobile.setText("13700137000");
        // The right code but a number other than the one it was sent to; restoring the number
        // after the click shows that nothing was sent.
        cm.findViewById(R.id.confirm).performClick();
        mobile.setText("13900139000");
        settle(200);
        assertEquals(0, sent("POST /cloudils/api/users/mobileupdate"));

        code.setText(sent);
        // Accepted only with the right code for the unchanged number; the store then holds the new
        // mobile.
        cm.findViewById(R.id.confirm).performClick();
        waitFor("changed", () -> "书香苏州手机号码修改成功！".equals(dialogMessage()));
        assertEquals("13900139000", server.store.reader(CARD).mobile);
    }

    // ---- feedback

    @Test
    public void feedbackSubmit() {
        MainActivity main = loginToMylib();
        FeedBackActivity fb = open(main, false, 8, FeedBackActivity.class);
        View v = fb.getWindow().getDecorView();
        // The phone field is prefilled from the reader.
        assertEquals("13800138001", text(v, R.id.edit_feedback_phone));
        int before = server.store.mylib.feedback.size();

        v.findViewById(R.id.btn_feedback_submit).performClick();
        // An empty text is refused locally without a request.
        assertEquals("请输入反馈意见！", toast());
        settle(200);
        assertEquals(0, sent("POST /cloudils/api/feedback/submit"));

        // spaces only are sent; the stand-in refuses them and the form says so
        ((EditText) v.findViewById(R.id.edit_feedback)).setText("   ");
        v.findViewById(R.id.btn_feedback_submit).performClick();
        waitFor("refused", () -> "您的反馈没有提交成功，请重新提交".equals(toast()));
        assertEquals(before, server.store.mylib.feedback.size());

        ((EditText) v.findViewById(R.id.edit_feedback)).setText("希望延长开放时间");
        v.findViewById(R.id.btn_feedback_submit).performClick();
        waitFor("stored", () -> server.store.mylib.feedback.size() == before + 1);
        // The new entry is appended at index before.
        MylibRoutes.Feedback f = server.store.mylib.feedback.get(before);
        assertEquals("希望延长开放时间", f.question);
        assertEquals(CARD, f.reader.card);
        waitFor("toast", () -> "您的反馈已提交成功，我们会尽快给您回复".equals(toast()));
    }

    @Test
    public void feedbackPhotoFromGalleryAndCameraComesBackCropped() throws Exception {
        // Set before the screen starts, since the camera step saves its capture as a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loginToMylib();
        FeedBackActivity fb = open(main, false, 8, FeedBackActivity.class);
        View v = fb.getWindow().getDecorView();
        ImageView photo = v.findViewById(R.id.info_image_photo);
        ShadowActivity sa = shadowOf(fb);

        // gallery: pick → crop → the cropped bitmap shows
        photo.performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_get_photo).getVisibility());
        v.findViewById(R.id.btn_binding_gallery).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.layout_get_photo).getVisibility());
        Intent pick = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // An OK result carrying the picked URI makes the screen start a crop of that same URI.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = sa.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The very bitmap returned by the crop is shown.
        assertSame(cropped, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        // camera: capture into the file → crop of that file → shows
        photo.performClick();
        v.findViewById(R.id.btn_binding_photograph).performClick();
        Intent cap = sa.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.getAction());
        // The screen chooses this output URI itself; the capture result has no data, so the crop
        // must use the URI.
        Uri out = cap.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        sa.receiveResult(cap, Activity.RESULT_OK, null);
        crop = sa.getNextStartedActivity();
        assertEquals(out, crop.getData());
        Bitmap cropped2 = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped2));
        assertSame(cropped2, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        // a cancelled pick leaves the photo as it is
        v.findViewById(R.id.btn_binding_gallery).performClick();
        sa.receiveResult(sa.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no crop.
        assertNull(sa.getNextStartedActivity());
        assertSame(cropped2, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        // submitted, the cropped photo goes with the text
        ((EditText) v.findViewById(R.id.edit_feedback)).setText("书架标签脱落");
        v.findViewById(R.id.btn_feedback_submit).performClick();
        List<MylibRoutes.Feedback> all = server.store.mylib.feedback;
        waitFor("stored", () -> all.get(all.size() - 1).question.equals("书架标签脱落"));
        // The submitted photo bytes must equal the non-empty file at the camera output path.
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File(out.getPath()).toPath());
        assertTrue(png.length > 0);
        assertArrayEquals(png, all.get(all.size() - 1).photo);
    }

    @Test
    public void feedbackRepliesListedWithTimesAndPulledNextPage() {
        // the newest question got its reply at 14:05 (a 24-hour time)
        List<MylibRoutes.Feedback> mine = new ArrayList<>();
        for (MylibRoutes.Feedback f : server.store.mylib.feedback) if (f.reader.card.equals(CARD)) mine.add(f);
        // Tomorrow at 14:05:00: formatted with HH it reads 14:05:00, whereas a 12-hour field would
        // give 02.
        mine.get(mine.size() - 1).time = LocalDateTime.now().withHour(14).withMinute(5).withSecond(0).withNano(0).plusDays(1);
        MylibRoutes.Feedback newest = mine.get(mine.size() - 1);
        MainActivity main = loginToMylib();
        FeedBackActivity fb = open(main, false, 8, FeedBackActivity.class);
        fb.findViewById(R.id.btn_see).performClick();
        waitFor("replies tab", () -> fb.findViewById(R.id.list_feedback) != null);
        PullToRefreshListView ptr = fb.findViewById(R.id.list_feedback);
        ListView lv = ptr.getRefreshableView();
        // Page one holds 10 items besides the list's header rows.
        waitFor("first page", () -> lv.getAdapter().getCount() == 10 + lv.getHeaderViewsCount());
        settle(100);
        View first = lv.getChildAt(lv.getHeaderViewsCount());
        assertEquals(newest.question, text(first, R.id.text_feedback_title));
        // The newest question has no reply yet, so its details are empty.
        assertEquals("", text(first, R.id.text_feedback_details));
        assertEquals(newest.time.format(TIME),
                text(first, R.id.text_feedback_time));
        View second = lv.getChildAt(lv.getHeaderViewsCount() + 1);
        assertEquals(mine.get(mine.size() - 2).question, text(second, R.id.text_feedback_title));
        assertEquals(mine.get(mine.size() - 2).reply, text(second, R.id.text_feedback_details));

        // scrolled to the end, a pull up loads page 2 (the two oldest)
        lv.setSelection(lv.getAdapter().getCount() - 1);
        settle(100);
        pull(ptr, ptr.getHeight() - 20, -400);
        // Twelve in all: the two oldest come on page two, so the last row is mine.get(0).
        waitFor("second page", () -> lv.getAdapter().getCount() == 12 + lv.getHeaderViewsCount());
        View last = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
        assertEquals(mine.get(0).question, text(last, R.id.text_feedback_title));
        assertEquals(mine.get(0).reply, text(last, R.id.text_feedback_details));

        // dragged down to the top, a pull down reloads the first page alone
        for (int i = 0; i < 10 && lv.getAdapter().getCount() != 10 + lv.getHeaderViewsCount(); i++) {
            pull(ptr, 20, 400); // scrolls towards the top; at the top it pulls
            touchRow(lv); // a finger on the list before the reply comes
            settle(200);
        }
        assertEquals(10 + lv.getHeaderViewsCount(), lv.getAdapter().getCount());
        assertEquals(newest.question, text(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), R.id.text_feedback_title));
    }

    /** A finger put on the middle of the list and lifted off again. */
    private static void touchRow(View lv) {
        long t = SystemClock.uptimeMillis();
        // Down then cancel at the same point 10 ms apart, so no click or scroll results.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, lv.getHeight() / 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 50, lv.getHeight() / 2, 0));
    }

    /** A vertical drag on the pull-to-refresh view from y0 by dy pixels, then release. */
    private static void pull(View ptr, int y0, int dy) {
        int x = ptr.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves 40 ms apart, each at y0 + dy·i/10; for dy = -400 they go y0-40, y0-80 and so
        // on down to y0-400. The release follows at 500 ms.
        for (int i = 1; i <= 10; i++)
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y0 + dy, 0));
    }
}
