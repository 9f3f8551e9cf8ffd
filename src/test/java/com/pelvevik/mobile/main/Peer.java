/*
 * Gives tests a second signed-in XMPP user. The constructor connects to the XMPP port from
 * StandIns and logs in with resource "peer". It then records in received every incoming message
 * that has a body. bob() builds the usual second account and announces it online. say, sayToGroup
 * and presence send packets, and close disconnects.
 */
package com.pelvevik.mobile.main;


import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

/** A second user on the XMPP stand-in (through the Smack replacement), and a finger for touch-driven views. */
final class Peer {
	static final String D = "@chatserver.example";
	static final String ALICE = "20000000000000000101" + D;
	static final String BOB = "20000000000000000102" + D;

	final XMPPConnection connection;
	/**
	 * Filled by the connection's packet listener and read by the tests, hence a copy-on-write
	 * list.
	 */
	final List<Message> received = new CopyOnWriteArrayList<Message>();

	Peer(String mobile, String password) throws Exception {
		connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", StandIns.xmppPort(), "chatserver.example"));
		connection.connect();
		connection.login(mobile, password, "peer");
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				received.add((Message) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Message && ((Message) packet).getBody() != null;
			}
		});
	}

	static Peer bob() throws Exception {
		Peer bob = new Peer("13800138002", "bob123");
		bob.presence("Online");
		return bob;
	}

	void presence(String status) {
		// Available presence with the given status text, priority 1 and mode available.
		connection.sendPacket(new Presence(Presence.Type.available, status, 1, Presence.Mode.available));
	}

	void say(String to, String body) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		connection.sendPacket(m);
	}

	void sayToGroup(String gid, String body) {
		// A group id is turned into an address on the group.chatserver.example domain.
		Message m = new Message(gid + "@group.chatserver.example", Message.Type.groupchat);
		m.setBody(body);
		connection.sendPacket(m);
	}

	void close() {
		connection.disconnect();
	}
}
