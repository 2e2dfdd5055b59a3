// Stand-in for the library's REST server (test code): one request handler of the server stand-in.
package libserver;

import org.json.JSONObject;

public interface Route { JSONObject handle(Req q) throws Exception; }
