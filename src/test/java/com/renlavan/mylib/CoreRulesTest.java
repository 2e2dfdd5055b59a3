/*
 * Checks the rules that the core classes hand to the screens, using a local server (`server`,
 * `start`, `waitFor`, `resetStatics`) inherited from AppTest. First, search history and three
 * cached book tables are written to and read back from a real SQLite file. Second, an account
 * saved on the account screen is read back through AppUtility, and still logs in silently after
 * AppUtility's statics are reset. Third, a signed order is verified against the public half of a
 * fresh RSA key. Last, the list holders are checked: pages append, while repeated category and
 * class loads do not duplicate rows.
 */
package com.renlavan.mylib;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.renlavan.mylib.alipay.OrderUtils;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.data.AlipayDebt;
import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.MyBooks;
import com.renlavan.mylib.data.User;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.MyAccountActivity;
import com.renlavan.mylib.ui.MylibFragment;
import com.renlavan.mylib.ui.PrePayBookOnLineActivity;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.QueryString;
import com.renlavan.mylib.util.SQLiteDBManager;

import libserver.Pay4uRoutes;
import libserver.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the core classes give the jobs: local database, stored account, order signing, list holders. */
public class CoreRulesTest extends AppTest {

    /**
     * Sets only the record number, author and ISBN, which are the fields the cache round-trip
     * below reads back.
     */
    private static Book book(long id, String author, String isbn) {
        Book b = new Book();
        b.setBookRecNo(id);
        b.setAuthor(author);
        b.setIsbn(isbn);
        return b;
    }

    @Test
    public void searchHistoryAndBookCacheRoundTripThroughTheRealDatabase() {
        // Each run opens its own database file, test.db, in the Robolectric application context.
        SQLiteDBManager db = new SQLiteDBManager(RuntimeEnvironment.getApplication(), "test.db");
        // With nothing saved, retrieval gives null rather than an empty list, and the test relies
        // on that.
        assertNull(db.retrieveQueryString());
        db.saveQueryString("活着", "title", 3);
        db.saveQueryString("余华", "author", 5);
        // Entries come back in save order, so index 0 is the first save.
        List<QueryString> h = db.retrieveQueryString();
        assertEquals(2, h.size());
        assertEquals(Arrays.asList("活着", "title", 3), Arrays.asList(h.get(0).queryString, h.get(0).field, h.get(0).queryRows));
        assertEquals(Arrays.asList("余华", "author", 5), Arrays.asList(h.get(1).queryString, h.get(1).field, h.get(1).queryRows));
        // Hour, minute and second may each be one or two digits, so an unpadded time such as
        // "2024-01-01 9:5:3" still matches; the failure message shows the stored text.
        assertTrue(h.get(1).queryTime, h.get(1).queryTime.matches("\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{1,2}:\\d{1,2}"));
        // Clearing returns history to the null state, not to an empty list.
        db.clearQueryString();
        assertNull(db.retrieveQueryString());

        // The same add, query and delete contract must hold for each of the three cache tables.
        for (String t : new String[] { Constants.SQLITE_QUERYTABLE, Constants.SQLITE_RECOMMENDTABLE, Constants.SQLITE_INTERESTTABLE }) {
            Book a = book(100001, "余华", "978-7-506-30000-1"), b = book(100004, "路遥", "978-7-530-30411-2");
            // `add` takes a list and the target table; `query` returns rows in insertion order,
            // which the index checks depend on.
            db.add(Arrays.asList(a, b), t);
            List<Book> got = db.query(t);
            assertEquals(t, 2, got.size());
            assertEquals(100001L, (long) got.get(0).getBookRecNo());
            assertEquals("路遥", got.get(1).getAuthor());
            assertEquals("978-7-530-30411-2", got.get(1).getIsbn());
            if (t.equals(Constants.SQLITE_QUERYTABLE)) {                 // updateBook rewrites the cached search result's row
                b.setAuthor("路遥 著");
                db.updateBook(b);
                // Only b's author changes; a's row keeps its author, so the update touches just
                // the row of the book passed in.
                assertEquals(Arrays.asList("余华", "路遥 著"), Arrays.asList(db.query(t).get(0).getAuthor(), db.query(t).get(1).getAuthor()));
            }
            // Deleting a leaves exactly b, found by its record number 100004.
            db.deleteBook(a, t);
            got = db.query(t);
            assertEquals(1, got.size());
            assertEquals(100004L, (long) got.get(0).getBookRecNo());
            // A null book empties the whole table, as the next assertion shows.
            db.deleteBook(null, t);
            assertTrue(db.query(t).isEmpty());
        }
        db.closeDB();
    }

    @Test
    public void accountRememberedByMyAccountIsReadBackByAppUtility() throws Exception {
        // The reader fixture gets a password that mixes CJK and ASCII text, so the stored value
        // can be compared character for character.
        Store.Reader r = server.store.reader("0440001002");
        r.password = "书香abc";
        MyAccountActivity act = start(MyAccountActivity.class);
        ((EditText) act.findViewById(R.id.email)).setText(r.card);
        ((EditText) act.findViewById(R.id.password)).setText(r.password);
        // The sign-in must end in the success dialog before the stored account is read.
        act.findViewById(R.id.sign_in_button).performClick();
        waitFor("account set", () -> "您的帐号已经设置成功！".equals(dialogMessage()));
        // The JWT that AppUtility now holds must resolve to this same reader in the server store.
        assertEquals(r, server.store.readerOf(AppUtility.getJwt()));
        assertTrue(AppUtility.checkMyAccount());
        assertEquals(r.card, AppUtility.getAccountName());
        assertEquals("书香abc", AppUtility.getAccountPwd());

        // Clears AppUtility's static state, so the next flow can only log in from what the account
        // screen persisted.
        resetStatics(AppUtility.class);
        MainActivity main = start(MainActivity.class);
        // With a stored account, the my-library tab must show MylibFragment directly; no queued
        // activity start means no login screen was opened.
        main.findViewById(R.id.btn_mylib).performClick();
        waitFor("my library after a silent login", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MylibFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The silent login fetched a JWT that maps back to the same reader.
        assertEquals(r, server.store.readerOf(AppUtility.getJwt()));
    }

    @Test
    public void signedOrderVerifiesWithThePublicKey() throws Exception {
        // A fresh 1024-bit key pair is made on each run; the debt receives its private half as
        // Base64 of the encoded PKCS#8 bytes.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        AlipayDebt debt = new AlipayDebt();
        debt.saveAlipayDebt(new JSONObject().put("partner", "2088000000000001").put("out_trade_no", "D20240101001")
                .put("product_name", "图书馆欠费").put("product_desc", "逾期罚款").put("money", "1.50")
                .put("notify_url", "http://127.0.0.1/notify?a=1").put("seller", "lib@example.com")
                .put("private_key", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded())));
        // `getOrderInfo` builds the unsigned content; `getSignOrder` appends the signature and the
        // sign type to it.
        String content = OrderUtils.getOrderInfo(debt);
        String order = OrderUtils.getSignOrder(content, debt);
        // The expected shape is the content, then `&sign="<signature>"`, then `&sign_type="RSA"`.
        String head = content + "&sign=\"", tail = "\"&sign_type=\"RSA\"";
        assertTrue(order, order.startsWith(head) && order.endsWith(tail));
        // The signature sits between head and tail and is URL-encoded, because Base64 can contain
        // '+', '/' and '='; it is decoded before verifying.
        String sign = URLDecoder.decode(order.substring(head.length(), order.length() - tail.length()), "UTF-8");
        // Verification uses SHA1withRSA over the UTF-8 bytes of the content, so the signer must
        // use the same algorithm and charset.
        Signature v = Signature.getInstance("SHA1withRSA");
        v.initVerify(kp.getPublic());
        v.update(content.getBytes("UTF-8"));
        assertTrue(v.verify(Base64.getDecoder().decode(sign)));
    }

    @Test
    public void holdersAppendPagesButReloadsDoNotDuplicate() throws Exception {
        // `parse` returns only the books from the page just parsed, while `getItems` accumulates
        // across pages: 2 + 1 = 3.
        MyBooks books = new MyBooks();
        JSONObject p1 = new JSONObject().put("books", new JSONArray().put(server.store.books.get(0).json()).put(server.store.books.get(1).json()));
        JSONObject p2 = new JSONObject().put("books", new JSONArray().put(server.store.books.get(2).json()));
        assertEquals(2, books.parse("books", p1).size());
        List<Book> added = books.parse("books", p2);
        assertEquals(1, added.size());
        assertEquals(server.store.books.get(2).title, added.get(0).getTitle());
        assertEquals(3, books.getItems().size());

        // A bare activity serves as the Context for ApiHelper; the callback ignores every answer.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ApiHelper api = new ApiHelper((handle, success, msg) -> { }, act, null);
        // Categories are loaded twice. Resetting the checked flag after the first round makes the
        // second wait depend on a fresh reply. The final count equals the server's categories, so
        // a reload replaces the list instead of appending to it.
        for (int i = 0; i < 2; i++) {
            api.startObtainCategory();
            waitFor("categories", () -> AppUtility.getCategories().isChecked());
            if (i == 0) AppUtility.getCategories().setChecked(false);
        }
        assertEquals(server.store.categories.size(), AppUtility.getCategories().getItems().size());

        Store.Reader r = server.store.reader("0440001001");
        // Logs the reader in directly by setting the JWT and user, skipping the login screen.
        AppUtility.setJwt(server.store.login(r));
        AppUtility.user = new User();
        AppUtility.user.saveUser(r.json());
        // The expected drop-down is "全部" first, then each distinct class name in store order; the
        // LinkedHashSet keeps first-seen order and drops repeats.
        Set<String> classes = new LinkedHashSet<>();
        classes.add("全部");
        for (Pay4uRoutes.Book b : server.store.pay4u.books) classes.add(b.classname);
        // Opening the activity twice must still show exactly the expected list, with nothing added
        // twice by the second load.
        for (int i = 0; i < 2; i++) {
            start(PrePayBookOnLineActivity.class).findViewById(R.id.btn_right).performClick();
            // The drop-down is the latest popup window, and its content view is the ListView being
            // read.
            ListView drop = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            waitFor("class drop-down", () -> drop.getAdapter().getCount() > 0);
            List<String> shown = new ArrayList<>();
            for (int j = 0; j < drop.getAdapter().getCount(); j++) shown.add((String) drop.getAdapter().getItem(j));
            assertEquals(new ArrayList<>(classes), shown);
        }
    }
}
