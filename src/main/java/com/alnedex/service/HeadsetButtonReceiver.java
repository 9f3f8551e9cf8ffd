/*
 * Handles media-button broadcasts by passing a headset-hook key press to the UAStateReceiver given
 * through setService, and aborts the broadcast when that receiver reports it handled the press.
 */
package com.alnedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelvevik.mobile.util.LogTool;
import com.alnedex.pjsip.UAStateReceiver;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	private static final String THIS_FILE = "HeadsetButtonReceiver";

	private static UAStateReceiver uaReceiver = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogTool.out(THIS_FILE, "onReceive");
		// Until setService supplies a receiver, every broadcast is ignored.
		if (uaReceiver == null) {
			return;
		}

		String intentAction = intent.getAction();
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			return;
		}

		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		LogTool.out(THIS_FILE, "Key : " + (event == null ? "null" : event.getKeyCode()));

		// Only the key-down of the hook key counts, so the matching key-up does not act a second
		// time.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
			return;
		}

		if (uaReceiver.handleHeadsetButton()) {
			// Stops lower-priority receivers from getting the press; this only takes effect for
			// ordered broadcasts.
			this.abortBroadcast();
		}
	}

	public static void setService(UAStateReceiver aUAReceiver) {
		uaReceiver = aUAReceiver;
	}
}
