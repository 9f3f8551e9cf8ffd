/*
 * Stand-in for the phone-conference API (comference/net/IFUtils.java, PROTOCOL.md §5.4), served by the HTTP
 * stand-in at http://meeting.example/meeting/api (the APP_PHONEMEETING url of the XMPP stand-in's company
 * parameters). All requests are GET with msgId:
 * 1116 login (userName, sessionKey checked against the keys the XMPP stand-in issued) -> {"sessionId":"S"};
 * 1101/1111 launch (content {hostPhone:"N0",contacts:["N0",...]}) -> {"msgId","result":"0"};
 * 1301 poll (lastActive) -> the conference with its members, or "conference":"-1" once finished;
 * 1102 finish -> {"result":"0"}.
 * After a launch the conference is launching (status 2) with every member being dialled (call 3); each poll
 * answers the current state and then moves it on: after the first poll it is started (status 1) with the host
 * joined (call 1), after each later poll the next member joins. Finish leaves everyone (call 0), and the polls
 * answer "conference":"-1". lastActive counts the changes; update is 1 when it differs from the one sent.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConferenceApi {
	private final XmppServer xmpp;
	/** session id -> local part of the user who logged in */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** session id -> its conference (the latest launched) */
	private final Map<String, Conference> conferences = new HashMap<String, Conference>();

	private static class Conference {
		String status = "2";
		String hostNum;
		final List<String> phones = new ArrayList<String>();
		final List<String> calls = new ArrayList<String>();
		int version = 1;
		boolean ended;
	}

	public ConferenceApi(XmppServer xmpp) {
		this.xmpp = xmpp;
	}

	/** Answers one request given its query parameters; returns the JSON body. */
	public synchronized String handle(Map<String, String> q) {
		String msgId = q.get("msgId");
		String sessionId = q.get("sessionId");
		if ("1116".equals(msgId)) {
			String user = q.get("userName");
			String key = q.get("sessionKey");
			String local = user == null ? null : user.replace('@', '#');
			if (local == null || !(xmpp.checkSessionKey(local, key) || xmpp.checkSessionKey(user, key))) {
				return "{\"msgId\":\"1116\",\"result\":\"1\"}";
			}
			String id = UUID.randomUUID().toString().replace("-", "");
			sessions.put(id, local);
			return "{\"msgId\":\"1116\",\"result\":\"0\",\"sessionId\":" + q(id) + "}";
		}
		if (sessionId == null || !sessions.containsKey(sessionId)) {
			return "{\"msgId\":" + q(msgId) + ",\"result\":\"1\"}";
		}
		Conference c = conferences.get(sessionId);
		if ("1101".equals(msgId) || "1111".equals(msgId)) {
			String content = q.get("content");
			if (content == null) {
				return "{\"msgId\":" + q(msgId) + ",\"result\":\"1\"}";
			}
			c = new Conference();
			Matcher h = Pattern.compile("hostPhone\\s*:\\s*\"([^\"]*)\"").matcher(content);
			c.hostNum = h.find() ? h.group(1) : xmpp.mobileOf(sessions.get(sessionId));
			Matcher list = Pattern.compile("contacts\\s*:\\s*\\[([^\\]]*)\\]").matcher(content);
			if (list.find()) {
				Matcher n = Pattern.compile("\"([^\"]*)\"").matcher(list.group(1));
				while (n.find()) {
					c.phones.add(n.group(1));
					c.calls.add("3");
				}
			}
			if (c.phones.isEmpty()) {
				return "{\"msgId\":" + q(msgId) + ",\"result\":\"1\"}";
			}
			conferences.put(sessionId, c);
			System.out.println("[conference] " + sessions.get(sessionId) + " launched " + c.phones);
			return "{\"msgId\":" + q(msgId) + ",\"result\":\"0\"}";
		}
		if ("1301".equals(msgId)) {
			if (c == null || c.ended) {
				return "{\"msgId\":\"1301\",\"result\":\"0\",\"lastActive\":" + q(c == null ? "0" : "" + c.version)
						+ ",\"update\":\"1\",\"conference\":\"-1\"}";
			}
			String update = String.valueOf(c.version).equals(q.get("lastActive")) ? "0" : "1";
			StringBuilder b = new StringBuilder("{\"msgId\":\"1301\",\"result\":\"0\",\"lastActive\":" + q("" + c.version)
					+ ",\"update\":" + q(update) + ",\"conference\":{\"status\":" + q(c.status) + ",\"hostNum\":" + q(c.hostNum)
					+ ",\"mute\":\"0\",\"record\":\"0\",\"lock\":\"0\",\"partition\":[");
			for (int i = 0; i < c.phones.size(); i++) {
				b.append(i == 0 ? "" : ",").append("{\"phoneNo\":").append(q(c.phones.get(i))).append(",\"call\":")
						.append(q(c.calls.get(i))).append(",\"partyId\":").append(q("" + (i + 1))).append(",\"mute\":\"0\"}");
			}
			advance(c);
			return b.append("]}}").toString();
		}
		if ("1102".equals(msgId)) {
			if (c == null || c.ended) {
				return "{\"msgId\":\"1102\",\"result\":\"1\"}";
			}
			c.ended = true;
			c.status = "0";
			for (int i = 0; i < c.calls.size(); i++) {
				c.calls.set(i, "0");
			}
			c.version++;
			System.out.println("[conference] " + sessions.get(sessionId) + " finished");
			return "{\"msgId\":\"1102\",\"result\":\"0\"}";
		}
		return "{\"msgId\":" + q(msgId) + ",\"result\":\"1\"}";
	}

	/** One step of the dialling: start the conference with the host, then join the next dialled member. */
	private static void advance(Conference c) {
		if ("2".equals(c.status)) {
			c.status = "1";
			c.calls.set(0, "1");
			c.version++;
			return;
		}
		int i = c.calls.indexOf("3");
		if (i >= 0) {
			c.calls.set(i, "1");
			c.version++;
		}
	}

	private static String q(String s) {
		if (s == null) {
			return "\"\"";
		}
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\').append(ch);
			} else if (ch < 0x20) {
				b.append(String.format("\\u%04x", (int) ch));
			} else {
				b.append(ch);
			}
		}
		return b.append('"').toString();
	}
}
