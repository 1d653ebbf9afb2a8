/*
 * Stand-in for the servers the app talks to: its catalogue and parts hosts (assets.example,
 * downloads.example, app.example), its API server (www.api-server.example), the Instagram v1 API
 * (api.instagram.com, with the photo pages on www.instagram.com) and the Twitter REST API
 * (api.twitter.com). One JDK HttpServer on port 80 and one HttpsServer on
 * port 443 of the address stubs/hosts gives the hosts (127.0.0.1)
 * (key in stubs/stub.p12); the host is taken from the Host header. Data comes from stubs/data.
 *
 * Robolectric loads this class once per sandbox class loader, so the bound servers are kept in
 * the JVM's system properties and each loader's startOnce points them at its own handler.
 */
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One request as it arrived. */
	public static class Request {
		public final String method, host, path, query;
		/** Whether it came over TLS (port 443). */
		public final boolean https;
		public final Headers headers;
		public final byte[] body;
		/** Query parameters, then url-encoded or multipart form fields (file parts included). */
		public final Map<String, byte[]> fields = new LinkedHashMap<String, byte[]>();
		final Set<String> files = new HashSet<String>();

		Request(HttpExchange ex, byte[] body) {
			this.method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			this.host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			this.path = ex.getRequestURI().getPath();
			this.query = ex.getRequestURI().getRawQuery();
			this.https = ex instanceof HttpsExchange;
			this.headers = ex.getRequestHeaders();
			this.body = body;
		}

		public String field(String name) {
			byte[] b = fields.get(name);
			return b == null ? null : new String(b, UTF_8);
		}
	}

	/** Every request received since the last reset, oldest first. */
	public static final List<Request> REQUESTS = new CopyOnWriteArrayList<Request>();
	/** Hosts that are down: they answer 503 until removed or reset. */
	public static final Set<String> DOWN = ConcurrentHashMap.newKeySet();

	private static final String DATA = "stubs/data/";
	private static final String SERVERS_KEY = "stubserver.servers";
	private static final int IG_PAGE = 4;
	private static final Map<String, byte[]> s_Media = new ConcurrentHashMap<String, byte[]>();
	private static final AtomicLong s_NextId = new AtomicLong();
	private static boolean s_Started = false;

	/** Starts the servers once per JVM (or takes them over from another class loader) and returns. */
	public static synchronized void startOnce() {
		if (s_Started) return;
		System.setProperty("java.awt.headless", "true");
		System.setProperty("sun.net.httpserver.nodelay", "true");
		synchronized (System.getProperties()) {
			HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS_KEY);
			try {
				if (servers == null) {
					KeyStore ks = KeyStore.getInstance("PKCS12");
					try (InputStream in = new FileInputStream("stubs/stub.p12")) {
						ks.load(in, "stubpass".toCharArray());
					}
					KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
					kmf.init(ks, "stubpass".toCharArray());
					SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
					ctx.init(kmf.getKeyManagers(), null, null);
					HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("assets.example"), 443), 0);
					https.setHttpsConfigurator(new HttpsConfigurator(ctx));
					servers = new HttpServer[] { HttpServer.create(new InetSocketAddress(InetAddress.getByName("assets.example"), 80), 0), https };
					for (HttpServer s : servers) {
						s.setExecutor(Executors.newCachedThreadPool(r -> {
							Thread t = new Thread(r, "stub-server");
							t.setDaemon(true);
							return t;
						}));
						s.createContext("/", StubServer::handle);
						s.start();
					}
					System.getProperties().put(SERVERS_KEY, servers);
				} else {
					for (HttpServer s : servers) {
						s.removeContext("/");
						s.createContext("/", StubServer::handle);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		s_Started = true;
	}

	/** Forgets the received requests and the uploaded Twitter media; every host is up. */
	public static void reset() {
		REQUESTS.clear();
		DOWN.clear();
		s_Media.clear();
	}

	/** The newest request to that host whose path starts with the prefix, or null. */
	public static Request last(String host, String pathPrefix) {
		for (int i = REQUESTS.size() - 1; i >= 0; --i) {
			Request r = REQUESTS.get(i);
			if (r.host.equals(host) && r.path.startsWith(pathPrefix)) return r;
		}
		return null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			Request r = new Request(ex, ex.getRequestBody().readAllBytes());
			parseForm(r.query, r);
			String type = r.headers.getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(r.body, ISO_8859_1), r);
			} else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
				parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
			}
			REQUESTS.add(r);
			String scheme = r.https ? "https://" : "http://";
			if (DOWN.contains(r.host)) {
				answer(ex, 503, "text/plain", "service unavailable");
				return;
			}
			switch (r.host) {
			case "assets.example":
			case "downloads.example":
			case "app.example":
				catalogue(ex, r);
				break;
			case "www.api-server.example":
				apiServer(ex, r);
				break;
			case "api.instagram.com":
			case "www.instagram.com":
				instagram(ex, r, scheme);
				break;
			case "api.twitter.com":
				twitter(ex, r);
				break;
			default:
				answer(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			// a parameter that does not parse (a bad number, a broken %-escape)
			answer(ex, 400, "text/plain", "bad request: " + e);
		} finally {
			ex.close();
		}
	}

	/* ---------------- catalogue and part images ---------------- */

	private static void catalogue(HttpExchange ex, Request r) throws IOException {
		Matcher m = Pattern.compile("/egroups/parts/(\\d{1,9})\\.png").matcher(r.path);
		byte[] png;
		if (r.host.equals("assets.example") && r.path.equals("/egroups.csv")) {
			answer(ex, 200, "text/csv; charset=utf-8", Files.readAllBytes(Paths.get(DATA + "egroups.csv")));
		} else if (r.host.equals("app.example") && r.path.equals("/egroups/bunner_json")) {
			// the ids of the groups the shop lists (HIDDEN is not "1")
			StringBuilder sb = new StringBuilder();
			for (String[] row : groups()) {
				if (!row[1].equals("1")) sb.append(sb.length() == 0 ? "[" : ",").append(q(row[0]));
			}
			answer(ex, 200, "application/json", sb.length() == 0 ? "[]" : sb + "]");
		} else if (m.matches() && (png = partPng(Integer.parseInt(m.group(1)))) != null) {
			answer(ex, 200, "image/png", png);
		} else {
			answer(ex, 404, "text/plain", "not found");
		}
	}

	/** {ID, HIDDEN} of every catalogue row. */
	private static List<String[]> groups() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(DATA + "egroups.csv"), UTF_8);
		List<String> head = Arrays.asList(lines.get(0).split(","));
		List<String[]> res = new ArrayList<String[]>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) continue;
			String[] c = line.split(",", -1);
			res.add(new String[] { c[head.indexOf("ID")], c[head.indexOf("HIDDEN")] });
		}
		return res;
	}

	/**
	 * The image of file group*1000 + key for a group in the catalogue, or null. Keys below 200 are
	 * theme*10 + part in NKConfig.nk_part order (head0, head1, stamp0..2, frame_portrait,
	 * frame_landscape, frame, icon); 200 is the group icon, 201 its banner.
	 */
	private static byte[] partPng(int n) throws IOException {
		int group = n / 1000, key = n % 1000, theme = key < 200 ? key / 10 : 0, part = key % 10;
		boolean known = false;
		for (String[] row : groups()) known |= row[0].equals(String.valueOf(group));
		if (!known) return null;
		Color c = Color.getHSBColor((group * 0.618f) % 1f, 0.7f, 0.95f - theme * 0.03f);
		if (key == 200) return png(120, 120, c, 'r');
		if (key == 201) return png(320, 100, c, 'r');
		if (key >= 200) return null;
		switch (part) {
		case 0: case 1: return png(300, 400, c, 'o');
		case 2: case 3: case 4: return png(150, 150, c, 'o');
		case 5: return png(642, 856, c, 'f');
		case 6: return png(856, 642, c, 'f');
		case 7: return png(640, 640, c, 'f');
		case 8: return png(120, 120, c, 'r');
		default: return null;
		}
	}

	/** A PNG of one shape: 'r' a filled rectangle, 'o' an oval, 'f' a border with a clear middle. */
	private static byte[] png(int w, int h, Color c, char shape) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		if (shape == 'o') {
			g.fillOval(0, 0, w, h);
		} else {
			g.fillRect(0, 0, w, h);
		}
		if (shape == 'f') {
			int b = Math.min(w, h) / 12;
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(b, b, w - 2 * b, h - 2 * b);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/* ---------------- the app's API server ---------------- */

	private static void apiServer(HttpExchange ex, Request r) throws IOException {
		boolean photo = r.path.matches("/photos/add/[^/]+");
		if (!r.path.equals("/users/did_become_active/") && !r.path.equals("/users/gcm_register/") && !photo) {
			answer(ex, 404, "text/plain", "not found");
		} else if (!r.method.equals("POST")) {
			answer(ex, 405, "text/plain", "POST only");
		} else if (photo && !r.files.contains("data[Photo][photo]")) {
			answer(ex, 400, "application/json", "{\"error\":\"data[Photo][photo] is missing\"}");
		} else {
			// echoes the fields it got (file parts by size); a photo gets a new id
			StringBuilder sb = new StringBuilder("{");
			if (photo) sb.append("\"id\":").append(s_NextId.incrementAndGet()).append(",\"sns\":").append(q(r.path.substring(12))).append(',');
			for (String k : r.fields.keySet()) {
				sb.append(q(k)).append(':').append(r.files.contains(k) ? String.valueOf(r.fields.get(k).length) : q(r.field(k))).append(',');
			}
			sb.setLength(sb.length() - 1);
			answer(ex, 200, "application/json", sb.length() == 0 ? "{}" : sb + "}");
		}
	}

	/* ---------------- Instagram v1 ---------------- */

	private static void instagram(HttpExchange ex, Request r, String scheme) throws IOException {
		Matcher tag = Pattern.compile("/v1/tags/([^/]+)/media/recent").matcher(r.path);
		Matcher img = Pattern.compile("/media/(\\d+)\\.png").matcher(r.path);
		Matcher page = Pattern.compile("/p/(\\d+)/").matcher(r.path);
		boolean api = r.host.equals("api.instagram.com");
		if (api && tag.matches()) {
			String token = r.field("access_token");
			// Only the token's presence is checked, unlike the Instagram API, which rejects
			// invalid tokens with an OAuthAccessTokenException error.
			if (token == null || token.isEmpty()) {
				answer(ex, 400, "application/json", "{\"meta\":{\"error_type\":\"OAuthParameterException\",\"code\":400,\"error_message\":\"Missing access_token URL parameter.\"}}");
				return;
			}
			long max = r.field("max_tag_id") == null ? Long.MAX_VALUE : Long.parseLong(r.field("max_tag_id"));
			int count = r.field("count") == null ? IG_PAGE : Integer.parseInt(r.field("count"));
			List<String[]> media = new ArrayList<String[]>();
			for (String[] m : igMedia()) {
				if (Arrays.asList(m[2].split(" ")).contains(tag.group(1)) && Long.parseLong(m[0]) < max) media.add(m);
			}
			media.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
			StringBuilder sb = new StringBuilder("{\"pagination\":{");
			if (media.size() > count) {
				String last = media.get(count - 1)[0];
				sb.append("\"next_max_tag_id\":").append(q(last)).append(",\"next_url\":").append(q(scheme + r.host + r.path
						+ "?access_token=" + URLEncoder.encode(token, UTF_8) + "&max_tag_id=" + last
						+ (r.field("count") == null ? "" : "&count=" + count)));
			}
			sb.append("},\"meta\":{\"code\":200},\"data\":[");
			for (int i = 0; i < Math.min(count, media.size()); ++i) {
				String[] m = media.get(i);
				// Each item carries only a thumbnail, unlike the Instagram API, whose media items
				// also give low_resolution and standard_resolution images and a creation time.
				sb.append(i == 0 ? "" : ",").append("{\"id\":").append(q(m[0])).append(",\"type\":\"image\",\"tags\":[")
						.append(q(m[2]).replace(" ", "\",\"")).append("],\"user\":{\"username\":").append(q(m[1]))
						.append("},\"caption\":{\"text\":").append(q(m[3])).append("},\"link\":")
						.append(q(scheme + "www.instagram.com/p/" + m[0] + "/")).append(",\"images\":{\"thumbnail\":{\"url\":")
						.append(q(scheme + "api.instagram.com/media/" + m[0] + ".png")).append(",\"width\":150,\"height\":150}}}");
			}
			answer(ex, 200, "application/json", sb + "]}");
			return;
		}
		// a thumbnail on the API host, the photo's page on www.instagram.com
		String id = api && img.matches() ? img.group(1) : !api && page.matches() ? page.group(1) : null;
		for (String[] m : igMedia()) {
			if (!m[0].equals(id)) continue;
			// Thumbnails are served from the API host here, while the Instagram API's image URLs
			// point at separate content servers.
			if (api) {
				answer(ex, 200, "image/png", png(150, 150, Color.getHSBColor((Long.parseLong(id) * 0.618f) % 1f, 0.5f, 0.9f), 'r'));
			} else {
				answer(ex, 200, "text/html; charset=utf-8", "<html><body><p>@" + m[1] + ": " + m[3].replace("<", "&lt;")
						+ "</p><img src=\"" + scheme + "api.instagram.com/media/" + id + ".png\"></body></html>");
			}
			return;
		}
		answer(ex, 404, "text/plain", "not found");
	}

	/** {id, username, tags (space separated), caption} of every stored Instagram photo. */
	private static List<String[]> igMedia() throws IOException {
		List<String[]> res = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(Paths.get(DATA + "instagram.csv"), UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isEmpty()) res.add(line.split(",", 4));
		}
		return res;
	}

	/* ---------------- Twitter 1.1 ---------------- */

	private static void twitter(HttpExchange ex, Request r) throws IOException {
		// No OAuth signature is required, unlike the Twitter API, which rejects requests that are
		// not signed.
		if (!r.method.equals("POST") || !(r.path.equals("/1.1/media/upload.json") || r.path.equals("/1.1/statuses/update.json"))) {
			answer(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		} else if (r.path.equals("/1.1/media/upload.json")) {
			byte[] data;
			try {
				data = r.field("media_data") == null ? null : Base64.getMimeDecoder().decode(r.field("media_data"));
			} catch (IllegalArgumentException e) {
				data = null;
			}
			if (data == null || data.length == 0) {
				answer(ex, 400, "application/json", "{\"errors\":[{\"code\":38,\"message\":\"media_data parameter is missing or not base64.\"}]}");
				return;
			}
			String id = String.valueOf(s_NextId.incrementAndGet());
			s_Media.put(id, data);
			answer(ex, 200, "application/json", "{\"media_id\":" + id + ",\"media_id_string\":\"" + id + "\",\"size\":" + data.length + "}");
		} else {
			// Any text is accepted, unlike the Twitter API, which rejects over-long and duplicate
			// statuses.
			String status = r.field("status");
			StringBuilder media = new StringBuilder();
			// Any number of media ids is accepted, unlike the Twitter API, which allows at most
			// four images per status.
			for (String m : r.field("media_ids") == null ? new String[0] : r.field("media_ids").split(",")) {
				if (m.isEmpty()) continue;
				if (!s_Media.containsKey(m.trim())) {
					answer(ex, 400, "application/json", "{\"errors\":[{\"code\":324,\"message\":\"The media_ids parameter is invalid.\"}]}");
					return;
				}
				media.append(media.length() == 0 ? "" : ",").append("{\"id\":").append(m.trim()).append(",\"id_str\":\"").append(m.trim()).append("\",\"type\":\"photo\"}");
			}
			if (status == null && media.length() == 0) {
				answer(ex, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
				return;
			}
			long id = s_NextId.incrementAndGet();
			answer(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + q(status == null ? "" : status)
					+ ",\"entities\":{\"media\":[" + media + "]}}");
		}
	}

	/* ---------------- helpers ---------------- */

	private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
		answer(ex, code, type, body.getBytes(UTF_8));
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** A JSON string literal. */
	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static void parseForm(String text, Request r) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			r.fields.put(k, URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8).getBytes(UTF_8));
		}
	}

	/** Reads the parts up to the closing "--boundary--"; what follows it is the epilogue, which is ignored (RFC 2046). */
	private static void parseMultipart(String boundary, Request r) {
		byte[] body = r.body, delim = ("--" + boundary).getBytes(ISO_8859_1);
		Pattern name = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
		int i = indexOf(body, delim, 0);
		while (i >= 0) {
			int start = i + delim.length, next = indexOf(body, delim, start);
			int end = next < 0 ? body.length : next;
			int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			if (head >= 0 && head < end) {
				String headers = new String(body, start, head - start, UTF_8);
				Matcher m = name.matcher(headers);
				if (end - 2 >= head + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
				if (m.find()) {
					r.fields.put(m.group(1), Arrays.copyOfRange(body, head + 4, end));
					if (headers.contains("filename=")) r.files.add(m.group(1));
				}
			}
			i = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; ++i) {
			for (int j = 0; j < what.length; ++j) {
				if (data[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
