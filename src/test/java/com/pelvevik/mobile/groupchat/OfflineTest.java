/*
 * Puts the app offline inside an open group chat and checks the two actions that need a
 * connection: sending a message and switching the group's receive option. Each must bring up a
 * dialog whose positive button signs in again. Setup signs in, opens a group chat with bob, then
 * logs the same account in from another connection with resource "android", and waits until
 * EmNetManager reports OFFLINE. relogin() waits for the dialog, accepts it and waits until the
 * state leaves OFFLINE.
 */
package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmGroupSetActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The offline branch of sending and of the receive option: the relogin prompt, and its answer. */
@RunWith(AppTestRunner.class)
public class OfflineTest {
	/**
	 * The group chat left open by setup; both tests act on it.
	 */
	private EmGroupChatActivity chat;

	@Before
	public void offlineInGroupChat() throws Exception {
		App.startServers();
		EmMainActivity main = Flow.signIn();
		chat = Flow.openGroupChat(main, new Peer("13800138002", "bob123"), "hi");
		// alice signs in elsewhere: this phone is thrown off and goes offline
		new Peer("13800138001", "alice123", "android");
		// Allows up to 10 s for the kick-off to reach EmNetManager; the tests prove nothing unless
		// the phone is really offline.
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE, 10000));
		// Discards the next started intent left by setup, so later follow calls see only what the
		// test itself starts.
		App.nextStarted();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	private static void relogin() {
		// Both conditions are required: an earlier dialog could still be the latest, so it must be
		// an AlertDialog that is showing.
		assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reconnecting takes longer than the dialog does, hence 15 s; any state other than OFFLINE
		// counts as back online.
		assertTrue("back online", App.waitFor(() -> EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE, 15000));
	}

	/** Offline: sending asks to sign in again and "relogin" does it; the text stays. */
	@Test
	public void groupChatReloginPrompt() throws Exception {
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		edit.setText("are you there");
		chat.findViewById(R.id.sendbtn).performClick();
		relogin();
		// The unsent text must survive both the prompt and the relogin, so the user can still send
		// it.
		assertTrue(edit.getText().toString().equals("are you there"));
	}

	/** Offline: switching the receive option asks to sign in again and "relogin" does it. */
	@Test
	public void groupSettingsReloginPrompt() throws Exception {
		chat.findViewById(R.id.groupoptionbtn).performClick();
		EmGroupSetActivity set = App.follow(5000);
		// Switching the receive option needs the server, so while offline it leads to the same
		// prompt.
		set.findViewById(R.id.recvgroup).performClick();
		relogin();
	}
}
