/*
 * Callback receiving a Smack Roster together with a collection of RosterEntry items.
 */
package com.pelvevik.mobile.inter;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public interface EmRosterInterface {
	public void HandleRosterInfo(Roster roster, Collection<RosterEntry> rosters);
}
