/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {

	public void processMessage(Chat chat, Message message);
}
