/*
 * Robolectric tests of the catalogue search in MainActivity, driving the search-bar, hot-word,
 * history, category and advanced-search pages that replace each other in the container. Each test
 * checks the result page's header, which reads 查询结果：shown/total本书, against server.store.books.
 * Paging is exercised with slow touch drags over the pull-to-refresh list, and results arrive six
 * at a time. main() sets the main field at the start of every test, and every helper reads through
 * it. Search history is checked through the activity's database manager, which the tests expect to
 * return null when nothing is stored.
 */
package com.renlavan.mylib;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renlavan.mylib.data.Book;
import com.renlavan.mylib.ui.AdvanceSearchFragment;
import com.renlavan.mylib.ui.BookDetailActivity;
import com.renlavan.mylib.ui.BookTypeFragment;
import com.renlavan.mylib.ui.HotSearchFragment;
import com.renlavan.mylib.ui.MainActivity;
import com.renlavan.mylib.ui.QueryResultFragment;
import com.renlavan.mylib.ui.SearchHistoryFragment;
import com.renlavan.mylib.util.AppUtility;
import com.renlavan.mylib.util.QueryString;

import libserver.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keyword search, scopes, hot words, history, categories and advanced search. The screen is one on which a
 * first page of six results fills the list: where its last row shows, AQuery's scrolledBottom fires at once and the
 * next page loads without a scroll.
 */
@Config(qualifiers = "w360dp-h600dp-xhdpi")
public class SearchTest extends AppTest {

    /**
     * Set by main() at the start of each test and read by every helper.
     */
    private MainActivity main;

    @Test
    public void keywordSearchPagesReloadsAndOpensDetail() {
        main();
        // The scope spinner starts at 0, the title scope; the tests use 1 for author and 2 for
        // ISBN.
        assertEquals(0, scope().getSelectedItemPosition());
        search("978-7-1", 2);                                   // 8 books of the stand-in
        // Expected titles come from the server's book list in its own order, which the results
        // must follow.
        List<String> all = titlesWhere(b -> b.isbn.startsWith("978-7-1"));
        assertEquals("查询结果：6/8本书", awaitHeader("查询结果：6"));
        assertEquals(all.subList(0, 6), titles());
        drag(-800);                                             // scroll to the end: the next page
        assertEquals("查询结果：8/8本书", awaitHeader("查询结果：8"));
        assertEquals(all, titles());
        ShadowToast.reset();
        drag(-800);                                             // all shown: no further page
        settle(300);
        // The end-of-data toast appears instead of a new page; the toasts were reset first so an
        // older one cannot match.
        assertEquals("没有更多的数据", ShadowToast.getTextOfLatestToast());
        assertEquals(all, titles());
        // The list must be at its top for a downward drag to count as a pull-to-refresh.
        resultList().setSelection(0);
        settle(100);
        drag(600);                                              // pull down: page one again
        assertEquals("查询结果：6/8本书", awaitHeader("查询结果：6"));
        assertEquals(all.subList(0, 6), titles());

        ListView l = resultList();
        // The position is offset by the header views, so this taps the second book, all.get(1);
        // the view argument is null.
        l.performItemClick(null, l.getHeaderViewsCount() + 1, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        // The tapped book reaches the detail screen through AppUtility's current book.
        assertEquals(all.get(1), AppUtility.getCurrentBook().getTitle());
        BookDetailActivity detail = start(BookDetailActivity.class, next);
        waitFor("detail title", () -> texts(detail.getWindow().getDecorView()).contains(all.get(1)));
    }

    @Test
    public void invalidKeywordBringsDialogAndNoSearchThenAValidOneSearches() {
        main();
        // The empty string, a blank string, and keywords with @, &, a double quote or a backtick
        // are each refused.
        for (String bad : new String[] {"", "   ", "a@b", "a&b", "a\"b", "a`b"}) {
            search(bad, 0);
            assertEquals(bad, "输入字符串不合法，请重新输入", dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A refused keyword never brings up the result page.
            assertFalse(bad, shown() instanceof QueryResultFragment);
        }
        // No refused keyword reached the history.
        assertNull(main.getDBMgr().retrieveQueryString());
        search("活着", 0);                                        // a valid keyword after a refused one
        // A refusal leaves no state behind that would block the next valid search.
        assertEquals("查询结果：1/1本书", awaitHeader("查询结果："));
    }

    @Test
    public void authorAndIsbnScopes() {
        main();
        search("余华", 1);
        assertEquals("查询结果：3/3本书", awaitHeader("查询结果：3"));
        assertEquals(titlesWhere(b -> b.author.equals("余华")), titles());
        search("莫言", 1);
        assertEquals("查询结果：0/0本书", awaitHeader("查询结果：0"));
        assertTrue(titles().isEmpty());

        search("9787111213826", 2);                             // typed without dashes
        assertEquals("查询结果：1/1本书", awaitHeader("查询结果：1"));
        assertEquals(List.of("Java编程思想"), titles());
        // A full 13-digit ISBN is rewritten in the bar with dashes.
        assertEquals("978-7-111-21382-6", searchText());
        search("7111316442", 2);                                // the ten-digit form
        awaitHeader("查询结果：1");
        assertEquals(List.of("算法导论"), titles());
        assertEquals("7-111-31644-2", searchText());
        search("97871113", 2);                                  // a part of one: sent as typed
        assertEquals("查询结果：2/2本书", awaitHeader("查询结果：2"));
        assertEquals("97871113", searchText());
        // A partial ten-digit form still finds only 算法导论.
        search("7111316", 2);
        awaitHeader("查询结果：1");
        assertEquals(List.of("算法导论"), titles());
    }

    @Test
    public void hotWordsAreTheServersAndSearchByTitle() {
        main();
        main.findViewById(R.id.btn_search).performClick();
        List<String> expected = new ArrayList<>();
        // Hot words are the eight most borrowed titles, highest count first; the stream's stable
        // sort keeps store order among equal counts.
        server.store.books.stream().sorted(Comparator.comparingInt((Store.Book b) -> -b.borrowCount)).limit(8)
                .forEach(b -> expected.add(b.title));
        waitFor("hot words", () -> shown() instanceof HotSearchFragment && rows(R.id.search_word_list).size() == 8);
        assertEquals(expected, rows(R.id.search_word_list));

        // The author scope is chosen first to show that a hot word searches by title anyway and
        // resets the scope to 0.
        scope().setSelection(1);
        tapRow(R.id.search_word_list, 2);
        assertEquals("查询结果：1/1本书", awaitHeader("查询结果：1"));
        assertEquals(List.of(expected.get(2)), titles());
        assertEquals(expected.get(2), searchText());
        assertEquals(0, scope().getSelectedItemPosition());
    }

    @Test
    public void historyStoresOnceListsReplaysAndClears() {
        main();
        search("活着", 0);
        awaitHeader("查询结果：1");
        search("活着", 0);                                        // the same keyword again
        // The repeat search is given time to store a second entry if one were written.
        settle(300);
        awaitHeader("查询结果：1");
        main.launchQuery("I");                                  // a category search is no keyword search
        awaitHeader("查询结果：6");
        drag(-800);                                             // nor is a further page
        awaitHeader("查询结果：7");
        List<QueryString> h = main.getDBMgr().retrieveQueryString();
        assertEquals(1, h.size());
        assertEquals("活着", h.get(0).queryString);
        assertEquals("title", h.get(0).field);
        // queryRows holds the result total, 1 for 活着, and field records the title scope.
        assertEquals(1, h.get(0).queryRows);

        openSearchTab(R.id.search_history, SearchHistoryFragment.class);
        List<String> row = rows(R.id.search_history_list);
        assertEquals(1, row.size());
        // Each history row is the keyword, a newline and the query time; hour, minute and second
        // may have one digit.
        assertTrue(row.get(0), row.get(0).matches("活着\n\\d{4}-\\d{2}-\\d{2} \\d{1,2}:\\d{1,2}:\\d{1,2}"));
        // The shown time is the stored queryTime verbatim.
        assertEquals(h.get(0).queryTime, row.get(0).split("\n")[1]);

        // Tapping a history row replays it, with the same results and the keyword back in the
        // search bar.
        tapRow(R.id.search_history_list, 0);
        awaitHeader("查询结果：1");
        assertEquals(List.of("活着"), titles());
        assertEquals("活着", searchText());

        openSearchTab(R.id.search_history, SearchHistoryFragment.class);
        View clear = shown().getView().findViewById(R.id.btn_clear_history);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(0, rows(R.id.search_history_list).size());
        // Clearing empties the list, hides the clear button and deletes the stored history.
        assertEquals(View.GONE, clear.getVisibility());
        assertNull(main.getDBMgr().retrieveQueryString());
    }

    @Test
    public void categoriesListTheClassesAndShowTheirBooks() {
        main();
        main.findViewById(R.id.btn_type).performClick();
        waitFor("categories", () -> shown() instanceof BookTypeFragment && rows(R.id.category_list).size() == 5);
        List<String> expected = new ArrayList<>();
        // Each row is the class name, a newline, then the localized class-number label and the
        // class number, in the map's iteration order.
        server.store.categories.forEach((no, name) -> expected.add(name + "\n" + main.getString(R.string.a_class_no) + no));
        assertEquals(expected, rows(R.id.category_list));

        tapRow(R.id.category_list, 2);                          // TP
        // The class search returns the books whose class number starts with TP, four in all.
        assertEquals("查询结果：4/4本书", awaitHeader("查询结果：4"));
        assertEquals(titlesWhere(b -> b.classNo.startsWith("TP")), titles());
    }

    @Test
    public void advancedSearchGivesTheSearchBarsResults() {
        main();
        search("余华", 1);
        awaitHeader("查询结果：3");
        List<String> bar = titles();

        main.findViewById(R.id.btn_search).performClick();
        settle(100);
        openSearchTab(R.id.advanced_search, AdvanceSearchFragment.class);
        View form = shown().getView();
        ((EditText) form.findViewById(R.id.adv_keyword)).setText("a&b");
        form.findViewById(R.id.btn_adv_search).performClick();
        // The advanced form refuses the same characters as the search bar and stays open.
        assertEquals("输入字符串不合法，请重新输入", dialogMessage());
        assertTrue(shown() instanceof AdvanceSearchFragment);

        ((EditText) form.findViewById(R.id.adv_keyword)).setText(" 余华 ");
        ((Spinner) form.findViewById(R.id.adv_scope)).setSelection(1);
        form.findViewById(R.id.btn_adv_search).performClick();
        // The padded keyword is trimmed, and the search runs on the result page with the bar
        // showing it.
        assertEquals("查询结果：3/3本书", awaitHeader("查询结果：3"));
        assertEquals(bar, titles());
        assertEquals("余华", searchText());
        // The form's author scope is carried into the bar's spinner.
        assertEquals(1, scope().getSelectedItemPosition());
    }

    @Test
    public void failingSearchShowsFailureInHeader() {
        main();
        // With failSearch set, searches, hot words and categories all fail in the steps below.
        server.store.failSearch = true;
        search("活着", 0);
        assertTrue(awaitHeader("查询失败").startsWith("查询失败："));
        assertTrue(titles().isEmpty());
        main.launchQuery("I");
        awaitHeader("查询失败");
        // Failed searches are not stored in the history.
        assertNull(main.getDBMgr().retrieveQueryString());
        main.findViewById(R.id.btn_search).performClick();
        // The hot-word error shows an empty error message inside its fixed text.
        waitFor("hot words failure", () -> "取得热门搜索失败，错误消息：。".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.btn_type).performClick();
        waitFor("categories failure", () -> "取得图书分类失败：不正确的返回".equals(dialogMessage()));
        // The category list stays empty after its failure.
        assertEquals(0, rows(R.id.category_list).size());

        server.store.failSearch = false;                        // a pull down after a failure tries again
        main.launchQuery("I");
        awaitHeader("查询结果：6");
        server.store.failSearch = true;
        drag(600);
        awaitHeader("查询失败");
        server.store.failSearch = false;
        drag(600);
        // After a failed pull-down, another pull-down reloads page one: 6 of 7.
        assertEquals("查询结果：6/7本书", awaitHeader("查询结果：6"));
        server.store.failSearch = true;                         // a failed next page is asked for again
        drag(-800);
        awaitHeader("查询失败");
        server.store.failSearch = false;
        drag(-800);
        // A failed next page is not counted as loaded, so the next drag asks for it again and all
        // 7 books show.
        assertEquals("查询结果：7/7本书", awaitHeader("查询结果：7"));
    }

    // ---- helpers

    private void main() {
        main = start(MainActivity.class);
        // Gives the home page time to finish loading before the first tap.
        settle(200);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Spinner scope() {
        return (Spinner) main.findViewById(R.id.scope);
    }

    private String searchText() {
        return ((EditText) main.findViewById(R.id.search_edittext)).getText().toString();
    }

    /** Types the keyword in the search bar with the scope at the given position and taps the search button. */
    private void search(String keyword, int scopePos) {
        scope().setSelection(scopePos);
        ((EditText) main.findViewById(R.id.search_edittext)).setText(keyword);
        main.findViewById(R.id.btn_query).performClick();
        // A short settle lets the click's work start; callers still wait for the header.
        settle(50);
    }

    /** From the search tab (hot words), taps the given tab of the search pages. */
    private void openSearchTab(int tab, Class<? extends Fragment> page) {
        main.findViewById(R.id.btn_search).performClick();
        // Waits for the hot-word page's view, since the tabs live inside it.
        waitFor("search tab", () -> shown() instanceof HotSearchFragment && shown().getView() != null);
        shown().getView().findViewById(tab).performClick();
        waitFor(page.getSimpleName(), () -> page.isInstance(shown()) && shown().getView() != null);
    }

    private String header() {
        Fragment f = shown();
        // Returns null while another page is shown or the result view is not yet created, so
        // waiting callers keep polling.
        if (!(f instanceof QueryResultFragment) || f.getView() == null) return null;
        return ((TextView) f.getView().findViewById(R.id.text_noti)).getText().toString();
    }

    private String awaitHeader(String prefix) {
        try {
            waitFor("header " + prefix, () -> header() != null && header().startsWith(prefix));
        } catch (AssertionError e) {
            // The rethrown error adds the header as last seen, showing what the screen held
            // instead.
            throw new AssertionError(e.getMessage() + ", shown: " + header());
        }
        return header();
    }

    private ListView resultList() {
        // The result page's list uses the platform list id.
        return (ListView) shown().getView().findViewById(android.R.id.list);
    }

    /** The titles of the listed results, in order. */
    private List<String> titles() {
        ListView l = resultList();
        List<String> t = new ArrayList<>();
        // Skips the header views; the remaining adapter items are Book objects.
        for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++)
            t.add(((Book) l.getAdapter().getItem(i)).getTitle());
        return t;
    }

    private List<String> titlesWhere(java.util.function.Predicate<Store.Book> p) {
        List<String> t = new ArrayList<>();
        for (Store.Book b : server.store.books) if (p.test(b)) t.add(b.title);
        return t;
    }

    /** The texts of each row of a list of the shown page. */
    private List<String> rows(int listId) {
        AdapterView<?> l = shown().getView().findViewById(listId);
        List<String> r = new ArrayList<>();
        // Row texts are trimmed before comparison.
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(texts(l.getAdapter().getView(i, null, l)).trim());
        return r;
    }

    private void tapRow(int listId, int pos) {
        ListView l = shown().getView().findViewById(listId);
        // pos doubles as the id.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
        settle(50);
    }

    /** A slow vertical finger drag over the result list (dy < 0 scrolls down, dy > 0 pulls down). */
    private void drag(int dy) {
        View v = shown().getView().findViewById(R.id.pull_refresh_list);
        // Starts 50 px inside the bottom edge for an upward drag and 50 px inside the top for a
        // pull-down, so the whole move stays over the list.
        float x = v.getWidth() / 2f, y0 = dy < 0 ? v.getHeight() - 50 : 50;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Ten moves 200 ms apart, with the lift at 3000 ms, make a slow drag rather than a fling;
        // each step covers a tenth of dy, so with dy -800 the steps run -80, -160 and on to -800.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y0 + dy, 0));
        settle(100);
    }
}
