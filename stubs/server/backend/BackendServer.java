/*
 * Stand-in for the app's web services (the search index, web services, configuration, log,
 * check-in, download and video hosts under .example): one small HTTP/1.1 server on
 * 127.0.0.1:80 that routes on the Host header and the path. stubs/hosts points every host name at it. Each
 * answer is computed from the request and the state kept in memory for the run.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;


public final class BackendServer {

	/** One request as a route sees it. */
	public static final class Request {
		public final String path;
		public final String method;
		public final byte[] body;
		/** query and form parameters, each name with its values in order */
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Request(String path, String method, String query, byte[] body, String contentType) {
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
				if (!params.containsKey(name)) {
					params.put(name, new ArrayList<String>());
				}
				params.get(name).add(value);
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
		final ServerSocket server = new ServerSocket();
		try {
			server.bind(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			server.close();
			return;
		}
		try {
			Apps.register();
			Devices.register();
			Catalogue.register();
			Users.register();
			CheckIns.register();
		} catch (Exception e) {
			throw new IOException(e);
		}
		final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		});
		workers.execute(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						workers.execute(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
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

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	/**
	 * One exchange per connection. The request line is read as it comes, since real servers take
	 * characters such as "^" in a query that java.net.URI refuses.
	 */
	private static void serve(Socket socket) {
		Response response;
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] requestLine = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header; (header = line(in)).length() > 0;) {
				int colon = header.indexOf(':');
				headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
			}
			String target = requestLine[1];
			int question = target.indexOf('?');
			String path = question < 0 ? target : target.substring(0, question);
			String host = headers.containsKey("host") ? headers.get("host").replaceFirst(":\\d+$", "") : "";
			Request request = new Request(path, requestLine[0], question < 0 ? null : target.substring(question + 1), body,
					headers.get("content-type"));
			try {
				Route route = find(host, path);
				response = route == null ? new Response(404, "text/plain; charset=UTF-8", "not found".getBytes())
						: route.answer(request);
			} catch (Exception e) {
				response = new Response(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
					+ response.type + "\r\nContent-Length: " + response.body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(response.body);
			out.flush();
		} catch (Exception e) {
			// a broken connection ends this exchange only
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
