/*
 * Tests the my-order tab of MainActivity (current items and current orders with box passwords) and
 * HistoryOrderActivity, for reader 0440001001 against the local server. The helpers find rows by
 * their visible text and imitate the user: a swipe to reveal a row's cancel button, a long press
 * for the context menu, a drag for pull-to-refresh, and date-picker touches. After each action the
 * server's items and orders are read back to check what changed there, not only on the screen.
 */
package com.renlavan.mylib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renlavan.mylib.ui.HistoryOrderActivity;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.util.ApiHelper;

import libserver.OrderRoutes;
import libserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The my-order tab (current items, current orders with box passwords) and the order history. */
public class OrdersTest extends AppTest {
    /**
     * Set by `openOrderTab` and shared by the row, header and pull helpers.
     */
    private MainActivity main;

    /** Starts the app, taps the my-order tab, logs 张伟 in on the login screen it opens; waits for his items. */
    private void openOrderTab() {
        main = start(MainActivity.class);
        main.findViewById(R.id.btn_myorder).performClick();
        // The my-order tab opens the login screen; `logIn` completes it, and then the reader's
        // three items load.
        logIn(main, shadowOf(main).getNextStartedActivity(), "0440001001", "123456");
        waitFor("current items", () -> header().contains("当前借阅：3本书") && row("许三观卖血记") != null);
    }

    private String header() {
        TextView tv = main.findViewById(R.id.text_noti);
        // Gives an empty string while the header is not in the current layout, so polling can
        // start early.
        return tv == null ? "" : tv.getText().toString();
    }

    private ListView list() {
        return ((PullToRefreshListView) main.findViewById(R.id.pull_book_list)).getRefreshableView();
    }

    private View row(String title) {
        return row(list(), title);
    }

    private static View row(ListView lv, String title) {
        // Only rows that are laid out are searched; null means no visible row has the title.
        for (int i = 0; i < lv.getChildCount(); i++) if (texts(lv.getChildAt(i)).contains(title)) return lv.getChildAt(i);
        return null;
    }

    private List<String> itemsAtServer() {
        List<String> l = new ArrayList<>();
        for (Store.Item it : server.store.items)
            if (it.reader.card.equals("0440001001")) l.add(it.book.title + ":" + it.status);
        return l;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Swipes over the row from x 300 to the given x; gives the row's cancel button. */
    private TextView swipe(String title, float toX) {
        View r = row(title);
        // Touches at the row's vertical centre, starting from x = 300.
        float y = r.getTop() + r.getHeight() / 2f;
        list().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, y));
        // Only a down and an up are sent, with no move between them; the tests read the distance:
        // 300 → 120 = 180 reveals the button, 300 → 280 = 20 does not.
        list().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, y));
        return r.findViewById(R.id.del_btn);
    }

    /** A left swipe over the row, then a tap on the button it shows; answers the confirm dialog. */
    private void swipeAndCancel(String title, String button) {
        TextView btn = swipe(title, 120);
        assertEquals(View.VISIBLE, btn.getVisibility());
        assertEquals(button, btn.getText().toString());
        btn.performClick();
        // Cancelling asks for confirmation; the positive button confirms it.
        assertEquals("您是否取消借阅", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A long press on the list's row, then the context menu's only entry, which must read as given. */
    private static void longPressMenu(ListView lv, String title, String entry) {
        row(lv, title).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu must hold exactly one entry, whose text names the action and the title.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(entry, menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
    }

    private void pull(int id) {
        View p = main.findViewById(id);
        // A pull drags from y = 50 through 250 to 450, a 400-pixel drag downward.
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 50));
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 250));
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 450));
        p.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 450));
    }

    private void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void currentItemsShowTheirStatusesAndAPullReloads() {
        openOrderTab();
        assertTrue(texts(row("人生")).contains("借阅中"));
        assertTrue(texts(row("算法导论")).contains("已预约"));
        assertTrue(texts(row("许三观卖血记")).contains("可预约"));
        Store.Reader r = server.store.reader("0440001001");
        // A new borrow item is added on the server; only the pull makes the list show it and the
        // header count 4.
        server.store.addItem(r, server.store.book(100004), Store.BORROW, "SZLIB", r.district, r.point);
        pull(R.id.pull_book_list);
        waitFor("reloaded", () -> header().equals("当前借阅：4本书") && row("平凡的世界") != null);
        assertTrue(texts(row("平凡的世界")).contains("借阅中"));
    }

    @Test
    public void cancelBorrowBySwipeAndReservationByMenu() {
        openOrderTab();
        assertEquals(View.GONE, swipe("许三观卖血记", 120).getVisibility()); // nothing to cancel
        assertEquals(View.GONE, swipe("人生", 280).getVisibility()); // too short for a swipe
        swipeAndCancel("人生", "取消借阅");
        waitToast("取消借阅成功");
        // After the cancel, the server keeps the other two items, and book 100005's available
        // count reads 2.
        assertEquals("[算法导论:20, 许三观卖血记:30]", itemsAtServer().toString());
        assertEquals(2, server.store.book(100005).available);
        assertEquals("当前借阅：2本书", header());
        assertNull(row("人生"));

        longPressMenu(list(), "算法导论", "取消当前预约：算法导论");
        waitToast("取消预约成功");
        assertEquals("[许三观卖血记:30]", itemsAtServer().toString());
        assertEquals("当前借阅：1本书", header());
        assertNull(row("算法导论"));
    }

    @Test
    public void reservingAReservableItemPlacesAReservation() {
        openOrderTab();
        list().getChildAt(0).performLongClick(); // the header rows have no menu
        list().getChildAt(1).performLongClick();
        longPressMenu(list(), "许三观卖血记", "我要预约：许三观卖血记");
        waitToast("预约成功。当图书归还后将为您办理借阅手续。");
        // Reserving changes this item's status on the server from 30 to 20; the reload then shows
        // it as reserved.
        assertEquals("[人生:0, 算法导论:20, 许三观卖血记:20]", itemsAtServer().toString());
        pull(R.id.pull_book_list);
        waitFor("reloaded", () -> row("许三观卖血记") != null && texts(row("许三观卖血记")).contains("已预约"));
    }

    @Test
    public void refusedCancelsShowTheReasonAndKeepTheRow() {
        openOrderTab();
        // Both items went away at the library (another device) while the list still shows them.
        server.store.items.removeIf(it -> it.reader.card.equals("0440001001") && it.status != Store.RESERVABLE);
        longPressMenu(list(), "人生", "取消当前借阅：人生");
        // A refused cancel shows the server's reason in the toast, and the row remains.
        waitToast("取消借阅失败,原因:错误消息:没有这个借阅申请");
        swipeAndCancel("算法导论", "取消预约");
        waitToast("取消预约失败,原因：错误消息:没有这个预约");
        assertEquals("当前借阅：3本书", header());
        assertNotNull(row("人生"));
        assertNotNull(row("算法导论"));
    }

    @Test
    public void batchStepTurnsPendingItemsIntoAnActiveOrder() throws Exception {
        openOrderTab();
        int[] got = {0, 0};
        // The callback records the handle and the status of each answer.
        ApiHelper api = new ApiHelper((h, s, m) -> { got[0] = h; got[1] = s; }, main, null);
        api.produceBatchOrders("op01", "SZLIB");
        waitFor("batch step", () -> got[0] == ApiHelper.HANDLE_PRODUCE_BATCHORDER);
        // A status of 1 means the batch step succeeded.
        assertEquals(1, got[1]);
        OrderRoutes.Order made = null;
        // Takes an order of this reader with status "1"; if several match, the last one wins.
        for (OrderRoutes.Order d : server.store.orders.orders)
            if (d.reader.card.equals("0440001001") && d.status.equals("1")) made = d;
        assertNotNull(made);
        assertEquals("人生", made.items.get(0).book.title);
        assertEquals(1, made.items.size());
        // The borrowed item moved out of the items and into the new order.
        assertEquals("[算法导论:20, 许三观卖血记:30]", itemsAtServer().toString());

        main.findViewById(R.id.current_oder).performClick();
        String pkg = made.packageId;
        // The header counts the two existing orders plus the new one; the new order renders its
        // package id followed by its item.
        waitFor("orders", () -> header().equals("当前共3笔订单") && rendered(orderList()).contains(pkg + "\n人生\n"));
    }

    private ExpandableListView orderList() {
        return ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_order_list))
                .getRefreshableView();
    }

    /** The texts of every group and child row the list's adapter renders (rows off the screen too). */
    private static String rendered(ExpandableListView lv) {
        // Rendering through the adapter covers every group and child, including those off the
        // screen.
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            sb.append(texts(a.getGroupView(g, true, null, lv)));
            for (int c = 0; c < a.getChildrenCount(g); c++) sb.append(texts(a.getChildView(g, c, false, null, lv)));
        }
        return sb.toString();
    }

    private View group(String packageId) {
        ExpandableListView lv = orderList();
        // Only laid-out groups are searched, matched by their count field equalling the package
        // id.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            TextView p = v.findViewById(R.id.ordercounts);
            if (p != null && p.getText().toString().equals(packageId)) return v;
        }
        return null;
    }

    private OrderRoutes.Order order(String id) {
        for (OrderRoutes.Order d : server.store.orders.orders) if (d.orderId.equals(id)) return d;
        return null;
    }

    private void openOrders() {
        openOrderTab();
        main.findViewById(R.id.current_oder).performClick();
        // This reader starts with two current orders.
        waitFor("orders", () -> header().equals("当前共2笔订单") && group("SZLIB20002") != null);
    }

    @Test
    public void currentOrdersShowTheirItemsAndTheBoxPasswordTheServerKeeps() {
        openOrders();
        String all = texts(orderList());
        for (String t : new String[] {"兄弟", "中国大历史", "深入理解计算机系统"}) assertTrue(t, all.contains(t));
        // The creation time is formatted in the default time zone to the minute, as the row shows
        // it.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
                Date.from(order("20001").created.atZone(java.time.ZoneId.systemDefault()).toInstant()));
        assertEquals(created, ((TextView) group("SZLIB20001").findViewById(R.id.ordertime)).getText().toString());
        // The box-password row is hidden for order 20002 and shown for order 20001.
        assertEquals(View.GONE, group("SZLIB20002").findViewById(R.id.linear_boxpwd).getVisibility());
        assertEquals(View.VISIBLE, group("SZLIB20001").findViewById(R.id.linear_boxpwd).getVisibility());

        group("SZLIB20001").findViewById(R.id.box_pwd).performClick();
        // The server makes a six-character password, the toast reports it, and the button then
        // shows it.
        waitFor("password", () -> order("20001").boxPwd.length() == 6 && ShadowToast.getTextOfLatestToast() != null);
        String pwd = order("20001").boxPwd;
        assertEquals("取包裹密码为：" + pwd, ShadowToast.getTextOfLatestToast());
        waitFor("password shown", () -> group("SZLIB20001") != null
                && ((TextView) group("SZLIB20001").findViewById(R.id.box_pwd)).getText().toString().equals(pwd));

        order("20001").status = "5"; // picked up: the other order takes its row
        pull(R.id.pull_order_list);
        waitFor("reloaded", () -> header().equals("当前共1笔订单") && group("SZLIB20002") != null);
        assertEquals(View.GONE, group("SZLIB20002").findViewById(R.id.linear_boxpwd).getVisibility());
        longPressMenu(orderList(), "深入理解计算机系统", "取消当前借阅：深入理解计算机系统");
        // Cancelling from the order list empties order 20002 on the server and removes the row.
        waitFor("cancelled", () -> order("20002").items.isEmpty() && row(orderList(), "深入理解计算机系统") == null);
    }

    @Test
    public void boxPasswordOfAnOrderNotAtThePickUpPointIsRefused() {
        openOrders();
        order("20001").status = "2"; // taken back from the pick-up point after the list was loaded
        group("SZLIB20001").findViewById(R.id.box_pwd).performClick();
        waitToast("已经送到取书点的书才可获取取包裹密码");
        // No password is made for an order that is not at the pick-up point.
        assertEquals("", order("20001").boxPwd);
    }

    private HistoryOrderActivity openHistory() {
        openOrderTab();
        main.findViewById(R.id.btn_mylib).performClick();
        waitFor("my library", () -> main.findViewById(R.id.mylib_list) != null);
        ListView ml = main.findViewById(R.id.mylib_list);
        // The fourth my-library entry, at index 3, opens the order history.
        ml.performItemClick(ml.getChildAt(3), 3, 3);
        Intent hi = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryOrderActivity.class.getName(), hi.getComponent().getClassName());
        return start(HistoryOrderActivity.class, hi);
    }

    private static List<String> groups(ExpandableListView lv) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getExpandableListAdapter().getGroupCount(); i++) {
            View v = lv.getExpandableListAdapter().getGroupView(i, false, null, lv);
            // Reads each group's package id through the adapter, including off-screen groups.
            l.add(((TextView) v.findViewById(R.id.packageid)).getText().toString());
        }
        return l;
    }

    @Test
    public void historyListsTheDefaultRangeAndOpensAnOrder() {
        HistoryOrderActivity h = openHistory();
        Calendar c = Calendar.getInstance();
        // The start field defaults to 15 days before today.
        c.add(Calendar.DAY_OF_MONTH, -15);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()),
                ((TextView) h.findViewById(R.id.et_startdate)).getText().toString());
        ExpandableListView lv = h.findViewById(R.id.historyorder_list);
        waitFor("history", () -> groups(lv).toString().equals("[SZLIB20003, SZLIB20004]"));
        // Tapping group 0 expands it to show its two items.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        waitFor("items", () -> lv.getExpandableListAdapter().getChildrenCount(0) == 2 && texts(lv).contains("明朝那些事儿"));
        assertTrue(texts(lv).contains("活着"));
        h.findViewById(R.id.queryOrder).performClick();          // again, with the order open
        // The new query lists the same two groups again with none expanded, so the item titles
        // disappear.
        waitFor("history again", () -> groups(lv).size() == 2 && !texts(lv).contains("活着"));
    }

    private void pick(HistoryOrderActivity h, int field, Calendar day) {
        h.findViewById(field).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        settle(100); // the shown dialog takes focus before the date is set
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    @Test
    public void historyListsAPickedRange() {
        HistoryOrderActivity h = openHistory();
        ExpandableListView lv = h.findViewById(R.id.historyorder_list);
        waitFor("history", () -> groups(lv).size() == 2);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // The range 45 to 30 days ago holds only order SZLIB20005.
        from.add(Calendar.DAY_OF_MONTH, -45);
        to.add(Calendar.DAY_OF_MONTH, -30);
        pick(h, R.id.et_startdate, from);
        pick(h, R.id.et_enddate, to);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(to.getTime()),
                ((TextView) h.findViewById(R.id.et_enddate)).getText().toString());
        h.findViewById(R.id.queryOrder).performClick();
        waitFor("picked range", () -> groups(lv).toString().equals("[SZLIB20005]"));
        assertFalse(texts(lv).contains("SZLIB20003"));
    }
}
