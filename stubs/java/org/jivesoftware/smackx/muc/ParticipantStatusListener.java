/*
 * Stands in for the Smack library (modified Smack 3 API, smackx) that the app was written against;
 * own code, only the members the app calls.
 */
package org.jivesoftware.smackx.muc;

/**
 * Only joined (another occupant's first available presence) and left (its unavailable presence)
 * are fired; participant is the occupant's room JID (room@service/nick).
 */
public interface ParticipantStatusListener {

	/**
	 * Smack's interface also has kicked, banned and role callbacks.
	 */
	public void joined(String participant);

	public void left(String participant);
}
