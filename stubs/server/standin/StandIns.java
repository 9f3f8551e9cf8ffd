/*
 * Starts and stops all stand-in servers together (the start and tests use it): the XMPP server on a free
 * port, the registration gateway on 127.0.0.1:50004 (util/SocketClient.PORT), HTTP on 127.0.0.1:80 with the
 * conference API at /meeting/api. Host names reach them through stubs/hosts (-Djdk.net.hosts.file).
 * smsCode(mobile) reads the last code the gateway "sent" to a number, as a user reads the SMS.
 */
package standin;

import java.io.File;
import java.io.IOException;

public class StandIns {
	public static final String DATA = "stubs/server/standin/company.json";
	public static final int GATEWAY_PORT = 50004;
	public static final int HTTP_PORT = 80;

	private static XmppServer xmpp;
	private static GatewayServer gateway;
	private static HttpServer http;

	/** Starts all stand-ins; does nothing when they already run. */
	public static synchronized void start() throws IOException {
		if (xmpp != null) {
			return;
		}
		try {
			xmpp = new XmppServer(new File(DATA));
			xmpp.start(0);
			gateway = new GatewayServer(xmpp);
			gateway.start(GATEWAY_PORT);
			http = new HttpServer(new ConferenceApi(xmpp));
			http.start(HTTP_PORT);
		} catch (IOException | RuntimeException e) {
			stop();
			throw e;
		}
	}

	public static synchronized int xmppPort() {
		return xmpp.getPort();
	}

	/** The running XMPP stand-in (for the events tests cause on it), null when stopped. */
	public static synchronized XmppServer xmpp() {
		return xmpp;
	}

	/** The last code the gateway sent to this number, or null. */
	public static synchronized String smsCode(String mobile) {
		return gateway == null ? null : gateway.smsCode(mobile);
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop();
		}
		if (gateway != null) {
			gateway.stop();
		}
		if (xmpp != null) {
			xmpp.stop();
		}
		http = null;
		gateway = null;
		xmpp = null;
	}
}
