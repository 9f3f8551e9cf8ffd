/*
 * Stand-in helper for the company's XMPP server (see XmppServer): one client connection. A reader
 * thread parses the stream with a namespace-aware xmlpull parser (kxml from android-all) and hands
 * each top-level element to the server; a writer thread writes queued text. The stream restarts
 * after SASL success with a fresh parser over the same reader. Session state (account, resource,
 * presence, joined rooms) lives here and is changed only under the server's lock.
 * Wire choices: see XmppServer.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.xmlpull.v1.XmlPullParser;

import com.android.org.kxml2.io.KXmlParser;

class XmppConnection {
	private static final String CLOSE = new String("close");

	private final XmppServer server;
	private final Socket socket;
	private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
	private volatile boolean closing;

	XmppServer.Account account;
	String resource;
	String jid;
	boolean available;
	String status;
	String show;
	String sign;
	String priority;
	/** Joined MUC rooms: room bare JID to own nick. */
	final Map<String, String> rooms = new LinkedHashMap<String, String>();

	XmppConnection(XmppServer server, Socket socket) {
		this.server = server;
		this.socket = socket;
	}

	void start() {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read();
			}
		}, "xmpp-standin-reader");
		reader.setDaemon(true);
		reader.start();
		Thread writer = new Thread(new Runnable() {
			public void run() {
				write();
			}
		}, "xmpp-standin-writer");
		writer.setDaemon(true);
		writer.start();
	}

	boolean isBound() {
		return jid != null;
	}

	void send(String xml) {
		if (!closing) {
			out.add(xml);
		}
	}

	/** Closes the socket once everything queued so far is written. */
	void close() {
		if (!closing) {
			closing = true;
			out.add(CLOSE);
		}
	}

	/** Resets the socket at once, with no stream end, as a crashed server does: the client reads an error. */
	void reset() {
		try {
			socket.setSoLinger(true, 0);
			socket.close();
		} catch (IOException e) {
		}
		close();
	}

	private XmlPullParser newParser(Reader reader) throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(reader);
		return parser;
	}

	private void read() {
		try {
			Reader reader = new InputStreamReader(socket.getInputStream(), "UTF-8");
			XmlPullParser parser = newParser(reader);
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (event == XmlPullParser.START_TAG) {
					if (parser.getDepth() == 1) {
						server.streamOpened(this, parser.getAttributeValue(null, "to"));
						continue;
					}
					XmppElement element = XmppElement.read(parser);
					if (server.handle(this, element)) {
						// SASL success: the client opens a new stream on the same socket.
						parser = newParser(reader);
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
					send("</stream:stream>");
					break;
				}
			}
		} catch (Exception e) {
			// connection dropped or bad XML: treated as a disconnect
		}
		server.closed(this);
		close();
	}

	private void write() {
		try {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			while (true) {
				String xml = out.take();
				if (xml == CLOSE) {
					break;
				}
				writer.write(xml);
				writer.flush();
			}
		} catch (Exception e) {
			// peer gone
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
