/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;

public interface InvitationListener {

	public void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
			Message message);
}
