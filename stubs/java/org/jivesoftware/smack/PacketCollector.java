/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Queues the packets its filter accepts; the socket reader feeds it directly.
 */
public class PacketCollector {

	private final Connection connection;
	private final PacketFilter packetFilter;
	private final LinkedBlockingQueue<Packet> resultQueue = new LinkedBlockingQueue<Packet>();
	private volatile boolean cancelled = false;

	protected PacketCollector(Connection connection, PacketFilter packetFilter) {
		this.connection = connection;
		this.packetFilter = packetFilter;
	}

	public void cancel() {
		if (!cancelled) {
			cancelled = true;
			connection.removePacketCollector(this);
		}
	}

	/**
	 * The next accepted packet, or null when none arrives within timeout milliseconds.
	 */
	public Packet nextResult(long timeout) {
		try {
			return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	protected void processPacket(Packet packet) {
		if (packet == null || cancelled) {
			return;
		}
		boolean accepted;
		try {
			accepted = packetFilter == null || packetFilter.accept(packet);
		} catch (RuntimeException e) {
			accepted = false;
		}
		if (accepted) {
			// Unbounded here; Smack's collector has a fixed capacity and drops its oldest packet
			// to make room.
			resultQueue.offer(packet);
		}
	}
}
