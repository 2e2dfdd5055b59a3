package com.renlavan.mylib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.PreReturnBookActivity;
import com.renlavan.mylib.ui.ReturnBookInAdvanceActivity;

import libserver.LoanRoutes;
import libserver.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Self-service return: the pending returns, then the scanner (terminal code, then book barcodes). */
public class SelfReturnTest extends ReaderTest {

    /**
     * Set by openReturn; openScanner and the first test use it to reach the scanner button.
     */
    private ReturnBookInAdvanceActivity ret;
    private PreReturnBookActivity scanner;

    private void openReturn() {
        MainActivity main = login(MainActivity::onReturnBookInAdvance, "0440001001", "123456");
        main.onReturnBookInAdvance(); // after this entry's login the reader taps it again
        ret = next(main, ReturnBookInAdvanceActivity.class);
    }

    private void openScanner() {
        openReturn();
        ret.findViewById(R.id.btn_pre_logic).performClick();
        // next picks the scanner activity that the button click just queued.
        scanner = next(ret, PreReturnBookActivity.class);
        assertEquals("1.请扫描终端机上的二维码", text(R.id.scan_title));
    }

    private String text(int id) {
        return ((TextView) scanner.findViewById(id)).getText().toString();
    }

    /** The camera reads a code; returns the message of the dialog that answers it (scanning stopped meanwhile). */
    private String scan(String code) {
        // Kept so the wait can spot a new dialog by identity, since the previous answer dialog may
        // still be the latest one.
        Dialog before = ShadowDialog.getLatestDialog();
        scanner.scanForTest(new Result(code, null, null, BarcodeFormat.QR_CODE));
        waitFor("answer to " + code, () -> ShadowDialog.getLatestDialog() != before);
        // The scanner must stay disarmed while an answer shows, so no second read arrives before
        // it is confirmed.
        assertFalse(scanner.isScannerArmed());
        return dialogMessage();
    }

    /** Confirms the answer dialog; scanning must go on. */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, which rearms the scanner before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isScannerArmed());
    }

    private void tap(int id) {
        // Taps a button inside the custom success dialog rather than an AlertDialog button; either
        // choice must leave scanning armed.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        assertTrue(scanner.isScannerArmed());
    }

    private LoanRoutes.PreReturn pending(String barcode) {
        LoanRoutes lr = server.store.loans;
        // Returns the pre-return for this reader's loan of the barcode; the tests expect null
        // before the book is scanned.
        return lr.preReturn(lr.loan(server.store.reader("0440001001"), barcode));
    }

    @Test
    public void pendingReturnsListedAndButtonOpensScanner() {
        LoanRoutes lr = server.store.loans;
        Store.Reader r = server.store.reader("0440001001");
        // Builds one pre-return straight into the store, with nanoseconds dropped, so the list has
        // a row without using the scanner.
        LoanRoutes.PreReturn p = new LoanRoutes.PreReturn();
        p.loan = lr.loan(r, "SZ0100012A");
        p.terminal = lr.terminal("HS440304001");
        p.time = LocalDateTime.now().withNano(0);
        lr.preReturns.add(p);
        openReturn();
        ListView list = ret.findViewById(R.id.returnbook_list);
        waitFor("pending returns", () -> list.getAdapter().getCount() == 1);
        String row = rows(list)[0];
        assertTrue(row, row.contains(p.loan.book.title) && row.contains("SZ0100012A") && row.contains("待图书馆收回")
                && row.contains("福田地铁站自助还书机"));
        ret.findViewById(R.id.btn_pre_logic).performClick();
        scanner = next(ret, PreReturnBookActivity.class);
        assertTrue(scanner.isScannerArmed());
        assertEquals("1.请扫描终端机上的二维码", text(R.id.scan_title));
    }

    @Test
    public void terminalThenBookReturnsIt() {
        openScanner();
        // A known terminal answers with success; the screen then shows its name and switches the
        // title to step two.
        assertEquals("扫描成功,请扫描图书上的条码号", scan("HS440303001"));
        assertEquals("罗湖图书馆自助还书机", text(R.id.text_return_terminal_success));
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.text_return_terminal_success).getVisibility());
        assertEquals("2.请扫描图书上的条码号", text(R.id.scan_title));
        ok();
        // No pre-return exists for the book until its barcode is scanned at the book step.
        assertNull(pending("SZ0100004A"));
        scan("SZ0100004A");
        // Success is recognised by the custom dialog's button, since that dialog has no plain
        // message.
        assertNotNull("success dialog", ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_return_book));
        assertEquals("HS440303001", pending("SZ0100004A").terminal.code);
    }

    @Test
    public void failuresKeepScanningAndSuccessDialogChoices() {
        openScanner();
        // An unknown terminal code fails and leaves the scanner at step one.
        assertEquals("自助还书点扫描失败，没有这个自助还书点", scan("HS440399999"));
        ok();
        assertEquals("1.请扫描终端机上的二维码", text(R.id.scan_title));
        scan("HS440304001");
        ok();
        // A book not on loan to this reader is refused and records no pre-return.
        assertEquals("自助还书失败，这本书不在您的借阅中", scan("SZ0100001A"));
        ok();
        assertTrue(server.store.loans.preReturns.isEmpty());
        scan("SZ0100012A"); // still at the book step, same terminal
        assertEquals("HS440304001", pending("SZ0100012A").terminal.code);
        tap(R.id.btn_dialog_return_book);
        scan("SZ0100004A"); // 继续还书: the next book goes to the same terminal
        assertEquals("HS440304001", pending("SZ0100004A").terminal.code);
        tap(R.id.btn_dialog_back);
        assertEquals("1.请扫描终端机上的二维码", text(R.id.scan_title));
        // After the back choice the scanner is at the terminal step again, so a book barcode is
        // read as a terminal code and rejected.
        assertEquals("自助还书点扫描失败，没有这个自助还书点", scan("SZ0100008A")); // 返回: a terminal code is asked again
    }
}
