/*
 * Stand-in for the company's XMPP server (the chat server the app logs in to). Test scope only.
 * Listens on 127.0.0.1 at the port it is given; accounts, departments, fixed groups, company
 * parameters, mailboxes and vCards come from a JSON data file (stubs/server/standin/company.json).
 * One thread per connection reads the stream (XmppConnection), one writes; all state changes
 * happen under this object's lock. Every answer is computed from that state.
 *
 * Wire choices (fixed by the lead, shared with the client library replacement in stubs/java):
 * D = chatserver.example, also as group./sms./conference./pic. sub-domains (the app names D alone).
 * 1. Plain TCP, no TLS, no compression. SASL PLAIN only; authzid empty; authcid = the login name,
 *    trimmed, lower-cased, without its "@..." suffix. Then resource bind and <session/>; the bound
 *    JID is <account id>@D/<resource>. Wrong credentials: <failure><not-authorized/></failure>.
 *    An account+resource bound twice: the older stream gets the conflict stream error and is closed.
 * 2. Presence signature: child <sign>TEXT</sign>, TEXT escaped once as XML character data (the app
 *    escapes it, the client library writes it as handed); client version: child <version>TEXT</version>.
 * 3. Roster items carry mobile='' telephone='' itemtop='0'.
 * 4. Roster version: ver='V' on the roster query; the full roster is always answered.
 * 5. Message date: child <date>yyyy-MM-dd HH:mm:ss</date> on stored offline messages, which are
 *    delivered after the user's first available presence.
 * 6. Fixed-group notifications: child <groupinfo xmlns='group:info'/> with optional attributes
 *    end='true', name, public, nickjid, nickname, action='subscribed|unsubscribed', role.
 * 7. Push mail: child <pushmail xmlns='mail:push' from='SENDER'/>.
 * 8. vCard extra children <PICVER>, <DESC> (signature), <TITLE>. A get carrying the stored PICVER is
 *    answered without PHOTO; a set that changes PHOTO gives a new PICVER (a counter).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmppServer {
	static final String D = "chatserver.example";
	static final String NS = "net263";
	static final String ORG_ROOT = "Enterprise Address List(Reserve)";
	static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final double SMS_PRICE = 0.1;
	private static final String[] SPELLINGS = { D };
	private static final String[] SUBDOMAINS = { "group.", "sms.", "conference.", "pic." };
	private static final String[] OPTS = { "OPT_RECV_AND_SHOW", "OPT_RECV_NO_SHOW",
			"OPT_NO_RECV_NO_SHOW" };

	static class Account {
		String id, mobile, password, name, department, email, pcloud;
		boolean bindPhone, bindEmail;
		double smsBalance, sipBalance;
		String smsNumber, sipUser, sipPassword, telephone, callNumber, callPolicy;
		boolean international;
		int itemtop, unreadMail;
		boolean groupRecv = true;
		final Set<String> friends = new LinkedHashSet<String>();
		final List<String> offline = new ArrayList<String>();
		// vCard
		String vEmail, orgUnit, title, voice, cell, photo, photoType, desc;
		int picver = 1;
	}

	static class Group {
		String gid, name, notice;
		/** member account id to role */
		final Map<String, String> roles = new LinkedHashMap<String, String>();
		/** member account id to receive option */
		final Map<String, String> opts = new HashMap<String, String>();
	}

	static class Room {
		/** nick to occupant connection */
		final Map<String, XmppConnection> occupants = new LinkedHashMap<String, XmppConnection>();
		final Map<String, String> affiliations = new HashMap<String, String>();
		final Map<String, String> roles = new HashMap<String, String>();
	}

	private final String companyName;
	private final int domainType;
	private final List<String[]> companyItems = new ArrayList<String[]>();
	private final Map<String, String> mailboxes = new HashMap<String, String>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private final List<XmppConnection> sessions = new ArrayList<XmppConnection>();
	private final List<XmppConnection> connections = new ArrayList<XmppConnection>();
	/** issued web session key to account id */
	private final Map<String, String> sessionKeys = new HashMap<String, String>();
	/** phone number to the last bind code sent to it */
	private final Map<String, String> bindCodes = new HashMap<String, String>();
	private final List<String> feedback = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private long nextAccount = 1000;
	private int nextPacket;
	private ServerSocket serverSocket;

	public XmppServer(File dataFile) {
		try {
			JSONObject data = new JSONObject(readText(dataFile));
			JSONObject company = data.getJSONObject("company");
			companyName = company.getString("name");
			domainType = company.getInt("domaintype");
			JSONArray items = company.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				companyItems.add(new String[] { item.getString("name"), item.getString("apptype"),
						item.getString("url") });
			}
			Set<String> departments = new LinkedHashSet<String>();
			JSONArray depts = data.getJSONArray("departments");
			for (int i = 0; i < depts.length(); i++) {
				departments.add(depts.getString(i));
			}
			JSONObject boxes = data.optJSONObject("mailboxes");
			if (boxes != null) {
				for (java.util.Iterator<String> it = boxes.keys(); it.hasNext();) {
					String box = it.next();
					mailboxes.put(box.toLowerCase(Locale.US), boxes.getString(box));
				}
			}
			JSONArray list = data.getJSONArray("accounts");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Account a = new Account();
				a.id = o.getString("id");
				a.mobile = o.getString("mobile");
				a.password = o.getString("password");
				a.name = o.optString("name", "");
				a.department = o.has("department") ? o.getString("department") : null;
				if (a.department != null && !departments.contains(a.department)) {
					throw new IllegalArgumentException("unknown department " + a.department);
				}
				a.email = o.has("email") ? o.getString("email").toLowerCase(Locale.US) : null;
				a.bindPhone = o.optBoolean("bindPhone", true);
				a.bindEmail = a.email != null && o.optBoolean("bindEmail", false);
				a.pcloud = o.optString("pcloud", "");
				a.smsBalance = o.optDouble("smsBalance", 0);
				a.smsNumber = o.optString("smsNumber", a.mobile);
				a.sipUser = o.optString("sipUser", "");
				a.sipPassword = o.optString("sipPassword", "");
				a.international = o.optBoolean("international", false);
				a.sipBalance = o.optDouble("sipBalance", 0);
				a.telephone = o.optString("telephone", "");
				a.itemtop = o.optInt("itemtop", 0);
				a.unreadMail = o.optInt("unreadMail", 0);
				a.callNumber = o.optString("callNumber", a.mobile);
				a.callPolicy = o.optString("callPolicy", "3");
				JSONArray friends = o.optJSONArray("friends");
				for (int k = 0; friends != null && k < friends.length(); k++) {
					a.friends.add(friends.getString(k));
				}
				JSONObject v = o.optJSONObject("vcard");
				if (v == null) {
					v = new JSONObject();
				}
				a.vEmail = v.optString("email", a.email == null ? "" : a.email.replace('#', '@'));
				a.orgUnit = v.optString("orgunit", a.department == null ? ""
						: a.department.substring(a.department.lastIndexOf("::") + 1).replace(":", ""));
				a.title = v.optString("title", "");
				a.voice = v.optString("voice", a.telephone);
				a.cell = v.optString("cell", a.mobile);
				a.photo = v.optString("photo", "");
				a.photoType = v.optString("photoType", "image/jpeg");
				a.desc = v.optString("desc", "");
				accounts.put(a.id, a);
			}
			JSONArray glist = data.getJSONArray("groups");
			for (int i = 0; i < glist.length(); i++) {
				JSONObject o = glist.getJSONObject(i);
				Group g = new Group();
				g.gid = o.getString("gid");
				g.name = o.getString("name");
				g.notice = o.optString("notice", "");
				JSONArray members = o.getJSONArray("members");
				for (int k = 0; k < members.length(); k++) {
					JSONObject m = members.getJSONObject(k);
					String id = m.getString("id");
					if (!accounts.containsKey(id)) {
						throw new IllegalArgumentException("unknown group member " + id);
					}
					g.roles.put(id, m.optString("role", "member"));
					g.opts.put(id, m.optString("recvset", OPTS[0]));
				}
				groups.put(g.gid, g);
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("bad XMPP stand-in data file " + dataFile, e);
		}
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder b = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				b.append(buf, 0, n);
			}
			return b.toString();
		} finally {
			in.close();
		}
	}

	// ---- life cycle

	public void start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket listening = serverSocket;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Socket socket;
					try {
						socket = listening.accept();
					} catch (IOException e) {
						return;
					}
					XmppConnection c = new XmppConnection(XmppServer.this, socket);
					synchronized (XmppServer.this) {
						connections.add(c);
					}
					c.start();
				}
			}
		}, "xmpp-standin-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			for (XmppConnection c : new ArrayList<XmppConnection>(connections)) {
				c.send("</stream:stream>");
				c.close();
			}
			connections.clear();
			sessions.clear();
			rooms.clear();
		}
	}

	/** Stops as a crashed server does: the clients' sockets are reset, not closed with a stream end. */
	public void crash() {
		synchronized (this) {
			for (XmppConnection c : connections) {
				c.reset();
			}
		}
		stop();
	}

	// ---- used by the registration gateway and the conference API

	public synchronized boolean hasMobile(String mobile) {
		return byMobile(mobile) != null;
	}

	public synchronized String[] registerAccount(String mobile, String password) {
		if (byMobile(mobile) != null) {
			return null;
		}
		Account a = new Account();
		do {
			nextAccount++;
			a.id = "3" + String.format(Locale.US, "%019d", nextAccount);
		} while (accounts.containsKey(a.id));
		a.mobile = mobile;
		a.password = password;
		a.name = "";
		a.bindPhone = true;
		a.pcloud = String.valueOf(6000000000L + nextAccount);
		a.smsNumber = mobile;
		a.sipUser = "";
		a.sipPassword = "";
		a.telephone = "";
		a.callNumber = mobile;
		a.callPolicy = "3";
		a.vEmail = "";
		a.orgUnit = "";
		a.title = "";
		a.voice = "";
		a.cell = mobile;
		a.photo = "";
		a.photoType = "image/jpeg";
		a.desc = "";
		accounts.put(a.id, a);
		log("registered " + a.id + " for " + mobile);
		return new String[] { a.id, a.password, a.pcloud };
	}

	public synchronized String[] resetPassword(String mobile, String newPassword) {
		Account a = byMobile(mobile);
		if (a == null) {
			return null;
		}
		a.password = newPassword;
		return new String[] { a.id, a.password, a.pcloud };
	}

	public synchronized boolean checkSessionKey(String localPart, String sessionKey) {
		Account a = find(localPart);
		return a != null && sessionKey != null && a.id.equals(sessionKeys.get(sessionKey));
	}

	public synchronized String mobileOf(String localPart) {
		Account a = find(localPart);
		return a == null ? null : a.mobile;
	}

	// ---- server-side events for tests (what the company's other clients and systems cause)

	/** The last bind code sent to that phone number (3.4.8), null if none. */
	public synchronized String bindCode(String mobile) {
		return bindCodes.get(mobile);
	}

	/** Renames a fixed group and tells its members (GROUP/INFO name). */
	public synchronized void renameGroup(String gid, String name) {
		Group g = groups.get(gid);
		g.name = name;
		groupNotice(g, "GROUP/INFO", "name='" + esc(name) + "'");
	}

	/** Sets a fixed group's notice and tells its members (GROUP/INFO public). */
	public synchronized void setGroupNotice(String gid, String notice) {
		Group g = groups.get(gid);
		g.notice = notice;
		groupNotice(g, "GROUP/INFO", "public='" + esc(notice) + "'");
	}

	/** Ends (dissolves) a fixed group and tells its members (GROUP/INFO end). */
	public synchronized void endGroup(String gid) {
		Group g = groups.remove(gid);
		groupNotice(g, "GROUP/INFO", "end='true'");
	}

	/** Adds a member and tells all members (GROUP/JOIN subscribed). */
	public synchronized void addGroupMember(String gid, String accountId, String role) {
		Group g = groups.get(gid);
		Account a = accounts.get(accountId);
		g.roles.put(a.id, role);
		g.opts.put(a.id, OPTS[0]);
		groupNotice(g, "GROUP/JOIN", "action='subscribed' nickjid='" + bare(a) + "' nickname='"
				+ esc(nameOf(a)) + "' role='" + esc(role) + "'");
	}

	/** Removes a member: the member gets the kick IQ, the others GROUP/JOIN unsubscribed. */
	public synchronized void removeGroupMember(String gid, String accountId) {
		Group g = groups.get(gid);
		Account a = accounts.get(accountId);
		g.roles.remove(a.id);
		g.opts.remove(a.id);
		for (XmppConnection c : sessionsOf(a)) {
			c.send("<iq type='set' id='" + packetId() + "' from='" + g.gid + "@group." + D + "' to='"
					+ esc(c.jid) + "'><query xmlns='" + NS + ":im:group' action='remove'><item jid='"
					+ bare(a) + "'/></query></iq>");
		}
		groupNotice(g, "GROUP/JOIN", "action='unsubscribed' nickjid='" + bare(a) + "'");
	}

	/** Another client invites a user to a MUC room (mediated invitation). */
	public synchronized void inviteToRoom(String room, String inviterId, String inviteeId, String reason) {
		String roomJid = room.indexOf('@') < 0 ? room + "@conference." + D : normJid(room);
		invite(roomJid, bare(accounts.get(inviterId)), accounts.get(inviteeId), reason);
	}

	/** The room service itself tells every occupant something (from the bare room address). */
	public synchronized void roomNotice(String room, String text) {
		String roomJid = room + "@conference." + D;
		for (XmppConnection t : rooms.get(roomJid).occupants.values()) {
			t.send(messageXml(roomJid, t.jid, "groupchat", null, "<body>" + esc(text) + "</body>"));
		}
	}

	/** A new mail arrives in the user's mailbox: unread count up, push-mail message. */
	public synchronized void pushMail(String accountId, String sender, String subject) {
		Account a = accounts.get(accountId);
		a.unreadMail++;
		deliver(a, D, null, null, "<subject>" + esc(subject) + "</subject><body>" + esc(subject)
				+ "</body><pushmail xmlns='mail:push' from='" + esc(sender) + "'/>");
	}

	/** The operator opens a user's cloud phone: the SIP credentials the cloud-phone IQs answer with. */
	public synchronized void openCloudPhone(String accountId, String sipUser, String sipPassword) {
		Account a = accounts.get(accountId);
		a.sipUser = sipUser;
		a.sipPassword = sipPassword;
	}

	/** A phone answers an SMS sent through IM. */
	public synchronized void smsReply(String fromNumber, String accountId, String text) {
		deliver(accounts.get(accountId), fromNumber + "@sms." + D, "chat", null,
				"<subject>IM/SMS</subject><body>" + esc(text) + "</body>");
	}

	/** The mobiles of the account's friends (linked by the contact upload, 5.4). */
	public synchronized List<String> friendMobiles(String mobile) {
		List<String> out = new ArrayList<String>();
		for (String id : byMobile(mobile).friends) {
			out.add(accounts.get(id).mobile);
		}
		return out;
	}

	/** Feedback texts received (3.4.9), oldest first. */
	public synchronized List<String> feedback() {
		return new ArrayList<String>(feedback);
	}

	// ---- stream

	synchronized void streamOpened(XmppConnection c, String to) {
		StringBuilder b = new StringBuilder();
		b.append("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='")
				.append(D).append("' id='").append(packetId()).append("' version='1.0'>");
		b.append("<stream:features>");
		if (c.account == null) {
			b.append("<mechanisms xmlns='").append(SASL).append("'><mechanism>PLAIN</mechanism></mechanisms>");
		} else {
			b.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>")
					.append("<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
		}
		b.append("</stream:features>");
		c.send(b.toString());
	}

	/** One top-level element of a stream; true when SASL succeeded (the stream restarts). */
	synchronized boolean handle(XmppConnection c, XmppElement e) {
		if (!connections.contains(c)) {
			return false;
		}
		if (e.name.equals("auth") && e.ns.equals(SASL)) {
			return auth(c, e);
		}
		if (c.account == null) {
			c.send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
			c.close();
			return false;
		}
		if (e.name.equals("iq")) {
			iq(c, e);
		} else if (!c.isBound()) {
			return false;
		} else if (e.name.equals("presence")) {
			presence(c, e);
		} else if (e.name.equals("message")) {
			message(c, e);
		}
		return false;
	}

	private boolean auth(XmppConnection c, XmppElement e) {
		Account a = null;
		String[] parts = null;
		if ("PLAIN".equals(e.attr("mechanism")) && c.account == null) {
			try {
				byte[] raw = java.util.Base64.getDecoder().decode(e.text().trim());
				parts = new String(raw, "UTF-8").split("\u0000", -1);
			} catch (Exception ex) {
				parts = null;
			}
		}
		if (parts != null && parts.length == 3) {
			a = find(parts[1]);
			if (a != null && !a.password.equals(parts[2])) {
				a = null;
			}
		}
		if (a == null) {
			c.send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			return false;
		}
		c.account = a;
		c.send("<success xmlns='" + SASL + "'/>");
		return true;
	}

	synchronized void closed(XmppConnection c) {
		connections.remove(c);
		if (sessions.remove(c)) {
			leaveRooms(c);
			if (c.available) {
				c.available = false;
				broadcast(c, "<presence type='unavailable' from='" + esc(c.jid) + "'");
			}
		}
	}

	// ---- IQ

	private void iq(XmppConnection c, XmppElement iq) {
		String type = iq.attr("type");
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		String id = iq.attr("id");
		XmppElement q = iq.first();
		String to = normJid(iq.attr("to"));
		String from = to == null ? D : to;
		if (q == null) {
			error(c, id, from, "bad-request");
			return;
		}
		String ns = q.ns;
		if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
			bind(c, id, q);
			return;
		}
		if (ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
			result(c, id, from, null);
			return;
		}
		if (!c.isBound()) {
			error(c, id, from, "not-authorized");
			return;
		}
		Account a = c.account;
		if (ns.equals("jabber:iq:roster")) {
			if ("get".equals(type)) {
				result(c, id, null, rosterXml(a));
			} else {
				error(c, id, null, "not-allowed");
			}
		} else if (ns.equals("vcard-temp")) {
			vcard(c, id, type, to, q);
		} else if (ns.equals("urn:xmpp:ping")) {
			result(c, id, from, null);
		} else if (ns.equals(NS + ":saas:para")) {
			StringBuilder b = new StringBuilder();
			b.append("<query xmlns='").append(NS).append(":saas:para'><company>").append(esc(companyName))
					.append("</company><Domaintype>").append(domainType).append("</Domaintype>");
			for (String[] item : companyItems) {
				b.append("<Item name='").append(esc(item[0])).append("' apptype='").append(esc(item[1]))
						.append("' url='").append(esc(item[2])).append("'/>");
			}
			result(c, id, from, b.append("</query>").toString());
		} else if (ns.equals(NS + "im:mail:para")) {
			String user = q.childText("User");
			result(c, id, from, "<query xmlns='" + NS + "im:mail:para'><User>"
					+ esc(user == null ? a.id : user) + "</User><UnReadMailNum>" + a.unreadMail
					+ "</UnReadMailNum></query>");
		} else if (ns.equals(NS + "im:session:para")) {
			String key = randomHex(16);
			String bindId = randomDigits(8);
			sessionKeys.put(key, a.id);
			XmppElement session = q.child("Session");
			log("session key for " + a.id + " ("
					+ (session == null ? "" : session.childText("AppType")) + ")");
			result(c, id, from, "<query xmlns='" + NS + "im:session:para'><SessionKey>" + key
					+ "</SessionKey><BindId>" + bindId + "</BindId></query>");
		} else if (ns.equals(NS + ":im:group")) {
			group(c, id, to, q);
		} else if (ns.equals(NS + ":group:mobilerecvset")) {
			String recv = q.childText("recvset");
			a.groupRecv = !"0".equals(recv == null ? "" : recv.trim());
			result(c, id, from, null);
		} else if (ns.equals(NS + ":get:presence")) {
			result(c, id, from, null);
			String users = q.childText("users");
			for (String local : (users == null ? "" : users).split(",")) {
				Account u = find(local.trim());
				if (u != null && (u == a || inRoster(a, u))) {
					sendPresenceOf(u, c);
				}
			}
		} else if (ns.equals(NS + ":update:account")) {
			XmppElement info = q.child("account_info");
			if (info == null) {
				error(c, id, from, "bad-request");
				return;
			}
			String passwd = info.childText("passwd");
			if (passwd != null && passwd.length() > 0) {
				a.password = passwd;
			}
			String pcloud = info.childText("pcloud");
			if (pcloud != null && pcloud.length() > 0) {
				a.pcloud = pcloud;
			}
			result(c, id, from, null);
			String nick = info.childText("nick");
			if (nick != null && nick.trim().length() > 0) {
				rename(a, nick.trim());
			}
		} else if (ns.equals(NS + ":bind:account") || ns.equals(NS + ":unbind:account")) {
			String failure = bindAccount(a, ns.equals(NS + ":bind:account"), q.child("account"));
			if (failure == null) {
				result(c, id, from, null);
			} else {
				error(c, id, from, failure);
			}
		} else if (ns.equals(NS + ":getverifycode:para")) {
			String mobile = q.childText("mobile");
			if (mobile == null || mobile.trim().length() == 0) {
				error(c, id, from, "bad-request");
				return;
			}
			String code = randomDigits(6);
			bindCodes.put(mobile.trim(), code);
			log("SMS to " + mobile.trim() + ": bind code " + code);
			result(c, id, from, null);
		} else if (ns.equals(NS + ":im:feedback")) {
			String content = q.childText("content");
			feedback.add(a.id + ": " + (content == null ? "" : content));
			log("feedback from " + a.id + ": " + content);
			result(c, id, from, null);
		} else if (ns.equals(NS + ":im:sms")) {
			String user = q.childText("userid");
			result(c, id, from, "<query xmlns='" + NS + ":im:sms'><userid>"
					+ esc(user == null ? a.id : user) + "</userid><balance>" + money(a.smsBalance)
					+ "</balance></query>");
		} else if (ns.equals(NS + ":im:95040")) {
			result(c, id, from, "<query xmlns='" + NS + ":im:95040'><authid>" + esc(a.sipUser)
					+ "</authid><pwd>" + esc(a.sipPassword) + "</pwd><international-code>"
					+ (a.international && a.sipUser.length() > 0 ? "00" : "")
					+ "</international-code><type>" + (a.sipUser.length() > 0 ? "1" : "0")
					+ "</type><balance>" + money(a.sipBalance) + "</balance><sms-code type='sms' number='"
					+ esc(a.smsNumber) + "'/></query>");
		} else if (ns.equals(NS + ":add:contact")) {
			contacts(c, id, from, q);
		} else if (ns.equals(NS + ":cloudpolicy:para")) {
			String number = q.childText("callnumber");
			String policy = q.childText("callpolicy");
			if (number != null && policy != null) {
				a.callNumber = number.trim();
				a.callPolicy = policy.trim();
			}
			result(c, id, from, "<query xmlns='" + NS + ":cloudpolicy:para'><smsofflinepolicy>0</smsofflinepolicy><callnumber>"
					+ esc(a.callNumber) + "</callnumber><callpolicy>" + esc(a.callPolicy)
					+ "</callpolicy></query>");
		} else {
			error(c, id, from, "service-unavailable");
		}
	}

	private void bind(XmppConnection c, String id, XmppElement q) {
		if (c.isBound()) {
			error(c, id, null, "not-allowed");
			return;
		}
		String resource = q.childText("resource");
		if (resource == null || resource.trim().length() == 0) {
			resource = "r" + packetId();
		}
		c.resource = resource.trim();
		c.jid = bare(c.account) + "/" + c.resource;
		for (XmppConnection old : new ArrayList<XmppConnection>(sessions)) {
			if (old.jid.equals(c.jid)) {
				old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
				closed(old);
				old.close();
			}
		}
		sessions.add(c);
		c.send("<iq type='result' id='" + esc(id) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
				+ esc(c.jid) + "</jid></bind></iq>");
	}

	private void result(XmppConnection c, String id, String from, String child) {
		StringBuilder b = new StringBuilder("<iq type='result'");
		if (id != null) {
			b.append(" id='").append(esc(id)).append('\'');
		}
		if (from != null) {
			b.append(" from='").append(esc(from)).append('\'');
		}
		if (c.jid != null) {
			b.append(" to='").append(esc(c.jid)).append('\'');
		}
		if (child == null) {
			b.append("/>");
		} else {
			b.append('>').append(child).append("</iq>");
		}
		c.send(b.toString());
	}

	private void error(XmppConnection c, String id, String from, String condition) {
		StringBuilder b = new StringBuilder("<iq type='error'");
		if (id != null) {
			b.append(" id='").append(esc(id)).append('\'');
		}
		if (from != null) {
			b.append(" from='").append(esc(from)).append('\'');
		}
		if (c.jid != null) {
			b.append(" to='").append(esc(c.jid)).append('\'');
		}
		String type = condition.equals("service-unavailable") || condition.equals("item-not-found") ? "cancel"
				: condition.equals("not-authorized") ? "auth" : "modify";
		b.append("><error type='").append(type).append("'><").append(condition).append(" xmlns='")
				.append(STANZAS).append("'/></error></iq>");
		c.send(b.toString());
	}

	// ---- roster

	private boolean inRoster(Account viewer, Account a) {
		if (viewer == a) {
			return false;
		}
		return (viewer.department != null && a.department != null) || viewer.friends.contains(a.id);
	}

	private String rosterItems(Account viewer) {
		StringBuilder b = new StringBuilder();
		for (Account a : accounts.values()) {
			if (inRoster(viewer, a)) {
				b.append(rosterItem(viewer, a));
			}
		}
		return b.toString();
	}

	private String rosterItem(Account viewer, Account a) {
		StringBuilder b = new StringBuilder();
		b.append("<item jid='").append(bare(a)).append("' name='").append(esc(nameOf(a)))
				.append("' subscription='both' mobile='").append(esc(a.mobile)).append("' telephone='")
				.append(esc(a.telephone)).append("' itemtop='").append(a.itemtop).append('\'');
		if (viewer.department != null && a.department != null) {
			b.append("><group>").append(esc(ORG_ROOT + "::" + a.department)).append("</group></item>");
		} else {
			b.append("/>");
		}
		return b.toString();
	}

	private String rosterVersion(Account viewer) {
		return Integer.toHexString(rosterItems(viewer).hashCode());
	}

	private String rosterXml(Account viewer) {
		String items = rosterItems(viewer);
		return "<query xmlns='jabber:iq:roster' ver='" + Integer.toHexString(items.hashCode()) + "'>" + items
				+ "</query>";
	}

	/** A name change: roster pushes, GROUP/USER notifications. */
	private void rename(Account a, String name) {
		if (name.equals(a.name)) {
			return;
		}
		a.name = name;
		for (XmppConnection c : new ArrayList<XmppConnection>(sessions)) {
			if (inRoster(c.account, a)) {
				c.send("<iq type='set' id='" + packetId() + "' to='" + esc(c.jid)
						+ "'><query xmlns='jabber:iq:roster' ver='" + rosterVersion(c.account) + "'>"
						+ rosterItem(c.account, a) + "</query></iq>");
			}
		}
		for (Group g : groups.values()) {
			if (g.roles.containsKey(a.id)) {
				groupNotice(g, "GROUP/USER", "nickjid='" + bare(a) + "' nickname='" + esc(name) + "'");
			}
		}
	}

	// ---- vCard

	private void vcard(XmppConnection c, String id, String type, String to, XmppElement q) {
		Account a = c.account;
		if ("set".equals(type)) {
			Account target = to == null || to.equals(D) ? a : find(localOf(to));
			if (target != a) {
				error(c, id, to, "forbidden");
				return;
			}
			result(c, id, to, null);
			setVCard(a, q);
			return;
		}
		Account target = to == null || to.equals(D) ? a : find(localOf(to));
		if (target == null || !(localOf(to) == null || domainOf(to).equals(D))) {
			error(c, id, to, "item-not-found");
			return;
		}
		String known = q.childText("PICVER");
		boolean photo = known == null || !known.trim().equals(String.valueOf(target.picver));
		StringBuilder b = new StringBuilder("<vCard xmlns='vcard-temp'>");
		if (target.name.length() > 0) {
			b.append("<NICKNAME>").append(esc(target.name)).append("</NICKNAME>");
		}
		if (target.vEmail.length() > 0) {
			b.append("<EMAIL><WORK/><INTERNET/><USERID>").append(esc(target.vEmail)).append("</USERID></EMAIL>");
		}
		b.append("<ORG><ORGNAME>").append(esc(companyName)).append("</ORGNAME><ORGUNIT>")
				.append(esc(target.orgUnit)).append("</ORGUNIT></ORG>");
		if (target.title.length() > 0) {
			b.append("<TITLE>").append(esc(target.title)).append("</TITLE>");
		}
		if (target.voice.length() > 0) {
			b.append("<TEL><WORK/><VOICE/><NUMBER>").append(esc(target.voice)).append("</NUMBER></TEL>");
		}
		if (target.cell.length() > 0) {
			b.append("<TEL><WORK/><CELL/><NUMBER>").append(esc(target.cell)).append("</NUMBER></TEL>");
		}
		if (photo && target.photo.length() > 0) {
			b.append("<PHOTO><TYPE>").append(esc(target.photoType)).append("</TYPE><BINVAL>")
					.append(esc(target.photo)).append("</BINVAL></PHOTO>");
		}
		if (target.desc.length() > 0) {
			b.append("<DESC>").append(esc(target.desc)).append("</DESC>");
		}
		b.append("<PICVER>").append(target.picver).append("</PICVER>");
		b.append("<pcloud>").append(esc(target.pcloud)).append("</pcloud>");
		if (target.bindEmail) {
			b.append("<acctEmail>").append(esc(target.email)).append("</acctEmail>");
		}
		if (target.bindPhone) {
			b.append("<mobile>").append(esc(target.mobile)).append("</mobile>");
		}
		result(c, id, bare(target), b.append("</vCard>").toString());
	}

	private void setVCard(Account a, XmppElement card) {
		XmppElement email = card.child("EMAIL");
		a.vEmail = email == null || email.childText("USERID") == null ? "" : email.childText("USERID").trim();
		XmppElement org = card.child("ORG");
		a.orgUnit = org == null || org.childText("ORGUNIT") == null ? "" : org.childText("ORGUNIT");
		a.title = text(card.childText("TITLE"));
		a.desc = text(card.childText("DESC"));
		a.voice = "";
		a.cell = "";
		for (XmppElement tel : card.children) {
			if (tel.name.equals("TEL")) {
				if (tel.child("CELL") != null) {
					a.cell = text(tel.childText("NUMBER")).trim();
				} else if (tel.child("VOICE") != null) {
					a.voice = text(tel.childText("NUMBER")).trim();
				}
			}
		}
		XmppElement photo = card.child("PHOTO");
		String binval = photo == null ? "" : text(photo.childText("BINVAL")).replaceAll("\\s", "");
		if (!binval.equals(a.photo)) {
			a.photo = binval;
			a.picver++;
		}
		if (photo != null && photo.childText("TYPE") != null) {
			a.photoType = photo.childText("TYPE").trim();
		}
		String nick = card.childText("NICKNAME");
		if (nick != null && nick.trim().length() > 0) {
			rename(a, nick.trim());
		}
	}

	// ---- fixed groups

	private void group(XmppConnection c, String id, String to, XmppElement q) {
		Account a = c.account;
		String action = q.attr("action");
		String from = to == null ? "group." + D : to;
		if ("list".equals(action)) {
			StringBuilder b = new StringBuilder("<query xmlns='" + NS + ":im:group' action='list'>");
			for (Group g : groups.values()) {
				if (!g.roles.containsKey(a.id)) {
					continue;
				}
				b.append("<group name='").append(esc(g.name)).append("' groupid='").append(esc(g.gid)).append("'>");
				for (Map.Entry<String, String> m : g.roles.entrySet()) {
					Account member = accounts.get(m.getKey());
					b.append("<item jid='").append(bare(member)).append("' nick='").append(esc(nameOf(member)))
							.append("' role='").append(esc(m.getValue()))
							.append("'><field var='groupuser#recvset'><value>").append(g.opts.get(member.id))
							.append("</value></field></item>");
				}
				b.append("</group>");
			}
			result(c, id, from, b.append("</query>").toString());
			return;
		}
		Group g = to == null ? null : groups.get(localOf(to));
		if (g == null || !domainOf(to).equals("group." + D)) {
			error(c, id, from, "item-not-found");
			return;
		}
		if (!g.roles.containsKey(a.id)) {
			error(c, id, from, "forbidden");
			return;
		}
		if ("configuration".equals(action)) {
			result(c, id, g.gid + "@group." + D, "<query xmlns='" + NS + ":im:group' action='configuration'>"
					+ "<field var='group#name'><value>" + esc(g.name) + "</value></field>"
					+ "<field var='group#public'><value>" + esc(g.notice) + "</value></field></query>");
		} else if ("user".equals(action) && "modify".equals(q.attr("operate"))) {
			XmppElement x = q.child("x");
			XmppElement item = x == null ? null : x.child("item");
			String opt = null;
			if (item != null) {
				for (XmppElement field : item.children) {
					if ("groupuser#recvset".equals(field.attr("var"))) {
						opt = text(field.childText("value")).trim();
					}
				}
			}
			if (opt == null || !java.util.Arrays.asList(OPTS).contains(opt)) {
				error(c, id, from, "bad-request");
				return;
			}
			g.opts.put(a.id, opt);
			result(c, id, from, null);
		} else {
			error(c, id, from, "feature-not-implemented");
		}
	}

	/** A notification from the bare group JID to every member. */
	private void groupNotice(Group g, String subject, String attributes) {
		for (String member : g.roles.keySet()) {
			deliver(accounts.get(member), g.gid + "@group." + D, null, null, "<subject>" + subject
					+ "</subject><groupinfo xmlns='group:info' " + attributes + "/>");
		}
	}

	// ---- account binding and contacts

	/** null on success, else the error condition. */
	private String bindAccount(Account a, boolean bind, XmppElement account) {
		if (account == null) {
			return "bad-request";
		}
		String type = text(account.attr("type"));
		String value = account.text().trim();
		if (type.equals("mobile")) {
			if (!bind) {
				if (!a.bindPhone || !value.equals(a.mobile)) {
					return "item-not-found";
				}
				a.bindPhone = false;
				return null;
			}
			String code = bindCodes.get(value);
			if (code == null || !code.equals(account.attr("code"))) {
				return "not-authorized";
			}
			Account other = byMobile(value);
			if (other != null && other != a) {
				return "conflict";
			}
			bindCodes.remove(value);
			a.mobile = value;
			a.bindPhone = true;
			return null;
		} else if (type.equals("email")) {
			String box = value.toLowerCase(Locale.US).replace('#', '@');
			if (!bind) {
				if (!a.bindEmail || !box.equals(a.email.replace('#', '@'))) {
					return "item-not-found";
				}
				a.bindEmail = false;
				return null;
			}
			String password = mailboxes.get(box);
			if (password == null || !password.equals(account.attr("passwd"))) {
				return "not-authorized";
			}
			Account other = find(box.replace('@', '#'));
			if (other != null && other != a) {
				return "conflict";
			}
			a.email = box.replace('@', '#');
			a.bindEmail = true;
			return null;
		}
		return "bad-request";
	}

	private void contacts(XmppConnection c, String id, String from, XmppElement q) {
		Account a = c.account;
		XmppElement list = q.child("mobilelist");
		StringBuilder b = new StringBuilder("<query xmlns='" + NS + ":add:contact'><mobilelist>");
		for (XmppElement m : list == null ? new ArrayList<XmppElement>() : list.children) {
			String number = m.text().trim();
			if (!m.name.equals("mobile") || number.length() == 0) {
				continue;
			}
			Account match = byMobile(number);
			b.append("<mobile nick='").append(esc(text(m.attr("nick")))).append('\'');
			if (match != null && match != a) {
				a.friends.add(match.id);
				b.append(" jid='").append(bare(match)).append('\'');
			}
			b.append('>').append(esc(number)).append("</mobile>");
		}
		result(c, id, from, b.append("</mobilelist></query>").toString());
	}

	// ---- presence

	private void presence(XmppConnection c, XmppElement p) {
		String to = normJid(p.attr("to"));
		String type = p.attr("type");
		if (to != null && domainOf(to).equals("conference." + D)) {
			roomPresence(c, to, p);
			return;
		}
		if (to != null) {
			return; // subscriptions and directed presence: not answered
		}
		if ("unavailable".equals(type)) {
			leaveRooms(c);
			if (c.available) {
				c.available = false;
				broadcast(c, "<presence type='unavailable' from='" + esc(c.jid) + "'");
			}
			return;
		}
		if (type != null) {
			return;
		}
		String status = p.childText("status");
		if (status != null) {
			c.status = status;
			c.show = p.childText("show");
		}
		if (p.childText("sign") != null) {
			c.sign = p.childText("sign");
		}
		if (p.childText("priority") != null) {
			c.priority = p.childText("priority").trim();
		}
		boolean first = !c.available;
		c.available = true;
		broadcast(c, presenceHead(c));
		if (first) {
			for (XmppConnection other : new ArrayList<XmppConnection>(sessions)) {
				if (other != c && other.available
						&& (other.account == c.account || inRoster(c.account, other.account))) {
					c.send(presenceHead(other) + " to='" + esc(c.jid) + "'>" + presenceBody(other) + "</presence>");
				}
			}
			List<String> stored = new ArrayList<String>(c.account.offline);
			c.account.offline.clear();
			for (String message : stored) {
				c.send(message);
			}
		}
	}

	private String presenceHead(XmppConnection c) {
		return "<presence from='" + esc(c.jid) + "'";
	}

	private String presenceBody(XmppConnection c) {
		StringBuilder b = new StringBuilder();
		if (c.show != null && c.show.length() > 0) {
			b.append("<show>").append(esc(c.show)).append("</show>");
		}
		b.append("<status>").append(esc(c.status == null ? "Online" : c.status)).append("</status>");
		b.append("<priority>").append(esc(c.priority == null ? "0" : c.priority)).append("</priority>");
		String sign = c.sign != null ? c.sign : c.account.desc;
		if (sign != null && sign.length() > 0) {
			b.append("<sign>").append(esc(sign)).append("</sign>");
		}
		return b.toString();
	}

	/**
	 * Sends c's presence (head = "<presence ... from=..." without '>') to every available session
	 * that has c's account in its roster, and to the account's other sessions.
	 */
	private void broadcast(XmppConnection c, String head) {
		boolean unavailable = head.contains("type='unavailable'");
		for (XmppConnection other : new ArrayList<XmppConnection>(sessions)) {
			if (other != c && other.available
					&& (other.account == c.account || inRoster(other.account, c.account))) {
				other.send(head + " to='" + esc(other.jid) + "'" + (unavailable ? "/>" : ">" + presenceBody(c)
						+ "</presence>"));
			}
		}
	}

	/** The current presence of each session of u to c (unavailable from the bare JID if none). */
	private void sendPresenceOf(Account u, XmppConnection c) {
		boolean any = false;
		for (XmppConnection s : sessions) {
			if (s.account == u && s.available && s != c) {
				any = true;
				c.send(presenceHead(s) + " to='" + esc(c.jid) + "'>" + presenceBody(s) + "</presence>");
			}
		}
		if (!any && u != c.account) {
			c.send("<presence type='unavailable' from='" + bare(u) + "' to='" + esc(c.jid) + "'/>");
		}
	}

	// ---- MUC rooms (conference.D)

	private void roomPresence(XmppConnection c, String to, XmppElement p) {
		String roomJid = bareOf(to);
		String nick = resourceOf(to);
		Room room = rooms.get(roomJid);
		if ("unavailable".equals(p.attr("type"))) {
			leaveRoom(c, roomJid);
			return;
		}
		if (p.attr("type") != null) {
			return;
		}
		if (nick == null || nick.length() == 0) {
			c.send("<presence type='error' from='" + esc(roomJid) + "' to='" + esc(c.jid)
					+ "'><error type='modify' code='400'><jid-malformed xmlns='" + STANZAS
					+ "'/></error></presence>");
			return;
		}
		String oldNick = c.rooms.get(roomJid);
		if (oldNick != null && !oldNick.equals(nick)) {
			leaveRoom(c, roomJid);
			room = rooms.get(roomJid);
		}
		if (room != null && room.occupants.containsKey(nick) && room.occupants.get(nick) != c) {
			c.send("<presence type='error' from='" + esc(to) + "' to='" + esc(c.jid)
					+ "'><x xmlns='http://jabber.org/protocol/muc'/><error type='cancel' code='409'><conflict xmlns='"
					+ STANZAS + "'/></error></presence>");
			return;
		}
		String status = p.childText("status");
		String show = p.childText("show");
		if (room == null) {
			room = new Room();
			rooms.put(roomJid, room);
		}
		boolean joining = !room.occupants.containsKey(nick);
		if (joining) {
			boolean firstOne = room.occupants.isEmpty();
			room.affiliations.put(nick, firstOne ? "owner" : "member");
			room.roles.put(nick, firstOne ? "moderator" : "participant");
			for (Map.Entry<String, XmppConnection> o : room.occupants.entrySet()) {
				c.send(occupantPresence(room, roomJid, o.getKey(), c, null, null, false));
			}
			room.occupants.put(nick, c);
			c.rooms.put(roomJid, nick);
		}
		for (Map.Entry<String, XmppConnection> o : room.occupants.entrySet()) {
			XmppConnection target = o.getValue();
			target.send(occupantPresence(room, roomJid, nick, target, status, show, target == c));
		}
	}

	private String occupantPresence(Room room, String roomJid, String nick, XmppConnection to,
			String status, String show, boolean self) {
		XmppConnection occupant = room.occupants.get(nick);
		StringBuilder b = new StringBuilder();
		b.append("<presence from='").append(esc(roomJid + "/" + nick)).append("' to='").append(esc(to.jid))
				.append("'>");
		if (show != null) {
			b.append("<show>").append(esc(show)).append("</show>");
		}
		if (status != null) {
			b.append("<status>").append(esc(status)).append("</status>");
		}
		b.append("<x xmlns='").append(MUC_USER).append("'><item affiliation='")
				.append(room.affiliations.get(nick)).append("' role='").append(room.roles.get(nick))
				.append("' jid='").append(esc(occupant == null ? "" : occupant.jid)).append("'/>");
		if (self) {
			b.append("<status code='110'/>");
		}
		return b.append("</x></presence>").toString();
	}

	private void leaveRoom(XmppConnection c, String roomJid) {
		String nick = c.rooms.remove(roomJid);
		Room room = rooms.get(roomJid);
		if (nick == null || room == null) {
			return;
		}
		for (XmppConnection target : room.occupants.values()) {
			target.send("<presence type='unavailable' from='" + esc(roomJid + "/" + nick) + "' to='"
					+ esc(target.jid) + "'><x xmlns='" + MUC_USER + "'><item affiliation='"
					+ room.affiliations.get(nick) + "' role='none' jid='" + esc(c.jid) + "'/>"
					+ (target == c ? "<status code='110'/>" : "") + "</x></presence>");
		}
		room.occupants.remove(nick);
		room.affiliations.remove(nick);
		room.roles.remove(nick);
		if (room.occupants.isEmpty()) {
			rooms.remove(roomJid);
		}
	}

	private void leaveRooms(XmppConnection c) {
		for (String roomJid : new ArrayList<String>(c.rooms.keySet())) {
			leaveRoom(c, roomJid);
		}
	}

	private void invite(String roomJid, String inviter, Account invitee, String reason) {
		if (invitee == null) {
			return;
		}
		String xml = "<x xmlns='" + MUC_USER + "'><invite from='" + esc(inviter) + "'>"
				+ (reason == null ? "" : "<reason>" + esc(reason) + "</reason>") + "</invite></x>";
		for (XmppConnection s : sessionsOf(invitee)) {
			s.send("<message from='" + esc(roomJid) + "' to='" + esc(s.jid) + "'>" + xml + "</message>");
		}
	}

	private void roomMessage(XmppConnection c, String to, XmppElement m) {
		String roomJid = bareOf(to);
		Room room = rooms.get(roomJid);
		XmppElement x = m.child("x", MUC_USER);
		if (x != null && x.child("invite") != null) {
			for (XmppElement inv : x.children) {
				if (inv.name.equals("invite") && inv.attr("to") != null) {
					invite(roomJid, bareOf(c.jid), find(localOf(normJid(inv.attr("to")))), inv.childText("reason"));
				}
			}
			return;
		}
		String nick = c.rooms.get(roomJid);
		if (room == null || nick == null) {
			c.send("<message type='error' from='" + esc(to) + "' to='" + esc(c.jid)
					+ "'><error type='modify' code='406'><not-acceptable xmlns='" + STANZAS
					+ "'/></error></message>");
			return;
		}
		String inner = copyChildren(m);
		String target = resourceOf(to);
		if (target != null) {
			XmppConnection t = room.occupants.get(target);
			if (t != null) {
				t.send(messageXml(roomJid + "/" + nick, t.jid, m.attr("type"), m.attr("id"), inner));
			}
			return;
		}
		for (XmppConnection t : room.occupants.values()) {
			if (t != c) {
				t.send(messageXml(roomJid + "/" + nick, t.jid, "groupchat", m.attr("id"), inner));
			}
		}
	}

	// ---- messages

	private void message(XmppConnection c, XmppElement m) {
		String type = m.attr("type");
		if ("error".equals(type)) {
			return;
		}
		String to = normJid(m.attr("to"));
		if (to == null) {
			return;
		}
		String domain = domainOf(to);
		String local = localOf(to);
		if (m.child("dst-mobilelist") != null) {
			sms(c, text(m.childText("dst-mobilelist")), m.childText("body"));
		} else if (domain.equals("sms." + D)) {
			if (local != null) {
				sms(c, local, m.childText("body"));
			}
		} else if (domain.equals("group." + D)) {
			groupMessage(c, local, m);
		} else if (domain.equals("conference." + D)) {
			roomMessage(c, to, m);
		} else if (domain.equals(D) && local != null) {
			Account a = find(local);
			if (a == null) {
				log("message to unknown " + to + " dropped");
				return;
			}
			deliver(a, c.jid, type, m.attr("id"), copyChildren(m));
		}
	}

	private void groupMessage(XmppConnection c, String gid, XmppElement m) {
		Group g = gid == null ? null : groups.get(gid);
		if (g == null || !g.roles.containsKey(c.account.id)) {
			c.send("<message type='error' from='" + esc(gid + "@group." + D) + "' to='" + esc(c.jid)
					+ "'><error type='cancel' code='403'><forbidden xmlns='" + STANZAS
					+ "'/></error></message>");
			return;
		}
		String from = g.gid + "@group." + D + "/" + nameOf(c.account) + "::" + c.account.id;
		String inner = copyChildren(m);
		for (Map.Entry<String, String> member : g.opts.entrySet()) {
			Account a = accounts.get(member.getKey());
			if (a != c.account && a.groupRecv && !OPTS[2].equals(member.getValue())) {
				deliver(a, from, "groupchat", m.attr("id"), inner);
			}
		}
	}

	/** SMS through IM: charge, "send" (log), then the ack or failure report from sms.D. */
	private void sms(XmppConnection c, String numbers, String body) {
		Account a = c.account;
		List<String> list = new ArrayList<String>();
		for (String n : numbers.split(";")) {
			if (n.trim().length() > 0) {
				list.add(n.trim());
			}
		}
		double cost = SMS_PRICE * list.size();
		String reply;
		if (list.isEmpty() || body == null || body.length() == 0) {
			reply = "<subject>IM/SMSREPORT</subject><body>no recipient or text</body>";
		} else if (a.smsBalance + 1e-9 < cost) {
			reply = "<subject>IM/SMSREPORT</subject><body>balance too low</body>";
		} else {
			a.smsBalance = Math.round((a.smsBalance - cost) * 100) / 100.0;
			for (String n : list) {
				log("SMS from " + a.smsNumber + " to " + n + ": " + body);
			}
			reply = "<subject>IM/SMS</subject><body> </body>";
		}
		c.send(messageXml("sms." + D, c.jid, null, null, reply));
	}

	/**
	 * To every available session of the account; stored with a date when there is none.
	 */
	private void deliver(Account a, String from, String type, String id, String inner) {
		boolean sent = false;
		for (XmppConnection s : sessionsOf(a)) {
			if (s.available) {
				s.send(messageXml(from, s.jid, type, id, inner));
				sent = true;
			}
		}
		if (!sent) {
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			a.offline.add(messageXml(from, bare(a), type, id, inner + "<date>" + date + "</date>"));
		}
	}

	private static String messageXml(String from, String to, String type, String id, String inner) {
		StringBuilder b = new StringBuilder("<message");
		if (id != null) {
			b.append(" id='").append(esc(id)).append('\'');
		}
		b.append(" from='").append(esc(from)).append("' to='").append(esc(to)).append('\'');
		if (type != null) {
			b.append(" type='").append(esc(type)).append('\'');
		}
		return b.append('>').append(inner).append("</message>").toString();
	}

	private static String copyChildren(XmppElement m) {
		StringBuilder b = new StringBuilder();
		for (XmppElement child : m.children) {
			if (!child.name.equals("date")) {
				b.append(child.toXML("jabber:client"));
			}
		}
		return b.toString();
	}

	// ---- lookups and helpers

	private List<XmppConnection> sessionsOf(Account a) {
		List<XmppConnection> list = new ArrayList<XmppConnection>();
		for (XmppConnection s : sessions) {
			if (s.account == a) {
				list.add(s);
			}
		}
		return list;
	}

	private Account byMobile(String mobile) {
		for (Account a : accounts.values()) {
			if (a.bindPhone && a.mobile.equals(mobile)) {
				return a;
			}
		}
		return null;
	}

	/** An account by id, bound mobile or bound e-mail-style id (either '#' or '@' form). */
	Account find(String login) {
		if (login == null) {
			return null;
		}
		String name = login.trim().toLowerCase(Locale.US);
		int at = name.lastIndexOf('@');
		if (at >= 0 && isD(name.substring(at + 1))) {
			name = name.substring(0, at);
		}
		name = name.replace('@', '#');
		Account a = accounts.get(name);
		if (a != null) {
			return a;
		}
		for (Account b : accounts.values()) {
			if ((b.bindPhone && b.mobile.equals(name)) || (b.bindEmail && name.equals(b.email))) {
				return b;
			}
		}
		return null;
	}

	private static boolean isD(String domain) {
		for (String s : SPELLINGS) {
			if (s.equals(domain)) {
				return true;
			}
		}
		return false;
	}

	static String normDomain(String domain) {
		String d = domain.toLowerCase(Locale.US);
		if (isD(d)) {
			return D;
		}
		if (d.equals("sms.conference.example")) {
			return "sms." + D;
		}
		for (String sub : SUBDOMAINS) {
			if (d.startsWith(sub) && isD(d.substring(sub.length()))) {
				return sub + D;
			}
		}
		return d;
	}

	/** The JID with its domain written as D (or a sub-domain of D); null stays null. */
	static String normJid(String jid) {
		if (jid == null || jid.length() == 0) {
			return null;
		}
		String resource = null;
		int slash = jid.indexOf('/');
		if (slash >= 0) {
			resource = jid.substring(slash + 1);
			jid = jid.substring(0, slash);
		}
		String local = null;
		int at = jid.indexOf('@');
		if (at >= 0) {
			local = jid.substring(0, at);
			jid = jid.substring(at + 1);
		}
		return (local == null ? "" : local + "@") + normDomain(jid) + (resource == null ? "" : "/" + resource);
	}

	static String bareOf(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String resourceOf(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	static String localOf(String jid) {
		if (jid == null) {
			return null;
		}
		String bare = bareOf(jid);
		int at = bare.indexOf('@');
		return at < 0 ? null : bare.substring(0, at);
	}

	static String domainOf(String jid) {
		String bare = bareOf(jid);
		return bare.substring(bare.indexOf('@') + 1);
	}

	static String bare(Account a) {
		return a.id + "@" + D;
	}

	static String nameOf(Account a) {
		return a.name == null || a.name.length() == 0 ? a.mobile : a.name;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private static String money(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	static String esc(String s) {
		return XmppElement.esc(s);
	}

	private String packetId() {
		return "s" + (++nextPacket);
	}

	private String randomHex(int bytes) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			b.append(String.format("%02x", random.nextInt(256)));
		}
		return b.toString();
	}

	private String randomDigits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private static void log(String text) {
		System.out.println("[xmpp stand-in] " + text);
	}
}
