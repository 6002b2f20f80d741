/*
 * Stand-in for the app log server (log.example): activation, use reports, the page and asset
 * counts and invitations, kept in memory for the run; the family of apps, their versions and
 * packages (download.example) and the announcement, from stubs/data/apps.json.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

/**
 * Reads the app family and the announcement once in register and serves them from that parsed
 * copy, so edits to the JSON file need a restart. Activation gives a device its token, and a use
 * report is counted only for a device that already has one; both change the maps under the tokens
 * lock. An invitation code is accepted when it equals some token already issued but differs from
 * the caller's own token.
 */
public final class Apps {

	/** package and device id -> token */
	static final Map<String, Long> tokens = new HashMap<String, Long>();
	/** token -> reported uses */
	public static final Map<Long, Integer> uses = new HashMap<Long, Integer>();
	/** counted name -> count */
	static final Map<String, Integer> counts = new HashMap<String, Integer>();

	private Apps() {
	}

	/** the app of the family with this package name, or null */
	private static JSONObject app(JSONArray family, String packageName) throws Exception {
		for (int i = 0; i < family.length(); i++) {
			if (family.getJSONObject(i).getString("packagename").equals(packageName)) {
				return family.getJSONObject(i);
			}
		}
		return null;
	}

	static void register() throws Exception {
		final JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/apps.json")), StandardCharsets.UTF_8));
		final JSONArray family = data.getJSONArray("family");
		BackendServer.route("log.example", "/apps/family.jsp", new BackendServer.Route() {
			public Response answer(Request r) {
				return Response.text(family.toString());
			}
		});
		BackendServer.route("log.example", "/apps/announcement.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return Response.text(data.getJSONObject("announcement").toString());
			}
		});
		BackendServer.route("log.example", "/apps/update.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				JSONObject app = app(family, r.param("packageName"));
				if (app == null) {
					return Response.text("");
				}
				return Response.text("0|" + app.getInt("versioncode") + "|" + app.getString("versionname") + "|" + app.getString("appname")
						+ "|" + app.getString("updateinfo") + "|" + app.getString("downloadurl"));
			}
		});
		BackendServer.route("download.example", "/download/*", new BackendServer.Route() {
			public Response answer(Request r) {
				byte[] data = new byte[4096];
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) (r.path.hashCode() + i);
				}
				return new Response(200, "application/vnd.android.package-archive", data);
			}
		});
		BackendServer.route("log.example", "/ksapps/kslog/i.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				synchronized (tokens) {
					boolean known = tokens.containsValue(Long.valueOf(r.param("ic"))) && !r.param("ic").equals(r.param("token"));
					return Response.text(new JSONObject().put("resultcode", known ? 0 : 2)
							.put("resultmsg", known ? "邀请成功, 广告已去除" : "邀请码无效").toString());
				}
			}
		});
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
