/*
 * Stand-in for the catalogue services: the search index (search.example, solr-style select),
 * the site configuration (config.example), the play addresses of an asset
 * (web.example/webservice/playdetail_new.jsp), the video address service (flvcatServlet on
 * the service entrances) and the media files and images (downloads.example, download.example).
 * The documentaries come from stubs/data/catalogue.json.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

/**
 * load turns each documentary into one parent document, keyed id_0, plus one document per episode,
 * and records each play address with its site, hd flag, episode key and joined mirror list.
 * select, playDetail, flvcat and media read these two collections, and publish adds to them later.
 * An episode's itemId is id*100+idx, so episode 3 of documentary 7 gets key 7_703. Media files and
 * images are built from a hash of the request path, not read from disk.
 */
final class Catalogue {

	/** every document of the index: field -> values */
	static final List<Map<String, List<String>>> docs = new ArrayList<Map<String, List<String>>>();
	/** play address -> [site, hd, key, the playurl's address: its mirrors joined by "|"] */
	static final Map<String, String[]> plays = new LinkedHashMap<String, String[]>();

	private Catalogue() {
	}

	static String playAddress(String site, String key) {
		if (site.equals("sitea")) {
			return "http://v.sitea.example/play/" + key + ".html";
		} else if (site.equals("siteb")) {
			return "http://v.siteb.example/v/" + key;
		}
		return "http://www.sitec.example/show/" + key + ".html";
	}

	private static void put(Map<String, List<String>> doc, String field, Object value) {
		List<String> values = doc.get(field);
		if (values == null) {
			values = new ArrayList<String>();
			doc.put(field, values);
		}
		if (!values.contains(String.valueOf(value))) {
			values.add(String.valueOf(value));
		}
	}

	static void load() throws Exception {
		JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < all.length(); i++) {
			JSONObject d = all.getJSONObject(i);
			long id = d.getLong("id");
			Map<String, List<String>> parent = new LinkedHashMap<String, List<String>>();
			put(parent, "key", id + "_0");
			put(parent, "id", id);
			put(parent, "itemId", 0);
			put(parent, "idx", 0);
			put(parent, "type", 0);
			put(parent, "assetType", 16);
			put(parent, "platform", 0);
			put(parent, "sortrate", d.get("sortrate"));
			put(parent, "assetName", d.getString("name"));
			put(parent, "assetCode", d.getString("code"));
			put(parent, "pinyin", d.getString("pinyin"));
			put(parent, "personnel1", d.getString("director"));
			put(parent, "personnel2", d.getString("actors"));
			put(parent, "year", d.get("year"));
			put(parent, "category", d.getString("category"));
			put(parent, "description", d.getString("description"));
			put(parent, "bigImageUrl", "http://download.example/images/" + id + ".png");
			put(parent, "smallPhotoImageUrl", "http://download.example/images/" + id + "s.png");
			docs.add(parent);
			JSONArray episodes = d.getJSONArray("episodes");
			for (int j = 0; j < episodes.length(); j++) {
				JSONObject e = episodes.getJSONObject(j);
				Map<String, List<String>> episode = new LinkedHashMap<String, List<String>>();
				long itemId = id * 100 + e.getInt("idx");
				String key = id + "_" + itemId;
				put(episode, "key", key);
				put(episode, "id", id);
				put(episode, "itemId", itemId);
				put(episode, "idx", e.getInt("idx"));
				put(episode, "type", 1);
				put(episode, "assetType", 16);
				put(episode, "platform", 0);
				put(episode, "sortrate", d.get("sortrate"));
				put(episode, "assetName", d.getString("name"));
				put(episode, "assetCode", d.getString("code"));
				put(episode, "showTime", e.getString("showTime"));
				put(episode, "bigImageUrl", "http://download.example/images/" + id + ".png");
				put(episode, "smallPhotoImageUrl", "http://download.example/images/" + id + "s.png");
				JSONArray p = e.getJSONArray("play");
				for (int k = 0; k < p.length(); k++) {
					String site = p.getJSONArray(k).getString(0);
					put(episode, "resourcesCode", site);
					put(parent, "resourcesCode", site);
					String joined = playAddress(site, key);
					for (int mirror = 2; mirror <= p.getJSONArray(k).optInt(2, 1); mirror++) {
						joined += "|" + playAddress(site, key + "_" + mirror);
					}
					for (String address : joined.split("\\|")) {
						plays.put(address, new String[] { site, p.getJSONArray(k).getString(1), key, joined });
					}
				}
				docs.add(episode);
			}
		}
	}

	/** the number of episodes of a documentary */
	static synchronized int episodes(long id) {
		int count = 0;
		for (Map<String, List<String>> doc : docs) {
			if (doc.get("id").get(0).equals(String.valueOf(id)) && doc.get("type").get(0).equals("1")) {
				count++;
			}
		}
		return count;
	}

	/** a new episode of a documentary, as the site publishes it; its index */
	static synchronized int publish(long id) {
		int idx = episodes(id) + 1;
		for (Map<String, List<String>> doc : new ArrayList<Map<String, List<String>>>(docs)) {
			if (doc.get("id").get(0).equals(String.valueOf(id)) && doc.get("idx").get(0).equals("1")) {
				Map<String, List<String>> episode = new LinkedHashMap<String, List<String>>(doc);
				long itemId = id * 100 + idx;
				String key = id + "_" + itemId;
				episode.put("key", new ArrayList<String>(Collections.singletonList(key)));
				episode.put("itemId", new ArrayList<String>(Collections.singletonList(String.valueOf(itemId))));
				episode.put("idx", new ArrayList<String>(Collections.singletonList(String.valueOf(idx))));
				docs.add(episode);
				for (String site : doc.get("resourcesCode")) {
					plays.put(playAddress(site, key), new String[] { site, site.equals("sitea") ? "1" : "0", key, playAddress(site, key) });
				}
			}
		}
		return idx;
	}

	/** whether the document has a value for the field that the term (value or prefix*) matches */
	private static boolean matches(Map<String, List<String>> doc, String field, String term, boolean text) {
		if (field.equals("*") && term.equals("*")) {
			return true;
		}
		List<String> values = doc.get(field);
		if (values == null) {
			return false;
		}
		boolean prefix = term.endsWith("*");
		String t = (prefix ? term.substring(0, term.length() - 1) : term).toLowerCase();
		for (String value : values) {
			String v = value.toLowerCase();
			if (prefix ? v.startsWith(t) : text ? t.length() > 0 && v.contains(t) : v.equals(t)) {
				return true;
			}
		}
		return false;
	}

	/** a query of "field:value" terms joined by OR; "(..)", "^boost" and a leading "-" allowed */
	private static boolean query(Map<String, List<String>> doc, String q, boolean text) {
		q = q.trim();
		if (q.startsWith("(") && q.endsWith(")") && !q.substring(1).contains("(")) {
			q = q.substring(1, q.length() - 1);
		}
		// Only OR between terms is understood, unlike Solr, which also parses AND, NOT and quoted
		// phrases; a term with no colon is skipped.
		for (String alternative : q.split(" OR ")) {
			String a = alternative.trim().replaceAll("\\^[0-9.]+$", "");
			boolean negate = a.startsWith("-");
			a = a.replaceAll("^-?\\(?|\\)$", "");
			int colon = a.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String value = a.substring(colon + 1).replaceAll("^\\(|\\)$", "");
			if (matches(doc, a.substring(0, colon), value, text) != negate) {
				return true;
			}
		}
		return false;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Response select(Request r) {
		List<Map<String, List<String>>> found = new ArrayList<Map<String, List<String>>>();
		String q = r.param("q") == null ? "*:*" : r.param("q");
		for (Map<String, List<String>> doc : docs) {
			boolean ok = query(doc, q, true);
			for (String fq : r.params("fq")) {
				ok = ok && (fq.trim().length() == 0 || query(doc, fq, false));
			}
			if (ok) {
				found.add(doc);
			}
		}
		String sort = r.param("sort");
		if (sort != null) {
			// Only the first sort field is used, and its values are compared as numbers, so a text
			// field such as assetName throws and the request gets a 500; Solr also accepts several
			// comma-separated sort fields and sorts text fields as strings.
			final String field = sort.trim().split(" ")[0];
			final boolean desc = sort.trim().endsWith("desc");
			Collections.sort(found, new Comparator<Map<String, List<String>>>() {
				public int compare(Map<String, List<String>> a, Map<String, List<String>> b) {
					double x = Double.parseDouble(a.get(field).get(0));
					double y = Double.parseDouble(b.get(field).get(0));
					return desc ? Double.compare(y, x) : Double.compare(x, y);
				}
			});
		}
		int start = r.param("start") == null ? 0 : Integer.parseInt(r.param("start"));
		int rows = r.param("rows") == null ? 10 : Integer.parseInt(r.param("rows"));
		// The answer holds only the result element, without the responseHeader that Solr writes
		// first, and every field is written as str or as an arr of str, whatever its type.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result name=\"response\" numFound=\""
				+ found.size() + "\" start=\"" + start + "\">");
		for (int i = start; i < found.size() && i < start + rows; i++) {
			xml.append("<doc>");
			for (Map.Entry<String, List<String>> field : found.get(i).entrySet()) {
				if (field.getValue().size() == 1) {
					xml.append("<str name=\"" + field.getKey() + "\">" + escape(field.getValue().get(0)) + "</str>");
				} else {
					xml.append("<arr name=\"" + field.getKey() + "\">");
					for (String value : field.getValue()) {
						xml.append("<str>" + escape(value) + "</str>");
					}
					xml.append("</arr>");
				}
			}
			xml.append("</doc>");
		}
		return Response.text(xml.append("</result></response>").toString());
	}

	static Response playDetail(Request r) {
		String key = r.param("id") + "_" + (r.param("iid") == null ? "0" : r.param("iid"));
		StringBuilder urls = new StringBuilder();
		StringBuilder playurls = new StringBuilder();
		for (Map.Entry<String, String[]> play : plays.entrySet()) {
			String[] p = play.getValue();
			boolean ofAsset = key.endsWith("_0") ? p[2].equals(key.replace("_0", "_" + r.param("id") + "01")) : p[2].equals(key);
			if (ofAsset && p[3].startsWith(play.getKey())) {
				urls.append("<url>" + escape(p[3]) + "</url>");
				playurls.append("<playurl><resourcecode>" + p[0] + "</resourcecode><hd>" + p[1] + "</hd><ipad>0</ipad><url>"
						+ escape(p[3]) + "</url></playurl>");
			}
		}
		if (urls.length() == 0) {
			return new Response(404, "text/plain; charset=UTF-8", "no such asset".getBytes());
		}
		return Response.text("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DOCUMENT><asset><playurls>" + urls + playurls
				+ "</playurls></asset></DOCUMENT>");
	}

	/** the folder of a play address's media files: its last part */
	private static String folder(String address) {
		return address.replaceAll(".*/|\\.html$", "");
	}

	static Response flvcat(Request r) {
		String[] p = plays.get(r.param("url"));
		if (p == null) {
			return new Response(404, "text/plain; charset=UTF-8", "no such play address".getBytes());
		}
		int hd = r.param("hd") == null ? -1 : Integer.parseInt(r.param("hd"));
		boolean flv = p[0].equals("siteb") && hd != 1 && hd != 4;
		int videotype = flv ? (hd == 3 ? 4 : 1) : (hd == 4 ? 5 : 2);
		String ext = flv ? "flv" : "mp4";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DOCUMENT><resultcode>0</resultcode><flvinfolist>");
		for (int chapter = 1; chapter <= (flv ? 2 : 1); chapter++) {
			xml.append("<flvurl>http://downloads.example/media/" + p[0] + "/" + folder(r.param("url")) + "/" + chapter + "." + ext + "</flvurl>");
		}
		xml.append("</flvinfolist><filetype>" + ext + "</filetype><videotype>" + videotype + "</videotype>"
				+ "<isRealfilepath>1</isRealfilepath><referer>" + (p[0].equals("siteb") ? 1 : 0) + "</referer><valid>1</valid></DOCUMENT>");
		return Response.text(xml.toString());
	}

	/** a small media file of a known play address, its bytes made from its path */
	static Response media(Request r) {
		String[] parts = r.path.split("/");
		boolean known = false;
		for (Map.Entry<String, String[]> play : plays.entrySet()) {
			known |= parts.length == 5 && play.getValue()[0].equals(parts[2]) && folder(play.getKey()).equals(parts[3])
					&& parts[4].matches("[12]\\.(flv|mp4)");
		}
		if (!known) {
			return new Response(404, "text/plain; charset=UTF-8", "no such file".getBytes());
		}
		byte[] data = new byte[20000];
		int seed = r.path.hashCode();
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (seed + i);
		}
		return new Response(200, "application/octet-stream", data);
	}

	/** a placeholder picture: one solid colour made from its name */
	static Response image(Request r) throws Exception {
		BufferedImage image = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
		int colour = Color.HSBtoRGB((r.path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Response(200, "image/png", out.toByteArray());
	}

	static void register() throws Exception {
		load();
		BackendServer.route("search.example", "/solr/spiderSchemaIndex/select/", new BackendServer.Route() {
			public Response answer(Request r) {
				return select(r);
			}
		});
		BackendServer.route("config.example", "/SystemConfig4Documentary.xml", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return Response.text(new String(Files.readAllBytes(Paths.get("stubs/data/SystemConfig4Documentary.xml")), StandardCharsets.UTF_8));
			}
		});
		BackendServer.route("web.example", "/webservice/playdetail_new.jsp", new BackendServer.Route() {
			public Response answer(Request r) {
				return playDetail(r);
			}
		});
		BackendServer.Route flvcat = new BackendServer.Route() {
			public Response answer(Request r) {
				return flvcat(r);
			}
		};
		BackendServer.route("service.videohost.example", "/flvcatServlet", flvcat);
		BackendServer.route("service2.videohost.example", "/flvcatServlet", flvcat);
		BackendServer.route("downloads.example", "/media/*", new BackendServer.Route() {
			public Response answer(Request r) {
				return media(r);
			}
		});
		BackendServer.route("download.example", "/images/*", new BackendServer.Route() {
			public Response answer(Request r) throws Exception {
				return image(r);
			}
		});
	}
}
