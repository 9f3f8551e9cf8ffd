/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the packets whose id equals the given one.
 */
public class PacketIDFilter implements PacketFilter {

	private final String packetID;

	/**
	 * Smack throws IllegalArgumentException for a null id; here such a filter matches nothing.
	 */
	public PacketIDFilter(String packetID) {
		this.packetID = packetID;
	}

	public boolean accept(Packet packet) {
		return packetID != null && packetID.equals(packet.getPacketID());
	}
}
