// Stand-in for the library's REST server (test code): one request as a route sees it.
package libserver;

import java.util.Map;
import org.json.JSONObject;

public final class Req {
  public final String method, path;
  public final String[] groups;
  public final JSONObject body;
  public final Map<String, String> query;
  final String jwt;
  private final Store store;

  Req(String method, String path, String[] groups, JSONObject body, Map<String, String> query, String jwt, Store store) {
    this.method = method; this.path = path; this.groups = groups; this.body = body; this.query = query;
    this.jwt = jwt; this.store = store;
  }

  /** The reader of the jwt header; refuses 100 for an unknown token, 110 for one replaced by a newer login. */
  public Store.Reader reader() throws Refused { return store.readerOf(jwt); }

  /** The jwt header (null when absent). */
  public String token() { return jwt; }
}
