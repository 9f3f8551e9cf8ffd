/*
 * Tests the ways the chat and dial screens send SMS, checked mostly through what the servers
 * print. Before each test, System.out is replaced by a TeeStream that writes both to the real
 * output and to serverLog. sent() then searches that text for lines in the form "to <number>:
 * <text>\n-<sender name>". The cases are a paid SMS to a colleague, a refusal on low balance, and
 * the input length limits. Also covered are a bare number dialed on the pad, a reply to it,
 * dropping that number when its screen is left, and handing off to the device's SMS app.
 */
package com.pelvevik.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import standin.StandIns;

/** SMS from a chat: paid through the IM server (charged and acked there), to a bare number, through the device. */
@RunWith(AppTestRunner.class)
public class SmsTest {
	/**
	 * Indexed by digit value, so DIGITS[c - '0'] maps the characters '0' to '9' to their buttons;
	 * any other character throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty log.
	 */
	private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void servers() throws Exception {
		out = System.out;
		// The tee is in place before the servers start, so their first lines are captured too;
		// autoflush pushes each println straight through.
		System.setOut(new PrintStream(new TeeStream(out, serverLog), true));
		App.startServers();
	}

	@After
	public void stop() {
		// The real output is restored only after the servers stop, so whatever they print while
		// stopping still reaches both streams.
		StandIns.stop();
		System.setOut(out);
	}

	/** What the stand-in logged as sent SMS (it logs each SMS it charged and "sent"). */
	private String sent() {
		// Returns everything printed since the test began, so contains() also matches lines
		// printed long before the check.
		return serverLog.toString();
	}

	private static EmContactChatActivity chatWith(String mobile, String password, String person, String... departments) throws Exception {
		return Peer.openChat(App.signIn(mobile, password), person, departments);
	}

	/**
	 * setText passes through the field's input filters, which is how inputLimits sees text longer
	 * than the limit get cut.
	 */
	private static void type(EmContactChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatedit)).setText(text);
	}

	/**
	 * SMS button → SMS mode → typed text → send: the server charges Alice and sends it to
	 * Bob's mobile with her name appended, acks; the chat shows an SMS row.
	 */
	@Test
	public void paidSmsReachesMobile() throws Exception {
		EmContactChatActivity chat = chatWith("13800138001", "alice123", "Bob Li", "Head Office", "Engineering");
		chat.findViewById(R.id.sms263btn).performClick();
		// The changed hint is the visible sign that the SMS button switched the field into SMS
		// mode.
		assertEquals(chat.getString(R.string.input_263_sms_info_text), ((EditText) chat.findViewById(R.id.chatedit)).getHint().toString());
		type(chat, "Meeting moved to 3pm");
		chat.findViewById(R.id.sendbtn).performClick();
		// The log line must carry Alice's name after "\n-", which shows the server appended the
		// sender's name.
		assertTrue(App.waitFor(() -> sent().contains("to 13800138002: Meeting moved to 3pm\n-Alice Wang"), 10000));
		Map<String, Object> last = Peer.rows(chat).get(Peer.rows(chat).size() - 1);
		assertEquals("Meeting moved to 3pm", last.get("content"));
		// Compared as Integer, so the row's contentType must be stored boxed as an Integer.
		assertEquals(1, last.get("contentType"));
	}

	/** Check: Bob's balance (0.05) is below one SMS: the app refuses with its dialog, nothing is sent. */
	@Test
	public void lowBalanceRefusesSms() throws Exception {
		EmContactChatActivity chat = chatWith("13800138002", "bob123", "Alice Wang", "Head Office", "Sales");
		chat.findViewById(R.id.sms263btn).performClick();
		type(chat, "Are you there?");
		// the balance query at the chat's start answers 0.05
		App.waitFor(() -> false, 1500);
		chat.findViewById(R.id.sendbtn).performClick();
		// The refusal dialog is shown through the main looper, so that looper has to run before
		// the latest dialog can be read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(chat.getString(R.string.no_enough_balance), shadowOf(dialog).getMessage().toString());
		// Checked straight after the refusal, so this proves only that nothing was logged by then.
		assertFalse(sent().contains("Are you there?"));
	}

	/**
	 * A chat text over 268 is cut to 267; in SMS mode the input is cut so that the
	 * text plus "\n-" and the sender's own name (Alice Wang, 10) fits 268: the limit is 256, and a
	 * longer text is cut to 255.
	 */
	@Test
	public void inputLimits() throws Exception {
		EmContactChatActivity chat = chatWith("13800138001", "alice123", "Bob Li", "Head Office", "Engineering");
		type(chat, "x".repeat(300));
		assertEquals(267, ((EditText) chat.findViewById(R.id.chatedit)).getText().length());
		// Cleared first, so the mode switch starts from an empty field rather than 267 characters
		// already typed.
		type(chat, "");
		chat.findViewById(R.id.sms263btn).performClick();
		type(chat, "x".repeat(300));
		// With the 10-character name "Alice Wang" and "\n-", 255 + 2 + 10 = 267, one below 268.
		assertEquals(255, ((EditText) chat.findViewById(R.id.chatedit)).getText().length());
	}

	/**
	 * Dial pad → a number nobody in the company has → send message: an SMS screen for the
	 * bare number, whose SMS the server sends to that number.
	 */
	@Test
	public void smsToBareNumberFromDialPad() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		EmContactChatActivity chat = smsScreenFor(main, "13912345678");
		assertEquals("13912345678", ((TextView) chat.findViewById(R.id.contactnumbertextview)).getText().toString());
		// A bare-number SMS screen hides the picture button, since there is no chat user to send a
		// picture to.
		assertEquals(View.GONE, chat.findViewById(R.id.picbtnRL).getVisibility());
		type(chat, "Your parcel is here");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(App.waitFor(() -> sent().contains("to 13912345678: Your parcel is here\n-Alice Wang"), 10000));
		// A reply from the dialed number, addressed to Alice's id, has to show up in the open SMS
		// screen.
		StandIns.xmpp().smsReply("13912345678", "20000000000000000101", "Thanks, coming");
		assertTrue(App.waitFor(() -> ChatTest.contents(chat).contains("Thanks, coming"), 10000));
	}

	private static EmContactChatActivity smsScreenFor(EmMainActivity main, String number) throws Exception {
		App.touch(main.findViewById(R.id.menucall));
		for (char c : number.toCharArray()) {
			// For example '3' - '0' = 3 selects R.id.button3.
			main.findViewById(DIGITS[c - '0']).performClick();
		}
		View send = main.findViewById(R.id.send_message);
		// Asserted before the click, so a hidden button fails here and not as a click that does
		// nothing.
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		return (EmContactChatActivity) App.follow(5000);
	}

	/**
	 * Leaving a bare-number SMS screen after an SMS (its back button, or the Back key)
	 * reports and unregisters the screen's own jid: a later reply from that phone no longer lands in it.
	 */
	@Test
	public void leavingNumberSmsUnregistersIt() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		EmContactChatActivity empty = smsScreenFor(main, "13912345678");
		// Even with no SMS sent, leaving through the back button sets a result whose "jid" is the
		// number at the sms subdomain.
		empty.findViewById(R.id.back_btn).performClick();
		assertEquals("13912345678@sms.chatserver.example", shadowOf(empty).getResultIntent().getStringExtra("jid"));

		EmContactChatActivity chat = smsScreenFor(main, "13912345678");
		leaveAfterSms(chat, () -> chat.findViewById(R.id.back_btn).performClick());
		EmContactChatActivity again = smsScreenFor(main, "13912345678");
		leaveAfterSms(again, () -> again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	/**
	 * Sends, leaves by the given action, and records the row count after the looper has run. It
	 * then has the number reply and checks after a fixed 1500 ms that the finished screen gained
	 * no row; a fixed wait is used because the check is for something that must not happen.
	 */
	private static void leaveAfterSms(EmContactChatActivity chat, Runnable leave) {
		type(chat, "Are you coming?");
		chat.findViewById(R.id.sendbtn).performClick();
		leave.run();
		assertTrue(chat.isFinishing());
		// Lets the work queued by leaving run before the reply is sent, so the reply is judged
		// against the screen's state after it left.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		int rows = Peer.rows(chat).size();
		StandIns.xmpp().smsReply("13912345678", "20000000000000000101", "yes");
		App.waitFor(() -> false, 1500);
		assertEquals(rows, Peer.rows(chat).size());
	}

	/** SMS tab → chooser → plain SMS: the device's SMS app is asked for Bob's mobile. */
	@Test
	public void smsThroughDevice() throws Exception {
		EmContactChatActivity chat = chatWith("13800138001", "alice123", "Bob Li", "Head Office", "Engineering");
		chat.findViewById(R.id.smsbtn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the chooser is taken to be plain SMS, which must start ACTION_SENDTO to Bob's
		// mobile.
		shadowOf(chooser).clickOnItem(0);
		Intent sms = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800138002", sms.getDataString());
	}

	/** Copies what the app's process prints (the stand-ins' logs) to the real output and a buffer. */
	private static final class TeeStream extends java.io.OutputStream {
		/**
		 * a is the real output and b the buffer; each write goes to a first, so if a throws, b
		 * misses those bytes.
		 */
		private final java.io.OutputStream a, b;

		TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}
