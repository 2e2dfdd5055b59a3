// Stand-in for the library's REST server (test code): app version, home lists, categories, hot words and catalogue search.
package libserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeRoutes {
  static final String APK = "/download/mylib.apk";

  static void register(LibServer s) {
    Store st = s.store;
    Map<String, Integer> searched = new LinkedHashMap<>();   // titles found by title searches, with how often
    s.file(APK, "mylib stand-in apk".getBytes(StandardCharsets.UTF_8));
    s.api("GET", "appInfo/appVersion/([^/]+)", q ->
        ok().put("serVersionCode", st.serverVersion).put("downurl", s.url() + APK));
    s.api("GET", "home/GlobalRecommends", q -> {
      List<Store.Book> l = new ArrayList<>();
      for (Store.Book b : st.books) if (b.recommended) l.add(b);
      return ok().put("data", books(l));
    });
    s.api("GET", "home/GlobalMostborrows", q -> ok().put("data", books(mostBorrowed(st, 10))));
    s.api("GET", "home/categories", q -> {
      if (st.failSearch) throw new Refused(0, "检索服务暂不可用");
      JSONArray a = new JSONArray();
      for (Map.Entry<String, String> e : st.categories.entrySet())
        a.put(new JSONObject().put("keyName", e.getValue()).put("keyValue", e.getKey()));
      return ok().put("data", a);
    });
    s.api("GET", "social/hotword", q -> {
      if (st.failSearch) throw new Refused(0, "检索服务暂不可用");
      Set<String> words = new LinkedHashSet<>();
      searched.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> words.add(e.getKey()));
      for (Store.Book b : mostBorrowed(st, 8)) words.add(b.title);
      JSONArray a = new JSONArray();
      for (String w : words) if (a.length() < 8) a.put(new JSONObject().put("hotword", w));
      return ok().put("hotwords", a);
    });
    s.api("POST", "search/GlobalByindex", q -> {
      if (st.failSearch) throw new Refused(0, "检索服务暂不可用");
      String kw = q.body.optString("keyword").trim().toLowerCase(), cond = q.body.optString("condition", "title");
      Predicate<Store.Book> m;
      if (cond.equals("author")) m = b -> b.author.toLowerCase().contains(kw);
      else if (cond.equals("isbn")) m = b -> b.isbn.replace("-", "").contains(kw.replace("-", ""));
      else m = b -> b.title.toLowerCase().contains(kw);
      List<Store.Book> l = new ArrayList<>();
      for (Store.Book b : st.books) if (m.test(b)) l.add(b);
      if (cond.equals("title") && q.body.optInt("pageIndex") == 0) for (Store.Book b : l) searched.merge(b.title, 1, Integer::sum);
      return page(l, q.body.optInt("pageIndex"), q.body.optInt("pageCounts", 6));
    });
    s.api("POST", "search/GlobalCategory", q -> {
      if (st.failSearch) throw new Refused(0, "检索服务暂不可用");
      String c = q.body.optString("classNum");
      List<Store.Book> l = new ArrayList<>();
      for (Store.Book b : st.books) if (!c.isEmpty() && b.classNo.startsWith(c)) l.add(b);
      return page(l, q.body.optInt("pageIndex"), q.body.optInt("pageCounts", 6));
    });
  }

  static JSONObject ok() throws JSONException { return new JSONObject().put("success", 1); }

  static JSONArray books(List<Store.Book> l) throws JSONException {
    JSONArray a = new JSONArray();
    for (Store.Book b : l) a.put(b.json());
    return a;
  }

  static List<Store.Book> mostBorrowed(Store st, int n) {
    List<Store.Book> l = new ArrayList<>(st.books);
    l.sort(Comparator.comparingInt((Store.Book b) -> -b.borrowCount));
    return l.subList(0, Math.min(n, l.size()));
  }

  /** One page (0-based) of the matches: books, count (all matches), currentCount (this page). */
  private static JSONObject page(List<Store.Book> l, int index, int size) throws JSONException {
    int from = Math.min(Math.max(index, 0) * Math.max(size, 1), l.size()), to = Math.min(from + Math.max(size, 1), l.size());
    return ok().put("books", books(l.subList(from, to))).put("count", l.size()).put("currentCount", to - from);
  }
}
