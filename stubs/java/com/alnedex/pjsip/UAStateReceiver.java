/*
 * Stand-in for the SIP library's receiver of the phone stack's call events
 * (com.alnedex.pjsip.UAStateReceiver), which is not served; the native stack is not rebuilt.
 * Here it is the stack: the SipService owns one, places calls with it and hands it to
 * HeadsetButtonReceiver. There is no remote party, so an outgoing call on a registered account
 * is answered on the next turn of the main looper (CALLING -> CONFIRMED) and lasts until it is
 * hung up (DISCONNECTED). Each ended call is written to the app's call log
 * (content://chathistory.personal.db/call95040log) under the jid the app left in call95040jid.
 * All state changes run on the main thread and are reported to the one OnCallStateListener.
 */
package com.alnedex.pjsip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alnedex.api.SipCallSession;
import com.alnedex.api.SipProfile;
import com.alnedex.api.SipProfileState;
import com.alnedex.models.CallerInfo;

public class UAStateReceiver {

	/** Told of every state change of a call, on the main thread. */
	public interface OnCallStateListener {
		void onCallState(SipCallSession call);
	}

	private static final Uri CALL_LOG_URI = Uri.parse("content://chathistory.personal.db/call95040log");
	private static final Uri CALL_LOG_JID_URI = Uri.parse("content://chathistory.personal.db/call95040jid");

	private static final int SIP_OK = 200;
	private static final int SIP_FORBIDDEN = 403;
	private static final int SIP_BUSY_HERE = 486;
	private static final int SIP_REQUEST_TERMINATED = 487;
	private static final int SIP_DECLINE = 603;

	private static OnCallStateListener listener;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SipCallSession activeCall;
	private int nextCallId = 1;

	public UAStateReceiver(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void setOnCallStateListener(OnCallStateListener l) {
		listener = l;
	}

	/** The call in progress, or null. */
	public SipCallSession getActiveCall() {
		return activeCall;
	}

	/**
	 * Dials target with the account of row id accountId. One call at a time: a second one is
	 * refused (486); an account that is not registered refuses the call (403).
	 */
	public void makeCall(String target, int accountId, Bundle options) {
		final SipCallSession call = new SipCallSession(nextCallId++, accountId, "sip:" + target, false);
		if (activeCall != null) {
			call.setDisconnected(SIP_BUSY_HERE);
			changed(call);
			return;
		}
		if (!isRegistered(accountId)) {
			call.setDisconnected(SIP_FORBIDDEN);
			changed(call);
			return;
		}
		activeCall = call;
		changed(call);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (call == activeCall && call.isBeforeConfirmed()) {
					call.setConfirmed(SIP_OK);
					changed(call);
				}
			}
		});
	}

	/** Answers the call if it is an incoming one still ringing. */
	public void answer(int callId) {
		SipCallSession call = activeCall;
		if (call != null && call.getCallId() == callId && call.isIncoming() && call.isBeforeConfirmed()) {
			call.setConfirmed(SIP_OK);
			changed(call);
		}
	}

	/** Ends the call: a ringing incoming call is declined, an unanswered outgoing one cancelled. */
	public void hangup(int callId) {
		SipCallSession call = activeCall;
		if (call == null || call.getCallId() != callId) {
			return;
		}
		int code = SIP_OK;
		if (call.isBeforeConfirmed()) {
			code = call.isIncoming() ? SIP_DECLINE : SIP_REQUEST_TERMINATED;
		}
		call.setDisconnected(code);
		activeCall = null;
		writeCallLog(call);
		changed(call);
	}

	/**
	 * The headset hook key: answers a ringing incoming call, else hangs up the call in progress.
	 * False when there is no call, so the key press goes on to other receivers.
	 */
	public boolean handleHeadsetButton() {
		SipCallSession call = activeCall;
		if (call == null) {
			return false;
		}
		if (call.isIncoming() && call.isBeforeConfirmed()) {
			answer(call.getCallId());
		} else {
			hangup(call.getCallId());
		}
		return true;
	}

	/** Ends the call in progress; the stack is going down. */
	public void stop() {
		if (activeCall != null) {
			hangup(activeCall.getCallId());
		}
	}

	private boolean isRegistered(int accountId) {
		Cursor c = context.getContentResolver().query(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId), null, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			return c.moveToFirst() && new SipProfileState(c).isValidForCall();
		} finally {
			c.close();
		}
	}

	private void changed(SipCallSession call) {
		if (listener != null) {
			listener.onCallState(call);
		}
	}

	/** One row per ended call: call_type 0 outgoing, 1 incoming; call_state 0 for a missed incoming call. */
	private void writeCallLog(SipCallSession call) {
		String jid = "";
		Cursor c = context.getContentResolver().query(CALL_LOG_JID_URI, null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					jid = c.getString(c.getColumnIndex("jid"));
				}
			} finally {
				c.close();
			}
		}
		CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context, call.getRemoteContact());
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("number", callerInfo.phoneNumber);
		values.put("name", callerInfo.name);
		values.put("time", call.callStart);
		values.put("call_type", call.isIncoming() ? 1 : 0);
		values.put("call_state", call.isIncoming() && call.getConnectStart() == 0 ? 0 : 1);
		values.put("call_size", 1);
		context.getContentResolver().insert(CALL_LOG_URI, values);
	}
}
