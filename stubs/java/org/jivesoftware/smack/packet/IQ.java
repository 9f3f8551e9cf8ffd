/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.packet;

/**
 * An iq stanza. The default type is GET; toXML writes &lt;iq id to from type&gt;, the child element and
 * &lt;/iq&gt;.
 */
public abstract class IQ extends Packet {

	private Type type = Type.GET;

	public IQ() {
		super();
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.GET : type;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq").append(getAttributesXML());
		buf.append(" type=\"").append(type.toString()).append("\">");
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		// No error child is written; Smack's IQ writes its XMPPError here when one is set.
		buf.append("</iq>");
		return buf.toString();
	}

	/**
	 * The child element, or null for none.
	 */
	public abstract String getChildElementXML();

	public static enum Type {
		GET, SET, RESULT, ERROR;

		public static Type fromString(String type) {
			if (type == null) {
				return null;
			}
			for (Type t : values()) {
				if (t.toString().equals(type.toLowerCase())) {
					return t;
				}
			}
			return null;
		}

		public String toString() {
			return name().toLowerCase();
		}
	}
}
