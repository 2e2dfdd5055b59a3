// Stand-in for the library's REST server (test code): the shared in-memory state, seeded from stubs/server/seed-core.json.
package libserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state of the stand-in. Routes run one at a time (LibServer locks the Store around each route).
 * <ul>
 * <li>{@code books}, {@code book(id)}, {@code bookByIsbn(isbn)} (dashes ignored); {@code Book.json()} gives the keys
 *     Book.saveBook reads; {@code available} copies are taken by borrow requests ({@code total} stays).</li>
 * <li>{@code categories}: classNo to name, in seed order.</li>
 * <li>{@code readers}, {@code reader(card)}, {@code readerById(userId)}, {@code readerOf(token)} (Refused 100/110),
 *     {@code login(reader)} gives a fresh token and retires the old one, {@code logout(token)}.</li>
 * <li>{@code districts} with their pick-up {@code points}; {@code district(code)}, {@code point(code)}.</li>
 * <li>{@code items}: current order items (status {@link #BORROW} 0 borrow request, {@link #RESERVED} 20 reserved,
 *     {@link #RESERVABLE} 30 reservable); {@code addItem(reader, book, status, libcode, district, point)},
 *     {@code item(itemId)}, {@code itemsOf(reader)}. Removing an item is {@code items.remove(item)}
 *     (give a borrow request's copy back with {@code book.available++}).</li>
 * <li>{@code favs} (favourites), {@code comments}, {@code reviews} (Douban entries per isbn without dashes),
 *     {@code serverVersion} (appVersion's serVersionCode), verification codes: {@code newCode(mobile)},
 *     {@code lastCode(mobile)}; {@code unreadCount} gives the login reply's NotificationCount.</li>
 * <li>{@code failSearch}: while set, the search pages' requests (keyword and category searches, categories, hot words)
 *     answer success 0.</li>
 * <li>{@code Reader.json()} and {@code Comment.json()} give the keys User.saveUser and Comment.saveComments read.</li>
 * <li>{@code nextId()} gives ids unique within the run; {@code now()} the time as "yyyy-MM-dd HH:mm:ss".</li>
 * </ul>
 */
public final class Store {
  public static final int BORROW = 0, RESERVED = 20, RESERVABLE = 30;

  public static final class Book {
    public long id;
    public String title, author, publisher, isbn, pubdate, summary, classNo, libcode, page, subject, edition, canloanType;
    public int total, available, borrowCount;
    public boolean recommended;

    /** The fields Book.saveBook reads. */
    public JSONObject json() throws JSONException {
      return new JSONObject().put("bookRecNo", id).put("title", title).put("author", author).put("publisher", publisher)
          .put("isbn", isbn).put("pubdate", pubdate).put("summary", summary).put("classNo", classNo).put("libcode", libcode)
          .put("page", page).put("subject", subject).put("edition", edition).put("booksize", "").put("issn", "")
          .put("bookjpgs", "").put("bookjpgb", "");
    }
  }

  public static final class Reader {
    public String card, password, userId, name, displayName, mobile, district, point;
    public String sex, birthDay, address, email, startDate, endDate;
    public boolean registered;
    public double fine;
    /** Ids of the books the reader has borrowed before (for "other readers also borrowed"). */
    public final List<Long> read = new ArrayList<>();
    String token;

    /** The keys User.saveUser reads. */
    public JSONObject json() throws JSONException {
      return new JSONObject().put("userId", userId).put("userName", name).put("cardNumber", card)
          .put("userDisplay", displayName).put("mobile", mobile).put("userDistrict", district).put("userApartment", point)
          .put("startDate", startDate).put("endDate", endDate).put("sex", sex).put("birthDay", birthDay)
          .put("address", address).put("userEmail", email);
    }
  }

  public static final class Point {
    public String code, name, address, description;
  }

  public static final class District {
    public String code, name;
    public final List<Point> points = new ArrayList<>();
  }

  public static final class Item {
    public long itemId;
    public Reader reader;
    public Book book;
    public int status;
    public String libcode, district, point, created;
  }

  public static final class Fav {
    public long favId;
    public Reader reader;
    public Book book;
    public String created;
  }

  public static final class Comment {
    public long id;
    public Book book;
    public Reader reader;
    public String content, created;

    /** The keys Comment.saveComments reads, and the time. */
    public JSONObject json() throws JSONException {
      return new JSONObject().put("commentId", id).put("bookId", book.id).put("bookName", book.title)
          .put("userId", reader.userId).put("userDisplayName", reader.displayName).put("comments", content)
          .put("commentTime", created);
    }
  }

  public final List<Book> books = new ArrayList<>();
  public final Map<String, String> categories = new LinkedHashMap<>();
  public final List<Reader> readers = new ArrayList<>();
  public final List<District> districts = new ArrayList<>();
  public final List<Item> items = new ArrayList<>();
  public final List<Fav> favs = new ArrayList<>();
  public final List<Comment> comments = new ArrayList<>();
  public final Map<String, JSONArray> reviews = new HashMap<>();
  /** The app version the server offers (appVersion's serVersionCode). */
  public int serverVersion;
  /** While set, search/GlobalByindex, search/GlobalCategory, home/categories and social/hotword answer success 0. */
  public boolean failSearch;
  /** Unread notifications of a reader, for the login reply (set by the area that keeps notifications). */
  public ToIntFunction<Reader> unreadCount = r -> 0;
  /** The state of the areas that keep their own (set by their register methods). */
  public MylibRoutes mylib;
  public LoanRoutes loans;
  public OrderRoutes orders;
  public Pay4uRoutes pay4u;
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, Reader> tokens = new HashMap<>();
  private final Map<String, Reader> retired = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private long lastId = 1000;

  static Store load() throws IOException {
    try {
      JSONObject s = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed-core.json").toPath()), "UTF-8"));
      Store st = new Store();
      JSONObject cats = s.getJSONObject("categories");
      for (String k : keys(cats)) st.categories.put(k, cats.getString(k));
      JSONArray a = s.getJSONArray("books");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Book b = new Book();
        b.id = o.getLong("id"); b.title = o.getString("title"); b.author = o.getString("author");
        b.publisher = o.getString("publisher"); b.isbn = o.getString("isbn"); b.pubdate = o.getString("pubdate");
        b.summary = o.getString("summary"); b.classNo = o.getString("classNo"); b.libcode = o.getString("libcode");
        b.page = o.optString("page", ""); b.subject = o.optString("subject", ""); b.edition = o.optString("edition", "");
        b.total = o.getInt("total"); b.available = o.getInt("available"); b.borrowCount = o.getInt("borrowCount");
        b.recommended = o.optBoolean("recommended"); b.canloanType = o.getString("canloanType");
        st.books.add(b);
      }
      a = s.getJSONArray("readers");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Reader r = new Reader();
        r.card = o.getString("card"); r.password = o.getString("password"); r.userId = o.getString("userId");
        r.name = o.getString("name"); r.displayName = o.getString("displayName"); r.mobile = o.getString("mobile");
        r.district = o.optString("district", ""); r.point = o.optString("point", "");
        r.registered = o.getBoolean("registered"); r.fine = o.optDouble("fine", 0);
        r.sex = o.getString("sex"); r.birthDay = o.getString("birthDay"); r.address = o.getString("address");
        r.email = o.getString("email"); r.startDate = o.getString("startDate"); r.endDate = o.getString("endDate");
        JSONArray ra = o.getJSONArray("read");
        for (int j = 0; j < ra.length(); j++) r.read.add(ra.getLong(j));
        st.readers.add(r);
      }
      a = s.getJSONArray("districts");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        District d = new District();
        d.code = o.getString("code"); d.name = o.getString("name");
        JSONArray pa = o.getJSONArray("points");
        for (int j = 0; j < pa.length(); j++) {
          JSONObject po = pa.getJSONObject(j);
          Point p = new Point();
          p.code = po.getString("code"); p.name = po.getString("name"); p.address = po.getString("address");
          p.description = po.getString("description");
          d.points.add(p);
        }
        st.districts.add(d);
      }
      a = s.getJSONArray("comments");
      for (int i = 0; i < a.length(); i++) {
        JSONObject o = a.getJSONObject(i);
        Comment c = new Comment();
        c.id = st.nextId(); c.book = st.book(o.getLong("book")); c.reader = st.readerById(o.getString("userId"));
        c.content = o.getString("content"); c.created = o.getString("created");
        st.comments.add(c);
      }
      JSONObject rv = s.getJSONObject("reviews");
      for (String k : keys(rv)) st.reviews.put(k.replace("-", ""), rv.getJSONArray(k));
      st.serverVersion = s.getJSONObject("app").getInt("serVersionCode");
      return st;
    } catch (JSONException e) {
      throw new IOException("bad seed-core.json: " + e.getMessage(), e);
    }
  }

  private static List<String> keys(JSONObject o) {
    List<String> l = new ArrayList<>();
    o.keys().forEachRemaining(l::add);
    return l;
  }

  public synchronized long nextId() { return ++lastId; }

  public static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

  public Book book(long id) {
    for (Book b : books) if (b.id == id) return b;
    return null;
  }

  public Book bookByIsbn(String isbn) {
    String k = isbn.replace("-", "");
    for (Book b : books) if (b.isbn.replace("-", "").equals(k)) return b;
    return null;
  }

  public Reader reader(String card) {
    for (Reader r : readers) if (r.card.equals(card)) return r;
    return null;
  }

  public Reader readerById(String userId) {
    for (Reader r : readers) if (r.userId.equals(userId)) return r;
    return null;
  }

  public synchronized Reader readerOf(String token) throws Refused {
    Reader r = token == null ? null : tokens.get(token);
    if (r != null) return r;
    if (token != null && retired.containsKey(token)) throw new Refused(110, "账号已在其他设备登录");
    throw new Refused(100, "未登录或登录已失效");
  }

  /** A fresh token for the reader; the previous one is retired (then answers 110). */
  public synchronized String login(Reader r) {
    if (r.token != null) {
      tokens.remove(r.token);
      retired.put(r.token, r);
    }
    byte[] b = new byte[96];
    random.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    r.token = sb.toString();
    tokens.put(r.token, r);
    return r.token;
  }

  public synchronized void logout(String token) {
    Reader r = tokens.remove(token);
    if (r != null) r.token = null;
  }

  public District district(String code) {
    for (District d : districts) if (d.code.equals(code)) return d;
    return null;
  }

  public Point point(String code) {
    for (District d : districts) for (Point p : d.points) if (p.code.equals(code)) return p;
    return null;
  }

  public synchronized Item addItem(Reader r, Book b, int status, String libcode, String district, String point) {
    Item it = new Item();
    it.itemId = nextId(); it.reader = r; it.book = b; it.status = status; it.libcode = libcode;
    it.district = district; it.point = point; it.created = now();
    items.add(it);
    return it;
  }

  public Item item(long itemId) {
    for (Item it : items) if (it.itemId == itemId) return it;
    return null;
  }

  public List<Item> itemsOf(Reader r) {
    List<Item> l = new ArrayList<>();
    for (Item it : items) if (it.reader == r) l.add(it);
    return l;
  }

  /** A new 6-digit code for the mobile, kept as its last code. */
  public synchronized String newCode(String mobile) {
    String c = String.format("%06d", random.nextInt(1000000));
    codes.put(mobile, c);
    return c;
  }

  public synchronized String lastCode(String mobile) { return codes.get(mobile); }
}
