/*
 * Tests the cloud-phone account with the real SIP services bound. Signing in as Alice must
 * register exactly one SIP account. The account's username and data are read back from the
 * SipProfile content provider. The static EmCallManager.CALL_95040_TYPE must switch between its
 * has-account and no-account values. The More tab's number rows, balance and SMS number are
 * checked. Signing out must delete the accounts and clear SipService's receiver.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.TextView;

import com.alnedex.api.SipProfile;
import com.alnedex.service.SipService;
import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmSmsActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.call.EmCallManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** Cloud-phone account at sign-in, balance and SMS number, sign-out teardown. */
@RunWith(AppTestRunner.class)
public class CloudAccountTest {
	@Before
	public void servers() throws Exception {
		// Bound before any sign-in, so the sign-in in each test goes through the real services.
		CloudPhone.bindRealServices();
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	private static String label(Activity main, int row) {
		// Reads the ifstart text inside one of the More tab's rows.
		return ((TextView) main.findViewById(row).findViewById(R.id.ifstart)).getText().toString();
	}

	/** Alice's credentials become a registered SIP account; the More tab shows her numbers open. */
	@Test
	public void signInProvisionsCloudPhone() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		// Registration is asynchronous, so the test waits up to 10 s for exactly one account.
		assertTrue(App.waitFor(() -> CloudPhone.registeredAccounts() == 1, 10000));
		// The columns come back in projection order, so index 0 is the username and 1 the data;
		// try-with-resources closes the cursor.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipProfile.ACCOUNT_URI,
				new String[] { SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("950400101-android", c.getString(0));
			assertEquals("sip0101", c.getString(1));
		}
		// A static field, so its value carries over between tests in the same process.
		assertEquals(EmCallManager.CALL_95040_TYPE_HAS_ACCOUNT, EmCallManager.CALL_95040_TYPE);
		String open = main.getString(R.string.is_open);
		// Waits for the first label; the other two are read at once after it shows.
		assertTrue(App.waitFor(() -> open.equals(label(main, R.id.yuntongxunhaoma)), 5000));
		assertEquals(open, label(main, R.id.guojihaoma));
		assertEquals(open, label(main, R.id.duanxinhaoma));
	}

	/** Touching More asks for the balance; the SMS-number screen shows the number built from her mobile. */
	@Test
	public void balanceAndSmsNumber() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		TextView balance = (TextView) main.findViewById(R.id.balance_number);
		App.touch(main.findViewById(R.id.menumore));
		// The balance arrives asynchronously after the tab is touched, so its text is polled for
		// up to 5 s.
		assertTrue(App.waitFor(() -> "35.50".equals(balance.getText().toString()), 5000));
		main.findViewById(R.id.duanxinhaoma).performClick();
		Activity sms = App.follow(5000);
		assertTrue(sms instanceof EmSmsActivity);
		// The expected text is "10690263" followed by Alice's mobile 13800138001.
		assertEquals("1069026313800138001", ((TextView) sms.findViewById(R.id.sms)).getText().toString());
	}

	/** More → sign out → confirm: SIP accounts deleted, service let go, next call starts from no account. */
	@Test
	public void signOutTearsDownSip() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		assertTrue(App.waitFor(() -> CloudPhone.registeredAccounts() == 1, 10000));
		App.touch(main.findViewById(R.id.menumore));
		main.findViewById(R.id.btn_more_exit).performClick();
		// The condition is always false; this gives the confirm dialog 300 ms before its positive
		// button is invoked directly.
		App.waitFor(() -> false, 300);
		main.onPositiveButtonClicked(0);
		assertTrue(App.follow(10000) instanceof PersonalLoginActivity);
		assertEquals(0, CloudPhone.accounts());
		// A null receiver shows the SIP service was let go, not only its accounts deleted.
		assertNull(SipService.getUAStateReceiver());
		assertEquals(EmCallManager.CALL_95040_TYPE_NO_ACCOUNT, EmCallManager.CALL_95040_TYPE);
	}
}
