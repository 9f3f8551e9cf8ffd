/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base of iq, message and presence stanzas. Every new packet gets a unique id in its constructor.
 */
public abstract class Packet {

	private static final String prefix = StringUtils.randomString(5) + "-";
	private static long id = 0;

	private String packetID = null;
	private String to = null;
	private String from = null;
	/**
	 * Only id, to, from and extensions are kept here; Smack's Packet also carries an XMPPError, an
	 * xmlns and a property map, so getExtensionsXML writes no properties.
	 */
	private final List<PacketExtension> packetExtensions = new CopyOnWriteArrayList<PacketExtension>();

	public static synchronized String nextID() {
		return prefix + Long.toString(id++);
	}

	public Packet() {
		packetID = nextID();
	}

	public String getPacketID() {
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * The first extension with this element name and namespace, or null.
	 */
	public PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension ext : packetExtensions) {
			if (ext.getElementName().equals(elementName) && ext.getNamespace().equals(namespace)) {
				return ext;
			}
		}
		return null;
	}

	public void addExtension(PacketExtension extension) {
		packetExtensions.add(extension);
	}

	public abstract String toXML();

	/**
	 * The XML of the extensions, written inside the stanza after its own children.
	 */
	protected String getExtensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension ext : packetExtensions) {
			buf.append(ext.toXML());
		}
		return buf.toString();
	}

	/**
	 * The common stanza attributes: id, to and from, each only when set.
	 */
	protected String getAttributesXML() {
		StringBuilder buf = new StringBuilder();
		if (packetID != null) {
			buf.append(" id=\"").append(StringUtils.escapeForXML(packetID)).append("\"");
		}
		if (to != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
		}
		if (from != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
		}
		return buf.toString();
	}
}
