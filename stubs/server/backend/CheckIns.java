/*
 * Stand-in for the check-in service (w.checkin.example): check-ins per asset and episode,
 * newest first, paged; useful and useless votes; the suggested comments of stubs/data/hints.txt
 * served as GBK text. Kept in memory for the run.
 */
package backend;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

/**
 * add, search and comment lock the class, so the shared list is read and changed one request at a
 * time. A check-in's id is its position plus one, and search walks the list backwards to give the
 * newest first, paged by start (required) and rows (20 by default). A repeat within two minutes
 * answers 2 and stores nothing.
 */
final class CheckIns {

	/** a check-in within this time of the same user's last one on the same episode is a repeat */
	static final long REPEAT_MILLIS = 2 * 60 * 1000;
	static final List<JSONObject> checkins = new ArrayList<JSONObject>();

	private CheckIns() {
	}

	private static String decoded(String s) throws Exception {
		return s == null ? "" : URLDecoder.decode(s, "UTF-8");
	}

	static synchronized Response add(Request r) throws Exception {
		String username = decoded(r.param("username"));
		long now = System.currentTimeMillis();
		for (JSONObject c : checkins) {
			if (c.getString("username").equals(username) && c.getString("assetid").equals(r.param("assetid"))
					&& c.getString("itemid").equals(r.param("itemid")) && now - c.getLong("time") < REPEAT_MILLIS) {
				return Response.text("2");
			}
		}
		checkins.add(new JSONObject().put("id", checkins.size() + 1).put("username", username).put("assetid", r.param("assetid"))
				.put("itemid", r.param("itemid")).put("text_comments", decoded(r.param("text_comments"))).put("time", now)
				.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now))).put("useful", 0).put("useless", 0));
		return Response.text("0");
	}

	static synchronized Response search(Request r) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = checkins.size() - 1; i >= 0; i--) {
			JSONObject c = checkins.get(i);
			if (c.getString("assetid").equals(r.param("assetid")) && c.getString("itemid").equals(r.param("itemid"))) {
				found.add(c);
			}
		}
		int start = Integer.parseInt(r.param("start"));
		int rows = r.param("rows") == null ? 20 : Integer.parseInt(r.param("rows"));
		JSONArray page = new JSONArray();
		for (int i = start; i < found.size() && i < start + rows; i++) {
			JSONObject c = found.get(i);
			page.put(new JSONObject().put("id", c.getInt("id")).put("username", c.getString("username"))
					.put("createtime", c.getString("createtime")).put("text_comments", c.getString("text_comments"))
					.put("useful", c.getInt("useful")).put("useless", c.getInt("useless")));
		}
		return Response.text(new JSONObject().put("signList", page).toString());
	}

	/** a useful or useless vote: 1 when counted, 0 for an unknown check-in */
	static synchronized Response comment(Request r) throws Exception {
		String kind = r.param("comment");
		for (JSONObject c : checkins) {
			if (String.valueOf(c.getInt("id")).equals(r.param("uid")) && ("useful".equals(kind) || "useless".equals(kind))) {
				c.put(kind, c.getInt(kind) + 1);
				return Response.text("1");
			}
		}
		return Response.text("0");
	}

	static void register() {
		BackendServer.route("w.checkin.example", "/checkin/add.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return add(r);
			}
		});
		BackendServer.route("w.checkin.example", "/checkin/search.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return search(r);
			}
		});
		BackendServer.route("w.checkin.example", "/checkin/comment.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return comment(r);
			}
		});
		BackendServer.route("w.checkin.example", "/checkin/hints.txt", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String text = new String(Files.readAllBytes(Paths.get("stubs/data/hints.txt")), StandardCharsets.UTF_8);
				return new Response(200, "text/plain; charset=GBK", text.getBytes(Charset.forName("GBK")));
			}
		});
	}
}
