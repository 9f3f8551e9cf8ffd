/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the first child of an iq; the parser stands on that child's START_TAG.
 */
public interface IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception;
}
