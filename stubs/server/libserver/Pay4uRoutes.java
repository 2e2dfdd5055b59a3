// Stand-in for the library's REST server (test code): the buy-for-the-library programme (你选书我买单): reader
// qualification, rules, the programme books by page, title, class and ISBN, and reservations of them.
// Seeded from stubs/server/seed-pay4u.json.
package libserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Programme books; places left = total - done - reservenum. A reader holds at most one reservation per book. */
public final class Pay4uRoutes {
  public static final class Book {
    public int id, total, done, reservenum;
    public String isbn, title, author, publisher, summary, classname;
    public final Set<Store.Reader> holders = new LinkedHashSet<>();

    JSONObject json() throws JSONException {
      return new JSONObject().put("id", id).put("isbn", isbn).put("title", title).put("author", author)
          .put("publisher", publisher).put("summary", summary).put("bookjpgb", "").put("total", total).put("done", done)
          .put("reservenum", reservenum);
    }
  }

  public final String rules;
  public final List<Book> books = new ArrayList<>();

  private Pay4uRoutes(Store st) throws Exception {
    JSONObject s = LoanRoutes.seed("seed-pay4u.json");
    rules = s.getString("rules");
    JSONArray a = s.getJSONArray("books");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Book b = new Book();
      b.id = o.getInt("id"); b.isbn = o.getString("isbn"); b.title = o.getString("title"); b.author = o.getString("author");
      b.publisher = o.getString("publisher"); b.summary = o.getString("summary"); b.classname = o.getString("classname");
      b.total = o.getInt("total"); b.done = o.getInt("done"); b.reservenum = o.getInt("reservenum");
      JSONArray h = o.getJSONArray("holders");
      for (int j = 0; j < h.length(); j++) b.holders.add(LoanRoutes.card(st, h.getString(j)));
      books.add(b);
    }
  }

  static void register(LibServer s) throws IOException {
    Store st = s.store;
    Pay4uRoutes p;
    try {
      p = new Pay4uRoutes(st);
    } catch (Exception e) {
      throw new IOException("seed-pay4u.json: " + e.getMessage(), e);
    }
    st.pay4u = p;
    s.api("GET", "pay4u/reader/qualification", q -> {
      Store.Reader r = q.reader();
      if (r.fine > 0)
        return new JSONObject().put("success", 0).put("message", "您有" + LoanRoutes.money(r.fine) + "元欠费未缴清，缴清后才能参加“你选书我买单”活动");
      return HomeRoutes.ok().put("message", "您可以参加“你选书我买单”活动");
    });
    s.api("GET", "pay4u/rules", q -> {
      q.reader();
      return HomeRoutes.ok().put("message", "").put("data", p.rules);
    });
    s.api("GET", "pay4u//book/classes", q -> {
      q.reader();
      Set<String> names = new LinkedHashSet<>();
      for (Book b : p.books) names.add(b.classname);
      return HomeRoutes.ok().put("message", "").put("data", new JSONArray(names));
    });
    s.api("GET", "pay4u/prePayBook/online/query/(\\d+)/(\\d+)", q ->
        p.page(q, b -> true, Integer.parseInt(q.groups[0]), Integer.parseInt(q.groups[1])));
    s.api("POST", "pay4u/prePayBook/online/query/title", q -> {
      String t = q.body.optString("title").trim().toLowerCase();
      return p.page(q, b -> b.title.toLowerCase().contains(t) || b.author.toLowerCase().contains(t),
          q.body.optInt("curpage"), q.body.optInt("columns", 4));
    });
    s.api("POST", "pay4u/book/class", q -> {
      String c = q.body.optString("classname").trim();
      return p.page(q, b -> c.isEmpty() || b.classname.equals(c), q.body.optInt("curPage"), q.body.optInt("pageColumns", 4));
    });
    s.api("POST", "pay4u/prePayBook", q -> {
      q.reader();
      String isbn = q.body.optString("isbn").replace("-", "").trim();
      JSONArray a = new JSONArray();
      for (Book b : p.books) if (!isbn.isEmpty() && b.isbn.replace("-", "").equals(isbn)) a.put(b.json());
      if (a.length() == 0) throw new Refused(0, "这本书不在“你选书我买单”活动书目中");
      return HomeRoutes.ok().put("message", "找到" + a.length() + "本活动图书").put("data", a);
    });
    s.api("POST", "pay4u/prePayBook/online/reserve", q -> p.reserve(q, null));
    s.api("POST", "pay4u/prePayBook/reserve", q -> p.reserve(q, q.body.optString("isbn")));
  }

  /** One page (0-based) of the matching programme books. */
  private JSONObject page(Req q, Predicate<Book> m, int page, int size) throws Exception {
    q.reader();
    List<Book> l = new ArrayList<>();
    for (Book b : books) if (m.test(b)) l.add(b);
    int n = Math.max(size, 1), from = Math.min(Math.max(page, 0) * n, l.size());
    JSONArray a = new JSONArray();
    for (Book b : l.subList(from, Math.min(from + n, l.size()))) a.put(b.json());
    return HomeRoutes.ok().put("message", "").put("data", a);
  }

  /** A reservation of body's bookid for the token reader (the ISBN, when given, must be that book's). */
  private JSONObject reserve(Req q, String isbn) throws Exception {
    Store.Reader r = q.reader();
    Book b = null;
    for (Book x : books) if (x.id == q.body.optInt("bookid", -1)) b = x;
    if (b == null || isbn != null && !b.isbn.replace("-", "").equals(isbn.replace("-", "").trim()))
      throw new Refused(1051, "没有这本活动图书");
    if (r.fine > 0) throw new Refused(1052, "您有欠费未缴清，不能预约");
    if (b.holders.contains(r)) throw new Refused(1053, "您已经预约过《" + b.title + "》");
    if (b.total - b.done - b.reservenum <= 0) throw new Refused(1054, "《" + b.title + "》的名额已满");
    b.holders.add(r);
    b.reservenum++;
    return HomeRoutes.ok().put("message", "预约成功，请等待图书馆采购《" + b.title + "》");
  }
}
