package com.pelvevik.mobile.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIns;

/** Steps of this area's tests: tab touches, results handed back to the screen that asked, a second client. */
final class Ui {
	/**
	 * Only static steps; the class is never instantiated.
	 */
	private Ui() {
	}

	/** Hands the finished child's result to the parent under the request code the parent used. */
	static void result(Activity parent, Activity child) {
		// The child's shadow holds the code and intent the child passed to setResult before
		// finishing.
		ShadowActivity sc = shadowOf(child);
		// The child's start intent is passed back because the parent's shadow uses it to find the
		// request code it started that intent with.
		shadowOf(parent).receiveResult(child.getIntent(), sc.getResultCode(), sc.getResultIntent());
		// Draining the main looper runs whatever the parent posted from onActivityResult before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone moves to WLAN: the connectivity broadcast the system sends, network type names as a device gives them. */
	static void switchToWlan(Activity a) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Every known network gets the type name a device reports: "WIFI" for Wi-Fi and "MOBILE"
		// for any other type.
		for (android.net.NetworkInfo n : cm.getAllNetworkInfo()) {
			org.robolectric.util.ReflectionHelpers.setField(n, "mTypeName", n.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		// A new Wi-Fi entry that is connected and available, subtype 0, becomes the active
		// network.
		android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		org.robolectric.util.ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The broadcast goes out only after the active network is set, so receivers that query it
		// see Wi-Fi.
		a.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Another client logged in with the XMPP library replacement. */
	static XMPPConnection login(String mobile, String pwd, String resource) throws Exception {
		ConnectionConfiguration cfg = new ConnectionConfiguration("127.0.0.1", StandIns.xmppPort(), "chatserver.example");
		XMPPConnection c = new XMPPConnection(cfg);
		// connect must come before login.
		c.connect();
		c.login(mobile, pwd, resource);
		return c;
	}
}
