/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

/**
 * Smack's interface also declares the three reconnection callbacks.
 */
public interface ConnectionListener {

	public void connectionClosed();

	public void connectionClosedOnError(Exception e);
}
