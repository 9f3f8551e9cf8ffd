package com.pelvevik.mobile.main1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmSessionMenuActivity;
import com.pelvevik.mobile.activity.EmSessionOptionActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandIns;

/** Main screen, part 1 (JOBS.md 2.1-2.13): each job from the signed-in main screen, as a user runs it. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	private Peer bob;
	private EmMainActivity main;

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

	private void signIn() throws Exception {
		main = App.signIn("13800138001", "alice123");
		assertTrue("groups arrive", App.waitFor(() -> EmMainActivity.mapGroup.size() == 2, 5000));
	}

	private boolean shows(String text) {
		return App.waitFor(() -> App.texts(main).contains(text), 5000);
	}

	private ListView list(int id) {
		return main.findViewById(id);
	}

	/** The row of the list (after its headers) whose texts include the text. */
	private int row(ListView lv, String text) {
		App.waitFor(() -> false, 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (v != null && Peer.texts(v).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private void click(ListView lv, String text) {
		int i = row(lv, text);
		assertTrue(text + " in list", i >= 0);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	private AlertDialog confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> false, 0);
		return dialog;
	}

	private static void deliver(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		App.waitFor(() -> false, 0);
	}

	private void bobSays(String text) throws Exception {
		if (bob == null) {
			bob = Peer.bob();
		}
		bob.say(Peer.ALICE, text);
		assertTrue(text, shows(text));
	}

	/** 2.1: after sign-in the main screen shows the Session tab, the own state and the groups fetched at start. */
	@Test
	public void startShowsSessionTabStateAndGroups() throws Exception {
		signIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabsession).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menubk).getVisibility());
		assertEquals(main.getString(R.string.online), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
		assertEquals("Project Alpha", EmMainActivity.getGroupName("10001"));
		assertEquals(Peer.ALICE, EmMainActivity.ownjid);
	}
}
