/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java): the
 * roster request carries the stored version as ver='V' on <query xmlns='jabber:iq:roster'>; the
 * server answers the full roster with its current ver; items carry mobile, telephone and itemtop
 * attributes (see RosterPacket).
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The contact list of a connection, kept in memory over a RosterStorage.
 * A full roster result: saveRosterData(its XML), storage.addEntry(first item, version) once,
 * storage.addEntrys(items), the entries are replaced, entriesAdded. A push: the entry is updated
 * (updateLocalEntry) or removed (removeEntry) and entriesAdded/Updated/Deleted fire.
 * presenceChanged fires only for presences whose bare sender is an entry.
 */
public class Roster {

	/**
	 * Gets the XML of every full roster result.
	 */
	public static Roster.SaveRosterDataInterface rosterinterface = null;

	/**
	 * Only stored in this stub; in Smack, accept_all makes the roster answer each subscribe
	 * request with a subscribed presence.
	 */
	private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

	private final XMPPConnection connection;
	private final RosterStorage storage;
	private final Map<String, RosterEntry> entries = new LinkedHashMap<String, RosterEntry>();
	private final Collection<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
	private final RosterPacketListener rosterPacketListener;
	private final PacketListener presencePacketListener;

	/**
	 * The app sets manual: subscription requests are never answered (no other mode is acted on).
	 */
	public static void setDefaultSubscriptionMode(SubscriptionMode subscriptionMode) {
		defaultSubscriptionMode = subscriptionMode;
	}

	/**
	 * A roster over the given storage; registers its RosterPacketListener with the connection (in
	 * place of the listeners of the roster made before on it). No I/O.
	 */
	public Roster(XMPPConnection connection, RosterStorage storage) {
		this.connection = connection;
		this.storage = storage;
		connection.attachRoster(this);
		rosterPacketListener = new RosterPacketListener();
		connection.addPacketListener(rosterPacketListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof RosterPacket;
			}
		});
		presencePacketListener = new PacketListener() {
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable) {
					// subscription requests stay unanswered (manual mode)
					return;
				}
				String bare = StringUtils.parseBareAddress(presence.getFrom());
				if (bare == null) {
					return;
				}
				synchronized (entries) {
					if (!entries.containsKey(bare.toLowerCase())) {
						return;
					}
				}
				// No presence is recorded here, so there is nothing like Smack's getPresence; the
				// stanza only goes to the listeners.
				for (RosterListener listener : rosterListeners) {
					listener.presenceChanged(presence);
				}
			}
		};
		connection.addPacketListener(presencePacketListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Presence;
			}
		});
	}

	void detach() {
		connection.removePacketListener(rosterPacketListener);
		connection.removePacketListener(presencePacketListener);
	}

	/**
	 * No listener can be removed here, unlike Smack's roster, which has removeRosterListener.
	 */
	public void addRosterListener(RosterListener rosterListener) {
		if (rosterListener != null && !rosterListeners.contains(rosterListener)) {
			rosterListeners.add(rosterListener);
		}
	}

	/**
	 * Asks the server for the roster, with the stored version; the answer reaches the storage and
	 * the listeners.
	 */
	public void reload() {
		RosterPacket packet = new RosterPacket();
		if (storage != null) {
			packet.setVersion(storage.getRosterVersion());
		}
		connection.sendPacket(packet);
	}

	public Collection<RosterEntry> getEntries() {
		synchronized (entries) {
			return Collections.unmodifiableCollection(new ArrayList<RosterEntry>(entries.values()));
		}
	}

	/**
	 * The groups of the current entries.
	 */
	public Collection<RosterGroup> getGroups() {
		Map<String, RosterGroup> groups = new LinkedHashMap<String, RosterGroup>();
		for (RosterEntry entry : getEntries()) {
			for (RosterGroup group : entry.getGroups()) {
				groups.put(group.getName(), group);
			}
		}
		return Collections.unmodifiableCollection(groups.values());
	}

	private final Map<String, RosterGroup> groupObjects = new LinkedHashMap<String, RosterGroup>();

	private RosterEntry makeEntry(RosterPacket.Item item) {
		List<RosterGroup> groups = new ArrayList<RosterGroup>();
		synchronized (groupObjects) {
			for (String name : item.getGroupNames()) {
				RosterGroup group = groupObjects.get(name);
				if (group == null) {
					group = new RosterGroup(name);
					groupObjects.put(name, group);
				}
				groups.add(group);
			}
		}
		return new RosterEntry(item, groups);
	}

	/**
	 * Replaces the entries with the given items; returns their users.
	 */
	private List<String> replaceEntries(Collection<RosterPacket.Item> items) {
		List<String> users = new ArrayList<String>();
		synchronized (entries) {
			entries.clear();
			for (RosterPacket.Item item : items) {
				if (item.getUser() == null || item.getItemType() == RosterPacket.ItemType.remove) {
					continue;
				}
				entries.put(item.getUser(), makeEntry(item));
				users.add(item.getUser());
			}
		}
		return users;
	}

	private void fullRoster(RosterPacket packet) {
		List<RosterPacket.Item> items = packet.getRosterItems();
		String version = packet.getVersion() == null ? "" : packet.getVersion();
		if (rosterinterface != null) {
			rosterinterface.saveRosterData(packet.toXML());
		}
		if (storage != null) {
			try {
				storage.addEntry(items.isEmpty() ? null : items.get(0), version);
			} catch (RuntimeException e) {
				Connection.LOG.log(Level.FINE, "Roster storage addEntry failed", e);
			}
			storage.addEntrys(items);
		}
		List<String> users = replaceEntries(items);
		for (RosterListener listener : rosterListeners) {
			listener.entriesAdded(users);
		}
	}

	private void rosterPush(RosterPacket packet) {
		List<String> added = new ArrayList<String>();
		List<String> updated = new ArrayList<String>();
		List<String> deleted = new ArrayList<String>();
		for (RosterPacket.Item item : packet.getRosterItems()) {
			String user = item.getUser();
			if (user == null) {
				continue;
			}
			if (item.getItemType() == RosterPacket.ItemType.remove) {
				synchronized (entries) {
					entries.remove(user);
				}
				if (storage != null) {
					storage.removeEntry(user);
				}
				deleted.add(user);
			} else {
				boolean existed;
				synchronized (entries) {
					existed = entries.put(user, makeEntry(item)) != null;
				}
				if (storage != null) {
					storage.updateLocalEntry(item);
				}
				(existed ? updated : added).add(user);
			}
		}
		IQ answer = new IQ() {
			public String getChildElementXML() {
				return null;
			}
		};
		answer.setType(IQ.Type.RESULT);
		answer.setPacketID(packet.getPacketID());
		answer.setTo(packet.getFrom());
		connection.sendPacket(answer);
		for (RosterListener listener : rosterListeners) {
			if (!added.isEmpty()) {
				listener.entriesAdded(added);
			}
			if (!updated.isEmpty()) {
				listener.entriesUpdated(updated);
			}
			if (!deleted.isEmpty()) {
				listener.entriesDeleted(deleted);
			}
		}
	}

	/**
	 * Handles roster results and pushes; processPacket(null) loads the stored entries and fires
	 * entriesAdded, on the calling thread.
	 */
	public class RosterPacketListener implements PacketListener {

		public RosterPacketListener() {
		}

		public void processPacket(Packet packet) {
			if (packet == null) {
				List<RosterPacket.Item> items = storage == null ? new ArrayList<RosterPacket.Item>() : storage.getEntries();
				List<String> users = replaceEntries(items);
				for (RosterListener listener : rosterListeners) {
					listener.entriesAdded(users);
				}
			} else if (packet instanceof RosterPacket) {
				RosterPacket rosterPacket = (RosterPacket) packet;
				if (rosterPacket.getType() == IQ.Type.RESULT) {
					fullRoster(rosterPacket);
				} else if (rosterPacket.getType() == IQ.Type.SET) {
					rosterPush(rosterPacket);
				}
			}
		}
	}

	/**
	 * Smack's enum also has reject_all, which denies subscribe requests; this one has no such
	 * value.
	 */
	public static enum SubscriptionMode {
		accept_all, manual
	}

	/**
	 * Implemented by the app; never called by this library (a login elsewhere arrives as
	 * connectionClosedOnError with "stream:error (conflict)").
	 */
	public static interface LoginConflict {
	}

	public static interface SaveRosterDataInterface {

		public void saveRosterData(String xml);
	}
}
