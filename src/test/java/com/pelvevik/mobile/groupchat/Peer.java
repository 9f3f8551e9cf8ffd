package com.pelvevik.mobile.groupchat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;

import standin.StandIns;

/** A second user on the XMPP stand-in, through the Smack replacement: sends and keeps what it receives. */
final class Peer {
	final XMPPConnection conn;
	/**
	 * Filled on Smack's listener thread while tests read it on their own, so iteration locks on
	 * the list itself.
	 */
	final List<Message> got = new ArrayList<Message>();

	Peer(String mobile, String password) throws Exception {
		// The resource defaults to "peer"; OfflineTest passes "android" to sign the same user in
		// elsewhere.
		this(mobile, password, "peer");
	}

	Peer(String mobile, String password, String resource) throws Exception {
		conn = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", StandIns.xmppPort(), "chatserver.example"));
		conn.connect();
		conn.login(mobile, password, resource);
		conn.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				synchronized (got) {
					got.add((Message) p);
				}
			}
		}, new PacketFilter() {
			public boolean accept(Packet p) {
				// Only messages with a body pass; the listener's cast to Message, and body's
				// getBody().contains, both depend on this filter.
				return p instanceof Message && ((Message) p).getBody() != null;
			}
		});
		// Presence is sent last, after the listener is in place, so no reply to it is missed.
		conn.sendPacket(new Presence(Presence.Type.available));
	}

	void send(String to, Message.Type type, String body) {
		Message m = new Message(to, type);
		m.setBody(body);
		conn.sendPacket(m);
	}

	/** The first received body that contains the text, or null. */
	String body(String part) {
		synchronized (got) {
			for (Message m : got) {
				// getBody is never null here because the filter rejected such messages.
				if (m.getBody().contains(part)) {
					return m.getBody();
				}
			}
		}
		return null;
	}

	MultiUserChat join(String room, String nick) throws Exception {
		MultiUserChat muc = new MultiUserChat(conn, room);
		muc.join(nick);
		return muc;
	}
}
