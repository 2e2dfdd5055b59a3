// Stand-in for the library's REST server (test code): notifications, the reader's record (InterlibQuery),
// password and mobile changes, feedback questions and the library's replies. Seeded from stubs/server/seed-mylib.json.
package libserver;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Notifications and feedback of the readers, oldest first. */
public final class MylibRoutes {
  public static final class Notice {
    public long id;
    public Store.Reader reader;
    public String title, content;
    public LocalDateTime time;
    public boolean read;
  }

  public static final class Feedback {
    public Store.Reader reader;
    public String question, reply;
    public LocalDateTime time;
    public byte[] photo; // the photo sent with the question (null: none)
  }

  public final List<Notice> notices = new ArrayList<>();
  public final List<Feedback> feedback = new ArrayList<>();

  private MylibRoutes(Store st) throws Exception {
    JSONObject s = LoanRoutes.seed("seed-mylib.json");
    LocalDateTime now = LocalDateTime.now().withNano(0);
    JSONArray a = s.getJSONArray("notifications");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Notice n = new Notice();
      n.id = st.nextId(); n.reader = LoanRoutes.card(st, o.getString("card")); n.title = o.getString("title");
      n.content = o.getString("content"); n.time = now.minusHours(o.getInt("hoursAgo")); n.read = o.getBoolean("read");
      notices.add(n);
    }
    a = s.getJSONArray("feedback");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      Feedback f = new Feedback();
      f.reader = LoanRoutes.card(st, o.getString("card")); f.question = o.getString("question"); f.reply = o.getString("reply");
      f.time = now.minusHours(o.getInt("hoursAgo"));
      feedback.add(f);
    }
  }

  static void register(LibServer s) throws IOException {
    Store st = s.store;
    MylibRoutes m;
    try {
      m = new MylibRoutes(st);
    } catch (Exception e) {
      throw new IOException("seed-mylib.json: " + e.getMessage(), e);
    }
    st.mylib = m;
    st.unreadCount = m::unread;
    s.api("GET", "notification/user/([^/]+)", q -> {
      Store.Reader r = user(q);
      JSONArray a = new JSONArray();
      for (int i = m.notices.size() - 1; i >= 0; i--) {
        Notice n = m.notices.get(i);
        if (n.reader == r)
          a.put(new JSONObject().put("NotiID", n.id).put("title", n.title).put("content", n.content)
              .put("creatTime", n.time.format(LoanRoutes.TIME)).put("read", n.read ? 1 : 0));
      }
      return HomeRoutes.ok().put("data", a);
    });
    s.api("GET", "notification/count", q -> HomeRoutes.ok().put("notifyCounts", m.unread(q.reader())));
    s.api("PUT", "notification/readed/all", q -> {
      Store.Reader r = q.reader();
      for (Notice n : m.notices) if (n.reader == r) n.read = true;
      return HomeRoutes.ok();
    });
    s.api("PUT", "notification/readed/(\\d+)", q -> {
      Notice n = m.notice(q);
      n.read = true;
      return HomeRoutes.ok().put("NotiID", n.id);
    });
    s.api("DELETE", "notification/user/([^/]+)", q -> {
      Store.Reader r = user(q);
      m.notices.removeIf(n -> n.reader == r);
      return HomeRoutes.ok();
    });
    s.api("DELETE", "notification/(\\d+)", q -> {
      Notice n = m.notice(q);
      m.notices.remove(n);
      return HomeRoutes.ok().put("NotiID", n.id);
    });
    s.route("GET", "/InterlibQuery/Query", LoanRoutes.as("code", q -> {
      if (!"GetReaderBaseInfo".equals(q.query.get("Cmd"))) throw new Refused(0, "不支持的命令");
      Store.Reader r = LoanRoutes.owner(q, q.query.get("Card"));
      return new JSONObject().put("code", 1).put("cardNumber", r.card).put("userDisplay", r.displayName)
          .put("startDate", r.startDate).put("endDate", r.endDate).put("sex", r.sex).put("birthDay", r.birthDay)
          .put("mobile", r.mobile).put("address", r.address).put("userEmail", r.email);
    }));
    s.api("POST", "users/password/update", q -> {
      Store.Reader r = q.reader();
      if (!r.password.equals(q.body.optString("oldpwd"))) throw new Refused(1002, "原密码不正确");
      String p = q.body.optString("newpwd");
      if (p.isEmpty()) throw new Refused(1009, "新密码不能为空");
      r.password = p;
      return HomeRoutes.ok();
    });
    s.api("POST", "users/mobileupdate", q -> {
      Store.Reader r = q.reader();
      String mobile = q.body.optString("mobile").trim();
      if (!mobile.matches("1\\d{10}")) throw new Refused(1005, "手机号码不正确");
      r.mobile = AccountRoutes.verified(st, q);
      return HomeRoutes.ok();
    });
    s.api("POST", "feedback/submit", q -> {
      Store.Reader r = q.reader();
      String text = q.body.optString("questiondesc").trim();
      if (text.isEmpty()) throw new Refused(1011, "问题描述为空");
      Feedback f = new Feedback();
      f.reader = r; f.question = text; f.reply = ""; f.time = LocalDateTime.now().withNano(0);
      if (q.body.has("photo")) f.photo = java.util.Base64.getDecoder().decode(q.body.getString("photo"));
      m.feedback.add(f);
      return HomeRoutes.ok();
    });
    s.api("POST", "feedback/replylist", q -> {
      Store.Reader r = q.reader();
      List<Feedback> l = new ArrayList<>();
      for (Feedback f : m.feedback) if (f.reader == r) l.add(f);
      l.sort((x, y) -> y.time.compareTo(x.time));
      int size = Math.max(1, q.body.optInt("pageColumns", 10)), from = Math.max(0, q.body.optInt("curPage", 1) - 1) * size;
      JSONArray a = new JSONArray();
      for (Feedback f : l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())))
        a.put(new JSONObject().put("questiondesc", f.question).put("reply", f.reply)
            .put("creattime", LoanRoutes.epoch(f.time)));
      return HomeRoutes.ok().put("data", a);
    });
  }

  /** The token's reader, who must be the user named in the path. */
  static Store.Reader user(Req q) throws Refused {
    Store.Reader r = q.reader();
    if (!r.userId.equals(q.groups[0])) throw new Refused(1004, "读者不符");
    return r;
  }

  /** The token reader's notification named in the path. */
  private Notice notice(Req q) throws Refused {
    Store.Reader r = q.reader();
    long id = Long.parseLong(q.groups[0]);
    for (Notice n : notices) if (n.id == id && n.reader == r) return n;
    throw new Refused(1012, "没有这条通知");
  }

  public int unread(Store.Reader r) {
    int c = 0;
    for (Notice n : notices) if (n.reader == r && !n.read) c++;
    return c;
  }
}
