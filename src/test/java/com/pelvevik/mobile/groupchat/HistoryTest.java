package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmChatHistoryActivity;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.dao.SessionDao;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** Chat history opened from a chat, shown, and deleted. */
@RunWith(AppTestRunner.class)
public class HistoryTest {
	/**
	 * The main screen from sign-in; chats are opened from it, and the one-to-one test hands it to
	 * SessionDao as the context.
	 */
	private EmMainActivity main;
	/**
	 * The second connected user, whose messages create the history that both tests inspect.
	 */
	private Peer bob;

	@Before
	public void signIn() throws Exception {
		// The servers come up before sign-in, which connects to them.
		App.startServers();
		main = Flow.signIn();
		bob = new Peer("13800138002", "bob123");
	}

	@After
	public void stop() {
		// JUnit runs this after every test, whether it passed or failed.
		StandIns.stop();
	}

	/** Delete button, then OK on the confirmation, then the history's own back button into the chat. */
	private static void deleteAll(Activity chat, EmChatHistoryActivity history) {
		history.findViewById(R.id.deletepagebtnRL).performClick();
		// The confirmation may appear only after the click is processed, so this waits up to 2000
		// ms instead of reading the latest dialog at once.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000);
		Dialog d = ShadowDialog.getLatestDialog();
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result is discarded, so the call serves only to give the deletion a turn before the
		// list is read.
		App.waitFor(() -> true, 0);
		assertTrue(Flow.rows(history, R.id.chatlist).isEmpty());
		history.findViewById(R.id.back_btn).performClick();
		// Hands control back from the history to the chat, so callers can assert on the chat
		// afterwards.
		Flow.returnTo(chat, history);
	}

	/** Group: the history shows the stored group lines; deleting empties it and the chat. */
	@Test
	public void groupHistoryShownAndDeleted() throws Exception {
		// The message is sent before the chat opens, so the line is already stored when the
		// history loads.
		bob.send(Flow.GROUP, Message.Type.groupchat, "minutes attached");
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "read them");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li: read them"));
		chat.findViewById(R.id.grouphistorybtn).performClick();
		EmChatHistoryActivity history = App.follow(5000);
		// History rows read "Name : text" with a space before the colon, unlike the chat's "Name:
		// text" checked just above.
		assertTrue(Flow.rows(history, R.id.chatlist).containsAll(java.util.Arrays.asList("Bob Li : minutes attached", "Bob Li : read them")));
		// "(1/1)" is the page indicator: both lines fit on a single page.
		assertTrue(App.texts(history).contains("(1/1)"));
		deleteAll(chat, history);
		// Deleting the history also clears the open chat's own list, not only the history screen.
		assertEquals(0, Flow.rows(chat, R.id.chatlist).size());
	}

	/** One-to-one: deleting the history also drops the stored session row. */
	@Test
	public void personHistoryDeleteDropsTheSession() throws Exception {
		bob.send(Flow.ALICE, Message.Type.chat, "call me");
		EmContactChatActivity chat = Flow.openFromSessions(main, Flow.BOB);
		SessionDao sessions = new SessionDao(main);
		// The session row appears asynchronously, so this polls for it first; without the poll,
		// the final assertFalse could pass without any deletion having happened.
		assertTrue(App.waitFor(() -> sessions.getSessionJidList().contains(Flow.BOB), 5000));
		chat.findViewById(R.id.contacthistorybtn).performClick();
		EmChatHistoryActivity history = App.follow(5000);
		assertTrue(Flow.rows(history, R.id.chatlist).contains("call me"));
		deleteAll(chat, history);
		assertFalse(sessions.getSessionJidList().contains(Flow.BOB));
	}
}
