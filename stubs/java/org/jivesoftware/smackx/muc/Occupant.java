/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * A room occupant, from its latest presence (role, affiliation and real JID from the muc#user item
 * when the presence has one).
 */
public class Occupant {

	private final String nick;
	private String affiliation = null;
	private String role = null;
	private String jid = null;

	Occupant(Presence presence) {
		nick = StringUtils.parseResource(presence.getFrom());
		PacketExtension extension = presence.getExtension("x", "http://jabber.org/protocol/muc#user");
		if (extension instanceof MUCUser && ((MUCUser) extension).getItem() != null) {
			MUCUser mucUser = (MUCUser) extension;
			affiliation = mucUser.getItem().getAffiliation();
			role = mucUser.getItem().getRole();
			jid = mucUser.getItem().getJid();
		}
	}

	public String getNick() {
		return nick;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getRole() {
		return role;
	}

	public String getJid() {
		return jid;
	}
}
