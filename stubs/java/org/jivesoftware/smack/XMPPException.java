/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Smack's class also carries an XMPPError or StreamError; here a stream error is only named in
	 * the message.
	 */
	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable wrappedThrowable) {
		super(message, wrappedThrowable);
	}
}
