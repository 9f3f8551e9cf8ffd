/*
 * Call-forwarding screen tests reached from the main screen's More tab after sign-in. The open
 * helper taps the entry and then waits until the screen shows the forwarding number it loaded, so
 * every later step acts on server-loaded state. Number changes go through the number dialog and
 * are checked by the success toast and by the screen finishing. Stored values are checked by
 * reopening the screen and reading its switches.
 */
package com.pelvevik.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmCallForwardActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(AppTestRunner.class)
public class CallForwardTest {
	private EmMainActivity main;

	/**
	 * Each test starts signed in with the More tab selected, where the call-forward entry lives.
	 */
	@Before
	public void servers() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menumore));
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** More → call forwarding: the screen reads the number and policy the server holds. */
	private EmCallForwardActivity open(String number) throws Exception {
		main.findViewById(R.id.call_forward).performClick();
		EmCallForwardActivity forward = (EmCallForwardActivity) App.follow(5000);
		TextView no = (TextView) forward.findViewById(R.id.bangdinghaoma);
		assertTrue(App.waitFor(() -> number.equals(no.getText().toString()), 5000));
		return forward;
	}

	/** The number dialog: type a number and confirm. */
	private static void typeNumber(EmCallForwardActivity forward, String number) {
		forward.findViewById(R.id.bangdinghaoma).performClick();
		// The dialog may be shown from posted work, so the test waits up to 2 s for it.
		App.waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_forward_no)).setText(number);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm button posted, such as the toast or the server request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean checked(EmCallForwardActivity forward, int id) {
		return ((CheckBox) forward.findViewById(id)).isChecked();
	}

	private static String text(int id) {
		// Resolves a string resource through the application context, since the helpers have no
		// activity at hand.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** A new number is set on the server and shown again; a new policy is saved with the finish button. */
	@Test
	public void setNumberAndPolicy() throws Exception {
		// At first the forwarding number is the user's own mobile, with offline forwarding
		// switched on.
		EmCallForwardActivity forward = open("13800138001");
		assertTrue(checked(forward, R.id.offline_off_on));
		typeNumber(forward, "13912345678");
		// A valid number is saved on the server, and the screen finishes and shows the success
		// toast.
		assertTrue(App.waitFor(forward::isFinishing, 5000));
		assertEquals(text(R.string.call_forward_set_success), ShadowToast.getTextOfLatestToast());

		forward = open("13912345678");
		// Selecting forward-all and pressing finish saves that policy.
		forward.findViewById(R.id.rl_call_forward_all).performClick();
		forward.findViewById(R.id.finish).performClick();
		// forward is reassigned, so the lambda needs an effectively final copy.
		EmCallForwardActivity first = forward;
		assertTrue(App.waitFor(first::isFinishing, 5000));
		// A policy saved without touching the number keeps the number shown, not none.
		assertTrue(App.waitFor(() -> "13912345678".equals(IndividualSetting.getInstance().getForwardNo()), 5000));

		// The reopened screen shows the saved policy: forward-all on, offline forwarding off.
		EmCallForwardActivity again = open("13912345678");
		assertTrue(App.waitFor(() -> checked(again, R.id.all_off_on), 5000));
		assertFalse(checked(again, R.id.offline_off_on));
	}

	/** Checks: a number that is not a mobile is refused; switching off is stored and the screen reopens off. */
	@Test
	public void refuseBadNumberAndSwitchOff() throws Exception {
		EmCallForwardActivity forward = open("13800138001");
		// "12345" is no mobile number, so the prompt toast appears and the screen stays open.
		typeNumber(forward, "12345");
		assertEquals(text(R.string.call_forward_prompt_detail), ShadowToast.getTextOfLatestToast());
		assertFalse(forward.isFinishing());

		// Tapping this row switches forwarding off, and the server confirms with the success
		// toast.
		forward.findViewById(R.id.laidianzhuangjie).performClick();
		assertTrue(App.waitFor(() -> text(R.string.call_forward_set_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(checked(forward, R.id.off_on));
		// The screen is closed and reopened from the main screen, so the check reads the stored
		// state instead of the switch just clicked.
		forward.finish();

		main.findViewById(R.id.call_forward).performClick();
		EmCallForwardActivity again = (EmCallForwardActivity) App.follow(5000);
		assertFalse(checked(again, R.id.off_on));
	}
}
