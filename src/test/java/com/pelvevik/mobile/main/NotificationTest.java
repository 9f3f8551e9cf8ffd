/*
 * Checks the notifications the app posts once it is in the background. Each test sends a Home or
 * Back key to the main screen and calls App.background. chat then signs two more accounts in with
 * Ui.login and sends messages through send. mail pushes a mail from the XMPP server, and
 * networkConnected switches to WLAN. The NotificationManager fetched in signIn is read through its
 * shadow to count notifications, look them up by id and unwrap the saved intent behind each
 * contentIntent.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


import standin.StandIns;

/** Notifications: what the app posts while it is in the background, and where they lead. */
@RunWith(AppTestRunner.class)
public class NotificationTest {
	/**
	 * Full JID of the signed-in account; send addresses every message to it.
	 */
	static final String ALICE = "20000000000000000101@chatserver.example";
	/**
	 * JID expected in the "jid" extra of the chat-opening intent.
	 */
	static final String BOB = "20000000000000000102@chatserver.example";
	EmMainActivity main;
	NotificationManager nm;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
		nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Home: the "running" notification; then Bob and Carol write: one notification each, Bob's opens his chat. */
	@Test
	public void chat() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		App.background();
		// Id 1 is the notification posted on going to the background. The counts below include it,
		// so one notification per incoming message gives 2 and then 3.
		assertNotNull(shadowOf(nm).getNotification(1));
		XMPPConnection bob = Ui.login("13800138002", "bob123", "android");
		XMPPConnection carol = Ui.login("13800138003", "carol123", "android");
		send(bob, "Lunch at noon?");
		assertTrue(App.waitFor(() -> shadowOf(nm).size() == 2, 5000));
		send(carol, "Report is ready");
		assertTrue(App.waitFor(() -> shadowOf(nm).size() == 3, 5000));
		Notification fromBob = null;
		// The notification for bob's message is found by its ticker text, so the order of active
		// notifications does not matter.
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			if (n.getNotification().tickerText != null && n.getNotification().tickerText.toString().contains("Lunch at noon?")) {
				fromBob = n.getNotification();
			}
		}
		assertNotNull(fromBob);
		Intent open = shadowOf(fromBob.contentIntent).getSavedIntent();
		assertEquals(EmContactChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(BOB, open.getStringExtra("jid"));
		bob.disconnect();
		carol.disconnect();
	}

	/** A pushed mail in the background: a notification that opens the mail tab, whose Back opens no chat. */
	@Test
	public void mail() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.background();
		// Back on the main screen is expected to send the app home: the next started intent
		// carries CATEGORY_HOME.
		assertTrue(App.nextStarted().hasCategory(Intent.CATEGORY_HOME));
		App.leave(main);
		StandIns.xmpp().pushMail("20000000000000000101", "bob@corp.example", "Quarterly report");
		// The mail notification is expected under id 30000 and is polled for up to 5 s after the
		// push.
		assertTrue(App.waitFor(() -> shadowOf(nm).getNotification(30000) != null, 5000));
		Notification mail = shadowOf(nm).getNotification(30000);
		assertNotNull(mail);
		Intent open = shadowOf(mail.contentIntent).getSavedIntent();
		// The tab extra is expected to be 3; the default 0 makes a missing extra fail.
		assertEquals(3, open.getIntExtra("tab", 0));
		// After returning through this intent, Back must again go home rather than into a chat
		// screen.
		App.comeBack(main, open);
		App.waitFor(() -> false, 300);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = App.nextStarted();
		assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
	}

	/** In the background the phone moves to WLAN: the app reconnects quietly; "network connected" shows and is cleared again. */
	@Test
	public void networkConnected() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.background();
		Ui.switchToWlan(main);
		assertTrue(App.waitFor(() -> shadowOf(nm).getNotification(EmMainActivity.netConnCode) != null, 5000));
		// The second wait proves that the notification is removed within 3 s of appearing.
		assertTrue(App.waitFor(() -> shadowOf(nm).getNotification(EmMainActivity.netConnCode) == null, 3000));
	}

	/**
	 * Sends a chat message with the given body to ALICE over the given connection.
	 */
	private static void send(XMPPConnection from, String text) {
		Message m = new Message(ALICE, Message.Type.chat);
		m.setBody(text);
		from.sendPacket(m);
	}
}
