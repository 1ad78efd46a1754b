/*
 * Stand-in for the phone client's PBX web server (the pbx.example hosts). It is a small working
 * replacement, not the product's server: state lives in memory (see Pbx.java) and every reply is
 * computed from the requests received before. The app reaches it through the JVM's proxy settings
 * alone: plain http on 127.0.0.1:8086 (requests arrive with absolute URIs and are routed on their
 * path) and https through a CONNECT proxy on 127.0.0.1:8087, whose tunnels end in this program's
 * own TLS server with a self-signed certificate for pbx.example.
 *
 *   javac -d target/server-classes stubs/server/*.java
 *   java -cp target/server-classes PbxServer [--port 8086] [--https-port 8087] [--keys target/server]
 *   java -cp target/server-classes PbxServer --init target/server   (only makes the key and trust stores)
 *
 * App JVM options: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8086 -Dhttps.proxyHost=127.0.0.1
 *   -Dhttps.proxyPort=8087 -Djavax.net.ssl.trustStore=target/server/pbx-trust.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one in-memory Pbx over two loopback listeners that share this single handler: a plain
 * HttpServer, and an HttpsServer on an ephemeral port that is reached only through the CONNECT
 * proxy's tunnels. Each exchange is parsed into a Req from its query, urlencoded or multipart
 * fields, then routed by path prefix to a Pbx method while holding the Pbx lock, and the resulting
 * Reply is written back. An exception while reading or routing becomes a 500 JSON error. main
 * binds both listening ports before starting anything, and returns without serving if either port
 * is taken. makeStores must run before sslContext loads the key store.
 */
public class PbxServer implements HttpHandler {

	static final String STORE_PASSWORD = "changeit";

	private final Pbx pbx = new Pbx();

	public static void main(String[] args) throws Exception {
		int port = 8086;
		int httpsPort = 8087;
		File keys = new File("target/server");
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
				case "--keys": keys = new File(args[i + 1]); break;
				case "--init": makeStores(new File(args[i + 1])); return;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		PbxServer handler = new PbxServer();
		HttpServer http;
		ServerSocket connectProxy;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		} catch (BindException e) {
			System.out.println("PbxServer: port " + port + " is in use; not starting.");
			return;
		}
		try {
			connectProxy = new ServerSocket(httpsPort, 50, loopback);
		} catch (BindException e) {
			System.out.println("PbxServer: port " + httpsPort + " is in use; not starting.");
			http.stop(0);
			return;
		}
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		makeStores(keys);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(keys, "pbx-stub.p12"))));
		https.createContext("/", handler);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		startConnectProxy(connectProxy, https.getAddress().getPort());

		System.out.println("PbxServer: http on " + loopback.getHostAddress() + ":" + port
				+ ", https CONNECT proxy on " + httpsPort + ", trust store " + new File(keys, "pbx-trust.p12"));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Req req = Req.read(exchange);
			synchronized (pbx) {
				reply = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.json(500, Json.map("error", String.valueOf(e)));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(Req req) {
		String path = req.path;
		if (path.startsWith("/api/GetAppVersion2/")) {
			return pbx.appVersion();
		} else if (path.startsWith("/api/")) {
			return pbx.api(path.substring(path.lastIndexOf('/') + 1), req);
		} else if (path.startsWith("/files/")) {
			return pbx.files(req, path.substring("/files/".length()));
		} else if (path.startsWith("/web/")) {
			return pbx.web(path.substring("/web/".length()));
		} else if (path.startsWith("/admin/")) {
			return pbx.admin(path.substring("/admin/".length()), req);
		}
		return Reply.json(404, Json.map("error", "no such path: " + path));
	}

	// ------------------------------------------------------------------ requests and replies

	/** One request: path, the host it was addressed to, its text fields and its uploaded files. */
	static final class Req {
		String method;
		String path;
		String host;
		String authorization;
		byte[] body;
		final Map<String, String> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		static Req read(HttpExchange ex) throws IOException {
			Req r = new Req();
			URI uri = ex.getRequestURI();
			r.method = ex.getRequestMethod();
			r.path = uri.getPath();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			r.host = host == null ? "pbx.example" : host;
			r.authorization = ex.getRequestHeaders().getFirst("Authorization");
			r.body = readAll(ex.getRequestBody());
			parseForm(uri.getRawQuery(), r.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
			}
			return r;
		}

		private static void parseForm(String form, Map<String, String> into) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					// not a form after all (an admin upload sent with a form content type)
				}
			}
		}

		/** Text parts become params, parts with a filename become files. */
		private static void parseMultipart(Req r, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(r.body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length + 2;
				int next = indexOf(r.body, delimiter, start);
				if (next < 0 || start >= r.body.length) {
					break;
				}
				int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
				String name = attribute(headers, "name");
				if (attribute(headers, "filename") != null) {
					r.files.put(name, content);
				} else if (name != null) {
					r.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attribute(String headers, String name) {
			int i = headers.indexOf(" " + name + "=\"");
			if (i < 0) {
				i = headers.indexOf(";" + name + "=\"");
			}
			if (i < 0) {
				return null;
			}
			int start = i + name.length() + 3;
			return headers.substring(start, headers.indexOf('"', start));
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, Object value) {
			return new Reply(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(Object value) {
			return json(200, value);
		}

		static Reply bytes(byte[] data, String type) {
			return new Reply(200, type, data);
		}
	}

	// ------------------------------------------------------------------ JSON

	/** Writes Map/List/String/Number/Boolean/null; reads the same back. */
	static final class Json {

		static Map<String, Object> map(Object... keyValues) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				m.put((String) keyValues[i], keyValues[i + 1]);
			}
			return m;
		}

		static String write(Object v) {
			StringBuilder sb = new StringBuilder();
			write(v, sb);
			return sb.toString();
		}

		private static void write(Object v, StringBuilder sb) {
			if (v == null) {
				sb.append("null");
			} else if (v instanceof Map) {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
				}
				sb.append('}');
			} else if (v instanceof Iterable) {
				sb.append('[');
				boolean first = true;
				for (Object item : (Iterable<?>) v) {
					if (!first) {
						sb.append(',');
					}
					first = false;
					write(item, sb);
				}
				sb.append(']');
			} else if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				sb.append('"');
				for (char c : v.toString().toCharArray()) {
					switch (c) {
						case '"': sb.append("\\\""); break;
						case '\\': sb.append("\\\\"); break;
						case '\n': sb.append("\\n"); break;
						case '\r': sb.append("\\r"); break;
						case '\t': sb.append("\\t"); break;
						default:
							if (c < 0x20) {
								sb.append(String.format("\\u%04x", (int) c));
							} else {
								sb.append(c);
							}
					}
				}
				sb.append('"');
			}
		}

		static Object parse(String text) {
			int[] pos = {0};
			Object v = value(text, pos);
			skip(text, pos);
			if (pos[0] != text.length()) {
				throw new IllegalArgumentException("trailing text at " + pos[0]);
			}
			return v;
		}

		private static Object value(String s, int[] pos) {
			skip(s, pos);
			char c = s.charAt(pos[0]);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				pos[0]++;
				skip(s, pos);
				if (s.charAt(pos[0]) == '}') {
					pos[0]++;
					return m;
				}
				while (true) {
					skip(s, pos);
					String key = (String) value(s, pos);
					skip(s, pos);
					expect(s, pos, ':');
					m.put(key, value(s, pos));
					skip(s, pos);
					if (s.charAt(pos[0]++) == '}') {
						return m;
					}
				}
			} else if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos[0]++;
				skip(s, pos);
				if (s.charAt(pos[0]) == ']') {
					pos[0]++;
					return list;
				}
				while (true) {
					list.add(value(s, pos));
					skip(s, pos);
					if (s.charAt(pos[0]++) == ']') {
						return list;
					}
				}
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				pos[0]++;
				while (true) {
					char ch = s.charAt(pos[0]++);
					if (ch == '"') {
						return sb.toString();
					}
					if (ch == '\\') {
						char e = s.charAt(pos[0]++);
						switch (e) {
							case 'n': sb.append('\n'); break;
							case 'r': sb.append('\r'); break;
							case 't': sb.append('\t'); break;
							case 'b': sb.append('\b'); break;
							case 'f': sb.append('\f'); break;
							case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
							default: sb.append(e);
						}
					} else {
						sb.append(ch);
					}
				}
			} else if (s.startsWith("true", pos[0])) {
				pos[0] += 4;
				return Boolean.TRUE;
			} else if (s.startsWith("false", pos[0])) {
				pos[0] += 5;
				return Boolean.FALSE;
			} else if (s.startsWith("null", pos[0])) {
				pos[0] += 4;
				return null;
			}
			int start = pos[0];
			while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
				pos[0]++;
			}
			return Double.valueOf(s.substring(start, pos[0]));
		}

		private static void skip(String s, int[] pos) {
			while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
				pos[0]++;
			}
		}

		private static void expect(String s, int[] pos, char c) {
			if (s.charAt(pos[0]++) != c) {
				throw new IllegalArgumentException("expected " + c + " at " + (pos[0] - 1));
			}
		}
	}

	// ------------------------------------------------------------------ TLS and the CONNECT proxy

	/** Makes pbx-stub.p12 (key for pbx.example) and pbx-trust.p12 (its certificate) if missing. */
	static void makeStores(File dir) throws Exception {
		File keyStore = new File(dir, "pbx-stub.p12");
		File trustStore = new File(dir, "pbx-trust.p12");
		if (keyStore.exists() && trustStore.exists()) {
			return;
		}
		dir.mkdirs();
		keyStore.delete();
		trustStore.delete();
		File cert = new File(dir, "pbx-stub.cer");
		keytool("-genkeypair", "-alias", "pbx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=pbx.example", "-ext", "SAN=dns:pbx.example,dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD);
		keytool("-exportcert", "-alias", "pbx", "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD,
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "pbx", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(java.util.Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	private static SSLContext sslContext(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Answers CONNECT host:443 and joins the tunnel to the local TLS server, whatever the host. */
	private static void startConnectProxy(ServerSocket server, int tlsPort) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					new Thread(() -> tunnel(client, tlsPort)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "connect-proxy");
		acceptor.start();
	}

	private static void tunnel(Socket client, int tlsPort) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				head.append((char) b);
			}
			OutputStream out = c.getOutputStream();
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			try (Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
				out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread back = new Thread(() -> pump(tls, c));
				back.start();
				pump(c, tls);
				back.join();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				out.flush();
			}
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}
}
