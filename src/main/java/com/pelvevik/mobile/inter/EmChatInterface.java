/*
 * Callback that receives an incoming Smack chat Message for the implementer to handle.
 */
package com.pelvevik.mobile.inter;

import org.jivesoftware.smack.packet.Message;

public interface EmChatInterface {
	public void HandleChatMessage(Message message);
}
