// Stand-in for the library's REST server (test code): login, logout, verification codes, pick-up points, self-registration
// (with the code issued for the reader's mobile).
package libserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {
  static void register(LibServer s) {
    Store st = s.store;
    s.api("POST", "login", q -> {
      Store.Reader r = st.reader(q.body.optString("username").trim());
      if (r == null || !sha256(r.password).equals(q.body.optString("password"))) throw new Refused(1001, "读者证号或密码错误");
      int favs = 0;
      for (Store.Fav f : st.favs) if (f.reader == r) favs++;
      return HomeRoutes.ok().put("jwt", st.login(r)).put("userdata", r.json())
          .put("PREFS_SELFREGISTER", r.registered ? "0" : "1").put("FavoritesCount", favs)
          .put("NotificationCount", st.unreadCount.applyAsInt(r));
    });
    s.api("POST", "logout", q -> {
      q.reader();
      st.logout(q.token());
      return HomeRoutes.ok();
    });
    s.api("POST", "notification/verifycode", q -> {
      String mobile = q.body.optString("mobile").trim();
      if (!mobile.matches("1\\d{10}")) throw new Refused(1005, "手机号码不正确");
      return HomeRoutes.ok().put("VerifyCode", st.newCode(mobile));
    });
    s.api("GET", "district", q -> {
      Store.Reader r = q.token() == null || q.token().isEmpty() ? null : q.reader();
      JSONArray a = new JSONArray();
      for (Store.District d : st.districts)
        for (Store.Point p : d.points)
          a.put(new JSONObject().put("districtCode", d.code).put("district", d.name).put("appartmentCode", p.code)
              .put("appartment", p.name).put("address", p.address).put("description", p.description)
              .put("isAppartment", r != null && p.code.equals(r.point) ? 1 : 0));
      return HomeRoutes.ok().put("data", a);
    });
    s.api("POST", "finishregister", q -> {
      String mobile = verified(st, q);
      Store.Reader r = pick(st, q);
      r.registered = true;
      r.mobile = mobile;
      return HomeRoutes.ok();
    });
    s.api("POST", "users/pickaddress/update", q -> {
      pick(st, q);
      return HomeRoutes.ok();
    });
  }

  /** Sets the token reader's pick-up point from userId, userDistrict, userApartment. */
  private static Store.Reader pick(Store st, Req q) throws Refused {
    Store.Reader r = q.reader();
    if (!r.userId.equals(q.body.optString("userId"))) throw new Refused(1004, "读者不符");
    Store.District d = st.district(q.body.optString("userDistrict"));
    Store.Point p = st.point(q.body.optString("userApartment"));
    if (d == null || p == null || !d.points.contains(p)) throw new Refused(1006, "取书点不存在");
    r.district = d.code;
    r.point = p.code;
    return r;
  }

  /** The body's mobile, when its VerifyCode is the last code issued for it. */
  static String verified(Store st, Req q) throws Refused {
    String mobile = q.body.optString("mobile").trim(), code = st.lastCode(mobile);
    if (code == null) throw new Refused(1010, "这个手机号码没有获取过验证码");
    if (!code.equals(q.body.optString("VerifyCode"))) throw new Refused(1014, "验证码不正确");
    return mobile;
  }

  static String sha256(String s) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
    return sb.toString();
  }
}
