/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface RosterListener {

	public void entriesAdded(Collection<String> addresses);

	public void entriesUpdated(Collection<String> addresses);

	public void entriesDeleted(Collection<String> addresses);

	public void presenceChanged(Presence presence);
}
