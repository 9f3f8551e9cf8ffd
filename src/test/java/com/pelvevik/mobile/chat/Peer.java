package com.pelvevik.mobile.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandIns;

/** The other user of a chat (through the Smack replacement), and the way to a chat in the app. */
final class Peer {
	/**
	 * Bare jids of the two test users; their local parts are the ALICE_ID and BOB_ID used in
	 * PictureTest.
	 */
	static final String ALICE = "20000000000000000101@chatserver.example";
	static final String BOB = "20000000000000000102@chatserver.example";

	final XMPPConnection connection;
	/**
	 * Filled on Smack's listener thread and drained by next() on the test thread, so it has to be
	 * a thread-safe queue; it has no bound.
	 */
	final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();

	/** Signs in as the mobile over the stand-in and goes available; collects the messages it gets. */
	Peer(String mobile, String password) throws Exception {
		connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", StandIns.xmppPort(), "chatserver.example"));
		connection.connect();
		// Signs in with the resource "peer", so Bob has a full jid of his own next to any other
		// session he has.
		connection.login(mobile, password, "peer");
		// The filter passes only Message packets, so the cast in the listener cannot fail; the
		// listener is added before the available presence goes out, so anything delivered once Bob
		// shows as online reaches the inbox.
		connection.addPacketListener(p -> inbox.add((Message) p), (Packet p) -> p instanceof Message);
		connection.sendPacket(new Presence(Presence.Type.available));
	}

	/** The next message that arrives, idling the app meanwhile; null after the time. */
	Message next(long ms) throws InterruptedException {
		// A one-element array lets the lambda hand the polled message back out, because a lambda
		// cannot assign a local variable.
		Message[] m = new Message[1];
		// poll() never blocks, so waitFor retries it until a message comes or ms run out; on
		// timeout m[0] keeps the null from the last poll.
		App.waitFor(() -> (m[0] = inbox.poll()) != null, ms);
		return m[0];
	}

	void say(String to, String body) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		connection.sendPacket(m);
	}

	void close() {
		connection.disconnect();
	}

	/** Contacts tab → the departments named → the person → card → "session": the chat with them. */
	static EmContactChatActivity openChat(EmMainActivity main, String person, String... departments) throws Exception {
		App.touch(main.findViewById(R.id.menucontact));
		ListView list = (ListView) main.findViewById(R.id.listall);
		// Each department is clicked in the given order and opens one level deeper in the same
		// ListView, so the person is looked up in the last department's rows.
		for (String name : departments) {
			click(list, name);
		}
		click(list, person);
		Activity card = App.follow(5000);
		card.findViewById(R.id.ll_session).performClick();
		return (EmContactChatActivity) App.follow(5000);
	}

	@SuppressWarnings("unchecked")
	private static void click(ListView list, String name) {
		// Rows load asynchronously, so this waits up to 10 s; on timeout it puts every adapter
		// item into the error to show what was there instead.
		if (!App.waitFor(() -> position(list, name) >= 0, 10000)) {
			List<Object> rows = new java.util.ArrayList<Object>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				rows.add(list.getAdapter().getItem(i));
			}
			throw new AssertionError("no row " + name + " in " + rows);
		}
		// Looked up again because the lambda above does not keep the position it found.
		int i = position(list, name);
		list.performItemClick(null, i, i);
		// Running the main looper lets the click's effects finish before the next level is
		// searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Both department and person rows carry their name under "deparmentname"; items that
			// are not maps are skipped, and on duplicates the first match wins.
			if (item instanceof Map && name.equals(((Map<String, Object>) item).get("deparmentname"))) {
				return i;
			}
		}
		return -1;
	}

	/** The chat rows (the activity's list items) in order. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> rows(EmContactChatActivity chat) {
		ListView lv = (ListView) chat.findViewById(R.id.chatlist);
		List<Map<String, Object>> out = new java.util.ArrayList<Map<String, Object>>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Every item is cast to a map; an item of another type throws ClassCastException here
			// rather than being skipped.
			out.add((Map<String, Object>) lv.getAdapter().getItem(i));
		}
		return out;
	}

}
