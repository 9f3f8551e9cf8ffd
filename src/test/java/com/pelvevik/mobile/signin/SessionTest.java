/*
 * Drives the app's session flows in Robolectric: logging off and signing in again, signing in
 * offline from a saved account when the servers are gone, editing the login settings, and exiting
 * from the entry screen. Servers start through App.startServers before each test and stop through
 * StandIns.stop after it, so every case begins with them up; the offline test stops them itself
 * partway through. Screens are walked by clicking views and taking the activity App.follow
 * returns. Outcomes are read from IndividualSetting, EmNetManager's online state, view texts and
 * toasts.
 */
package com.pelvevik.mobile.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmLoginSettingActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmProductActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Log-off, exit, login settings and the offline login of the login screen. */
@RunWith(AppTestRunner.class)
public class SessionTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	/**
	 * JUnit runs this even when a test fails, so servers from one test never carry into the next.
	 */
	@After
	public void stop() {
		StandIns.stop();
	}

	/**
	 * Sends only the key-down event of Back, straight to the activity's onKeyDown rather than
	 * through its window, so the activity's own Back handling is what runs.
	 */
	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A condition that is already true with a 0 ms limit: the same step the tests take after
		// the exit click, between an action and the next lookup.
		App.waitFor(() -> true, 0);
	}

	/**
	 * Fills the name and password fields of the given login screen and taps the login button, then
	 * returns what App.follow yields within 20 s; callers check that it is the main or product
	 * screen.
	 */
	static Activity login(Activity login, String name, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.pwd)).setText(pwd);
		login.findViewById(R.id.btnlogin).performClick();
		return App.follow(20000);
	}

	/** More → Exit → OK logs off to the login screen with the name filled in; the next launch also opens it (without a password); the same password then signs in on the server again. */
	@Test
	public void logOffThenSignInAgain() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		main.findViewById(R.id.btn_more_exit).performClick();
		App.waitFor(() -> true, 0);
		// The exit click opens a confirmation dialog, and only confirming it logs off.
		Dialogs.click(main.getString(R.string.ok));
		Activity login = App.follow(10000);
		assertTrue(String.valueOf(login), login instanceof PersonalLoginActivity);
		assertEquals("13800138001", ((EditText) login.findViewById(R.id.username)).getText().toString());
		// The stored password for the account, keyed by the full account id rather than the bare
		// name, must come back empty after logging off.
		assertEquals("", IndividualSetting.getInstance().getDefaultPassword("13800138001@chatserver.example"));
		// A fresh launch of the entry activity must stop at the login screen, with the name still
		// filled in.
		App.launch(PersonalMobileActivity.class);
		login = App.follow(5000);
		assertTrue(String.valueOf(login), login instanceof PersonalLoginActivity);
		assertEquals("13800138001", ((EditText) login.findViewById(R.id.username)).getText().toString());
		Activity next = login(login, "13800138001", "alice123");
		// The test accepts either screen after login; the online state below is what shows the
		// server was reached.
		assertTrue(String.valueOf(next), next instanceof EmMainActivity || next instanceof EmProductActivity);
		assertEquals(IndividualSetting.IndividualState.ONLINE, EmNetManager.getInstance().getOnlineState());
	}

	/** The server cannot be reached at launch → login screen; the saved name and password sign in offline. */
	@Test
	public void savedPasswordSignsInOfflineWhenServerIsDown() throws Exception {
		// Signs in once while the servers are up, so the name and password get saved.
		App.signIn("13800138001", "alice123");
		StandIns.stop();
		App.launch(PersonalMobileActivity.class);
		// The 20 s limit gives the launch time to try the unreachable server before the login
		// screen appears.
		Activity login = App.follow(20000);
		assertTrue(String.valueOf(login), login instanceof PersonalLoginActivity);
		Activity next = login(login, "13800138001", "alice123");
		assertTrue(String.valueOf(next), next instanceof EmMainActivity || next instanceof EmProductActivity);
		// OFFLINE here, against ONLINE in the log-off test, shows the same login path signing in
		// from saved data without the server.
		assertEquals(IndividualSetting.IndividualState.OFFLINE, EmNetManager.getInstance().getOnlineState());
	}

	/** Login settings → the new-message sound row toggles the setting and holds its check mark; port editor → the stand-in's port is stored and shown, and login reaches the server; restore sets the defaults. */
	@Test
	public void loginSettingsChangePortAndRestore() throws Exception {
		// Storing port 1 first makes the editor's starting value known; it is checked as "1"
		// below.
		IndividualSetting.getInstance().setServPort(1);
		App.launch(PersonalMobileActivity.class);
		// The entry screen's login button opens the login screen that the rest of the test uses.
		App.follow(5000).findViewById(R.id.btn_show_login).performClick();
		Activity login = App.follow(5000);
		login.findViewById(R.id.LogOption).performClick();
		EmLoginSettingActivity settings = (EmLoginSettingActivity) App.follow(5000);
		// The current value is read first, so the toggle can be checked whatever it started as.
		boolean voice = IndividualSetting.getInstance().getVoice();
		settings.findViewById(R.id.newMsg).performClick();
		assertEquals(!voice, IndividualSetting.getInstance().getVoice());
		// The check-mark view must still sit inside the new-message row after the click.
		assertEquals(settings.findViewById(R.id.newMsg), settings.findViewById(R.id.statearrow).getParent());
		assertTrue(App.texts(settings.findViewById(R.id.newMsg)).contains(settings.getString(R.string.newmsgvoice)));
		settings.findViewById(R.id.layoutport).performClick();
		// The port editor is started for a result. Robolectric does not return results between
		// activities on its own, so the request intent is kept to hand the result back below.
		android.content.Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
		Activity port = App.follow(5000);
		EditText value = (EditText) port.findViewById(R.id.scr_serv_value);
		assertEquals("1", value.getText().toString());
		// 0 must be refused with the invalid-port toast, and the editor stays open.
		value.setText("0");
		port.findViewById(R.id.scr_serv_ok).performClick();
		assertEquals(port.getString(R.string.scr_serv_port_invalid), ShadowToast.getTextOfLatestToast());
		value.setText(String.valueOf(StandIns.xmppPort()));
		port.findViewById(R.id.scr_serv_ok).performClick();
		// Only a valid port closes the editor.
		assertTrue(port.isFinishing());
		// Delivers the editor's result code and intent to settings, as the framework would on
		// return.
		shadowOf(settings).receiveResult(request, shadowOf(port).getResultCode(), shadowOf(port).getResultIntent());
		// Settings shows the new port only once it has received that result.
		assertEquals(String.valueOf(StandIns.xmppPort()), ((TextView) settings.findViewById(R.id.serverport)).getText().toString());
		// Back closes settings; the earlier login activity is reused for the sign-in that follows.
		back(settings);
		Activity next = login(login, "13800138001", "alice123");
		assertTrue(String.valueOf(next), next instanceof EmProductActivity || next instanceof EmMainActivity);

		// A second settings screen checks restore apart from the one closed above.
		EmLoginSettingActivity again = App.launch(EmLoginSettingActivity.class);
		again.findViewById(R.id.btnRestore).performClick();
		// Restore asks for confirmation before resetting.
		Dialogs.click(again.getString(R.string.ok));
		// Both the address and the port go back to their defaults, and the address view shows the
		// reset value at once.
		assertEquals("link.im.example", IndividualSetting.getInstance().getServAddr());
		assertEquals(5222L, IndividualSetting.getInstance().getServPort());
		assertEquals("link.im.example", ((TextView) again.findViewById(R.id.serveraddr)).getText().toString());
	}

	/** Back on the entry screen → exit dialog → OK ends the app. */
	@Test
	public void backOnEntryScreenExits() throws Exception {
		App.launch(PersonalMobileActivity.class);
		Activity show = App.follow(5000);
		// Back on the entry screen opens an exit dialog instead of closing the screen.
		back(show);
		SecurityManager old = System.getSecurityManager();
		// Throwing from checkExit turns System.exit into a SecurityException, so the JVM running
		// the tests survives and the exit status can be read. checkPermission is left empty so
		// that every other permission check passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				// The status goes into the message so the catch block can check it.
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			Dialogs.click(show.getString(R.string.ok));
			// Reached only if confirming did not call System.exit.
			fail("the app did not exit");
		} catch (SecurityException e) {
			// Status 0 is a normal exit.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Runs in every case, so later tests get the previous security manager back.
			System.setSecurityManager(old);
		}
	}
}
