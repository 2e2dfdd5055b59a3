// Stand-in for the library's REST server (test code): loans, renewals, loan history, fines and their payment
// (balance or Alipay order), self-service return terminals and pending returns. Seeded from stubs/server/seed-loans.json.
package libserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loan state. {@code loans} are current loans; returning one at a terminal adds a {@link PreReturn} (the loan stays
 * until the library collects the book). {@code history} holds 30001 (loan) and 30002 (return) records. A reader's
 * {@code fines} total is also kept in {@code Store.Reader.fine}; {@code balance} is the reader's prepaid money.
 */
public final class LoanRoutes {
  /** The key ApiHelper hands to push.AESUtil for the getpayinfo data. */
  static final String AES_KEY = "YOUR_AES_KEY";
  static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
      TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  public static final class Loan {
    public Store.Reader reader;
    public Store.Book book;
    public String barcode;
    public LocalDateTime loaned;
    public LocalDate due;
    public int renewals;
  }

  public static final class Record {
    public Store.Reader reader;
    public Store.Book book;
    public String barcode;
    public int logtype;
    public LocalDateTime loaned, time;
  }

  public static final class Fine {
    public Store.Reader reader;
    public Store.Book book;
    public String barcode, feeName;
    public double fee;
    public LocalDateTime time;
  }

  public static final class Terminal {
    public String code, name, address, contact;
  }

  public static final class PreReturn {
    public Loan loan;
    public Terminal terminal;
    public LocalDateTime time;
  }

  public final int loanDays;
  public final List<Loan> loans = new ArrayList<>();
  public final List<Record> history = new ArrayList<>();
  public final List<Fine> fines = new ArrayList<>();
  public final Map<Store.Reader, Double> balance = new HashMap<>();
  public final List<Terminal> terminals = new ArrayList<>();
  public final List<PreReturn> preReturns = new ArrayList<>();
  /** The key pair whose private half (PKCS#8) goes into every Alipay order. */
  public final KeyPair alipayKey;

  private LoanRoutes(Store st) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    alipayKey = g.generateKeyPair();
    JSONObject s = seed("seed-loans.json");
    loanDays = s.getInt("loanDays");
    LocalDateTime now = LocalDateTime.now().withNano(0);
    JSONArray a = s.getJSONArray("loans");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Loan l = new Loan();
      l.reader = card(st, o.getString("card")); l.book = st.book(o.getLong("book")); l.barcode = o.getString("barcode");
      l.loaned = now.minusDays(o.getInt("daysAgo")).minusHours(2); l.renewals = o.optInt("renewals");
      l.due = l.loaned.toLocalDate().plusDays((long) loanDays * (1 + l.renewals));
      loans.add(l);
      record(l.reader, l.book, l.barcode, 30001, l.loaned, l.loaned);
    }
    a = s.getJSONArray("returns");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Store.Reader r = card(st, o.getString("card"));
      Store.Book b = st.book(o.getLong("book"));
      LocalDateTime loaned = now.minusDays(o.getInt("loanDaysAgo")).minusHours(3);
      record(r, b, o.getString("barcode"), 30001, loaned, loaned);
      record(r, b, o.getString("barcode"), 30002, loaned, now.minusDays(o.getInt("returnDaysAgo")).minusHours(1));
    }
    for (Store.Reader r : st.readers) r.fine = 0;
    a = s.getJSONArray("fines");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Fine f = new Fine();
      f.reader = card(st, o.getString("card")); f.book = st.book(o.getLong("book")); f.barcode = o.getString("barcode");
      f.feeName = o.getString("feeName"); f.fee = o.getDouble("fee"); f.time = now.minusDays(o.getInt("daysAgo"));
      fines.add(f);
      f.reader.fine += f.fee;
    }
    JSONObject m = s.getJSONObject("balance");
    for (Store.Reader r : st.readers) balance.put(r, m.optDouble(r.card, 0));
    a = s.getJSONArray("terminals");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Terminal t = new Terminal();
      t.code = o.getString("precode"); t.name = o.getString("prename"); t.address = o.getString("preaddress");
      t.contact = o.getString("precontactinfo");
      terminals.add(t);
    }
  }

  static void register(LibServer s) throws IOException {
    Store st = s.store;
    LoanRoutes lr;
    try {
      lr = new LoanRoutes(st);
    } catch (Exception e) {
      throw new IOException("seed-loans.json: " + e.getMessage(), e);
    }
    st.loans = lr;
    s.api("GET", "mmlib/myborrow/([^/]+)", as("code", q -> {
      Store.Reader r = owner(q, q.groups[0]);
      JSONArray a = new JSONArray();
      for (Loan l : lr.loans) if (l.reader == r) a.put(lr.json(l));
      return new JSONObject().put("code", 1).put("data", a);
    }));
    s.api("POST", "mmlib/renewbook", as("statecode", q -> {
      Store.Reader r = q.reader();
      if (q.body.has("rdid") && !r.card.equals(q.body.optString("rdid"))) throw new Refused(1004, "读者不符");
      Loan l = lr.loan(r, q.body.optString("barcode"));
      if (l == null) throw new Refused(1021, "没有这本书的借阅记录");
      if (l.renewals > 0) throw new Refused(1022, "该书已续借过一次，不能再续借");
      if (lr.preReturn(l) != null) throw new Refused(1023, "该书已在自助还书点归还，不能续借");
      l.renewals++;
      l.due = l.due.plusDays(lr.loanDays);
      return new JSONObject().put("statecode", 1).put("message", "续借成功，应还日期为" + l.due.format(DAY));
    }));
    s.api("GET", "mmlib/myborrowhistory/([^/]+)/([^/]+)/([^/]+)", as("code", q -> {
      Store.Reader r = owner(q, q.groups[0]);
      LocalDate from = LocalDate.parse(q.groups[1], DAY), to = LocalDate.parse(q.groups[2], DAY);
      List<Record> l = new ArrayList<>();
      for (Record h : lr.history) {
        LocalDate d = h.time.toLocalDate();
        if (h.reader == r && !d.isBefore(from) && !d.isAfter(to)) l.add(h);
      }
      l.sort((x, y) -> y.time.compareTo(x.time));
      JSONArray a = new JSONArray();
      for (Record h : l)
        a.put(new JSONObject().put("data1", h.book.title).put("data2", r.card).put("data3", h.barcode).put("data4", h.book.author)
            .put("ipaddr", "").put("libcode", h.book.libcode).put("loan_time", h.loaned.format(TIME))
            .put("logtype", String.valueOf(h.logtype)).put("rdloginid", r.card).put("regtime", h.time.format(TIME))
            .put("return_time", h.logtype == 30002 ? h.time.format(TIME) : "").put("userid", r.userId));
      return new JSONObject().put("code", 1).put("data", a);
    }));
    s.api("GET", "mmlib/mydebt/info/([^/]+)", q -> {
      Store.Reader r = owner(q, q.groups[0]);
      JSONArray a = new JSONArray();
      for (Fine f : lr.fines)
        if (f.reader == r)
          a.put(new JSONObject().put("barcode", f.barcode).put("title", f.book.title).put("fee", money(f.fee))
              .put("feeName", f.feeName).put("rdid", r.card).put("regtime", f.time.format(TIME)));
      JSONObject o = lr.money(r);
      return a.length() > 0 ? o.put("success", -1).put("data", a) : o.put("success", 1);
    });
    s.api("GET", "mmlib/money/([^/]+)", q -> lr.money(owner(q, q.groups[0])).put("success", 1));
    s.api("GET", "mmlib/payDebt/([^/]+)", q -> {
      Store.Reader r = owner(q, q.groups[0]);
      if (r.fine <= 0) throw new Refused(0, "没有欠费记录");
      double left = lr.balance.get(r) - r.fine;
      if (left < -0.005) throw new Refused(-1, "余额不足，还差" + money(-left) + "元，请充值或使用支付宝缴费");
      String paid = money(r.fine);
      lr.balance.put(r, left);
      lr.fines.removeIf(f -> f.reader == r);
      r.fine = 0;
      return HomeRoutes.ok().put("message", "缴费成功，已从余额中扣除" + paid + "元");
    });
    s.api("GET", "getpayinfo/([^/]+)", q -> {
      Store.Reader r = owner(q, q.groups[0]);
      if (r.fine <= 0) throw new Refused(0, "没有欠费记录");
      JSONObject order = new JSONObject().put("partner", "2088000000000001")
          .put("out_trade_no", r.card + "-" + st.nextId()).put("product_name", "图书馆欠费")
          .put("product_desc", "读者证" + r.card + "的欠费").put("money", money(r.fine))
          .put("notify_url", s.url() + "/cloudils/api/alipay/notify").put("seller", "pay@library.example")
          .put("private_key", Base64.getEncoder().encodeToString(lr.alipayKey.getPrivate().getEncoded()));
      return HomeRoutes.ok().put("data", encrypt(order.toString()));
    });
    s.route("POST", "/cloudils/preaddress/info", q -> {
      Terminal t = lr.terminal(q.body.optString("precode").trim());
      if (t == null) throw new Refused(1031, "没有这个自助还书点");
      return HomeRoutes.ok().put("message", "").put("preaddress", new JSONObject().put("precode", t.code)
          .put("prename", t.name).put("preaddress", t.address).put("precontactinfo", t.contact));
    });
    s.api("POST", "prereturn/returnbook", q -> {
      Store.Reader r = q.reader();
      Terminal t = lr.terminal(q.body.optString("precode").trim());
      if (t == null) throw new Refused(1031, "没有这个自助还书点");
      Loan l = lr.loan(r, q.body.optString("barcode").trim());
      if (l == null) throw new Refused(1032, "这本书不在您的借阅中");
      if (lr.preReturn(l) != null) throw new Refused(1033, "这本书已经归还，等待图书馆收回");
      PreReturn p = new PreReturn();
      p.loan = l; p.terminal = t; p.time = LocalDateTime.now().withNano(0);
      lr.preReturns.add(p);
      return HomeRoutes.ok().put("message", "《" + l.book.title + "》已在" + t.name + "归还");
    });
    s.api("GET", "prereturn/reader", q -> {
      Store.Reader r = q.reader();
      JSONArray a = new JSONArray();
      for (PreReturn p : lr.preReturns)
        if (p.loan.reader == r)
          a.put(new JSONObject().put("card", r.card).put("precode", p.terminal.code).put("prename", p.terminal.name)
              .put("libcode", p.loan.book.libcode).put("barcode", p.loan.barcode).put("title", p.loan.book.title)
              .put("author", p.loan.book.author).put("prereturntime", p.time.format(TIME)).put("state", "1")
              .put("statename", "待图书馆收回"));
      return HomeRoutes.ok().put("message", "").put("data", a);
    });
  }

  /** The reader of a card named in a seed file. */
  static Store.Reader card(Store st, String card) throws JSONException {
    Store.Reader r = st.reader(card);
    if (r == null) throw new JSONException("unknown card " + card);
    return r;
  }

  private void record(Store.Reader r, Store.Book b, String barcode, int logtype, LocalDateTime loaned, LocalDateTime time) {
    Record h = new Record();
    h.reader = r; h.book = b; h.barcode = barcode; h.logtype = logtype; h.loaned = loaned; h.time = time;
    history.add(h);
  }

  public Loan loan(Store.Reader r, String barcode) {
    for (Loan l : loans) if (l.reader == r && l.barcode.equals(barcode)) return l;
    return null;
  }

  public PreReturn preReturn(Loan l) {
    for (PreReturn p : preReturns) if (p.loan == l) return p;
    return null;
  }

  public Terminal terminal(String code) {
    for (Terminal t : terminals) if (t.code.equals(code)) return t;
    return null;
  }

  private JSONObject json(Loan l) throws JSONException {
    return new JSONObject().put("barcode", l.barcode).put("title", l.book.title).put("loandate", l.loaned.format(DAY))
        .put("returndate", l.due.format(DAY)).put("duetime", l.due.format(DAY)).put("loancount", String.valueOf(l.renewals))
        .put("rulestate", l.renewals > 0 ? "已续借" : "可续借");
  }

  private JSONObject money(Store.Reader r) throws JSONException {
    return new JSONObject().put("money", money(balance.get(r))).put("debt", money(r.fine));
  }

  static String money(double v) { return String.format("%.2f", v); }

  /** AES/ECB/PKCS5Padding with the zero-padded 16-byte key, then Base64: what push.AESUtil.decryptBase64 undoes. */
  static String encrypt(String text) throws Exception {
    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(AES_KEY.getBytes(StandardCharsets.UTF_8), 16), "AES"));
    return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** The token's reader, who must hold the card named in the path. */
  static Store.Reader owner(Req q, String card) throws Refused {
    Store.Reader r = q.reader();
    if (!r.card.equals(card)) throw new Refused(1004, "读者不符");
    return r;
  }

  /** A route whose status the app reads under another key than success: a refusal also carries its code there. */
  static Route as(String key, Route r) {
    return q -> {
      try {
        return r.handle(q);
      } catch (Refused e) {
        return e.reply().put(key, e.code);
      }
    };
  }

  /** A seed file of stubs/server. */
  static JSONObject seed(String name) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/" + name).toPath()), StandardCharsets.UTF_8));
  }

  static long epoch(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

  /** Epoch milliseconds as text (what FormatUtility.stringtoDateString shows as a date). */
  static String millis(LocalDateTime t) { return String.valueOf(epoch(t)); }
}
