/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java):
 * - roster version: attribute ver='V' on <query xmlns='jabber:iq:roster'>, both ways.
 * - roster items carry the attributes mobile='' telephone='' itemtop='0'; when absent the item
 *   has "", "" and "0".
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A jabber:iq:roster iq: the roster request, a full roster result or a roster push.
 */
public class RosterPacket extends IQ {

	private final List<Item> rosterItems = new ArrayList<Item>();
	private String version = null;

	public void addRosterItem(Item item) {
		synchronized (rosterItems) {
			rosterItems.add(item);
		}
	}

	public List<Item> getRosterItems() {
		synchronized (rosterItems) {
			return Collections.unmodifiableList(new ArrayList<Item>(rosterItems));
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"jabber:iq:roster\"");
		if (version != null) {
			buf.append(" ver=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		buf.append(">");
		synchronized (rosterItems) {
			for (Item entry : rosterItems) {
				buf.append(entry.toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String user;
		private String name;
		private String mobile;
		private String telephone;
		private String itemtop;
		/**
		 * No ask status is kept or written, unlike Smack's Item with its ItemStatus for pending
		 * subscriptions, so a parsed item loses any ask attribute.
		 */
		private ItemType itemType = null;
		private final Set<String> groupNames = new LinkedHashSet<String>();

		public Item(String user, String name, String mobile, String telephone, String itemtop) {
			// A null user stays null here; Smack's Item calls toLowerCase on it directly and
			// throws NullPointerException.
			this.user = user == null ? null : user.toLowerCase();
			this.name = name;
			this.mobile = mobile == null ? "" : mobile;
			this.telephone = telephone == null ? "" : telephone;
			this.itemtop = itemtop == null ? "0" : itemtop;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public String getMobile() {
			return mobile;
		}

		public String getTelephone() {
			return telephone;
		}

		public String getItemtop() {
			return itemtop;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public Set<String> getGroupNames() {
			synchronized (groupNames) {
				return Collections.unmodifiableSet(new LinkedHashSet<String>(groupNames));
			}
		}

		public void addGroupName(String groupName) {
			synchronized (groupNames) {
				groupNames.add(groupName);
			}
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item jid=\"").append(StringUtils.escapeForXML(user)).append("\"");
			if (name != null) {
				buf.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
			}
			if (itemType != null) {
				buf.append(" subscription=\"").append(itemType.name()).append("\"");
			}
			buf.append(" mobile=\"").append(StringUtils.escapeForXML(mobile)).append("\"");
			buf.append(" telephone=\"").append(StringUtils.escapeForXML(telephone)).append("\"");
			buf.append(" itemtop=\"").append(StringUtils.escapeForXML(itemtop)).append("\">");
			for (String groupName : getGroupNames()) {
				buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
			}
			buf.append("</item>");
			return buf.toString();
		}
	}

	public static enum ItemType {
		none, to, from, both, remove;

		public static ItemType fromString(String value) {
			if (value != null) {
				for (ItemType t : values()) {
					if (t.name().equals(value)) {
						return t;
					}
				}
			}
			return none;
		}
	}
}
