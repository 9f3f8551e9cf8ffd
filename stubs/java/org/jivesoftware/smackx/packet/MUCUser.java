/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The &lt;x xmlns='http://jabber.org/protocol/muc#user'/&gt; extension (made by the app's own provider).
 */
public class MUCUser implements PacketExtension {

	/**
	 * Smack's MUCUser also carries decline, status, password and destroy; this stub keeps only
	 * invite and item.
	 */
	private Invite invite = null;
	private Item item = null;

	public MUCUser() {
	}

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/muc#user";
	}

	public Invite getInvite() {
		return invite;
	}

	public void setInvite(Invite invite) {
		this.invite = invite;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<x xmlns=\"").append(getNamespace()).append("\">");
		if (invite != null) {
			buf.append(invite.toXML());
		}
		if (item != null) {
			buf.append(item.toXML());
		}
		buf.append("</x>");
		return buf.toString();
	}

	private static String attribute(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + StringUtils.escapeForXML(value) + "\"";
	}

	public static class Invite {

		/**
		 * Smack's Invite also has a to attribute, which this stub neither stores nor writes.
		 */
		private String from;
		private String reason;

		public Invite() {
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<invite").append(attribute("from", from)).append(">");
			if (reason != null) {
				buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
			}
			buf.append("</invite>");
			return buf.toString();
		}
	}

	public static class Item {

		private final String affiliation;
		private final String role;
		private String jid;

		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public String getRole() {
			return role;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String toXML() {
			return "<item" + attribute("affiliation", affiliation) + attribute("role", role) + attribute("jid", jid) + "/>";
		}
	}
}
