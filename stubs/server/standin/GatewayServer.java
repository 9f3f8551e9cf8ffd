/*
 * Stand-in for the account registration gateway that util/SocketClient talks to (PROTOCOL.md §4):
 * a raw socket, one request per connection.
 * Request: HEAD| + 16-digit length + | + payload; reply: TYPE|LENGTH|payload, then the socket is closed.
 * Payload = XOR("12345") of the Base64 of the UTF-8 XML (util/EncrypUtils).
 * The request XML is the register.xml template with $mobile/$reason/$code filled in; values are read back
 * by matching the request against that template (by tag or attribute name when it does not match).
 * SENDSMSCODE keeps a 6-digit code per number ("sends" it: logged, readable through smsCode());
 * REGACCOUNT and FINDPASSBACK check it and create the account / set a new password in the XMPP stand-in.
 * Reply: <response type='ok|error' code='N' msg='TEXT'><mobile/><passwd/><pcloud/><account_id/></response>;
 * codes: -5 wrong code, -6 number already registered (register) or unknown (findpass).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayServer {
	private static final String KEY = "12345";
	private static final String[] NAMES = { "mobile", "reason", "code", "email", "password" };

	private final XmppServer xmpp;
	private final Map<String, String> codes = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket server;

	public GatewayServer(XmppServer xmpp) {
		this.xmpp = xmpp;
	}

	public void start(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						Thread w = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "gateway-conn");
						w.setDaemon(true);
						w.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "gateway-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/** The last code "sent" by SMS to this number, or null. */
	public synchronized String smsCode(String mobile) {
		return codes.get(mobile);
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			String head = readField(in);
			int len = Integer.parseInt(readField(in).trim());
			byte[] payload = new byte[len];
			for (int n = 0; n < len;) {
				int r = in.read(payload, n, len - n);
				if (r < 0) {
					throw new IOException("short request");
				}
				n += r;
			}
			String xml = new String(Base64.getMimeDecoder().decode(xor(new String(payload, StandardCharsets.ISO_8859_1))), StandardCharsets.UTF_8);
			String reply = handle(head, xml);
			System.out.println("[gateway] " + head + " " + xml + " -> " + reply);
			String body = xor(Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
			OutputStream out = s.getOutputStream();
			out.write((head + "|" + body.length() + "|" + body).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (Exception e) {
			System.out.println("[gateway] bad request: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized String handle(String head, String xml) {
		String type = "SENDSMSCODE".equals(head) ? "code" : "REGACCOUNT".equals(head) ? "mobile" : "FINDPASSBACK".equals(head) ? "back" : null;
		if (type == null) {
			return error(-1, "unknown request");
		}
		Map<String, String> v = values(type, xml);
		String mobile = v.get("mobile");
		if (mobile == null || mobile.length() == 0) {
			return error(-1, "no mobile");
		}
		if (type.equals("code")) {
			boolean known = xmpp.hasMobile(mobile);
			if ("findpass".equals(v.get("reason")) ? !known : known) {
				return error(-6, known ? "user exists" : "user does not exist");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[gateway] SMS to " + mobile + ": code " + code);
			return "<response type='ok' code='0' msg=''><mobile>" + esc(mobile) + "</mobile></response>";
		}
		if (type.equals("mobile") && xmpp.hasMobile(mobile)) {
			return error(-6, "user exists");
		}
		String code = v.get("code");
		if (code == null || !code.equals(codes.get(mobile))) {
			return error(-5, "wrong code");
		}
		String password = newPassword();
		String[] account = type.equals("mobile") ? xmpp.registerAccount(mobile, password) : xmpp.resetPassword(mobile, password);
		if (account == null) {
			return error(-6, type.equals("mobile") ? "user exists" : "user does not exist");
		}
		codes.remove(mobile);
		return "<response type='ok' code='0' msg=''><mobile>" + esc(mobile) + "</mobile><passwd>" + esc(account[1])
				+ "</passwd><pcloud>" + esc(account[2]) + "</pcloud><account_id>" + esc(account[0]) + "</account_id></response>";
	}

	/** Placeholder values of the request: matched against the register.xml template, else by tag/attribute name. */
	private Map<String, String> values(String type, String xml) {
		Map<String, String> v = new HashMap<String, String>();
		String t = template(type);
		if (t != null && t.indexOf('<') >= 0) {
			t = t.substring(t.indexOf('<'), t.lastIndexOf('>') + 1);
			Matcher p = Pattern.compile("\\$(mobile|reason|code|email|password)").matcher(t);
			StringBuilder re = new StringBuilder();
			List<String> keys = new ArrayList<String>();
			int last = 0;
			while (p.find()) {
				re.append(Pattern.quote(t.substring(last, p.start()))).append("(.*?)");
				keys.add(p.group(1));
				last = p.end();
			}
			re.append(Pattern.quote(t.substring(last)));
			Matcher m = Pattern.compile(re.toString(), Pattern.DOTALL).matcher(xml);
			if (m.matches()) {
				for (int i = 0; i < keys.size(); i++) {
					v.put(keys.get(i), m.group(i + 1).trim());
				}
				return v;
			}
		}
		for (String k : NAMES) {
			Matcher m = Pattern.compile("<" + k + "(?:\\s[^>]*)?>([^<]*)</" + k + ">|\\b" + k + "\\s*=\\s*['\"]([^'\"]*)['\"]",
					Pattern.CASE_INSENSITIVE).matcher(xml);
			if (m.find()) {
				v.put(k, (m.group(1) != null ? m.group(1) : m.group(2)).trim());
			}
		}
		return v;
	}

	/** The template of an action type in register.xml (first value of its registerInfo), read on each request. */
	private static String template(String type) {
		try {
			File f = new File("src/main/resources/register.xml");
			InputStream in = f.exists() ? new java.io.FileInputStream(f) : GatewayServer.class.getResourceAsStream("/register.xml");
			if (in == null) {
				return null;
			}
			Document doc;
			try {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			NodeList infos = doc.getElementsByTagName("registerInfo");
			for (int i = 0; i < infos.getLength(); i++) {
				Element info = (Element) infos.item(i);
				NodeList actions = info.getElementsByTagName("action");
				NodeList vals = info.getElementsByTagName("value");
				if (actions.getLength() > 0 && vals.getLength() > 0
						&& type.equals(((Element) actions.item(actions.getLength() - 1)).getAttribute("type"))) {
					return vals.item(0).getTextContent();
				}
			}
		} catch (Exception e) {
			System.out.println("[gateway] register.xml: " + e);
		}
		return null;
	}

	private static String readField(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '|';) {
			if (c < 0 || b.size() > 64) {
				throw new IOException("bad header");
			}
			b.write(c);
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static String xor(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (c[i] ^ KEY.charAt(i % KEY.length()));
		}
		return new String(c);
	}

	private String newPassword() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			b.append(chars.charAt(random.nextInt(chars.length())));
		}
		return b.toString();
	}

	private static String error(int code, String msg) {
		return "<response type='error' code='" + code + "' msg='" + esc(msg) + "'></response>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
