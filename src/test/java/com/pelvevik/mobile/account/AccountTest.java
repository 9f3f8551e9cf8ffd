/*
 * Tests the account hub end to end against the StandIns servers: each test signs in, walks the
 * hub's rows to the bind, unbind and password screens, and then checks both the app's texts and
 * toasts and, through a second XMPP login, what the server now accepts. The helpers all use
 * App.follow, App.waitFor and App.nextStarted, which poll for the next started screen or a
 * condition up to a timeout. Servers start before and stop after every test, and AppTestRunner's
 * fresh sandbox keeps one test's signed-in state out of the next.
 */
package com.pelvevik.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalAcctBindEmailActivity;
import com.pelvevik.mobile.activity.PersonalAcctBindPhoneActivity;
import com.pelvevik.mobile.activity.PersonalAcctManagerActivity;
import com.pelvevik.mobile.activity.PersonalBindEmailActivity;
import com.pelvevik.mobile.activity.PersonalBindPhoneActivity;
import com.pelvevik.mobile.activity.PersonalCodeActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.activity.PersonalPwdModifyActivity;
import com.pelvevik.mobile.activity.PersonalPwdSetActivity;
import com.pelvevik.mobile.activity.PersonalRegisterPhoneActivity;
import com.pelvevik.mobile.activity.PersonalRelieveEmailActivity;
import com.pelvevik.mobile.activity.PersonalRelievePhoneActivity;
import com.pelvevik.mobile.activity.PersonalVerifyEmailActivity;

import java.time.Duration;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Area 4: the account hub and the bind, unbind and password screens it opens. */
@RunWith(AppTestRunner.class)
public class AccountTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** More → account management shows the cloud ID, bound phone and e-mail; the phone row opens the unbind screen. */
	@Test
	public void hubShowsAccountAndOpensByFlags() throws Exception {
		// Signing in with the phone number and password returns the main screen, from which hub
		// opens account management.
		Activity hub = hub(App.signIn("13800138001", "alice123"));
		assertEquals("5000000101", text(hub, R.id.scr_acct_pcloud));
		assertEquals("13800138001", text(hub, R.id.scr_acct_phone));
		assertEquals("alice@corp.example", text(hub, R.id.scr_acct_email));
		assertEquals(hub.getString(R.string.scr_acct_pwd_modify), text(hub, R.id.scr_acct_pwd));
		hub.findViewById(R.id.scr_acct_phone_row).performClick();
		assertTrue(App.follow(5000) instanceof PersonalRelievePhoneActivity);
	}

	/** Unbind the phone, then bind another one with the code the server sends. */
	@Test
	public void unbindPhoneThenBindAnother() throws Exception {
		Activity hub = hub(App.signIn("13800138001", "alice123"));
		hub.findViewById(R.id.scr_acct_phone_row).performClick();
		Activity relieve = App.follow(5000);
		assertEquals("13800138001", text(relieve, R.id.tv_binded_phone_no));
		relieve.findViewById(R.id.btn_relieve_bind_phone).performClick();
		confirm();
		// The unbind goes to the server and back before the hub reopens, so this waits far longer
		// than a local screen change.
		hub = App.follow(35000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		assertEquals(hub.getString(R.string.scr_acct_unbound), text(hub, R.id.scr_acct_phone));
		// After the unbind the server no longer accepts the old phone number as a login name.
		assertFalse(canLogin("13800138001", "alice123"));

		hub.findViewById(R.id.scr_acct_phone_row).performClick();
		Activity offer = App.follow(5000);
		assertTrue(offer instanceof PersonalAcctBindPhoneActivity);
		offer.findViewById(R.id.btn_acct_bind_phone).performClick();
		Activity phone = App.follow(5000);
		assertTrue(phone instanceof PersonalRegisterPhoneActivity);
		type(phone, R.id.et_personal_phoneNo, "13800138011");
		phone.findViewById(R.id.btn_personal_next).performClick();
		// next rather than App.follow, because the code screen opens only after a delayed message
		// the fake clock must be run for.
		Activity code = next(10000);
		assertTrue(code instanceof PersonalCodeActivity);
		// bindCode returns the code the XMPP server issued for this number, or null if it issued
		// none.
		String sent = StandIns.xmpp().bindCode("13800138011");
		assertNotNull(sent);
		type(code, R.id.et_personal_code, "12345");
		code.findViewById(R.id.btn_code_next).performClick();
		// The toast is checked without waiting, so a code like "12345" is rejected on the screen
		// before anything is sent.
		assertEquals(code.getString(R.string.personal_error_code_tip), toast());
		// Changes only the first digit, keeping the code's length and form: "48213" becomes
		// "18213", and "15730" becomes "25730", so the server, not the screen, must reject it and
		// the toast arrives later.
		type(code, R.id.et_personal_code, (sent.charAt(0) == '1' ? "2" : "1") + sent.substring(1));
		code.findViewById(R.id.btn_code_next).performClick();
		assertTrue(App.waitFor(() -> code.getString(R.string.pwd_set_fail).equals(toast()), 10000));
		type(code, R.id.et_personal_code, sent);
		code.findViewById(R.id.btn_code_next).performClick();
		hub = App.follow(35000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		assertEquals("13800138011", text(hub, R.id.scr_acct_phone));
		assertTrue(canLogin("13800138011", "alice123"));
	}

	/** Unbind the e-mail; the server no longer knows the address as a login name. */
	@Test
	public void unbindEmail() throws Exception {
		Activity hub = hub(App.signIn("13800138001", "alice123"));
		hub.findViewById(R.id.scr_acct_email_row).performClick();
		Activity relieve = App.follow(5000);
		assertTrue(relieve instanceof PersonalRelieveEmailActivity);
		assertEquals("alice@corp.example", text(relieve, R.id.tv_binded_email));
		relieve.findViewById(R.id.btn_relieve_bind_email).performClick();
		confirm();
		hub = App.follow(35000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		assertEquals(hub.getString(R.string.scr_acct_unbound), text(hub, R.id.scr_acct_email));
		// The address is a login name with # in place of @, as bindEmail also shows; after the
		// unbind the server refuses it.
		assertFalse(canLogin("alice#corp.example", "alice123"));
	}

	/** Bind an e-mail with its mailbox password; it becomes a login name. */
	@Test
	public void bindEmail() throws Exception {
		Activity hub = hub(App.signIn("13800138002", "bob123"));
		assertEquals(hub.getString(R.string.scr_acct_unbound), text(hub, R.id.scr_acct_email));
		hub.findViewById(R.id.scr_acct_email_row).performClick();
		Activity offer = App.follow(5000);
		assertTrue(offer instanceof PersonalAcctBindEmailActivity);
		offer.findViewById(R.id.btn_acct_bind_email).performClick();
		Activity verify = App.follow(5000);
		assertTrue(verify instanceof PersonalVerifyEmailActivity);
		type(verify, R.id.et_verify_email_id, "bob.corp.test");
		type(verify, R.id.et_verify_email_pwd, "bobmail");
		verify.findViewById(R.id.btn_personal_verify).performClick();
		// A malformed address is rejected on the screen at once; the wrong mailbox password below
		// needs the server, hence waitFor.
		assertEquals(verify.getString(R.string.error_email), toast());
		type(verify, R.id.et_verify_email_id, "bob@corp.test");
		type(verify, R.id.et_verify_email_pwd, "wrongmail");
		verify.findViewById(R.id.btn_personal_verify).performClick();
		assertTrue(App.waitFor(() -> verify.getString(R.string.mail_verify_fail).equals(toast()), 10000));
		type(verify, R.id.et_verify_email_pwd, "bobmail");
		verify.findViewById(R.id.btn_personal_verify).performClick();
		hub = App.follow(35000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		assertEquals("bob@corp.test", text(hub, R.id.scr_acct_email));
		// The bound address becomes a login name for the account's existing password, written with
		// # in place of @.
		assertTrue(canLogin("bob#corp.test", "bob123"));
	}

	/** Change the password; the next login must use the new one. */
	@Test
	public void changePassword() throws Exception {
		Activity hub = hub(App.signIn("13800138001", "alice123"));
		hub.findViewById(R.id.scr_acct_pwd_row).performClick();
		Activity modify = App.follow(5000);
		assertTrue(modify instanceof PersonalPwdModifyActivity);
		type(modify, R.id.et_orignal_pwd, "alice123");
		type(modify, R.id.et_new_pwd, "new1");
		type(modify, R.id.et_confirm_pwd, "new1");
		modify.findViewById(R.id.btn_pwd_confirm).performClick();
		// The length check on the new password comes first and fires even though the old password
		// is right.
		assertEquals(modify.getString(R.string.personal_limit_pwd), toast());
		type(modify, R.id.et_orignal_pwd, "alice999");
		type(modify, R.id.et_new_pwd, "newpass1");
		type(modify, R.id.et_confirm_pwd, "newpass1");
		modify.findViewById(R.id.btn_pwd_confirm).performClick();
		// Asserted without waiting, so the old password is checked before any server call.
		assertEquals(modify.getString(R.string.personal_error_old_pwd), toast());
		type(modify, R.id.et_orignal_pwd, "alice123");
		type(modify, R.id.et_new_pwd, "newpass1");
		type(modify, R.id.et_confirm_pwd, "newpass1");
		modify.findViewById(R.id.btn_pwd_confirm).performClick();
		// A valid change returns to the hub; canLogin then proves the server holds the new
		// password and no longer the old one.
		hub = App.follow(10000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		assertTrue(canLogin("13800138001", "newpass1"));
		assertFalse(canLogin("13800138001", "alice123"));
	}

	/** From the hub: signed in by e-mail no cloud-ID password is stored, so the hub offers to set one. */
	@Test
	public void setPasswordFromHub() throws Exception {
		// Signing in by e-mail address, so the hub shows the set-password label rather than the
		// change-password one.
		Activity hub = hub(App.signIn("alice@corp.example", "alice123"));
		assertEquals(hub.getString(R.string.scr_acct_pwd_set), text(hub, R.id.scr_acct_pwd));
		hub.findViewById(R.id.scr_acct_pwd_row).performClick();
		Activity set = App.follow(5000);
		assertTrue(set instanceof PersonalPwdSetActivity);
		// Only spaces count as blank, not as a valid password.
		type(set, R.id.et_individual_pwd, "      ");
		set.findViewById(R.id.btn_individual_confirm).performClick();
		assertEquals(set.getString(R.string.personal_blank_pwd), toast());
		type(set, R.id.et_individual_pwd, "setpass1");
		type(set, R.id.et_individual_confirm_pwd, "setpass2");
		set.findViewById(R.id.btn_individual_confirm).performClick();
		assertEquals(set.getString(R.string.personal_diff_pwd), toast());
		type(set, R.id.et_individual_pwd, "setpass1");
		type(set, R.id.et_individual_confirm_pwd, "setpass1");
		set.findViewById(R.id.btn_individual_confirm).performClick();
		assertTrue(App.waitFor(set::isFinishing, 10000));
		// The password set here works for the phone login too, as both names belong to one
		// account.
		assertTrue(canLogin("13800138001", "setpass1"));
	}

	/** From log-off: with no cloud-ID password, More → exit opens the set-password screen; Back there still logs off. */
	@Test
	public void logOffOffersPasswordThenLogsOff() throws Exception {
		EmMainActivity main = App.signIn("alice@corp.example", "alice123");
		main.findViewById(R.id.menumore).performClick();
		main.findViewById(R.id.btn_more_exit).performClick();
		confirm();
		Activity set = App.follow(5000);
		assertTrue(set instanceof PersonalPwdSetActivity);
		// The log-off flow passes its caller in the "who" extra; setPasswordBackWithoutCaller
		// covers the same screen without it, where Back only closes.
		assertEquals(4873, set.getIntent().getIntExtra("who", 0));
		// onKeyDown is called directly, so the test sees what the activity itself does on Back.
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(set.isFinishing());
		assertTrue(App.follow(10000) instanceof PersonalLoginActivity);
	}

	/** After a registration through the gateway, the hub shows the new account's cloud ID and phone, and offers to set a password. */
	@Test
	public void hubAfterRegistration() throws Exception {
		App.launch(PersonalMobileActivity.class);
		App.follow(5000).findViewById(R.id.btn_show_register).performClick();
		Activity phone = App.follow(5000);
		type(phone, R.id.et_personal_phoneNo, "13700137001");
		phone.findViewById(R.id.btn_personal_next).performClick();
		Activity code = App.follow(10000);
		assertTrue(code instanceof PersonalCodeActivity);
		// smsCode returns the code the SMS gateway sent to the number being registered.
		type(code, R.id.et_personal_code, StandIns.smsCode("13700137001"));
		code.findViewById(R.id.btn_code_next).performClick();
		// The nickname screen comes after a delayed message, so the fake clock must run while
		// waiting.
		Activity nick = next(20000);
		type(nick, R.id.et_personal_nickname, "Newbie");
		nick.findViewById(R.id.btn_nickname_next).performClick();
		Activity intro = App.follow(10000);
		intro.findViewById(R.id.btn_try).performClick();
		// The intro's try button leads to the main screen, from which the hub is opened as for a
		// normal sign-in.
		Activity hub = hub((EmMainActivity) App.follow(5000));
		assertTrue(text(hub, R.id.scr_acct_pcloud).startsWith("6"));
		assertEquals("13700137001", text(hub, R.id.scr_acct_phone));
		assertEquals(hub.getString(R.string.scr_acct_pwd_set), text(hub, R.id.scr_acct_pwd));
	}

	/**
	 * Nothing opens the bind offers, so they start here as a login handler would
	 * start them. The phone offer binds a number without returning to the hub; the e-mail twin's
	 * verify screen comes back to it on Back, and its skip goes on to the main screen.
	 */
	@Test
	public void bindOffers() throws Exception {
		App.signIn("13800138002", "bob123");
		// Launched by intent with the application context, as a screen started from outside the
		// UI.
		Activity offer = App.launch(new Intent(RuntimeEnvironment.getApplication(), PersonalBindPhoneActivity.class));
		offer.findViewById(R.id.btn_bind_phone).performClick();
		Activity phone = App.follow(5000);
		assertTrue(phone instanceof PersonalRegisterPhoneActivity);
		type(phone, R.id.et_personal_phoneNo, "13800138012");
		phone.findViewById(R.id.btn_personal_next).performClick();
		Activity code = next(10000);
		type(code, R.id.et_personal_code, StandIns.xmpp().bindCode("13800138012"));
		code.findViewById(R.id.btn_code_next).performClick();
		// started reads the class of the next started screen without opening it, so the main
		// screen is not built here.
		assertEquals(EmMainActivity.class.getName(), started(35000));
		assertTrue(canLogin("13800138012", "bob123"));

		offer = App.launch(new Intent(RuntimeEnvironment.getApplication(), PersonalBindEmailActivity.class));
		offer.findViewById(R.id.scr_bind_email_btn).performClick();
		Activity verify = App.follow(5000);
		assertTrue(verify instanceof PersonalVerifyEmailActivity);
		// Back on the verify screen returns to the offer, which App.follow picks up as the next
		// started screen.
		verify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		offer = App.follow(5000);
		assertTrue(offer instanceof PersonalBindEmailActivity);
		offer.findViewById(R.id.scr_bind_email_skip).performClick();
		assertEquals(EmMainActivity.class.getName(), started(5000));
	}

	/** Back on the set-password screen opened without a caller code closes it. */
	@Test
	public void setPasswordBackWithoutCaller() throws Exception {
		Activity set = App.launch(PersonalPwdSetActivity.class);
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(set.isFinishing());
	}

	// ---- helpers

	/** More tab → account management. */
	static Activity hub(EmMainActivity main) throws Exception {
		main.findViewById(R.id.menumore).performClick();
		main.findViewById(R.id.accountmanage).performClick();
		Activity hub = App.follow(5000);
		assertTrue(hub instanceof PersonalAcctManagerActivity);
		return hub;
	}

	/** As App.follow, but lets the fake clock run, so messages the app posts with a delay arrive. */
	static Activity next(long timeoutMs) throws Exception {
		// A one-slot array lets the lambda hand out the intent it found, since the lambda cannot
		// assign a local variable.
		Intent[] n = new Intent[1];
		App.waitFor(() -> {
			// Each poll moves the main looper's clock on by 50 ms, so messages the app posted with
			// a delay become due; App.follow does not do this.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return (n[0] = App.nextStarted()) != null;
		}, timeoutMs);
		// Returns null when no screen starts before the timeout, otherwise launches the started
		// intent as an activity.
		return n[0] == null ? null : App.launch(n[0]);
	}

	/** The class of the next screen the app starts, without opening it. */
	static String started(long timeoutMs) {
		Intent[] n = new Intent[1];
		App.waitFor(() -> (n[0] = App.nextStarted()) != null, timeoutMs);
		// Expects an intent naming its class explicitly, as the app's screen changes here do.
		return n[0] == null ? null : n[0].getComponent().getClassName();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Presses OK on the confirm dialog the screen shows. */
	static void confirm() {
		// Waits up to two seconds for the dialog, since screens may show it from a posted message.
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in to the XMPP stand-in as a second client would. */
	static boolean canLogin(String name, String password) {
		// A separate connection to the local XMPP server, independent of the app's own session.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", StandIns.xmppPort(), "chatserver.example"));
		try {
			c.connect();
			// Logs in under its own resource name, "check"; a refused login surfaces as
			// XMPPException.
			c.login(name, password, "check");
			return true;
		} catch (XMPPException e) {
			return false;
		} finally {
			// Disconnects in both outcomes, so each check leaves no session behind on the server.
			c.disconnect();
		}
	}
}
