/*
 * Tests reader 0440001001's current loans and loan history, logging in through ReaderTest's
 * helpers. Renewal is checked on the screen and on the server's live Loan objects: the due date
 * moves by 30 days, the renewal count goes up, and a second renewal is refused with its reason.
 * The history screen is checked with its default range and with a range picked through the date
 * dialogs.
 */
package com.renlavan.mylib;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.renlavan.mylib.ui.BorrowHistoryActivity;
import com.renlavan.mylib.ui.CurrentBorrowActivity;
import com.renlavan.mylib.ui.MainActivity;

import libserver.LoanRoutes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Current loans with renewal, and the loan history. */
public class LoansTest extends ReaderTest {

    private CurrentBorrowActivity loans;
    private ListView list;

    private void openLoans() {
        loans = next(login(MainActivity::onCurrentBorrow, "0440001001", "123456"), CurrentBorrowActivity.class);
        list = loans.findViewById(R.id.current_borrow_list);
        // This reader has three current loans.
        waitFor("loans", () -> list.getAdapter().getCount() == 3);
    }

    private LoanRoutes.Loan loan(String barcode) {
        // Returns the server's own Loan object, so changes made by a renewal are visible through
        // it.
        return server.store.loans.loan(server.store.reader("0440001001"), barcode);
    }

    /** Taps the renew button on the row of a barcode. */
    private void renew(String barcode) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their text containing the barcode; the renew button is clicked
            // in each matching row on the screen.
            if (texts(row).contains(barcode)) row.findViewById(R.id.btn_renewbook).performClick();
        }
    }

    private String row(String barcode) {
        // Gives an empty string when no row matches, so a `contains` check fails instead of
        // throwing.
        return Arrays.stream(rows(list)).filter(r -> r.contains(barcode)).findFirst().orElse("");
    }

    @Test
    public void loansListedAndRenewalMovesReturnDate() {
        openLoans();
        LoanRoutes.Loan l = loan("SZ0100004A");
        // The due date is captured before renewing, because `l` is live and changes with the
        // renewal.
        LocalDate due = l.due;
        String r = row("SZ0100004A");
        assertTrue(r, r.contains("平凡的世界") && r.contains(l.loaned.toLocalDate().toString()) && r.contains(due.toString()));
        assertEquals(3, rows(list).length);

        renew("SZ0100004A");
        waitFor("renewed", () -> "续借成功。".equals(dialogMessage()));
        // One renewal moves the due date by 30 days, from D to D + 30, and sets the count to 1.
        assertEquals(due.plusDays(30), l.due);
        assertEquals(1, l.renewals);
        waitFor("new return date listed", () -> row("SZ0100004A").contains(due.plusDays(30).toString()));
    }

    @Test
    public void refusedRenewalShowsReason() {
        openLoans();
        LocalDate due = loan("SZ0100008A").due;
        renew("SZ0100008A");
        waitFor("refusal", () -> dialogMessage() != null);
        // SZ0100008A has already been renewed once, so the server refuses, and both the due date
        // and the listed date stay as they were.
        assertEquals("续借失败,原因：该书已续借过一次，不能再续借", dialogMessage());
        assertEquals(due, loan("SZ0100008A").due);
        assertTrue(row("SZ0100008A").contains(due.toString()));
    }

    private BorrowHistoryActivity history;

    private String[] query() {
        ListView l = history.findViewById(R.id.borrow_history_list);
        history.findViewById(R.id.queryBorrow).performClick();
        // The query button loads the history; the wait lasts until the adapter has rows.
        waitFor("history", () -> l.getAdapter().getCount() > 0);
        return rows(l);
    }

    /** Touches a date field and picks a day in the dialog it opens. */
    private void pick(int field, LocalDate day) {
        // The date fields open their picker on a touch down, not on a click.
        history.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.date_picker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work, so the picked date reaches the field before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyOfDefaultRange() {
        history = next(login(MainActivity::onBorrowHistory, "0440001001", "123456"), BorrowHistoryActivity.class);
        LocalDate today = LocalDate.now();
        // The default range runs from 15 days before today up to today.
        assertEquals(today.minusDays(15).toString(), ((EditText) history.findViewById(R.id.et_startdate)).getText().toString());
        assertEquals(today.toString(), ((EditText) history.findViewById(R.id.et_enddate)).getText().toString());
        String[] r = query();
        // Three loan events fall in the default range, in the order listed.
        assertEquals(3, r.length);
        assertTrue(r[0], r[0].contains("SZ0100012A") && r[0].contains("借书"));
        assertTrue(r[1], r[1].contains("SZ0100001A") && r[1].contains("还书"));
        assertTrue(r[2], r[2].contains("SZ0100004A") && r[2].contains("借书"));
    }

    @Test
    public void historyOfPickedRange() {
        history = next(login(MainActivity::onBorrowHistory, "0440001001", "123456"), BorrowHistoryActivity.class);
        LocalDate today = LocalDate.now();
        // The picked range, 50 to 30 days ago, holds two events.
        pick(R.id.et_startdate, today.minusDays(50));
        pick(R.id.et_enddate, today.minusDays(30));
        assertEquals(today.minusDays(50).toString(), ((EditText) history.findViewById(R.id.et_startdate)).getText().toString());
        assertEquals(today.minusDays(30).toString(), ((EditText) history.findViewById(R.id.et_enddate)).getText().toString());
        String[] r = query();
        assertEquals(2, r.length);
        assertTrue(r[0], r[0].contains("SZ0100008A") && r[0].contains("借书"));
        assertTrue(r[1], r[1].contains("SZ0100010A") && r[1].contains("还书"));
    }
}
