/*
 * Callback that receives a changed Smack Presence packet for handling.
 */
package com.pelvevik.mobile.inter;

import org.jivesoftware.smack.packet.Presence;

public interface EmPresenceInterface {
	public void HandlePresenceChanged(Presence presence);
}
