/*
 * Stands in for the Smack library (modified Smack 3 API) that the app was written against; own code,
 * only the members the app calls. Real XMPP over a TCP socket.
 *
 * Wire choices (shared with the XMPP stand-in server, stubs/server/standin/XmppServer.java):
 * - plain TCP, no TLS, no compression; stream 'to' = the configured service name.
 * - SASL mechanism PLAIN only: authzid empty, authcid = the user name given to login(), trimmed,
 *   lower-cased, "@..." removed. A <failure/> answer throws XMPPException("SASL authentication
 *   failed: <condition>").
 * - then resource binding (the given resource) and <session/>; getUser() is the bound JID.
 * - <stream:error><conflict/></stream:error> closes the connection and reaches
 *   connectionClosedOnError with an exception whose message is "stream:error (conflict)".
 * - presence <sign>/<version>: see Presence; roster ver, mobile, telephone, itemtop: see Roster and
 *   RosterPacket; message <date>, <groupinfo xmlns='group:info'/>, <pushmail xmlns='mail:push'/>:
 *   see Message; vCard PICVER, DESC, TITLE: see smackx VCard.
 * The handshake (stream, SASL, bind, session) runs on the calling thread; then one reader thread
 * parses the stream, feeds the collectors itself and passes packets to the listener thread.
 */
package org.jivesoftware.smack;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPConnection extends Connection {

	/**
	 * Never read in this stub; in Smack, setting it before a connection is made attaches a
	 * debugger that shows the traffic.
	 */
	public static boolean DEBUG_ENABLED = false;

	/**
	 * The roster login creates (a caller may null it to get a fresh one at the next login).
	 */
	public Roster roster = null;

	private ConnectionConfiguration config;
	private RosterStorage rosterStorage = null;
	private RosterListener rosterListener = null;
	private Roster attachedRoster = null;

	private volatile Socket socket = null;
	private Reader reader = null;
	private Writer writer = null;
	private XmlPullParser parser = null;
	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	private String user = null;
	private int handshakeId = 0;

	/**
	 * No I/O until connect().
	 */
	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
	}

	public ConnectionConfiguration getConfiguration() {
		return config;
	}

	public void setConfiguration(ConnectionConfiguration config) {
		this.config = config;
	}

	public void setRosterStorage(RosterStorage rosterStorage) {
		this.rosterStorage = rosterStorage;
	}

	/**
	 * Attached to the roster that login (or getRoster) creates, before its first result.
	 */
	public void setRosterListener(RosterListener rosterListener) {
		this.rosterListener = rosterListener;
		Roster current = roster;
		if (current != null) {
			current.addRosterListener(rosterListener);
		}
	}

	synchronized void attachRoster(Roster newRoster) {
		if (attachedRoster != null && attachedRoster != newRoster) {
			attachedRoster.detach();
		}
		attachedRoster = newRoster;
	}

	public String getUser() {
		return authenticated ? user : null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * The current roster; made over the roster storage when there is none. No I/O.
	 */
	public synchronized Roster getRoster() {
		// Returns at once here; Smack's getRoster waits up to the packet reply timeout for the
		// first roster result after login.
		if (roster == null) {
			roster = new Roster(this, rosterStorage);
			if (rosterListener != null) {
				roster.addRosterListener(rosterListener);
			}
		}
		return roster;
	}

	/**
	 * Opens the socket to the configured host and port and the XML stream to the service name.
	 * An earlier session of this object is closed first, silently.
	 */
	public void connect() throws XMPPException {
		closeSocket();
		String host = config.getHost();
		int port = config.getPort();
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		try {
			Socket s = new Socket();
			socket = s;
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(timeout);
			reader = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			connected = true;
			openStream();
		} catch (XMPPException e) {
			closeSocket();
			throw e;
		} catch (Exception e) {
			closeSocket();
			throw new XMPPException("XMPPError connecting to " + host + ":" + port + ".", e);
		}
	}

	/**
	 * SASL PLAIN, resource binding and session; then the roster request when the configuration asks
	 * for it. Sends no presence.
	 */
	public void login(String username, String password, String resource) throws XMPPException {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		try {
			String authcid = username == null ? "" : username.trim().toLowerCase();
			int at = authcid.indexOf('@');
			if (at >= 0) {
				authcid = authcid.substring(0, at);
			}
			byte[] plain = ("\0" + authcid + "\0" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8);
			write("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"PLAIN\">" + Base64.encodeBytes(plain)
					+ "</auth>");
			nextTopElement();
			if ("failure".equals(parser.getName())) {
				String condition = "not-authorized";
				int depth = parser.getDepth();
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
						condition = parser.getName();
					} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
						break;
					}
				}
				throw new XMPPException("SASL authentication failed: " + condition);
			} else if (!"success".equals(parser.getName())) {
				throw new XMPPException("SASL authentication failed: unexpected " + parser.getName());
			}
			openStream();
			String bindId = "bind_" + (++handshakeId);
			write("<iq type=\"set\" id=\"" + bindId + "\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>"
					+ StringUtils.escapeForXML(resource) + "</resource></bind></iq>");
			String jid = awaitHandshakeResult(bindId, "jid");
			if (jid == null || jid.length() == 0) {
				throw new XMPPException("Resource binding failed");
			}
			String sessionId = "sess_" + (++handshakeId);
			write("<iq type=\"set\" id=\"" + sessionId
					+ "\"><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></iq>");
			awaitHandshakeResult(sessionId, null);
			user = jid;
			socket.setSoTimeout(0);
		} catch (XMPPException e) {
			closeSocket();
			throw e;
		} catch (Exception e) {
			closeSocket();
			throw new XMPPException("Login failed: " + e.getMessage(), e);
		}
		authenticated = true;
		startReader(socket, parser);
		// Smack's login also sends an available presence at this point when the configuration's
		// send-presence flag is on, as it is by default; this stub leaves that to the caller.
		Roster current = getRoster();
		if (config.isRosterLoadedAtLogin()) {
			current.reload();
		}
	}

	/**
	 * Writes exactly packet.toXML(). Dropped when not connected.
	 */
	public void sendPacket(Packet packet) {
		// Smack throws IllegalStateException when not connected and NullPointerException for a
		// null packet; this stub drops the packet instead, and a failed write is only logged.
		if (!connected) {
			LOG.fine("Not connected, packet dropped");
			return;
		}
		String xml = packet.toXML();
		if (xml == null) {
			return;
		}
		try {
			write(xml);
		} catch (IOException e) {
			LOG.log(Level.FINE, "Packet not sent", e);
		}
	}

	/**
	 * Closes the stream and the socket; connectionClosed() on the listeners.
	 */
	public void disconnect() {
		boolean wasConnected = connected;
		if (wasConnected && authenticated) {
			sendPacket(new Presence(Presence.Type.unavailable));
		}
		if (wasConnected) {
			try {
				write("</stream:stream>");
			} catch (IOException e) {
				// closing anyway
			}
		}
		closeSocket();
		if (wasConnected) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					listener.connectionClosed();
				} catch (Exception e) {
					LOG.log(Level.WARNING, "Connection listener failed", e);
				}
			}
		}
	}

	private void write(String xml) throws IOException {
		Writer w = writer;
		if (w == null) {
			throw new IOException("Not connected");
		}
		synchronized (w) {
			w.write(xml);
			w.flush();
		}
	}

	/**
	 * Ends this session without callbacks: the reader thread sees another socket and stops quietly.
	 */
	private void closeSocket() {
		Socket s = socket;
		socket = null;
		connected = false;
		authenticated = false;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
		stopListenerThread();
	}

	/**
	 * Sends the stream header, makes a new parser and reads up to the end of the stream features.
	 */
	private void openStream() throws Exception {
		String serviceName = config.getServiceName();
		write("<stream:stream" + (serviceName == null ? "" : " to=\"" + StringUtils.escapeForXML(serviceName) + "\"")
				+ " xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		parser = factory.newPullParser();
		parser.setInput(reader);
		int event = parser.getEventType();
		while (!(event == XmlPullParser.START_TAG && "stream".equals(parser.getName()))) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("Stream closed by the server");
			}
			event = parser.next();
		}
		while (true) {
			nextTopElement();
			if ("features".equals(parser.getName())) {
				PacketParserUtils.skip(parser);
				return;
			}
			handleTopElement(parser);
		}
	}

	/**
	 * Reads to the next child of the stream root; a stream error or the end of the stream throws.
	 */
	private void nextTopElement() throws Exception {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				if ("error".equals(parser.getName()) && "http://etherx.jabber.org/streams".equals(parser.getNamespace())) {
					throw streamError(parser);
				}
				return;
			} else if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
				throw new IOException("Stream closed by the server");
			}
		}
	}

	private static XMPPException streamError(XmlPullParser parser) throws Exception {
		String condition = null;
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1 && condition == null
					&& !"text".equals(parser.getName())) {
				condition = parser.getName();
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return new XMPPException("stream:error (" + condition + ")");
	}

	/**
	 * Waits (reading on this thread) for the iq with the given id; returns the text of its child
	 * element childName (null when not asked). Other stanzas are processed as usual.
	 */
	private String awaitHandshakeResult(String id, String childName) throws Exception {
		while (true) {
			nextTopElement();
			if ("iq".equals(parser.getName()) && id.equals(parser.getAttributeValue("", "id"))) {
				String type = parser.getAttributeValue("", "type");
				String text = null;
				int depth = parser.getDepth();
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && parser.getName().equals(childName)) {
						text = PacketParserUtils.readText(parser).trim();
					} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
						break;
					}
				}
				if (!"result".equals(type)) {
					throw new XMPPException("Login failed: " + id + " answered " + type);
				}
				return text;
			}
			handleTopElement(parser);
		}
	}

	private void handleTopElement(XmlPullParser p) throws Exception {
		Packet packet = PacketParserUtils.parseStanza(p);
		if (packet != null) {
			processPacket(packet);
		}
	}

	private void startReader(final Socket mySocket, final XmlPullParser p) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				readPackets(mySocket, p);
			}
		}, "Smack Packet Reader");
		thread.setDaemon(true);
		thread.start();
	}

	private void readPackets(Socket mySocket, XmlPullParser p) {
		Exception error = null;
		try {
			while (true) {
				int event = p.next();
				if (event == XmlPullParser.START_TAG && p.getDepth() == 2) {
					if ("error".equals(p.getName()) && "http://etherx.jabber.org/streams".equals(p.getNamespace())) {
						throw streamError(p);
					}
					handleTopElement(p);
				} else if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && p.getDepth() == 1)) {
					break;
				}
			}
		} catch (Exception e) {
			error = e;
		}
		if (mySocket != socket) {
			// disconnect() or a new connect() ended this session
			return;
		}
		// Nothing reconnects here; in Smack a reconnection manager, enabled by default in the
		// configuration, starts reconnecting after connectionClosedOnError.
		closeSocket();
		for (ConnectionListener listener : connectionListeners) {
			try {
				if (error == null) {
					listener.connectionClosed();
				} else {
					listener.connectionClosedOnError(error);
				}
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Connection listener failed", e);
			}
		}
	}
}
