/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.packet;

/**
 * A child element of a message or presence, as returned by an extension provider.
 */
public interface PacketExtension {

	public String getElementName();

	public String getNamespace();

	public String toXML();
}
