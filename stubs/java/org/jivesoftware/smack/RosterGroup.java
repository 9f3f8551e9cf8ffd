/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

/**
 * A roster group (a department), by name.
 */
public class RosterGroup {

	/**
	 * Only a name here; Smack's group also holds its entries and can be renamed.
	 */
	private final String name;

	RosterGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
