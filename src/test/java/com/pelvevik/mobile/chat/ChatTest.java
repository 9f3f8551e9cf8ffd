/*
 * Tests one-to-one chat between the app, signed in as Alice, and a second XMPP client for Bob.
 * Each test opens the chat through the contacts tab with Peer.openChat, then checks the screen's
 * rows through Peer.rows and what Bob's client receives through Peer.next. Servers start before
 * every test; teardown closes Bob's client first, then stops the servers.
 */
package com.pelvevik.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.StandIns;

/** Alice in the app chats with Bob, who is on the stand-in through the Smack replacement. */
@RunWith(AppTestRunner.class)
public class ChatTest {
	/**
	 * Null in tests with no second client; stop only closes it when set.
	 */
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

	private EmContactChatActivity chatWithBob() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		return Peer.openChat(main, "Bob Li", "Head Office", "Engineering");
	}

	/** Contacts tab → Engineering → Bob → card → session: the chat opens on Bob with its tools. */
	@Test
	public void chatOpensFromCard() throws Exception {
		EmContactChatActivity chat = chatWithBob();
		assertEquals("Bob Li", ((TextView) chat.findViewById(R.id.chatroleText)).getText().toString());
		assertTrue(chat.findViewById(R.id.chatedit).isShown());
		assertTrue(chat.findViewById(R.id.sendbtn).isShown());
		// The contact header answers a tap (it scrolls the chat to its top, as the title does)
		assertTrue(chat.findViewById(R.id.roleinfo).performClick());
	}

	/** Typed text reaches Bob; Bob's answer shows as his row in the open chat. */
	@Test
	public void textGoesBothWays() throws Exception {
		bob = new Peer("13800138002", "bob123");
		EmContactChatActivity chat = chatWithBob();
		((EditText) chat.findViewById(R.id.chatedit)).setText("Lunch at noon?");
		chat.findViewById(R.id.sendbtn).performClick();
		Message got = bob.next(10000);
		assertNotNull(got);
		assertEquals("Lunch at noon?", got.getBody());
		// The sender address starts with Alice's address and carries a resource after it, so the
		// test checks only the prefix.
		assertTrue(got.getFrom().startsWith(Peer.ALICE));
		assertEquals("", ((EditText) chat.findViewById(R.id.chatedit)).getText().toString());

		bob.say(Peer.ALICE, "Sure, see you");
		// Bob's reply arrives asynchronously, so the test polls the chat's rows rather than
		// checking once.
		assertTrue(App.waitFor(() -> contents(chat).contains("Sure, see you"), 10000));
		Map<String, Object> last = Peer.rows(chat).get(Peer.rows(chat).size() - 1);
		// The newest row is Bob's, which the chat marks with roletype 1.
		assertEquals(1, last.get("roletype"));
		assertTrue(contents(chat).contains("Lunch at noon?"));
	}

	/** Check: an empty input is not sent (nothing reaches Bob, no row). */
	@Test
	public void emptyTextIsNotSent() throws Exception {
		bob = new Peer("13800138002", "bob123");
		EmContactChatActivity chat = chatWithBob();
		int before = Peer.rows(chat).size();
		chat.findViewById(R.id.sendbtn).performClick();
		// A short wait that returns null when nothing arrives proves no message was sent.
		assertEquals(null, bob.next(1500));
		assertEquals(before, Peer.rows(chat).size());
	}

	/** The back button leaves an empty chat with result 1 {jid, person, isChatListEmpty}. */
	@Test
	public void backLeavesChat() throws Exception {
		EmContactChatActivity chat = chatWithBob();
		chat.findViewById(R.id.back_btn).performClick();
		assertTrue(chat.isFinishing());
		assertEquals(1, shadowOf(chat).getResultCode());
		Intent result = shadowOf(chat).getResultIntent();
		assertEquals(Peer.BOB, result.getStringExtra("jid"));
		assertTrue(result.getBooleanExtra("isChatListEmpty", false));
	}

	/**
	 * Check: with the server gone the chat goes offline; sending then asks to sign in
	 * again and sends nothing; once the server is back, "relogin" reconnects and the text goes out.
	 */
	@Test
	public void offlineSendPromptsRelogin() throws Exception {
		EmContactChatActivity chat = chatWithBob();
		// Stopping the servers mid-chat must make the app's connection state fall to OFFLINE.
		StandIns.stop();
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE, 10000));
		((EditText) chat.findViewById(R.id.chatedit)).setText("Are you still there?");
		chat.findViewById(R.id.sendbtn).performClick();
		// Runs the main looper so the prompt posted by the send is shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(chat.getString(R.string.account_out_error), shadowOf(prompt).getMessage().toString());
		assertFalse(contents(chat).contains("Are you still there?"));

		// Servers and Bob's client come back before the prompt is accepted, so the relogin has
		// somewhere to connect and the message has a receiver.
		App.startServers();
		bob = new Peer("13800138002", "bob123");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE, 20000));
		// The unsent text is still in the input, so a second tap sends it.
		chat.findViewById(R.id.sendbtn).performClick();
		Message got = bob.next(10000);
		assertNotNull(got);
		assertEquals("Are you still there?", got.getBody());
	}

	/**
	 * Lists the "content" value of every chat row in display order, sent and received alike.
	 */
	static List<Object> contents(EmContactChatActivity chat) {
		List<Object> out = new java.util.ArrayList<Object>();
		for (Map<String, Object> row : Peer.rows(chat)) {
			out.add(row.get("content"));
		}
		return out;
	}
}
