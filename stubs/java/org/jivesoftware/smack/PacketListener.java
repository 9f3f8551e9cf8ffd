/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/**
 * Called off the socket-reader thread, on the connection's listener thread.
 */
public interface PacketListener {

	public void processPacket(Packet packet);
}
