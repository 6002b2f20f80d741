/*
 * Stand-in for the app's web services (the search index, web services, configuration, log,
 * check-in, download and video hosts under .example): one HTTP server on 127.0.0.1:80 that
 * routes on the Host header and the path. stubs/hosts points every host name at it. Each
 * answer is computed from the request and the state kept in memory for the run.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendServer {

	/** One request as a route sees it. */
	public static final class Request {
		public final String host;
		public final String path;
		public final String method;
		public final byte[] body;
		/** query and form parameters, each name with its values in order */
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Request(String host, String path, String method, String query, byte[] body, String contentType) {
			this.host = host;
			this.path = path;
			this.method = method;
			this.body = body;
			parse(query);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String text) {
			if (text == null || text.length() == 0) {
				return;
			}
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		/** the first value of a parameter, or null */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public List<String> params(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}
	}

	/** One answer: its status, type and bytes. */
	public static final class Response {
		final int status;
		final String type;
		final byte[] body;

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** a text answer: XML when it starts with "<", plain text otherwise */
		public static Response text(String text) {
			String type = text.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8";
			return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Route {
		Response answer(Request request) throws Exception;
	}

	private static final Map<String, Route> routes = new HashMap<String, Route>();
	private static boolean started;

	private BackendServer() {
	}

	/** Starts the server once per JVM; an address already in use means it runs. */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		started = true;
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return;
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		Apps.register();
		Devices.register();
		server.createContext("/", BackendServer::handle);
		server.start();
	}

	/** Serves the path on the host (a path ending in "*" serves every path it begins). */
	public static synchronized void route(String host, String path, Route route) {
		routes.put(host + path, route);
	}

	private static synchronized Route find(String host, String path) {
		Route route = routes.get(host + path);
		if (route == null) {
			for (Map.Entry<String, Route> e : routes.entrySet()) {
				String key = e.getKey();
				if (key.endsWith("*") && (host + path).startsWith(key.substring(0, key.length() - 1))) {
					return e.getValue();
				}
			}
		}
		return route;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Response response;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Request request = new Request(host, path, exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
					readAll(exchange.getRequestBody()), exchange.getRequestHeaders().getFirst("Content-Type"));
			Route route = find(host, path);
			response = route == null ? new Response(404, "text/plain; charset=UTF-8", "not found".getBytes())
					: route.answer(request);
		} catch (Exception e) {
			response = new Response(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", response.type);
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(response.body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
