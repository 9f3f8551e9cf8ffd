/*
 * Tests the chat screen's tools for Alice chatting with Bob: faces and copy, history, calling and
 * mail. Each test signs in through App and opens the chat with Peer.openChat; a Peer client is
 * made only where a message must be received or sent from outside. Screens the chat starts for a
 * result are built by hand from the recorded intent, and their results are fed back with
 * receiveResult, since nothing runs them by itself. Servers start before and stop after every
 * test.
 */
package com.pelvevik.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmChatHistoryActivity;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmCopyActivity;
import com.pelvevik.mobile.activity.EmDialActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.call.incall.CallInActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The chat's faces, copy, history, call and mail tools. */
@RunWith(AppTestRunner.class)
public class ChatToolsTest {
	private Peer bob;

	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		if (bob != null) {
			bob.close();
		}
		StandIns.stop();
	}

	private static EmContactChatActivity chatWithBob() throws Exception {
		return Peer.openChat(App.signIn("13800138001", "alice123"), "Bob Li", "Head Office", "Engineering");
	}

	/**
	 * Idles the main looper after the tap, so work the send posts is done before the caller checks
	 * rows.
	 */
	private static void send(EmContactChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatedit)).setText(text);
		chat.findViewById(R.id.sendbtn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The face button opens the faces; a face goes into the input as its code under a
	 * picture and reaches Bob as that code; a long press on the row copies its text to the clipboard.
	 */
	@Test
	public void faceAndCopy() throws Exception {
		bob = new Peer("13800138002", "bob123");
		EmContactChatActivity chat = chatWithBob();
		chat.findViewById(R.id.faceview).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.contactfacemenu).getVisibility());
		chat.findViewById(R.id.face1btn).performClick();
		Editable input = ((EditText) chat.findViewById(R.id.chatedit)).getText();
		// The face is stored in the input as its text code with one picture span over it; the code
		// is what gets sent.
		assertEquals(":D", input.toString());
		assertEquals(1, input.getSpans(0, input.length(), ImageSpan.class).length);
		// Picking a face also closes the face menu.
		assertTrue(View.VISIBLE != chat.findViewById(R.id.contactfacemenu).getVisibility());
		input.append(" deal closed");
		chat.findViewById(R.id.sendbtn).performClick();
		Message got = bob.next(10000);
		assertEquals(":D deal closed", got.getBody());

		ListView list = (ListView) chat.findViewById(R.id.chatlist);
		int row = Peer.rows(chat).size() - 1;
		// Calls the list's long-press listener directly, with row as both position and id, on the
		// newest row.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, row, row));
		EmCopyActivity copy = App.follow(2000);
		copy.findViewById(R.id.copybtn).performClick();
		ClipboardManager clipboard = (ClipboardManager) copy.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(":D deal closed", clipboard.getText().toString());
		assertTrue(copy.isFinishing());
	}

	/**
	 * The history button opens this contact's history with the sent text; deleting it there
	 * and coming back clears the chat.
	 */
	@Test
	public void historyFromChat() throws Exception {
		EmContactChatActivity chat = chatWithBob();
		send(chat, "Quarterly figures attached");
		chat.findViewById(R.id.contacthistorybtn).performClick();
		// The chat starts history for a result, with request code 2, so the intent is taken here
		// and the screen built from it.
		IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		EmChatHistoryActivity history = Robolectric.buildActivity(EmChatHistoryActivity.class, started.intent).setup().get();
		// The history loads its rows asynchronously, so its texts are polled.
		assertTrue(App.waitFor(() -> App.texts(history).toString().contains("Quarterly figures attached"), 5000));

		history.findViewById(R.id.deletepagebtnRL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		history.findViewById(R.id.back_btn).performClick();
		Intent result = shadowOf(history).getResultIntent();
		assertTrue(result.getBooleanExtra("isDelChatHistory", false));
		// Handing the result back to the chat is what makes it clear its rows.
		shadowOf(chat).receiveResult(started.intent, shadowOf(history).getResultCode(), result);
		assertEquals(0, Peer.rows(chat).size());
	}

	/**
	 * Bob has a mobile and a landline: the call button offers both; picking the mobile asks
	 * the cloud phone to call it and opens the in-call screen for it (the call itself is the SIP
	 * stand-in's). Bob has no mail address: the mail button refuses.
	 */
	@Test
	public void callContactWithoutMail() throws Exception {
		EmContactChatActivity chat = chatWithBob();
		// Check: Bob has no mail address bound: the mail button only says so
		chat.findViewById(R.id.mailbtn).performClick();
		assertEquals(chat.getString(R.string.contact_no_email), ShadowToast.getTextOfLatestToast());
		// No intent was started, so the mail button only showed the toast.
		assertNull(App.nextStarted());

		chat.findViewById(R.id.phonebtn).performClick();
		Intent dial = App.nextStarted();
		assertEquals(EmDialActivity.class.getName(), dial.getComponent().getClassName());
		// The dial chooser gets both of Bob's numbers as extras; picking the mobile uses the
		// first.
		assertEquals("13800138002", dial.getStringExtra("mobilePhoneNumber"));
		assertEquals("01088880102", dial.getStringExtra("telePhoneNumber"));
		Activity chooser = App.launch(dial);
		chooser.findViewById(R.id.dialtomobilephone).performClick();
		Intent call = App.nextStarted();
		assertEquals(CallInActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13800138002", call.getStringExtra("number"));
	}

	/**
	 * The phone is on Wi-Fi (contact cards load then); Alice writes to Bob, whose session list
	 * shows her with her card. Bob mails her from their chat: the mail button gets a mail session
	 * from the server and opens the main screen's mail tab on a compose page addressed to her.
	 */
	@Test
	public void mailContact() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the active network as connected Wi-Fi; the card loading this test needs depends on
		// it.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		EmMainActivity main = App.signIn("13800138002", "bob123");
		// Alice's own client sends the first message, so Bob's app learns her and loads her card.
		Peer alice = new Peer("13800138001", "alice123");
		try {
			alice.say(Peer.BOB, "Please mail me the report");
			// Waits until Alice's card has been fetched, since the mail address the compose page
			// uses comes from it.
			assertTrue(App.waitFor(() -> EmMainActivity.getPerson(Peer.ALICE).getSmackVCard() != null, 10000));
		} finally {
			alice.close();
		}
		EmContactChatActivity chat = Peer.openChat(main, "Alice Wang", "Head Office", "Sales");
		chat.findViewById(R.id.mailbtn).performClick();
		Intent[] next = new Intent[1];
		// The mail session comes from the server first, so the next started screen is polled for.
		assertTrue(App.waitFor(() -> (next[0] = App.nextStarted()) != null, 10000));
		assertEquals(EmMainActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(3, next[0].getIntExtra("tab", 0));
		assertTrue(EmMainActivity.mailUrl, EmMainActivity.mailUrl.contains("imfunc=writemail&receiver=alice@corp.example"));
		assertTrue(EmMainActivity.mailUrl, EmMainActivity.mailUrl.contains("sessionkey=" + EmMainActivity.sessionKeyBackup));
		// The session key the app kept is one the XMPP server issued for this account.
		assertTrue(StandIns.xmpp().checkSessionKey("20000000000000000102", EmMainActivity.sessionKeyBackup));
	}
}
