/*
 * Stand-in for the user services (web.example/user and the favourite forms): users seeded from
 * stubs/data/users.json, login, favourites with their update count, history, and the cloud
 * favourite forms with their entries. Kept in memory for the run.
 */
package backend;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

final class Users {

	static final Map<String, String> passwords = new HashMap<String, String>();
	/** username -> favourites: assetid, assetkey, assetname, assettype, imageurl, episodes */
	static final Map<String, List<JSONObject>> favorites = new HashMap<String, List<JSONObject>>();
	/** username -> watched assets */
	static final Map<String, List<JSONObject>> history = new HashMap<String, List<JSONObject>>();
	static JSONArray forms;
	/** asset id -> device id -> vote (1 good, 2 bad) */
	static final Map<String, Map<String, String>> votes = new HashMap<String, Map<String, String>>();

	private Users() {
	}

	/** the last value of a parameter, so a form field wins over the same name in the query */
	static String last(Request r, String name) {
		List<String> values = r.params(name);
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private static List<JSONObject> of(Map<String, List<JSONObject>> map, String username) {
		List<JSONObject> list = map.get(username);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			map.put(username, list);
		}
		return list;
	}

	private static String gbk(String s) throws Exception {
		return URLEncoder.encode(s, "GBK");
	}

	/** one form entry built from the catalogue's documentary */
	private static JSONObject entry(long assetid, int topsort) throws Exception {
		for (Map<String, List<String>> doc : Catalogue.docs) {
			if (doc.get("key").get(0).equals(assetid + "_0")) {
				String key = assetid + "_" + (assetid * 100 + 1);
				String playurl = "";
				for (Map.Entry<String, String[]> play : Catalogue.plays.entrySet()) {
					if (play.getValue()[2].equals(key) && playurl.length() == 0) {
						playurl = play.getKey();
					}
				}
				return new JSONObject().put("assetid", assetid).put("assetname", gbk(doc.get("assetName").get(0)))
						.put("assettype", 16).put("acount", Catalogue.episodes(assetid)).put("createtime", "2012-06-01 10:00:00")
						.put("idx", 0).put("alanguage", 1).put("lastmodify", 1338516000000L).put("playurl", playurl)
						.put("reservedint1", 0).put("reservedstr1", gbk(doc.get("category").get(0)))
						.put("singer", gbk(doc.get("personnel1").get(0))).put("resourcescode", doc.get("resourcesCode").get(0))
						.put("addtimestamp", 1338516000000L + topsort).put("topsort", topsort);
			}
		}
		return null;
	}

	/** counts a good (1) or bad (2) vote once per device and asset; type 0 only reads */
	static synchronized JSONObject vote(String assetid, String deviceid, String type) throws Exception {
		Map<String, String> ofAsset = votes.get(assetid);
		if (ofAsset == null) {
			ofAsset = new HashMap<String, String>();
			votes.put(assetid, ofAsset);
		}
		if (("1".equals(type) || "2".equals(type)) && !ofAsset.containsKey(deviceid)) {
			ofAsset.put(deviceid, type);
		}
		int good = 0;
		int bad = 0;
		for (String v : ofAsset.values()) {
			if (v.equals("1")) {
				good++;
			} else {
				bad++;
			}
		}
		return new JSONObject().put("goodrate", good + bad == 0 ? 0 : (double) good / (good + bad)).put("goodvoter", good).put("badvoter", bad);
	}

	static void register() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/users.json")), StandardCharsets.UTF_8));
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			passwords.put(users.getJSONObject(i).getString("username"), users.getJSONObject(i).getString("password"));
		}
		forms = data.getJSONArray("forms");
		Messages.register(data.getJSONArray("broadcasts"));
		for (int i = 0; i < data.getJSONArray("devices").length(); i++) {
			Devices.devices.add(data.getJSONArray("devices").getJSONObject(i));
		}
		BackendServer.route("web.example", "/user/login.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String password = passwords.get(r.param("username"));
				if (password == null || !password.equals(r.param("password"))) {
					return Response.text(new JSONObject().put("status", 1).put("message", "用户名或密码错误").toString());
				}
				return Response.text(new JSONObject().put("status", 0).put("username", r.param("username")).toString());
			}
		});
		BackendServer.route("web.example", "/user/favorite.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String username = r.param("username");
				if (!passwords.containsKey(username)) {
					return Response.text("1");
				}
				synchronized (favorites) {
					List<JSONObject> list = of(favorites, username);
					if ("add".equals(r.param("action"))) {
						long assetid = Long.parseLong(r.param("assetid"));
						for (JSONObject f : list) {
							if (f.getLong("assetid") == assetid) {
								return Response.text("0");
							}
						}
						list.add(new JSONObject().put("assetid", assetid).put("assetkey", r.param("assetkey"))
								.put("assetname", r.param("assetname")).put("assettype", r.param("assettype"))
								.put("imageurl", r.param("imageurl")).put("episodes", Catalogue.episodes(assetid)));
						return Response.text("0");
					}
					int updated = 0;
					for (JSONObject f : list) {
						if (Catalogue.episodes(f.getLong("assetid")) > f.getInt("episodes")) {
							updated++;
						}
					}
					return Response.text(new JSONObject().put("updatecount", updated).put("favorites", new JSONArray(list)).toString());
				}
			}
		});
		BackendServer.route("web.example", "/user", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				if ("historyvote".equals(r.param("action"))) {
					for (String assetid : String.valueOf(r.param("assetids")).split(",")) {
						vote(assetid, r.param("deviceid"), "1");
					}
					return Response.text("ok");
				}
				return Response.text(vote(r.param("assetid"), r.param("deviceid"), r.param("type")).toString());
			}
		});
		BackendServer.route("web.example", "/user/history.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				synchronized (history) {
					List<JSONObject> list = of(history, String.valueOf(r.param("username")));
					list.add(new JSONObject().put("assetid", r.param("assetid")).put("idx", r.param("idx")).put("showtime", r.param("showtime")));
					return Response.text(String.valueOf(list.size()));
				}
			}
		});
		BackendServer.route("web.example", "/webservice/favoriteform.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				String username = URLDecoder.decode(String.valueOf(r.param("username")), "GBK");
				String directoryid = r.param("directoryid");
				JSONArray answer = new JSONArray();
				for (int i = 0; i < forms.length(); i++) {
					JSONObject form = forms.getJSONObject(i);
					if (!form.getString("username").equals(username) || !"select".equals(last(r, "action"))) {
						continue;
					}
					if (directoryid == null) {
						answer.put(new JSONObject().put("id", form.getLong("id")).put("directoryname", gbk(form.getString("directoryname")))
								.put("usercode", gbk(username)).put("createtime", form.getString("createtime"))
								.put("sharetime", form.getString("sharetime")).put("hotcount", form.getInt("hotcount"))
								.put("isshare", form.getInt("isshare")));
					} else if (directoryid.equals(String.valueOf(form.getLong("id")))) {
						JSONArray assets = form.getJSONArray("assets");
						for (int j = 0; j < assets.length(); j++) {
							answer.put(entry(assets.getLong(j), j));
						}
					}
				}
				return Response.text(answer.toString());
			}
		});
		BackendServer.route("web.example", "/admin/publish.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return Response.text(String.valueOf(Catalogue.publish(Long.parseLong(r.param("id")))));
			}
		});
	}
}
