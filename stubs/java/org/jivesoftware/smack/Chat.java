/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.packet.Message;

/**
 * A conversation with one JID (a user, a fixed group or a MUC room).
 */
public class Chat {

	private final ChatManager chatManager;
	private final String participant;
	private final String threadID;
	private final Collection<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

	Chat(ChatManager chatManager, String participant, String threadID) {
		this.chatManager = chatManager;
		this.participant = participant;
		this.threadID = threadID;
	}

	/**
	 * Sends the message as the caller built it; only an unset 'to' becomes the participant and an
	 * unset thread the chat's thread.
	 */
	public void sendMessage(Message message) throws XMPPException {
		// Smack always overwrites to and thread with the chat's own and forces type chat. Here
		// only unset fields are filled and the type is left as the caller set it.
		if (message.getTo() == null) {
			message.setTo(participant);
		}
		if (message.getThread() == null) {
			message.setThread(threadID);
		}
		chatManager.sendMessage(message);
	}

	public void addMessageListener(MessageListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	void deliver(Message message) {
		for (MessageListener listener : listeners) {
			listener.processMessage(this, message);
		}
	}
}
