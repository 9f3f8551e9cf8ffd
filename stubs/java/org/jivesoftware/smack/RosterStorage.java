/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Local store of the roster (the modified library's API). On a full roster result the roster
 * calls addEntry(item, version) once and then addEntrys(items); on a push it calls
 * updateLocalEntry(item) or removeEntry(user).
 */
public interface RosterStorage {

	public List<RosterPacket.Item> getEntries();

	public RosterPacket.Item getEntry(String bareJid);

	public int getEntryCount();

	public String getRosterVersion();

	public void removeEntry(String bareJid);

	public void updateLocalEntry(RosterPacket.Item item);

	public void addEntrys(Collection<RosterPacket.Item> items);

	public void addEntry(RosterPacket.Item item, String version);
}
