// Stand-in for the library's REST server (and the Douban book API host): an in-memory HTTP server on the
// loopback, seeded from stubs/server/seed-*.json, answering the requests the app sends.
package libserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public final class LibServer {
  public final Store store;
  private final HttpServer http;
  private HttpServer douban;
  private final List<Object[]> routes = new ArrayList<>();        // {method, Pattern, Route}
  private final Map<String, byte[]> files = new HashMap<>();
  /** Every request received, as "METHOD path", in arrival order (for tests that check what was sent). */
  public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

  private LibServer() throws IOException {
    store = Store.load();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::serve);
    // Another stand-in (another test JVM on this machine) may hold the Douban address for a while: wait for it,
    // bounded, so this run's reviews come from this store.
    for (long end = System.currentTimeMillis() + 30000; douban == null; ) {
      try {
        douban = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        douban.createContext("/", this::serve);
      } catch (IOException e) {
        if (!String.valueOf(e.getMessage()).contains("in use") || System.currentTimeMillis() > end) break;
        try {
          Thread.sleep(50);
        } catch (InterruptedException ie) {
          break;
        }
      }
    }
  }

  /** Starts on 127.0.0.1 (free port) and 127.0.0.2:80, fresh state from the seed files. */
  public static LibServer start() throws IOException {
    LibServer s = new LibServer();
    HomeRoutes.register(s);
    BookRoutes.register(s);
    AccountRoutes.register(s);
    MylibRoutes.register(s);
    LoanRoutes.register(s);
    OrderRoutes.register(s);
    Pay4uRoutes.register(s);
    s.http.start();
    if (s.douban != null) s.douban.start();
    return s;
  }

  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

  public void stop() {
    http.stop(0);
    if (douban != null) douban.stop(0);
  }

  /** A route over the full path (regex, groups go to Req.groups). */
  public void route(String method, String pathRegex, Route r) {
    routes.add(new Object[] {method, Pattern.compile(pathRegex), r});
  }

  public void api(String method, String subRegex, Route r) { route(method, "/cloudils/api/" + subRegex, r); }

  /** A GET path answered with fixed bytes (downloads). */
  public void file(String path, byte[] data) { files.put(path, data); }

  private void serve(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
      requests.add(method + " " + path);
      byte[] file = files.get(path);
      if (file != null && method.equals("GET")) {
        send(ex, "application/octet-stream", file);
        return;
      }
      String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
      Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
      JSONObject body = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject(decode(raw));
      JSONObject reply = null;
      for (Object[] r : routes) {
        Matcher m = ((Pattern) r[1]).matcher(path);
        if (!r[0].equals(method) || !m.matches()) continue;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        Req q = new Req(method, path, groups, body, query, ex.getRequestHeaders().getFirst("jwt"), store);
        try {
          synchronized (store) { reply = ((Route) r[2]).handle(q); }
        } catch (Refused e) {
          reply = e.reply();
        }
        break;
      }
      if (reply == null) reply = new JSONObject().put("success", 0).put("errormsg", "no route " + method + " " + path);
      send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      String msg = String.valueOf(e);
      try {
        send(ex, "application/json; charset=utf-8",
            new JSONObject().put("success", 0).put("errormsg", msg).toString().getBytes(StandardCharsets.UTF_8));
      } catch (org.json.JSONException je) {
        throw new IOException(je);
      }
    } finally {
      ex.close();
    }
  }

  private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, data.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(data); }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static Map<String, String> decode(String s) {
    Map<String, String> m = new LinkedHashMap<>();
    if (s == null || s.isEmpty()) return m;
    for (String kv : s.split("&")) {
      int i = kv.indexOf('=');
      String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  /** Starts the stand-in and prints its URL (runs until killed). */
  public static void main(String[] args) throws IOException {
    System.out.println(start().url());
  }
}
