/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

/**
 * createdLocally is true for createChat (message null) and false for a chat that an incoming
 * message opened (message = that message).
 */
public interface ChatManagerListener {

	public void chatCreated(Chat chat, boolean createdLocally, Message message);
}
