/*
 * Stand-in for the HTTP servers the app reaches on port 80 (PROTOCOL.md §5), all host names mapped to
 * 127.0.0.1 by stubs/hosts:
 * - /fileupload/uploadpic.do (picture hosts; util/EmNetManager uploadPic/downloadPic): POST multipart part
 *   "file" = the encoded picture (5-digit offset, rotated bytes, 10-byte '#'-padded type), checked against
 *   code/key (MD5 of the Base64 of bytes N1..N2), stored under picname; GET picname&type: type 1 = the
 *   picture bytes (layout undone), type 0 = the stored encoded bytes, 404 when unknown.
 * - /client.apk, /client_personal.apk (apps.example; service/UpdateThread): an update package with Content-Length.
 * - /meeting/api (meeting.example): the conference API, see ConferenceApi.
 * - / (the time host the registration screens read): a page whose response carries the Date header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HttpServer {
	private final ConferenceApi conference;
	/** picname -> the encoded bytes uploaded under it */
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private com.sun.net.httpserver.HttpServer server;
	private ExecutorService executor;

	public HttpServer(ConferenceApi conference) {
		this.conference = conference;
	}

	public void start(int port) throws IOException {
		server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "http-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			System.out.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
			if (path.equals("/fileupload/uploadpic.do") && ex.getRequestMethod().equals("POST")) {
				upload(ex, q);
			} else if (path.equals("/fileupload/uploadpic.do")) {
				download(ex, q);
			} else if (path.equals("/meeting/api")) {
				send(ex, 200, "application/json; charset=UTF-8", conference.handle(q).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/client.apk") || path.equals("/client_personal.apk")) {
				send(ex, 200, "application/vnd.android.package-archive", updatePackage(path.substring(1)));
			} else if (path.equals("/")) {
				String now = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
				ex.getResponseHeaders().set("Date", now);
				// Each fetch on a connection of its own: once the page is stopped, the next fetch fails to connect.
				ex.getResponseHeaders().set("Connection", "close");
				send(ex, 200, "text/html; charset=UTF-8", ("<html><body>" + now + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (IOException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	private void upload(HttpExchange ex, Map<String, String> q) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int bi = type == null ? -1 : type.indexOf("boundary=");
		byte[] file = null;
		if (bi >= 0) {
			String boundary = "--" + type.substring(bi + 9).split(";")[0].replace("\"", "").trim();
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
			for (int at = body.indexOf(boundary); at >= 0 && file == null; at = body.indexOf(boundary, at + boundary.length())) {
				int hdrEnd = body.indexOf("\r\n\r\n", at);
				int end = hdrEnd < 0 ? -1 : body.indexOf("\r\n" + boundary, hdrEnd + 4);
				if (end >= 0 && body.substring(at, hdrEnd).contains("name=\"file\"")) {
					file = body.substring(hdrEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
				}
			}
		}
		String name = q.get("picname");
		if (file == null || file.length < 16 || name == null || !keyMatches(file, q.get("code"), q.get("key"))) {
			send(ex, 403, "text/plain", new byte[0]);
			return;
		}
		synchronized (pictures) {
			pictures.put(name, file);
		}
		System.out.println("[http] picture " + name + " from " + q.get("uploader") + ", " + file.length + " bytes");
		send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	/** code = N1 + filler + N2, each N padded to the digit count of the length; key = upper-case MD5 hex of Base64(bytes N1..N2). */
	private static boolean keyMatches(byte[] e, String code, String key) throws Exception {
		int size = Integer.toString(e.length).length();
		if (code == null || key == null || code.length() < 2 * size) {
			return false;
		}
		int n1 = Integer.parseInt(code.substring(0, size));
		int n2 = Integer.parseInt(code.substring(code.length() - size));
		if (n1 >= n2 || n2 >= e.length) {
			return false;
		}
		byte[] part = new byte[n2 - n1 + 1];
		System.arraycopy(e, n1, part, 0, part.length);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.getEncoder().encodeToString(part).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString().equalsIgnoreCase(key);
	}

	private void download(HttpExchange ex, Map<String, String> q) throws IOException {
		byte[] e;
		synchronized (pictures) {
			e = q.get("picname") == null ? null : pictures.get(q.get("picname"));
		}
		if (e != null && "0".equals(q.get("type"))) {
			send(ex, 200, "application/octet-stream", e);
		} else if (e != null && "1".equals(q.get("type"))) {
			// undo the layout: 5-digit offset k, S[k..L), S[0..k), 10-byte type
			int len = e.length - 15;
			int k = Integer.parseInt(new String(e, 0, 5, StandardCharsets.US_ASCII));
			byte[] s = new byte[len];
			System.arraycopy(e, 5 + len - k, s, 0, k);
			System.arraycopy(e, 5, s, k, len - k);
			send(ex, 200, "image/jpeg", s);
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** A small package (zip) named after the requested file. */
	private static byte[] updatePackage(String name) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(b);
		zip.setLevel(0);
		zip.putNextEntry(new ZipEntry("assets/" + name + ".txt"));
		for (int i = 0; i < 1000; i++) {
			zip.write(("update package " + name + " line " + i + "\n").getBytes(StandardCharsets.UTF_8));
		}
		zip.closeEntry();
		zip.close();
		return b.toByteArray();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
