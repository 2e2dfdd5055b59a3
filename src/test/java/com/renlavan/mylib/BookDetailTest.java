/*
 * Drives the book page and the comments page through Robolectric against the server that AppTest
 * starts for each test. Every test first calls openBook, which opens the home screen, optionally
 * logs in through ApiHelper, taps the book on the home grid and builds the page from the intent
 * the tap started, then waits until the page is loaded. Tests then tap buttons and wait with
 * waitFor or settle. They check the page text and dialogs, the server's store records, and the
 * server's request log, which count reads. openBook fills the fields main, loginApi and page, so
 * page refers to the most recently opened book.
 */
package com.renlavan.mylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.data.SearchBook;
import com.renlavan.mylib.ui.BookDetailActivity;
import com.renlavan.mylib.ui.CommentActivity;
import com.renlavan.mylib.ui.LoginActivity;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import libserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book page (holdings, related books, borrow/reserve, favourites, share) and its comments page. */
public class BookDetailTest extends AppTest {
    /**
     * Book ids as the home grid's getBookRecNo and server.store.book use them.
     */
    private static final long HUOZHE = 100001, WEICHENG = 100006;
    /**
     * Card and password of the reader used in most tests; the store gives this reader district
     * 440303 and a pick-up point.
     */
    private static final String ZHANG = "0440001001", ZHANG_PWD = "123456";
    private MainActivity main;
    private ApiHelper loginApi;
    /**
     * Controller of the page opened last, kept so a test can recreate the activity.
     */
    private ActivityController<BookDetailActivity> page;

    // ---- jobs ----

    @Test
    public void openBookShowsDetailsHoldingsAndCommentCountWithDoubanReviews() {
        BookDetailActivity d = openBook(HUOZHE);
        assertEquals("活着", text(d, R.id.book_title));
        assertEquals("余华", text(d, R.id.book_author));
        assertEquals("作家出版社", text(d, R.id.book_publish));
        assertEquals("2012-08", text(d, R.id.book_pubdate));
        assertEquals("讲述了农村人福贵悲惨的人生遭遇。", text(d, R.id.book_summary));
        assertEquals("978-7-506-30000-1", text(d, R.id.book_isbn));
        assertEquals("3", text(d, R.id.book_total));
        assertEquals("2", text(d, R.id.book_available));
        assertEquals("普通读者、学生读者、老年读者", text(d, R.id.allow_borrow_reader));
        assertEquals("4条评论", text(d, R.id.btn_comment));   // 2 readers' comments + 2 Douban reviews
    }

    @Test
    public void relatedBooksShowNextBatchAndATappedOneReplacesThePage() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        // Each related grid shows one batch of at most three books from its own list.
        assertEquals(List.of("许三观卖血记", "兄弟", "平凡的世界"), titles(d, R.id.same_typebook_grid));
        assertEquals(List.of("许三观卖血记", "兄弟"), titles(d, R.id.book_auther_grid));
        assertEquals(List.of("平凡的世界", "围城", "Java编程思想"), titles(d, R.id.book_reader_grid));

        nextBatch(d, R.id.btn_book_replacement, R.id.same_typebook_grid);
        assertEquals(List.of("人生", "围城", "边城"), titles(d, R.id.same_typebook_grid));

        // Tapping a related book reloads this same activity with the new book. The wait checks
        // both the new comment count and that the reader grid now lists the first book, because
        // the old values stay on screen until the replies arrive.
        tapRelated(d, R.id.book_reader_grid, "围城");
        waitFor("围城's page", () -> "1条评论".equals(text(d, R.id.btn_comment))
                && titles(d, R.id.book_reader_grid).contains("活着"));
        assertEquals("围城", text(d, R.id.book_title));
        assertEquals("钱钟书", text(d, R.id.book_author));
        assertEquals("1", text(d, R.id.book_available));
        // n is taken before the tap, so items.get(n) is the record the borrow adds.
        int n = server.store.items.size();
        d.findViewById(R.id.btn_borrow).performClick();                 // the page's book is now 围城
        waitFor("borrowed", () -> server.store.items.size() == n + 1);
        assertEquals(WEICHENG, server.store.items.get(n).book.id);
    }

    @Test
    public void nextBatchWrapsToTheFirstAfterTheLastPage() {
        BookDetailActivity d = openBook(HUOZHE);
        // Six same-type books in batches of three: the first tap shows page 2, and the second asks
        // for page 3, which is empty, so page 1 comes back.
        nextBatch(d, R.id.btn_book_replacement, R.id.same_typebook_grid);           // 6 books: page 2 is full
        nextBatch(d, R.id.btn_book_replacement, R.id.same_typebook_grid);           // page 3 is empty: page 1 again
        assertEquals(List.of("许三观卖血记", "兄弟", "平凡的世界"), titles(d, R.id.same_typebook_grid));

        nextBatch(d, R.id.btn_book_auter_replacement, R.id.book_auther_grid);       // 2 books: one short page
        // With only two author books the next page is empty, yet the grid stays visible with the
        // same two titles; nextBatch still returns because the reply holds new item objects.
        assertEquals(View.VISIBLE, d.findViewById(R.id.book_auther_grid).getVisibility());
        assertEquals(List.of("许三观卖血记", "兄弟"), titles(d, R.id.book_auther_grid));

        // Eight books give pages of 3, 3 and 2, then the first page again.
        nextBatch(d, R.id.btn_book_reader_replacement, R.id.book_reader_grid);      // 8 books, most borrowed first
        assertEquals(List.of("万历十五年", "时间简史", "许三观卖血记"), titles(d, R.id.book_reader_grid));
        nextBatch(d, R.id.btn_book_reader_replacement, R.id.book_reader_grid);
        assertEquals(List.of("苏菲的世界", "算法导论"), titles(d, R.id.book_reader_grid));
        nextBatch(d, R.id.btn_book_reader_replacement, R.id.book_reader_grid);
        assertEquals(List.of("平凡的世界", "围城", "Java编程思想"), titles(d, R.id.book_reader_grid));
    }

    @Test
    public void borrowBookWithCopiesTakesACopyIntoTheReadersItems() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        int n = server.store.items.size();
        d.findViewById(R.id.btn_borrow).performClick();
        waitFor("borrow dialog", () -> "您的借阅已接受，工作人员将尽快处理。".equals(dialogMessage()));
        // only fails unless exactly one record was added after n.
        Store.Item it = only(server.store.items.subList(n, server.store.items.size()));
        assertEquals(ZHANG, it.reader.card);
        assertEquals(HUOZHE, it.book.id);
        assertEquals(Store.BORROW, it.status);
        assertEquals("440303", it.district);          // the reader's own district (startBorrow mend)
        assertEquals("440303001", it.point);
        // The page showed 2 available copies; the borrow leaves 1.
        assertEquals(1, server.store.book(HUOZHE).available);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("page closed", d::isFinishing);
        // Confirming the dialog closes the page with result code 1001 for the screen that opened
        // it.
        assertEquals(1001, shadowOf(d).getResultCode());
    }

    @Test
    public void borrowWithoutPickUpPointAsksForOneAndSendsNothing() {
        // This reader has no pick-up point set, so the app stops before any order request.
        BookDetailActivity d = openBook(HUOZHE, "0440001004", "888888");
        d.findViewById(R.id.btn_borrow).performClick();
        // Nothing arrives to wait for, so the looper runs for a fixed time and the checks follow.
        settle(300);
        assertEquals("请先设置取书点!", dialogMessage());
        assertFalse(server.requests.toString().contains("/order/"));
    }

    @Test
    public void borrowWhenTheLastCopyIsGoneAsksToReserveThenReserves() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        // The page still shows two copies, so it tries a borrow; only the server's answer reveals
        // that none are left.
        server.store.book(HUOZHE).available = 0;     // another reader took the copies meanwhile
        int n = server.store.items.size();
        d.findViewById(R.id.btn_borrow).performClick();
        waitFor("reserve question", () -> "书已经全部借出，您需要预约吗？?".equals(dialogMessage()));
        // No record exists until the reservation is confirmed.
        assertEquals(n, server.store.items.size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("reserved", () -> String.valueOf(dialogMessage()).startsWith("预约书成功。"));
        assertTrue(dialogMessage().contains("《活着》已预约"));
        Store.Item it = only(server.store.items.subList(n, server.store.items.size()));
        assertEquals(ZHANG, it.reader.card);
        assertEquals(HUOZHE, it.book.id);
        assertEquals(Store.RESERVED, it.status);
        assertEquals("440303", it.district);
    }

    @Test
    public void addToFavouritesStoresItAndASecondTapSaysDuplicateWithoutARequest() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        d.findViewById(R.id.btn_fav).performClick();
        waitFor("favourite added", () -> "加入收藏夹成功。".equals(dialogMessage()));
        assertEquals(1, favsOf(ZHANG));

        // The second tap is answered without a request: the count below stays at the single POST
        // from the first tap.
        d.findViewById(R.id.btn_fav).performClick();
        settle(300);
        assertEquals("收藏夹已经有这本书。您不能多次添加。", dialogMessage());
        assertEquals(1, count("POST /cloudils/api/favorite/byobj"));
        assertEquals(1, favsOf(ZHANG));
    }

    @Test
    public void borrowUsesTheFallbackDistrictOnlyWhenTheReaderHasNoneAndReservesWhenThePageShowsNoCopy() {
        // A blank district makes the borrow use 0512001 in its place.
        server.store.reader(ZHANG).district = "";
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        int n = server.store.items.size();
        d.findViewById(R.id.btn_borrow).performClick();
        waitFor("borrowed", () -> server.store.items.size() == n + 1);
        assertEquals("0512001", server.store.items.get(n).district);

        // The copy count is zeroed before this page opens, so the button already offers a
        // reservation.
        server.store.book(WEICHENG).available = 0;
        BookDetailActivity w = openBook(WEICHENG);
        assertEquals("我要预约", text(w, R.id.btn_borrow));
        w.findViewById(R.id.btn_borrow).performClick();                  // no question: straight to a reservation
        waitFor("reserved", () -> String.valueOf(dialogMessage()).startsWith("预约书成功。"));
        // Index n + 1, because the first borrow in this test took index n.
        Store.Item it = server.store.items.get(n + 1);
        assertEquals(WEICHENG, it.book.id);
        assertEquals(Store.RESERVED, it.status);
        assertEquals(1, count("POST /cloudils/api/order/borrow/GlobalReal"));   // only the first page's borrow
    }

    @Test
    public void favouriteTheServerAlreadyHoldsIsRefused() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        Store.Fav f = new Store.Fav();                                   // added earlier on another device
        f.favId = server.store.nextId(); f.reader = server.store.reader(ZHANG); f.book = server.store.book(HUOZHE);
        server.store.favs.add(f);
        d.findViewById(R.id.btn_fav).performClick();
        waitFor("refused", () -> String.valueOf(dialogMessage()).startsWith("不能加入到收藏夹"));
        // Still one favourite: the refused tap added nothing, and the page stays open.
        assertEquals(1, favsOf(ZHANG));
        assertFalse(d.isFinishing());
    }

    @Test
    public void favouriteOnATurnedPageIsRefusedWithoutARequest() {
        openBook(HUOZHE, ZHANG, ZHANG_PWD);
        page.recreate();                                                 // the phone is turned: the old page goes
        page.get().findViewById(R.id.btn_fav).performClick();
        waitFor("refused", () -> String.valueOf(dialogMessage()).startsWith("不能加入到收藏夹"));
        // The recreated page sends no favourite request at all.
        assertEquals(0, count("POST /cloudils/api/favorite/byobj"));
    }

    @Test
    public void notLoggedInBorrowFavouriteAndCommentFirstLogInThenCarryOn() throws Exception {
        // Six rounds: each button, first with no stored account and then with the account the
        // first round's login stored.
        for (int button : new int[] {R.id.btn_borrow, R.id.btn_fav, R.id.btn_comment}) {
            for (boolean stored : new boolean[] {false, true}) {   // the first login stores the account
                resetStatics(AppUtility.class);                    // app started afresh: nobody logged in
                // Only the first round of each button clears the account, so its tap must open the
                // login screen.
                if (!stored) AppUtility.clearAccount();
                // Emptying the records lets each round wait for exactly one new borrow or
                // favourite.
                server.store.items.clear();
                server.store.favs.clear();
                int logins = count("POST /cloudils/api/login");
                BookDetailActivity d = openBook(HUOZHE);
                d.findViewById(button).performClick();
                if (!stored) {
                    // logIn passes the login screen's result back to d, which then carries on with
                    // the tapped action.
                    Intent li = shadowOf(d).getNextStartedActivityForResult().intent;
                    assertEquals(LoginActivity.class.getName(), li.getComponent().getClassName());
                    logIn(d, li, ZHANG, ZHANG_PWD);
                }
                String what = button + (stored ? " with stored account" : " through login screen");
                if (button == R.id.btn_borrow) {
                    waitFor(what, () -> server.store.items.size() == 1);
                    assertEquals(ZHANG, server.store.items.get(0).reader.card);
                } else if (button == R.id.btn_fav) {
                    waitFor(what, () -> favsOf(ZHANG) == 1);
                } else {
                    waitFor(what, () -> started(d, CommentActivity.class) != null);
                }
                // Each round sends exactly one login request, whether it goes through the screen
                // or uses the stored account.
                assertEquals(what, logins + 1, count("POST /cloudils/api/login"));
            }
        }
    }

    @Test
    public void commentsListReadersAndDoubanReviewsAndAPostedOne() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        d.findViewById(R.id.btn_comment).performClick();
        Intent ci = shadowOf(d).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), ci.getComponent().getClassName());
        CommentActivity c = Robolectric.buildActivity(CommentActivity.class, ci).setup().get();
        // Four is the book's two stored comments plus two Douban reviews.
        waitFor("comments with reviews", () -> "4条评论(部分评论来自豆瓣)".equals(text(c, R.id.text_fav)));
        String shown = texts(c.findViewById(R.id.pull_refresh_list));
        for (String s : new String[] {"读完久久不能平静，活着本身就是意义。", "小娜", "语言朴素，情感厚重。", "王芳",
                "福贵的一生让人看到活着的力量。", "豆友阿木", "在苦难中依然有温情。", "书虫小林"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }

        EditText edit = c.findViewById(R.id.edit_comment);
        edit.setText("值得一读再读");
        c.findViewById(R.id.button_post_comment).performClick();
        waitFor("posted", () -> "5条评论(部分评论来自豆瓣)".equals(text(c, R.id.text_fav)));
        assertTrue(texts(c.findViewById(R.id.pull_refresh_list)).contains("值得一读再读"));
        Store.Comment last = server.store.comments.get(server.store.comments.size() - 1);
        assertEquals("值得一读再读", last.content);
        assertEquals(ZHANG, last.reader.card);
        assertEquals(HUOZHE, last.book.id);

        // Whitespace-only text is not posted: the POST count stays 1 and the book keeps three
        // comments, two seeded plus the new one.
        edit.setText("   ");
        c.findViewById(R.id.button_post_comment).performClick();
        settle(300);
        assertEquals(1, count("POST /cloudils/api/100001/comments"));
        assertEquals(3, server.store.comments.stream().filter(x -> x.book.id == HUOZHE).count());
    }

    @Test
    public void commentsWhoseReloadFailsShowTheDoubanReviewsOnce() {
        BookDetailActivity d = openBook(HUOZHE, ZHANG, ZHANG_PWD);
        // Without the book the server cannot answer the comments request, so only the reviews
        // remain.
        server.store.books.remove(server.store.book(HUOZHE));            // the server cannot give its comments now
        for (int i = 0; i < 2; i++) {
            d.findViewById(R.id.btn_comment).performClick();
            CommentActivity c = Robolectric.buildActivity(CommentActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
            // After the count leaves 0 the looper runs a little longer, so any reviews added twice
            // would show; over two opens the count must stay at 2.
            waitFor("reviews", () -> !text(c, R.id.text_fav).startsWith("0"));
            settle(300);
            assertEquals("2条评论(部分评论来自豆瓣)", text(c, R.id.text_fav));
        }
    }

    @Test
    public void shareOpensTheChooserWithTitleAndLink() {
        BookDetailActivity d = openBook(HUOZHE);
        d.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text carries the book title and the share
        // link.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("活着的更多详情尽在"));
        assertTrue(text, text.contains("/cloudils/book/share?bookrenco=100001&libcode=SZLIB"));
    }

    // ---- helpers ----

    /** Starts the app, logs in as the app does when a card is given, taps the book on the home grid, waits for its page. */
    private BookDetailActivity openBook(long id, String... login) {
        main = start(MainActivity.class);
        if (login.length > 0) {
            // The no-op callback discards the result; the wait below checks AppUtility directly.
            loginApi = new ApiHelper((h, e, m) -> { }, main, null);   // kept: AQuery holds its callback weakly
            try {
                loginApi.startLoginApi(login[0], login[1]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Both the user and the token must be set before any tap relies on the login.
            waitFor("login", () -> AppUtility.user != null && AppUtility.getJwt() != null);
        }
        AdapterView<?> grid = main.findViewById(R.id.gridbook);
        waitFor("home books", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int pos = 0;
        while (((Book) grid.getAdapter().getItem(pos)).getBookRecNo() != id) pos++;
        grid.performItemClick(null, pos, pos);
        Intent in = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), in.getComponent().getClassName());
        // Kept in page so that tests can recreate the activity later.
        page = Robolectric.buildActivity(BookDetailActivity.class, in).setup();
        BookDetailActivity d = page.get();
        Store.Book b = server.store.book(id);
        long comments = server.store.comments.stream().filter(c -> c.book == b).count();
        // Expected count = stored comments for the book plus the length of its review entry, keyed
        // by the ISBN without hyphens. For book 100001 this is 2 + 2, giving the 4 checked in the
        // first test.
        String count = (comments + server.store.reviews.get(b.isbn.replace("-", "")).length()) + "条评论";
        // Both the comment count and the reader grid must be filled before the page counts as
        // loaded.
        waitFor("book page", () -> count.equals(text(d, R.id.btn_comment))
                && ((GridView) d.findViewById(R.id.book_reader_grid)).getAdapter().getCount() > 0);
        return d;
    }

    /** The next activity the given one started of the given class (others before it are skipped), or null. */
    private static Intent started(Activity a, Class<?> c) {
        // Each call takes the next started intent, so intents of other classes are used up on the
        // way.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    private static List<String> titles(Activity a, int gridId) {
        GridView g = a.findViewById(gridId);
        List<String> l = new ArrayList<>();
        // Related grids hold SearchBook items, unlike the home grid's Book items.
        for (int i = 0; i < g.getAdapter().getCount(); i++) l.add(((SearchBook) g.getAdapter().getItem(i)).getTitle());
        return l;
    }

    /** Taps a grid's "换一批" and waits until the grid shows a new reply (or is hidden). */
    private static void nextBatch(Activity a, int buttonId, int gridId) {
        GridView g = a.findViewById(gridId);
        // Item 0 is compared by identity, so a reply with equal titles but new objects still
        // counts as new.
        Object first = g.getAdapter().getCount() > 0 ? g.getAdapter().getItem(0) : null;
        a.findViewById(buttonId).performClick();
        waitFor("next batch", () -> g.getVisibility() != View.VISIBLE
                || (g.getAdapter().getCount() > 0 && g.getAdapter().getItem(0) != first));
    }

    private static void tapRelated(Activity a, int gridId, String title) {
        GridView g = a.findViewById(gridId);
        // indexOf gives -1 when the title is not in the grid.
        int pos = titles(a, gridId).indexOf(title);
        g.performItemClick(null, pos, pos);
    }

    private int favsOf(String card) {
        return (int) server.store.favs.stream().filter(f -> f.reader.card.equals(card)).count();
    }

    private int count(String request) {
        // The server logs each request as a "METHOD path" string, and only exact matches count.
        return (int) server.requests.stream().filter(request::equals).count();
    }

    private static <T> T only(List<T> l) {
        assertEquals(1, l.size());
        return l.get(0);
    }
}
