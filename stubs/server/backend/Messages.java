/*
 * Stand-in for the message services (web.example/message): private messages between users and
 * broadcasts (seeded from stubs/data/users.json), friends, and the poll. Request bodies are
 * Base64 of the JSON text, as UserInfoCrypto writes them; names and texts inside are
 * GBK-URL-encoded. Kept in memory for the run.
 */
package backend;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

final class Messages {

	static final class Msg {
		long id;
		int type;
		String from;
		String to;
		String text;
		String createTime;
		final Set<String> readBy = new HashSet<String>();
		final Set<String> deletedBy = new HashSet<String>();
	}

	static final List<Msg> messages = new ArrayList<Msg>();
	/** owner -> friend -> createtime */
	static final Map<String, Map<String, String>> friends = new HashMap<String, Map<String, String>>();
	static long nextId = 1000;

	private Messages() {
	}

	private static String gbk(String s) throws Exception {
		return URLEncoder.encode(s, "GBK");
	}

	private static String ungbk(String s) throws Exception {
		return URLDecoder.decode(s, "GBK");
	}

	private static Response encrypted(String text) {
		return Response.text(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
	}

	static synchronized Msg add(int type, String from, String to, String text, String createTime) {
		Msg m = new Msg();
		m.id = ++nextId;
		m.type = type;
		m.from = from;
		m.to = to;
		m.text = text;
		m.createTime = createTime != null ? createTime : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		messages.add(m);
		return m;
	}

	/** whether the user sees the message: his own private messages and every broadcast */
	private static boolean sees(Msg m, String user) {
		return !m.deletedBy.contains(user) && (m.type == 1 || m.from.equals(user) || m.to.equals(user));
	}

	private static boolean unread(Msg m, String user) {
		return m.type == 0 && m.to.equals(user) && !m.readBy.contains(user);
	}

	static synchronized Response receive(JSONObject q) throws Exception {
		String action = q.getString("action");
		if (action.equals("receive")) {
			String me = ungbk(q.getString("fromuser"));
			long sysmessageid = q.optLong("sysmessageid", 0);
			Map<String, int[]> rows = new LinkedHashMap<String, int[]>();
			for (Msg m : messages) {
				if (sees(m, me)) {
					String partner = m.type == 1 ? m.from : m.from.equals(me) ? m.to : m.from;
					int[] row = rows.get(m.type + partner);
					if (row == null) {
						row = new int[3];
						row[2] = m.type;
						rows.put(m.type + partner, row);
					}
					row[0]++;
					if (unread(m, me) || (m.type == 1 && m.id > sysmessageid)) {
						row[1]++;
					}
				}
			}
			JSONArray answer = new JSONArray();
			for (Map.Entry<String, int[]> row : rows.entrySet()) {
				answer.put(new JSONObject().put("fromUser", gbk(row.getKey().substring(1))).put("messageCount", row.getValue()[0])
						.put("unreadMessageCount", row.getValue()[1]).put("type", row.getValue()[2]));
			}
			return encrypted(answer.toString());
		} else if (action.equals("getdetail")) {
			String partner = ungbk(q.getString("fromuser"));
			String me = ungbk(q.getString("touser"));
			long last = q.optLong("lastmessageid", 0);
			JSONArray answer = new JSONArray();
			for (Msg m : messages) {
				boolean ofConversation = m.type == 1 ? m.from.equals(partner)
						: (m.from.equals(partner) && m.to.equals(me)) || (m.from.equals(me) && m.to.equals(partner));
				if (ofConversation && sees(m, me) && m.id > last) {
					answer.put(new JSONObject().put("id", m.id).put("type", m.type).put("createTime", m.createTime)
							.put("message", gbk(m.text)).put("fromUser", gbk(m.from)).put("toUser", gbk(m.to))
							.put("status", unread(m, me) ? 0 : 1));
					if (m.to.equals(me)) {
						m.readBy.add(me);
					}
				}
			}
			return encrypted(answer.toString());
		} else if (action.equals("del")) {
			String me = q.getString("fromuser");
			StringBuilder deleted = new StringBuilder("ok");
			for (String idType : q.getString("messageids").split(";")) {
				if (idType.trim().length() == 0) {
					continue;
				}
				long id = Long.parseLong(idType.split("_")[0]);
				for (Msg m : messages) {
					if (m.id == id && sees(m, me)) {
						m.deletedBy.add(me);
						deleted.append(";").append(id);
					}
				}
			}
			return Response.text(deleted.toString());
		}
		String from = ungbk(q.getString("fromuser"));
		String to = ungbk(q.getString("touser"));
		if (action.equals("reply") && "1".equals(q.optString("type"))) {
			boolean exists = false;
			for (Msg m : messages) {
				exists |= m.type == 1 && String.valueOf(m.id).equals(q.optString("broadcastid"));
			}
			if (!exists) {
				return Response.text("404");
			}
		}
		if (!Users.passwords.containsKey(to) && !action.equals("reply")) {
			return Response.text("failed");
		}
		add(0, from, to, ungbk(q.getString("message")), null);
		return Response.text("ok");
	}

	static synchronized Response friend(JSONObject q) throws Exception {
		String owner = ungbk(q.getString("owner"));
		Map<String, String> list = friends.get(owner);
		if (list == null) {
			list = new LinkedHashMap<String, String>();
			friends.put(owner, list);
		}
		String action = q.getString("action");
		if (action.equals("select")) {
			JSONArray answer = new JSONArray();
			for (Map.Entry<String, String> f : list.entrySet()) {
				answer.put(new JSONObject().put("friend", gbk(f.getKey())).put("createtime", f.getValue()));
			}
			return encrypted(answer.toString());
		} else if (action.equals("add")) {
			String friend = ungbk(q.getString("friend"));
			if (friend.equals(owner)) {
				return Response.text("failed");
			}
			if (!list.containsKey(friend)) {
				list.put(friend, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			}
			return Response.text("ok");
		}
		boolean removed = false;
		for (String friend : ungbk(q.getString("friends")).split(",")) {
			removed |= list.remove(friend.trim()) != null;
		}
		return Response.text(removed ? "ok" : "failed");
	}

	static synchronized Response poll(Request r) {
		String user = String.valueOf(r.param("username"));
		int count = 0;
		long broadcast = 0;
		for (Msg m : messages) {
			if (sees(m, user) && unread(m, user)) {
				count++;
			}
			if (m.type == 1) {
				broadcast = Math.max(broadcast, m.id);
			}
		}
		return Response.text(broadcast > 0 ? count + "|" + broadcast : String.valueOf(count));
	}

	private static JSONObject body(Request r) throws Exception {
		return new JSONObject(new String(Base64.getDecoder().decode(new String(r.body, StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8));
	}

	static void register(JSONArray broadcasts) throws Exception {
		for (int i = 0; i < broadcasts.length(); i++) {
			JSONObject b = broadcasts.getJSONObject(i);
			add(1, b.getString("from"), "", b.getString("message"), b.getString("createTime"));
		}
		BackendServer.route("web.example", "/message/receive.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return receive(body(r));
			}
		});
		BackendServer.route("web.example", "/message/friend.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return friend(body(r));
			}
		});
		BackendServer.route("web.example", "/message/poll.jsp", new BackendServer.Route() {
			public Response answer(Request r) {
				return poll(r);
			}
		});
	}
}
