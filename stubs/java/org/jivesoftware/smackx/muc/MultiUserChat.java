/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 *
 * Wire forms (XEP-0045): join = presence to room/nick with <x xmlns='http://jabber.org/protocol/muc'/>,
 * joined when the room echoes a presence from room/nick; leave = unavailable presence to room/nick;
 * an invitation = a message from the room whose <x xmlns='http://jabber.org/protocol/muc#user'> has
 * <invite from='INVITER'><reason>..</reason></invite>.
 */
package org.jivesoftware.smackx.muc;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

public class MultiUserChat {

	private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

	private final Connection connection;
	private final String room;
	private volatile String nickname = null;
	private volatile boolean joined = false;
	private final Map<String, Occupant> occupants = new ConcurrentHashMap<String, Occupant>();
	private final Collection<ParticipantStatusListener> participantStatusListeners = new CopyOnWriteArrayList<ParticipantStatusListener>();
	private final PacketListener presenceListener;
	private final PacketFilter presenceFilter;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room;
		presenceFilter = new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && packet.getFrom() != null
						&& MultiUserChat.this.room.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()));
			}
		};
		presenceListener = new PacketListener() {
			public void processPacket(Packet packet) {
				occupantPresence((Presence) packet);
			}
		};
	}

	/**
	 * Calls listener.invitationReceived(conn, room, inviter, reason, null, message) for each message
	 * carrying a muc#user invite.
	 */
	public static void addInvitationListener(Connection conn, InvitationListener listener) {
		conn.addPacketListener(new InvitationPacketListener(conn, listener), new PacketFilter() {
			public boolean accept(Packet packet) {
				if (!(packet instanceof Message) || ((Message) packet).getType() == Message.Type.error) {
					return false;
				}
				PacketExtension extension = packet.getExtension("x", MUC_USER);
				return extension instanceof MUCUser && ((MUCUser) extension).getInvite() != null;
			}
		});
	}

	/**
	 * Enters the room as nickname; waits for the room's echo. Throws on an error answer or none in
	 * time.
	 */
	public void join(String nickname) throws XMPPException {
		if (joined) {
			leave();
		}
		this.nickname = nickname;
		final String roomJid = room + "/" + nickname;
		connection.addPacketListener(presenceListener, presenceFilter);
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(roomJid);
		presence.addExtension(new PacketExtension() {
			public String getElementName() {
				return "x";
			}

			public String getNamespace() {
				return "http://jabber.org/protocol/muc";
			}

			public String toXML() {
				return "<x xmlns=\"http://jabber.org/protocol/muc\"/>";
			}
		});
		PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence && roomJid.equalsIgnoreCase(packet.getFrom());
			}
		});
		connection.sendPacket(presence);
		Presence answer = (Presence) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) {
			connection.removePacketListener(presenceListener);
			throw new XMPPException("No response from the server.");
		}
		if (answer.getType() == Presence.Type.error) {
			connection.removePacketListener(presenceListener);
			throw new XMPPException("Joining " + room + " failed");
		}
		joined = true;
	}

	/**
	 * Sends the unavailable presence to room/nick and forgets the occupants.
	 */
	public void leave() {
		if (!joined) {
			return;
		}
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(room + "/" + nickname);
		connection.sendPacket(presence);
		joined = false;
		occupants.clear();
		connection.removePacketListener(presenceListener);
	}

	public void addParticipantStatusListener(ParticipantStatusListener listener) {
		if (listener != null && !participantStatusListeners.contains(listener)) {
			participantStatusListeners.add(listener);
		}
	}

	public void removeParticipantStatusListener(ParticipantStatusListener listener) {
		participantStatusListeners.remove(listener);
	}

	/**
	 * The occupant room@service/nick, from its latest presence; null when not in the room.
	 */
	public Occupant getOccupant(String user) {
		return user == null ? null : occupants.get(user);
	}

	private void occupantPresence(Presence presence) {
		String from = presence.getFrom();
		boolean self = from.equalsIgnoreCase(room + "/" + nickname);
		// Only arrivals and departures of other occupants reach the listeners; Smack also reports
		// kicks, bans, nickname changes and role or affiliation changes from these presences.
		if (presence.getType() == Presence.Type.available) {
			Occupant old = occupants.put(from, new Occupant(presence));
			if (old == null && !self) {
				for (ParticipantStatusListener listener : participantStatusListeners) {
					listener.joined(from);
				}
			}
		} else if (presence.getType() == Presence.Type.unavailable) {
			Occupant old = occupants.remove(from);
			if (old != null && !self) {
				for (ParticipantStatusListener listener : participantStatusListeners) {
					listener.left(from);
				}
			}
		}
	}

	/**
	 * Equal for the same connection and invitation listener, so adding one twice registers it once.
	 */
	private static class InvitationPacketListener implements PacketListener {

		private final Connection connection;
		private final InvitationListener listener;

		InvitationPacketListener(Connection connection, InvitationListener listener) {
			this.connection = connection;
			this.listener = listener;
		}

		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			MUCUser.Invite invite = ((MUCUser) message.getExtension("x", MUC_USER)).getInvite();
			// The password argument is always null here, even when the invitation carries one;
			// Smack's MultiUserChat passes the room password from the muc#user element in this
			// place.
			listener.invitationReceived(connection, message.getFrom(), invite.getFrom(), invite.getReason(), null, message);
		}

		public boolean equals(Object other) {
			return other instanceof InvitationPacketListener && ((InvitationPacketListener) other).connection == connection
					&& ((InvitationPacketListener) other).listener == listener;
		}

		public int hashCode() {
			return System.identityHashCode(connection) * 31 + System.identityHashCode(listener);
		}
	}
}
