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

	public void joined(String participant);

	public void left(String participant);

	public void kicked(String participant, String actor, String reason);

	public void voiceGranted(String participant);

	public void voiceRevoked(String participant);

	public void banned(String participant, String actor, String reason);

	public void membershipGranted(String participant);

	public void membershipRevoked(String participant);

	public void moderatorGranted(String participant);

	public void moderatorRevoked(String participant);

	public void ownershipGranted(String participant);

	public void ownershipRevoked(String participant);

	public void adminGranted(String participant);

	public void adminRevoked(String participant);

	public void nicknameChanged(String participant, String newNickname);
}
