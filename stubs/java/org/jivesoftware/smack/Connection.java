/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/**
 * Listeners, collectors and chats of a connection. An incoming packet first goes to every
 * collector, on the socket-reader thread; then the listeners get it on the connection's one
 * listener thread, each in its own catch, so a listener may block on a collector.
 */
public abstract class Connection {

	static final Logger LOG = Logger.getLogger("org.jivesoftware.smack");

	protected final Collection<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final Collection<PacketCollector> collectors = new CopyOnWriteArrayList<PacketCollector>();
	/**
	 * Kept in registration order, so listeners are called in the order they were added. Smack
	 * keeps them in a ConcurrentHashMap with no set order.
	 */
	private final Map<PacketListener, ListenerWrapper> recvListeners = new LinkedHashMap<PacketListener, ListenerWrapper>();
	private ChatManager chatManager = null;
	private ExecutorService listenerExecutor = null;

	public abstract String getUser();

	public abstract boolean isConnected();

	public abstract void sendPacket(Packet packet);

	public synchronized ChatManager getChatManager() {
		if (chatManager == null) {
			chatManager = new ChatManager(this);
		}
		return chatManager;
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
		if (packetListener == null) {
			throw new NullPointerException("Packet listener is null.");
		}
		synchronized (recvListeners) {
			recvListeners.put(packetListener, new ListenerWrapper(packetListener, packetFilter));
		}
	}

	public void removePacketListener(PacketListener packetListener) {
		synchronized (recvListeners) {
			recvListeners.remove(packetListener);
		}
	}

	/**
	 * A copy of the registered packet listeners, in registration order.
	 */
	public Map<PacketListener, ListenerWrapper> getPacketListeners() {
		synchronized (recvListeners) {
			return new LinkedHashMap<PacketListener, ListenerWrapper>(recvListeners);
		}
	}

	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		PacketCollector collector = new PacketCollector(this, packetFilter);
		collectors.add(collector);
		return collector;
	}

	protected void removePacketCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	/**
	 * Hands an incoming packet to the collectors (here) and to the listeners (listener thread).
	 */
	protected void processPacket(final Packet packet) {
		for (PacketCollector collector : collectors) {
			collector.processPacket(packet);
		}
		ExecutorService executor;
		synchronized (this) {
			if (listenerExecutor == null || listenerExecutor.isShutdown()) {
				listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "Smack Listener Processor");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
			executor = listenerExecutor;
		}
		executor.execute(new Runnable() {
			public void run() {
				List<ListenerWrapper> wrappers;
				synchronized (recvListeners) {
					wrappers = new ArrayList<ListenerWrapper>(recvListeners.values());
				}
				for (ListenerWrapper wrapper : wrappers) {
					try {
						wrapper.notifyListener(packet);
					} catch (Throwable t) {
						LOG.log(Level.WARNING, "Packet listener failed", t);
					}
				}
			}
		});
	}

	/**
	 * Lets the queued listener calls finish, then ends the listener thread.
	 */
	protected synchronized void stopListenerThread() {
		if (listenerExecutor != null) {
			listenerExecutor.shutdown();
			listenerExecutor = null;
		}
	}

	public static class ListenerWrapper {

		private final PacketListener packetListener;
		private final PacketFilter packetFilter;

		public ListenerWrapper(PacketListener packetListener, PacketFilter packetFilter) {
			this.packetListener = packetListener;
			this.packetFilter = packetFilter;
		}

		public void notifyListener(Packet packet) {
			if (packetFilter == null || packetFilter.accept(packet)) {
				packetListener.processPacket(packet);
			}
		}
	}
}
