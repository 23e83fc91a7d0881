// Stand-in servers (test sources only): the HTTP plumbing that the API and MCS stand-ins share.
// TLS from target/stubs/server.p12, request parsing (query, form, multipart, JSON) and replies.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Shared HTTP plumbing of the stand-in servers. */
final class Http {
	/** The stand-ins' TLS key (PKCS12, password "changeit"), made by the build (scripts/stub-keys.sh). */
	static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs/server.p12");

	private Http() {
	}

	/** A running HTTPS server on loopback and its worker threads. */
	static final class Running {
		final HttpsServer server;
		final ExecutorService pool;

		Running(HttpsServer server, ExecutorService pool) {
			this.server = server;
			this.pool = pool;
		}

		void stop() {
			server.stop(0);
			pool.shutdownNow();
		}
	}

	/** The key managers of the stand-ins' TLS key, loaded on the first start. */
	private static KeyManager[] keys;

	private static synchronized KeyManager[] keys() throws Exception {
		if (keys == null) {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				ks.load(in, pw);
			}
			// The JDK's own TLS, whatever providers the host (Robolectric) has put first.
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pw);
			keys = kmf.getKeyManagers();
		}
		return keys;
	}

	static Running start(int port, HttpHandler handler) throws IOException {
		try {
			// A context of its own: a started server resumes no TLS session of an earlier one.
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(keys(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext("/", handler);
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in:" + port);
				t.setDaemon(true);
				return t;
			});
			s.setExecutor(pool);
			s.start();
			return new Running(s, pool);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("stand-in TLS setup failed (" + KEYSTORE + ")", e);
		}
	}

	/** One request: path, merged parameters (query, form, multipart or JSON fields), uploaded files, raw body. */
	static final class Request {
		final String method;
		final String path;
		final Headers headers;
		final byte[] body;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath();
			headers = ex.getRequestHeaders();
			body = ex.getRequestBody().readAllBytes();
			params.putAll(form(ex.getRequestURI().getRawQuery()));
			String raw = headers.getFirst("Content-Type");
			String type = raw == null ? "" : raw.toLowerCase();
			if (type.startsWith("multipart/form-data")) {
				multipart(raw.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
			} else if (type.contains("json")) {
				JSONObject o = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
				if (o != null) {
					for (Map.Entry<String, Object> e : o.entrySet()) {
						params.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
					}
				}
			} else if (body.length > 0) {
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
		}

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		int getInt(String name, int dflt) {
			try {
				return Integer.parseInt(get(name));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		private void multipart(String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int next = indexOf(body, delim, start);
				int head = indexOf(body, blank, start);
				if (next < 0 || head < 0 || head > next) {
					break;
				}
				String h = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
				String name = attr(h, "name");
				if (name != null) {
					if (attr(h, "filename") != null) {
						files.put(name, data);
					} else {
						params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		}

		private static String attr(String head, String key) {
			Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) {
					if (a[i + j] != b[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** The decoded fields of a query string or form body (null or empty: none), in order. */
	static Map<String, String> form(String raw) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return fields;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** The slice start/limit of a list; a negative limit means all. */
	static <T> List<T> page(List<T> all, Request r) {
		int start = Math.max(0, r.getInt("start", 0));
		int limit = r.getInt("limit", -1);
		int end = limit < 0 ? all.size() : Math.min(all.size(), start + limit);
		return start >= end ? List.of() : all.subList(start, end);
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String toJson(Object reply) {
		return JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect);
	}

	static void json(HttpExchange ex, Object reply) throws IOException {
		send(ex, 200, "application/json;charset=UTF-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
	}
}
