/*
 * Drives cloud-phone calls end to end through the signed-in main screen. Each test dials from the
 * pad, then checks the SIP layer's state through SipService's UA state receiver alongside the
 * in-call screen's views. Setup order matters: real service binding is switched on before the
 * servers start, so the SIP service the app binds during sign-in is actually created. Teardown
 * stops the StandIns servers, so every test starts again from sign-in with no registered account
 * and no active call.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedex.api.SipCallSession;
import com.alnedex.pjsip.UAStateReceiver;
import com.alnedex.service.SipService;
import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.call.incall.CallInActivity;
import com.pelvevik.mobile.call.incall.InCallStateLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

/** Cloud-phone calls over SIP, the in-call screen, the headset button. */
@RunWith(AppTestRunner.class)
public class CloudCallTest {
	@Before
	public void servers() throws Exception {
		// This must run before sign-in binds the SIP service; without it, bindService would not
		// create the service or call its onBind.
		CloudPhone.bindRealServices();
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Account valid: dial pad → in-call screen, answered call with its timer, hang up → call log row. */
	@Test
	public void dialPadCallReachesInCallScreenAndCallLog() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		// Dialling before the account is valid for a call opens the in-call screen without a call,
		// as the next test shows. The wait gives registration up to 10000 ms.
		assertTrue(App.waitFor(() -> CloudPhone.registeredAccounts() == 1, 10000));
		CallInActivity in = CloudPhone.dialFromPad(main, "13800138002");
		assertEquals("Bob Li", ((TextView) in.findViewById(R.id.in_call_name)).getText().toString());
		assertEquals("13800138002", ((TextView) in.findViewById(R.id.in_call_number)).getText().toString());
		SipCallSession call = SipService.getUAStateReceiver().getActiveCall();
		// CONFIRMED means the far end answered. The timer's base must equal the session's connect
		// start, so the elapsed time counts from the answer and not from the dial.
		assertEquals(SipCallSession.InvState.CONFIRMED, call.getCallState());
		InCallStateLayout state = (InCallStateLayout) in.findViewById(R.id.in_call_state);
		assertEquals(View.VISIBLE, state.elapsedTime.getVisibility());
		assertEquals(call.getConnectStart(), state.elapsedTime.getBase());

		// After call_out, the screen finishing and the receiver dropping its active call are
		// checked at once, with no wait. The call log row is checked only after a wait of up to
		// 5000 ms.
		in.findViewById(R.id.call_out).performClick();
		assertTrue(in.isFinishing());
		assertNull(SipService.getUAStateReceiver().getActiveCall());
		ListView log = (ListView) main.findViewById(R.id.list_call_log);
		assertTrue(App.waitFor(() -> log.getAdapter().getCount() == 1, 5000));
	}

	/**
	 * No account yet: carol has no cloud phone → the in-call screen opens without a call;
	 * once the operator opens it, her next call fetches the credentials, waits for the
	 * registration and dials.
	 */
	@Test
	public void callWithoutAccountFetchesCredentialsThenDials() throws Exception {
		EmMainActivity main = App.signIn("13800138003", "carol123");
		// A condition that is never true makes waitFor serve as a pause. Its false result is
		// ignored while the sign-in's background work has 1000 ms to run.
		App.waitFor(() -> false, 1000);
		assertEquals(0, CloudPhone.accounts());
		// The no_open text on the cloud-phone row confirms that this account has no cloud phone
		// before the first dial.
		assertEquals(main.getString(R.string.no_open), ((TextView) main.findViewById(R.id.yuntongxunhaoma)
				.findViewById(R.id.ifstart)).getText().toString());
		CallInActivity in = CloudPhone.dialFromPad(main, "13800138002");
		App.waitFor(() -> false, 1000);
		assertEquals(0, CloudPhone.accounts());
		// A null receiver shows that the SIP service was not started by a dial made without an
		// account.
		assertNull(SipService.getUAStateReceiver());
		in.finish();

		// openCloudPhone gives this account an auth id and password. The next dial has to fetch
		// them, register and only then place the call, so the wait below allows 10000 ms.
		StandIns.xmpp().openCloudPhone("20000000000000000103", "950400103", "sip0103");
		CloudPhone.dialFromPad(main, "13800138002");
		assertTrue(App.waitFor(() -> SipService.getUAStateReceiver() != null
				&& SipService.getUAStateReceiver().getActiveCall() != null, 10000));
		// The remote contact is the dialled number with a sip: prefix and no host part.
		assertEquals("sip:13800138002", SipService.getUAStateReceiver().getActiveCall().getRemoteContact());
	}

	/** Check: an empty number places no call and opens nothing. */
	@Test
	public void emptyNumberIsIgnored() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menucall));
		main.findViewById(R.id.dial_call).performClick();
		App.waitFor(() -> false, 300);
		// A null result from nextStarted means the call button started no activity for the empty
		// number.
		assertNull(App.nextStarted());
	}

	/** The headset's hook key ends the call in progress and the in-call screen closes. */
	@Test
	public void headsetButtonHangsUp() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		assertTrue(App.waitFor(() -> CloudPhone.registeredAccounts() == 1, 10000));
		CallInActivity in = CloudPhone.dialFromPad(main, "13800138002");
		assertNotNull(SipService.getUAStateReceiver().getActiveCall());
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// The ordered ACTION_MEDIA_BUTTON broadcast carries a KEYCODE_HEADSETHOOK down event to
		// the app's receivers. The 200 ms pause lets the hangup and the screen's finish run before
		// the checks.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(press, null);
		App.waitFor(() -> false, 200);
		assertNull(SipService.getUAStateReceiver().getActiveCall());
		assertTrue(in.isFinishing());
	}
}
