/*
 * Tests the fines screen end to end: a reader fixture logs in through ReaderTest's helpers,
 * FinManagementActivity opens, and its balance, debt and fine rows are checked. Fines are paid
 * either from the balance or through the Alipay PayTask, whose answer the test controls and whose
 * last order text it records. After each payment the server-side state is compared: the LoanRoutes
 * fines list, the balance map and the reader's fine total.
 */
package com.renlavan.mylib;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renlavan.mylib.ui.FinManagementActivity;
import com.renlavan.mylib.ui.MainActivity;

import libserver.LoanRoutes;
import libserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;

import static org.junit.Assert.*;

/** Fines: the list, paying from the balance, paying through Alipay. */
public class FinesTest extends ReaderTest {

    /**
     * The screen, the server's loan routes and the reader in use are set by `open` and shared by
     * the helpers below.
     */
    private FinManagementActivity fin;
    private LoanRoutes lr;
    private Store.Reader reader;

    @Before
    public void unpaid() {
        // Every test starts with an unpaid answer and no recorded order, so one test's settings do
        // not carry into the next.
        PayTask.answerPaidForTest(false);
        PayTask.lastOrderInfo = null;
    }

    private void open(String card, String pwd) {
        lr = server.store.loans;
        reader = server.store.reader(card);
        // Logs in through the fines entry of MainActivity; `next` yields the FinManagementActivity
        // that this starts.
        fin = next(login(MainActivity::onFinManagement, card, pwd), FinManagementActivity.class);
    }

    private String text(int id) {
        return ((TextView) fin.findViewById(id)).getText().toString();
    }

    /**
     * Fines are matched by reader identity (==), so `reader` must be the same Store.Reader
     * instance the store holds.
     */
    private long fines() {
        return lr.fines.stream().filter(f -> f.reader == reader).count();
    }

    /** Taps the pay button, then one of the ways to pay in the dialog it opens. */
    private void pay(int way) {
        // The pay button opens a choice dialog, and choosing a way must close it.
        fin.findViewById(R.id.pay_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(way).performClick();
        assertFalse(d.isShowing());
    }

    private void openOwing() {
        open("0440001002", "abc123");
        ListView list = fin.findViewById(R.id.fin_history_list);
        // Reader 0440001002 has two fines, 1.50 + 1.00 = 2.50 of debt, against a balance of 10.00.
        waitFor("fines", () -> list.getAdapter().getCount() == 2);
        assertEquals("10.00元", text(R.id.money));
        assertEquals("2.50元", text(R.id.debt));
        assertEquals(View.VISIBLE, fin.findViewById(R.id.pay_btn).getVisibility());
        String[] r = rows(list);
        assertTrue(r[0], r[0].contains("SZ0100002A") && r[0].contains("超期罚款") && r[0].contains("1.50元"));
        assertTrue(r[1], r[1].contains("SZ0100017A") && r[1].contains("图书污损") && r[1].contains("1.00元"));
    }

    @Test
    public void owingReaderPaysFromBalance() {
        openOwing();
        pay(R.id.btn_balance);
        // The screen reloads after paying from the balance: the debt reads 0.00 and the balance
        // 10.00 − 2.50 = 7.50.
        waitFor("paid and reloaded", () -> "0.00元".equals(text(R.id.debt)));
        assertTrue(ShadowToast.showedToast("缴费成功，已从余额中扣除2.50元"));
        assertEquals("7.50元", text(R.id.money));
        assertEquals(View.GONE, fin.findViewById(R.id.pay_btn).getVisibility());
        assertEquals(0, ((ListView) fin.findViewById(R.id.fin_history_list)).getAdapter().getCount());
        assertEquals(0, fines());
        assertEquals(0, reader.fine, 0.001);
        assertEquals(7.5, lr.balance.get(reader), 0.001);
    }

    @Test
    public void readerOwingNothing() {
        open("0440001001", "123456");
        waitFor("no fines", () -> "无欠费记录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, fin.findViewById(R.id.pay_btn).getVisibility());
        assertEquals("20.00元", text(R.id.money));
        assertEquals("0.00元", text(R.id.debt));
        assertEquals(0, ((ListView) fin.findViewById(R.id.fin_history_list)).getAdapter().getCount());
    }

    @Test
    public void balanceTooSmallIsRefused() {
        open("0440001003", "654321");
        // Reader 0440001003 owes 5.00 but holds only 1.00, so the refusal names the shortfall 5.00
        // − 1.00 = 4.00 and the server keeps the fine and the balance.
        waitFor("fines", () -> "5.00元".equals(text(R.id.debt)));
        pay(R.id.btn_balance);
        waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("余额不足，还差4.00元，请充值或使用支付宝缴费", ShadowToast.getTextOfLatestToast());
        assertEquals(1, fines());
        assertEquals(5.0, reader.fine, 0.001);
        assertEquals(1.0, lr.balance.get(reader), 0.001);
    }

    @Test
    public void alipayOrderSignedAndUnpaidAnswer() throws Exception {
        openOwing();
        pay(R.id.btn_alipay);
        // The unpaid answer shows the failure toast, but the order sent to PayTask is still
        // recorded.
        waitFor("pay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        String order = PayTask.lastOrderInfo;
        // The content ends just before `&sign="`; the signature runs from i + 7, which skips those
        // seven characters, up to the next quote.
        int i = order.indexOf("&sign=\"");
        String content = order.substring(0, i);
        // The trade number starts with the reader's card and a dash, and total_fee equals the 2.50
        // debt.
        assertTrue(content, content.startsWith("partner=\"2088000000000001\"&out_trade_no=\"0440001002-")
                && content.contains("&total_fee=\"2.50\""));
        Signature s = Signature.getInstance("SHA1withRSA");
        // Verifies with the public half of the server's alipayKey, so the key the app signed with
        // came from the server.
        s.initVerify(lr.alipayKey.getPublic());
        s.update(content.getBytes(StandardCharsets.UTF_8));
        String sign = URLDecoder.decode(order.substring(i + 7, order.indexOf('"', i + 7)), "UTF-8");
        assertTrue("signed with the order's key", s.verify(Base64.getDecoder().decode(sign)));
        assertTrue(order.endsWith("&sign_type=\"RSA\""));
        // An unpaid answer leaves both fines and the 2.50 total in place.
        assertEquals(2, fines());
        assertEquals(2.5, reader.fine, 0.001);
    }

    @Test
    public void alipayPaidAnswerReloads() {
        openOwing();
        // The balance is changed on the server before paying; showing 12.00 afterwards proves the
        // screen reloads after a paid answer.
        lr.balance.put(reader, 12.0);
        PayTask.answerPaidForTest(true);
        pay(R.id.btn_alipay);
        waitFor("pay answer", () -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(PayTask.lastOrderInfo);
        waitFor("reloaded balance", () -> "12.00元".equals(text(R.id.money)));
    }
}
