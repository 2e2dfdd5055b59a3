// Stand-in for the library's REST server (test code): a refusal answered as {"success":code,"errormsg":msg,"message":msg}.
package libserver;

import org.json.JSONException;
import org.json.JSONObject;

public final class Refused extends Exception {
  public final int code;
  public Refused(int code, String msg) { super(msg); this.code = code; }

  /** The reply for this refusal; routes whose callers need more keys add them. */
  public JSONObject reply() throws JSONException {
    return new JSONObject().put("success", code).put("errormsg", getMessage()).put("message", getMessage());
  }
}
