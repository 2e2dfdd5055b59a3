// Stand-in for the library's REST server (test code): holdings, related books, borrow and reserve requests,
// favourites, comments, and the Douban review API (api.douban.com, reached through the 127.0.0.2 listener).
package libserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

final class BookRoutes {
  static void register(LibServer s) {
    Store st = s.store;
    s.api("POST", "books/GlobalLibinfo", q -> {
      Store.Book b = book(st, q.body.optLong("bookID"));
      int comments = 0;
      for (Store.Comment c : st.comments) if (c.book == b) comments++;
      return HomeRoutes.ok().put("commentsCount", comments).put("canloanType", b.canloanType)
          .put("libinfo", new JSONObject().put("totalnumber", b.total).put("available", b.available)
              .put("reservation", b.total - b.available));
    });
    s.api("POST", "search/serachBookList", q -> {
      Store.Book b = book(st, Long.parseLong(q.body.optString("bookrecno", "0")));
      List<Store.Book> l = new ArrayList<>();
      String type = q.body.optString("type");
      if (type.equals("1")) {
        String c = category(st, b);
        for (Store.Book x : st.books) if (x != b && category(st, x).equals(c)) l.add(x);
      } else if (type.equals("0")) {
        for (Store.Book x : st.books) if (x != b && x.author.equals(b.author)) l.add(x);
      } else {
        Set<Long> ids = new LinkedHashSet<>();
        for (Store.Reader r : st.readers) if (r.read.contains(b.id)) ids.addAll(r.read);
        for (Store.Item it : st.items) if (it.book == b) ids.addAll(it.reader.read);
        for (long id : ids) if (id != b.id) l.add(st.book(id));
        l.sort(Comparator.comparingInt((Store.Book x) -> -x.borrowCount));
      }
      int no = Math.max(1, Integer.parseInt(q.body.optString("pageNo", "1")));
      int size = Math.max(1, Integer.parseInt(q.body.optString("pageNum", "3")));
      int from = Math.min((no - 1) * size, l.size());
      return HomeRoutes.ok().put("data", HomeRoutes.books(l.subList(from, Math.min(from + size, l.size()))));
    });
    s.api("POST", "order/borrow/GlobalReal", q -> {
      Store.Reader r = q.reader();
      Store.Book b = st.book(q.body.optLong("bookID"));
      if (b == null) throw new Refused(1056, "没有找到这本书");
      for (Store.Item it : st.itemsOf(r))
        if (it.book == b && it.status == Store.BORROW) throw new Refused(1054, "已有这本书的借阅申请");
      if (b.available <= 0) throw new Refused(1057, "书已经全部借出");
      String point = q.body.optString("appartment");
      if (st.point(point) == null) throw new Refused(1006, "取书点不存在");
      b.available--;
      st.addItem(r, b, Store.BORROW, q.body.optString("libcode", b.libcode), q.body.optString("district"), point);
      return HomeRoutes.ok();
    });
    s.api("POST", "order/reserve/GlobalReal", q -> {
      try {
        Store.Reader r = q.reader();
        Store.Book b = book(st, q.body.optLong("bookID"));
        Store.Item reservable = null;
        for (Store.Item it : st.itemsOf(r))
          if (it.book == b && it.status == Store.RESERVABLE) reservable = it;
          else if (it.book == b && it.status != Store.BORROW) throw new Refused(1058, "已经预约了这本书");
        if (b.available > 0) throw new Refused(1059, "这本书有可借的副本，请直接借阅");
        String point = q.body.optString("appartment");
        if (st.point(point) == null) throw new Refused(1006, "取书点不存在");
        Store.Item it = reservable;
        if (it == null) {
          it = st.addItem(r, b, Store.RESERVED, q.body.optString("libcode", b.libcode), q.body.optString("district"), point);
        } else {
          it.status = Store.RESERVED; it.district = q.body.optString("district"); it.point = point;
        }
        return HomeRoutes.ok().put("itemid", String.valueOf(it.itemId)).put("message", "《" + b.title + "》已预约，到书后通知您。");
      } catch (Refused e) {
        return e.reply().put("itemid", "");
      }
    });
    s.api("POST", "favorite/byobj", q -> {
      Store.Reader r = q.reader();
      Store.Book b = book(st, q.body.optLong("bookID"));
      for (Store.Fav f : st.favs) if (f.reader == r && f.book == b) throw new Refused(1003, "收藏夹中已经有这本书");
      Store.Fav f = new Store.Fav();
      f.favId = st.nextId(); f.reader = r; f.book = b; f.created = Store.now();
      st.favs.add(f);
      return HomeRoutes.ok().put("favID", f.favId);
    });
    s.api("GET", "favorite/user/([^/]+)", q -> {
      Store.Reader r = q.reader();
      if (!r.userId.equals(q.groups[0])) throw new Refused(1004, "读者不符");
      JSONArray a = new JSONArray();
      for (Store.Fav f : st.favs)
        if (f.reader == r) {
          JSONObject o = f.book.json().put("favID", f.favId).put("bookID", f.book.id);
          o.remove("bookRecNo");
          a.put(o);
        }
      return HomeRoutes.ok().put("data", a);
    });
    s.api("DELETE", "favorite/(\\d+)", q -> {
      long id = Long.parseLong(q.groups[0]);
      try {
        Store.Reader r = q.reader();
        for (Store.Fav f : st.favs)
          if (f.favId == id && f.reader == r) {
            st.favs.remove(f);
            return HomeRoutes.ok().put("favid", id);
          }
        throw new Refused(1007, "收藏不存在");
      } catch (Refused e) {
        return e.reply().put("favid", id);
      }
    });
    s.api("GET", "(\\d+)/comments", q -> {
      Store.Book b = book(st, Long.parseLong(q.groups[0]));
      List<Store.Comment> l = new ArrayList<>();
      for (Store.Comment c : st.comments) if (c.book == b) l.add(0, c);
      JSONArray a = new JSONArray();
      for (Store.Comment c : l) a.put(c.json());
      return HomeRoutes.ok().put("data", a);
    });
    s.api("POST", "(\\d+)/comments", q -> {
      Store.Reader r = q.reader();
      Store.Book b = book(st, Long.parseLong(q.groups[0]));
      String text = q.body.optString("comments").trim();
      if (text.isEmpty()) throw new Refused(1008, "评论内容为空");
      Store.Comment c = new Store.Comment();
      c.id = st.nextId(); c.book = b; c.reader = r; c.content = text; c.created = Store.now();
      st.comments.add(c);
      return HomeRoutes.ok().put("commentId", c.id);
    });
    s.route("GET", "/book/subject/isbn/([^/]+)/reviews", q -> {
      JSONArray a = st.reviews.get(q.groups[0].replace("-", ""));
      return new JSONObject().put("entry", a == null ? new JSONArray() : a);
    });
  }

  private static Store.Book book(Store st, long id) throws Refused {
    Store.Book b = st.book(id);
    if (b == null) throw new Refused(1056, "没有找到这本书");
    return b;
  }

  /** The catalogue class (a categories key) the book's class number falls in: the longest matching key. */
  private static String category(Store st, Store.Book b) {
    String best = "";
    for (String k : st.categories.keySet()) if (b.classNo.startsWith(k) && k.length() > best.length()) best = k;
    return best;
  }
}
