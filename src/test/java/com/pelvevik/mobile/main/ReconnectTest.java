/*
 * Exercises the relogin path after the signed-in session is pushed off by a second login of the
 * same account. Each test opens that second connection with Ui.login and waits for EmNetManager to
 * report OFFLINE. reloginPrompt then opens More → state, which offers a relogin dialog. relogin
 * expects the state to go back to ONLINE and the label to follow. wrongPassword changes the
 * password on the XMPP server first, so the relogin is refused, a failure toast shows and the
 * login screen is started.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Reconnect: the relogin prompt and what a re-login meets. */
@RunWith(AppTestRunner.class)
public class ReconnectTest {
	EmMainActivity main;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Pushed off by another sign-in; More → state offers the re-login, which brings the screen back online. */
	@Test
	public void relogin() throws Exception {
		XMPPConnection other = Ui.login("13800138001", "alice123", "android");
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE, 5000));
		// Here the second connection is dropped before the relogin; in wrongPassword it stays open
		// until the end.
		other.disconnect();
		AlertDialog prompt = reloginPrompt();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualState.ONLINE, 10000));
		// The label may lag behind the state change, so it is polled for up to 3 s; the poll's
		// result is ignored and the assertEquals after it reports any mismatch.
		App.waitFor(() -> main.getString(R.string.online).equals(((TextView) main.findViewById(R.id.ifonline)).getText().toString()), 3000);
		assertEquals(main.getString(R.string.online), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
	}

	/**
	 * The password was changed on another phone, which signed in and pushed this one off; More →
	 * state offers the re-login, which the server refuses: the screen says so and logs off.
	 */
	@Test
	public void wrongPassword() throws Exception {
		// The server now accepts only alice456, while the app still holds the old password.
		StandIns.xmpp().resetPassword("13800138001", "alice456");
		XMPPConnection other = Ui.login("13800138001", "alice456", "android");
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE, 5000));
		AlertDialog prompt = reloginPrompt();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals(main.getString(R.string.account_verify_failure), ShadowToast.getTextOfLatestToast());
		android.content.Intent next = App.nextStarted();
		assertEquals(PersonalLoginActivity.class.getName(), next.getComponent().getClassName());
		other.disconnect();
	}

	/** More → state while offline: the relogin prompt. */
	private AlertDialog reloginPrompt() {
		App.touch(main.findViewById(R.id.menumore));
		main.findViewById(R.id.userstate).performClick();
		// Idling the main looper runs the work posted by the click, so the dialog exists before it
		// is fetched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button must be labelled relogin, which tells this dialog apart from any
		// shown earlier.
		assertEquals(main.getString(R.string.relogin), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		return prompt;
	}
}
