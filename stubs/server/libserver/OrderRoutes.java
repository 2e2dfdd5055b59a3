// Stand-in for the library's REST server (test code): the readers' requested items (Store.items), cancelling them,
// the library's batch step that packs borrow requests into orders, active orders with box passwords, and the
// order archive. Seeded from stubs/server/seed-orders.json.
package libserver;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders. Status "1" packed, "2" on the way, "4" at the pick-up point, "5" picked up (finished, in the archive).
 * The batch step moves a reader's borrow requests (Store.items with status BORROW) of one library into a new
 * order per pick-up point.
 */
public final class OrderRoutes {
  static final String FINISHED = "5", AT_POINT = "4";
  static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

  public static final class Order {
    public String orderId, status, packageId, point, boxPwd = "";
    public Store.Reader reader;
    public LocalDateTime created, finished;
    public final List<Store.Item> items = new ArrayList<>();
  }

  public final List<Order> orders = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private int packages;

  private OrderRoutes(Store st) throws Exception {
    JSONObject s = LoanRoutes.seed("seed-orders.json");
    LocalDateTime now = LocalDateTime.now().withNano(0);
    JSONArray a = s.getJSONArray("items");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Store.Reader r = LoanRoutes.card(st, o.getString("card"));
      Store.Book b = st.book(o.getLong("book"));
      int status = o.getInt("status");
      if (status == Store.BORROW) b.available--;
      st.addItem(r, b, status, b.libcode, r.district, r.point);
    }
    a = s.getJSONArray("orders");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Order d = new Order();
      d.orderId = o.getString("orderId"); d.reader = LoanRoutes.card(st, o.getString("card"));
      d.status = o.getString("status"); d.packageId = o.getString("packageId"); d.point = o.getString("point");
      d.created = now.minusDays(o.getInt("daysAgo")).minusHours(4);
      if (d.status.equals(FINISHED)) d.finished = d.created.plusDays(2);
      JSONArray ba = o.getJSONArray("books");
      for (int j = 0; j < ba.length(); j++) {
        Store.Item it = new Store.Item();
        it.itemId = st.nextId(); it.reader = d.reader; it.book = st.book(ba.getLong(j)); it.status = Store.BORROW;
        it.libcode = it.book.libcode; it.point = d.point; it.created = d.created.format(LoanRoutes.TIME);
        d.items.add(it);
      }
      orders.add(d);
    }
  }

  static void register(LibServer s) throws IOException {
    Store st = s.store;
    OrderRoutes or;
    try {
      or = new OrderRoutes(st);
    } catch (Exception e) {
      throw new IOException("seed-orders.json: " + e.getMessage(), e);
    }
    st.orders = or;
    s.api("GET", "order/currentitems/([^/]+)", q -> {
      Store.Reader r = MylibRoutes.user(q);
      JSONArray a = new JSONArray();
      for (Store.Item it : st.itemsOf(r)) a.put(item(it, null));
      return HomeRoutes.ok().put("data", new JSONArray().put(new JSONObject().put("orderId", "").put("items", a)));
    });
    s.api("DELETE", "order/GlobalCancelBorrow/real/([^/]+)", cancel(st, Store.BORROW, "没有这个借阅申请"));
    s.api("DELETE", "order/GlobalCancelReserve/real/([^/]+)", cancel(st, Store.RESERVED, "没有这个预约"));
    s.api("POST", "backend/producerealorders", q -> {
      String op = q.body.optString("opId").trim(), lib = q.body.optString("libName").trim();
      if (op.isEmpty()) throw new Refused(1041, "缺少操作员");
      List<Order> made = new ArrayList<>();
      for (Store.Item it : new ArrayList<>(st.items)) {
        if (it.status != Store.BORROW || !(lib.isEmpty() || lib.equals(it.libcode))) continue;
        Order d = null;
        for (Order o : made) if (o.reader == it.reader && o.point.equals(it.point)) d = o;
        if (d == null) {
          d = new Order();
          d.orderId = String.valueOf(st.nextId()); d.reader = it.reader; d.status = "1"; d.point = it.point;
          d.created = LocalDateTime.now().withNano(0);
          d.packageId = (lib.isEmpty() ? "PK" : lib) + d.created.format(YMD) + String.format("%03d", ++or.packages);
          made.add(d);
        }
        d.items.add(it);
        st.items.remove(it);
      }
      or.orders.addAll(made);
      return HomeRoutes.ok().put("count", made.size());
    });
    s.api("GET", "order/active/([^/]+)", q -> {
      Store.Reader r = MylibRoutes.user(q);
      JSONArray a = new JSONArray();
      for (Order d : or.orders) if (d.reader == r && !d.status.equals(FINISHED)) a.put(order(d).put("items", items(d)));
      return HomeRoutes.ok().put("data", a);
    });
    s.api("GET", "mmlib/setboxpwd/([^/]+)/([^/]+)", q -> {
      try { // getBoxPwdCallback reads data in every reply, so a refusal carries an empty one
        LoanRoutes.owner(q, q.groups[0]);
        Order d = or.order(q, q.groups[1]);
        if (!d.status.equals(AT_POINT)) throw new Refused(1042, "已经送到取书点的书才可获取取包裹密码");
        if (d.boxPwd.isEmpty()) d.boxPwd = String.format("%06d", or.random.nextInt(1000000));
        return HomeRoutes.ok().put("message", "取包裹密码为：" + d.boxPwd).put("data", d.boxPwd);
      } catch (Refused e) {
        return e.reply().put("data", "");
      }
    });
    s.api("GET", "order/archive/([^/]+)/(\\d{8})/(\\d{8})", q -> {
      Store.Reader r = MylibRoutes.user(q);
      LocalDate from = LocalDate.parse(q.groups[1], YMD), to = LocalDate.parse(q.groups[2], YMD);
      List<Order> l = new ArrayList<>();
      for (Order d : or.orders) {
        LocalDate day = d.created.toLocalDate();
        if (d.reader == r && d.status.equals(FINISHED) && !day.isBefore(from) && !day.isAfter(to)) l.add(d);
      }
      l.sort((x, y) -> y.created.compareTo(x.created));
      JSONArray a = new JSONArray();
      for (Order d : l) a.put(order(d));
      return HomeRoutes.ok().put("data", a);
    });
    s.api("GET", "order/archive/items/([^/]+)", q -> {
      Order d = or.order(q, q.groups[0]);
      return HomeRoutes.ok().put("orderid", d.orderId).put("data", items(d));
    });
  }

  /** Cancels one of the token reader's items of the given status; the reply always names the item. */
  private static Route cancel(Store st, int status, String unknown) {
    return q -> {
      String id = q.groups[0];
      try {
        Store.Reader r = q.reader();
        for (Store.Item it : st.itemsOf(r))
          if (String.valueOf(it.itemId).equals(id) && it.status == status) {
            st.items.remove(it);
            if (status == Store.BORROW) it.book.available++;
            return HomeRoutes.ok().put("orderitemid", id);
          }
        for (Order d : st.orders.orders) // or one already packed into an order not picked up yet
          if (d.reader == r && !d.status.equals(FINISHED)
              && d.items.removeIf(it -> String.valueOf(it.itemId).equals(id) && it.status == status))
            return HomeRoutes.ok().put("orderitemid", id);
        throw new Refused(1043, unknown);
      } catch (Refused e) {
        return e.reply().put("orderitemid", id);
      }
    };
  }

  /** The token reader's order with this id. */
  private Order order(Req q, String id) throws Refused {
    Store.Reader r = q.reader();
    for (Order d : orders) if (d.orderId.equals(id) && d.reader == r) return d;
    throw new Refused(1044, "没有这个订单");
  }

  private static JSONObject order(Order d) throws JSONException {
    return new JSONObject().put("orderId", d.orderId).put("orderStatus", d.status).put("createDate", LoanRoutes.millis(d.created))
        .put("packageId", d.packageId).put("payDate", d.finished == null ? "" : LoanRoutes.millis(d.finished))
        .put("appartment", d.point).put("boxPwd", d.boxPwd);
  }

  private static JSONArray items(Order d) throws JSONException {
    JSONArray a = new JSONArray();
    for (Store.Item it : d.items) a.put(item(it, d.finished));
    return a;
  }

  /** The keys Orderitem reads; got is when the book was picked up (null while it is not). */
  private static JSONObject item(Store.Item it, LocalDateTime got) throws JSONException {
    return new JSONObject().put("itemID", String.valueOf(it.itemId)).put("bookID", it.book.id).put("libcode", it.libcode)
        .put("title", it.book.title).put("author", it.book.author).put("publisher", it.book.publisher).put("bookjpgs", "")
        .put("status", it.status).put("getBookDate", got == null ? "" : LoanRoutes.millis(got));
  }
}
