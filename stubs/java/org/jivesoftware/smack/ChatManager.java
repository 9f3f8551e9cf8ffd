/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Routes incoming chat, normal and groupchat messages to chats: by thread, else by the bare
 * sender. A message no chat takes opens one (chatCreated with createdLocally false) and then goes
 * to the latest chat of its bare sender, so each message reaches exactly one chat.
 */
public class ChatManager {

	private final Connection connection;
	private final Map<String, Chat> threadChats = new ConcurrentHashMap<String, Chat>();
	private final Map<String, Chat> jidChats = new ConcurrentHashMap<String, Chat>();
	private final Collection<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>();

	ChatManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				handleMessage((Message) packet);
			}
		}, new PacketFilter() {
			public boolean accept(Packet packet) {
				if (!(packet instanceof Message)) {
					return false;
				}
				Message.Type type = ((Message) packet).getType();
				// Smack's ChatManager skips groupchat and headline messages. This one routes
				// groupchat too, so room messages reach chats and ChatManagerListener.
				return type == Message.Type.chat || type == Message.Type.normal || type == Message.Type.groupchat;
			}
		});
	}

	public void addChatListener(ChatManagerListener listener) {
		if (listener != null) {
			chatManagerListeners.add(listener);
		}
	}

	public Chat createChat(String userJID, MessageListener listener, String thread) {
		Chat chat = newChat(userJID, thread, true, null);
		chat.addMessageListener(listener);
		return chat;
	}

	private Chat newChat(String userJID, String thread, boolean createdLocally, Message message) {
		Chat chat = new Chat(this, userJID, thread);
		// Smack gives a chat with no thread a generated id. Here it stays null, so such a chat is
		// found only by its bare JID.
		if (thread != null) {
			threadChats.put(thread, chat);
		}
		jidChats.put(StringUtils.parseBareAddress(userJID).toLowerCase(), chat);
		for (ChatManagerListener listener : chatManagerListeners) {
			listener.chatCreated(chat, createdLocally, message);
		}
		return chat;
	}

	private Chat chatByJid(String from) {
		return jidChats.get(StringUtils.parseBareAddress(from).toLowerCase());
	}

	private void handleMessage(Message message) {
		String from = message.getFrom();
		if (from == null) {
			return;
		}
		Chat chat = null;
		if (message.getThread() != null) {
			chat = threadChats.get(message.getThread());
		}
		if (chat == null) {
			chat = chatByJid(from);
		}
		if (chat == null) {
			newChat(from, message.getThread(), false, message);
			chat = chatByJid(from);
		}
		chat.deliver(message);
	}

	void sendMessage(Message message) throws XMPPException {
		if (!connection.isConnected()) {
			throw new XMPPException("Not connected to server.");
		}
		connection.sendPacket(message);
	}
}
