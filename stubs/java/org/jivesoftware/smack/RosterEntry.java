/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One contact of the roster, made from a roster item (wire form in RosterPacket).
 */
public class RosterEntry {

	private final RosterPacket.Item item;
	private final Collection<RosterGroup> groups;

	RosterEntry(RosterPacket.Item item, Collection<RosterGroup> groups) {
		this.item = item;
		this.groups = Collections.unmodifiableCollection(new ArrayList<RosterGroup>(groups));
	}

	/**
	 * The bare JID.
	 */
	public String getUser() {
		return item.getUser();
	}

	public String getName() {
		return item.getName();
	}

	/**
	 * Fixed when the entry is made here; Smack's entry looks through its roster's groups on each
	 * call.
	 */
	public Collection<RosterGroup> getGroups() {
		return groups;
	}

	public String getMobile() {
		return item.getMobile();
	}

	public String getTelephone() {
		return item.getTelephone();
	}

	/**
	 * A decimal string, "0" unless the contact is pinned on top.
	 */
	public String getItemtop() {
		return item.getItemtop();
	}
}
