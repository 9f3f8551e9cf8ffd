/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls.
 */
package org.jivesoftware.smack;

/**
 * Host, port and service name (the stream 'to') of a connection, and the login options. The
 * stream is plain TCP: compression and the debugger are not used.
 */
public class ConnectionConfiguration {

	private String host;
	private int port;
	private String serviceName;
	private boolean compressionEnabled = false;
	/**
	 * Stored but never read here. Smack's login reads it to choose between SASL and non-SASL
	 * authentication.
	 */
	private boolean saslAuthenticationEnabled = true;
	private boolean debuggerEnabled = false;
	private boolean sendPresence = true;
	private boolean rosterLoadedAtLogin = true;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}

	public void setDebuggerEnabled(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}

	/**
	 * Login never sends a presence; the app sends its own.
	 */
	public void setSendPresence(boolean sendPresence) {
		this.sendPresence = sendPresence;
	}

	public boolean isRosterLoadedAtLogin() {
		return rosterLoadedAtLogin;
	}

	public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
		this.rosterLoadedAtLogin = rosterLoadedAtLogin;
	}
}
