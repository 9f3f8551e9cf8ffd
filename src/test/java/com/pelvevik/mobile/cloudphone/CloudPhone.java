/*
 * Static helpers shared by the cloud-phone tests: they drive the main screen's dial pad and hand
 * back the in-call activity it starts, and they count SIP accounts through the SIP content
 * provider's account and status URIs.
 */
package com.pelvevik.mobile.cloudphone;

import android.app.Activity;
import android.database.Cursor;

import com.alnedex.api.SipProfile;
import com.alnedex.api.SipProfileState;
import com.pelvevik.mobile.App;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.call.incall.CallInActivity;

import org.robolectric.RuntimeEnvironment;


/** Helpers of the cloud-phone tests: touches the main screen's tab buttons, reads the SIP state. */
final class CloudPhone {
	private CloudPhone() {
	}

	/** Lets bindService create the real (stand-in) service and call its onBind, as a device does. */
	static void bindRealServices() {
		// This is a JVM-wide system property, so once set it stays set for every later test in the
		// same process.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** Call tab → typed number → call button; returns the in-call screen the app opened. */
	static CallInActivity dialFromPad(Activity main, String number) throws Exception {
		App.touch(main.findViewById(R.id.menucall));
		dial(main, number);
		main.findViewById(R.id.dial_call).performClick();
		// follow waits up to 5000 ms for the next started activity. The cast throws if the call
		// button opened anything other than the in-call screen.
		return (CallInActivity) App.follow(5000);
	}

	/** Types digits on the main screen's dial pad. */
	static void dial(Activity main, String digits) {
		int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
		for (char c : digits.toCharArray()) {
			// Each character picks its button by c - '0'. For example, "138" presses button1,
			// button3 and button8. Any non-digit gives an index outside 0..9 and throws
			// ArrayIndexOutOfBoundsException.
			main.findViewById(keys[c - '0']).performClick();
		}
	}

	/** The number of SIP accounts registered and valid for a call. */
	static int registeredAccounts() {
		int n = 0;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI,
				null, null, null, null)) {
			while (c.moveToNext()) {
				// Status rows carry the registration state, so an account that exists but is not
				// yet valid for a call is not counted, unlike in accounts() below.
				if (new SipProfileState(c).isValidForCall()) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Counts every row under ACCOUNT_URI, registered or not. The try-with-resources block closes
	 * the cursor after getCount.
	 */
	static int accounts() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SipProfile.ACCOUNT_URI, null,
				null, null, null)) {
			return c.getCount();
		}
	}
}
