/*
 * Records the version of the latest roster packet in a public field for others to read and ignores
 * every other packet.
 */
package com.pelvevik.mobile.packet;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class RosterRefreshPacketListener implements PacketListener {
	
	private static final String TAG = "RosterRefreshPacketListener";
	
	/**
	 * Stays "0" until a roster packet arrives, then holds whatever version that packet carries.
	 */
	public String rosterVersion = "0";
	

	@Override
	public void processPacket(Packet packet) {

		if (!(packet instanceof IQ))
			return;
		
		if (packet instanceof RosterPacket) {
			RosterPacket rosterPacket = (RosterPacket) packet;
			rosterVersion = rosterPacket.getVersion();
		}
		
	}

}
