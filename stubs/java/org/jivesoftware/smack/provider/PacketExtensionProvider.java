/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a message or presence child; starts on its START_TAG and returns on its END_TAG.
 */
public interface PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
