/*
 * Stand-in for the cloud device service (web.example/cloudshare): devices (a few seeded from
 * stubs/data/users.json) register themselves for a user and get a numeric token; the machine
 * list answers a user's devices and the device check answers a token's device. Kept in memory
 * for the run.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

public final class Devices {

	/** every registered device: token, username, mac, manufacturer, uuid, modelnum */
	static final List<JSONObject> devices = new ArrayList<JSONObject>();

	/** every push: the device's token and the play address */
	public static final List<String[]> pushes = new ArrayList<String[]>();

	private Devices() {
	}

	static void register() {
		BackendServer.route("web.example", "/cloudshare/register.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				synchronized (devices) {
					JSONObject device = new JSONObject();
					device.put("token", String.valueOf(2000000000L + devices.size() + 1));
					for (String key : new String[] { "username", "mac", "manufacturer", "uuid", "modelnum" }) {
						device.put(key, r.param(key) == null ? "" : r.param(key));
					}
					devices.add(device);
					return Response.text(device.getString("token"));
				}
			}
		});
		BackendServer.route("web.example", "/cloudshare/push.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				boolean byToken = r.method.equals("POST");
				synchronized (devices) {
					for (JSONObject device : devices) {
						if (byToken ? device.getString("token").equals(r.param("token")) : device.getString("mac").equals(r.param("mac"))) {
							pushes.add(new String[] { device.getString("token"), Users.last(r, "playurl") });
							return Response.text(byToken ? new JSONObject().put("status", 0).put("message", "已推送到" + device.getString("modelnum")).toString() : "0");
						}
					}
				}
				return Response.text(byToken ? new JSONObject().put("status", 1).put("message", "云设备不存在").toString() : "1");
			}
		});
		BackendServer.route("web.example", "/cloudshare/checkdevice.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				synchronized (devices) {
					for (JSONObject device : devices) {
						if (device.getString("token").equals(r.param("token"))) {
							JSONObject info = new JSONObject().put("token", device.getString("token")).put("mac", device.getString("mac"))
									.put("manufacturer", device.getString("manufacturer")).put("model", device.getString("modelnum"))
									.put("deviceid", device.getString("uuid"));
							return Response.text(new JSONObject().put("status", 0).put("machineinfo", info).toString());
						}
					}
				}
				return Response.text(new JSONObject().put("status", 1).put("message", "机器码不存在").toString());
			}
		});
		BackendServer.route("web.example", "/cloudshare/machinelist.jsp", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				JSONArray list = new JSONArray();
				synchronized (devices) {
					for (JSONObject device : devices) {
						if (device.getString("username").equals(r.param("username"))) {
							list.put(device);
						}
					}
				}
				return Response.text(new JSONObject().put("machineList", list).toString());
			}
		});
	}
}
