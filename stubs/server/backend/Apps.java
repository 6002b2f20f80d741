/*
 * Stand-in for the app log server (log.example): activation, use reports and the page and
 * asset counts, kept in memory for the run.
 */
package backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

final class Apps {

	/** package and device id -> token */
	static final Map<String, Long> tokens = new HashMap<String, Long>();
	/** token -> reported uses */
	static final Map<Long, Integer> uses = new HashMap<Long, Integer>();
	/** counted name -> count */
	static final Map<String, Integer> counts = new HashMap<String, Integer>();

	private Apps() {
	}

	static void register() {
		BackendServer.route("log.example", "/apps/active.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String device = r.param("packageName") + "/" + r.param("deviceId");
				synchronized (tokens) {
					Long token = tokens.get(device);
					if (token == null) {
						token = 1000000000L + tokens.size() + 1;
						tokens.put(device, token);
					}
					return Response.text(new JSONObject().put("token", String.valueOf(token)).put("status", 1).toString());
				}
			}
		});
		BackendServer.route("log.example", "/apps/use.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				synchronized (tokens) {
					Long token = tokens.get(r.param("packageName") + "/" + r.param("deviceId"));
					if (token == null) {
						return new Response(403, "text/plain; charset=UTF-8", new byte[0]);
					}
					uses.put(token, uses.containsKey(token) ? uses.get(token) + 1 : 1);
				}
				return Response.text(String.valueOf(System.currentTimeMillis()));
			}
		});
		BackendServer.Route count = new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String name = r.path + "?" + (r.param("page") != null ? r.param("page")
						: r.param("assetType") + "/" + r.param("assetId") + "/" + r.param("itemId") + "/" + r.param("action"));
				synchronized (counts) {
					counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
					return Response.text(String.valueOf(counts.get(name)));
				}
			}
		};
		BackendServer.route("log.example", "/apps/count.jsp", count);
		BackendServer.route("log.example", "/apps/assetcount.jsp", count);
	}
}
