/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java):
 * - signature: child <sign>TEXT</sign>, TEXT escaped once as XML character data: toXML writes it as
 *   the app hands it (the app converts it for XML itself, EmSignActivity); getSign() of a parsed
 *   presence is the plain text, null when absent ("" is sent as <sign></sign>).
 * - client version: child <version>TEXT</version>, written when set.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;
	private String sign = null;
	private String version = null;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public Presence(Type type, String status, int priority, Mode mode, String sign) {
		this(type, status, priority, mode);
		this.sign = sign;
	}

	public Presence(Type type, String status, int priority, Mode mode, String sign, String version) {
		this(type, status, priority, mode, sign);
		this.version = version;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		// A null type becomes available here, where Smack's Presence.setType throws
		// NullPointerException.
		this.type = type == null ? Type.available : type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPriority(int priority) {
		// Any int is stored here, Integer.MIN_VALUE included, which then leaves out the priority
		// element; Smack's setPriority throws IllegalArgumentException outside -128 to 128.
		this.priority = priority;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence").append(getAttributesXML());
		if (type != Type.available) {
			buf.append(" type=\"").append(type.name()).append("\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode.name()).append("</show>");
		}
		if (sign != null) {
			buf.append("<sign>").append(sign).append("</sign>");
		}
		if (version != null) {
			buf.append("<version>").append(StringUtils.escapeForXML(version)).append("</version>");
		}
		buf.append(getExtensionsXML());
		buf.append("</presence>");
		return buf.toString();
	}

	public static enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error;

		public static Type fromString(String name) {
			if (name != null) {
				for (Type t : values()) {
					if (t.name().equals(name)) {
						return t;
					}
				}
			}
			return available;
		}
	}

	public static enum Mode {
		chat, available, away, xa, dnd;

		public static Mode fromString(String name) {
			if (name != null) {
				for (Mode m : values()) {
					if (m.name().equals(name)) {
						return m;
					}
				}
			}
			return available;
		}
	}
}
