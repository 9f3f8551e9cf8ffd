/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

public final class SmackConfiguration {

	/**
	 * Fixed here with no setter; Smack's class has setPacketReplyTimeout and can read the value
	 * from its configuration file.
	 */
	private static int packetReplyTimeout = 5000;

	private SmackConfiguration() {
	}

	/**
	 * Milliseconds to wait for a reply: 5000.
	 */
	public static int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}
}
