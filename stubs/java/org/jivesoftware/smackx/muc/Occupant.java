/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * A room occupant, from its latest presence (its role from the muc#user item when the presence
 * has one).
 */
public class Occupant {

	private String role = null;

	Occupant(Presence presence) {
		PacketExtension extension = presence.getExtension("x", "http://jabber.org/protocol/muc#user");
		if (extension instanceof MUCUser && ((MUCUser) extension).getItem() != null) {
			MUCUser mucUser = (MUCUser) extension;
			// Only the role is kept; Smack's Occupant also holds jid, affiliation and nick.
			role = mucUser.getItem().getRole();
		}
	}

	public String getRole() {
		return role;
	}
}
