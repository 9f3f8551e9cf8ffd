/*
 * Wires the in-call screen to the SIP user agent. onCreate fills in the name and number, hands the
 * DialerCallBar to InCallAnswerLayout, registers itself as the single static call-state listener
 * and replays the current active call, so later changes arrive through onCallState. onTrigger
 * turns answer and hang-up taps into user-agent calls by call id. onDestroy clears the static
 * listener so the agent stops calling this activity.
 */
package com.pelvevik.mobile.call.incall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.call.dialpad.DialerCallBar;
import com.alnedex.api.SipCallSession;
import com.alnedex.pjsip.UAStateReceiver;
import com.alnedex.service.SipService;
import com.alnedex.ui.incall.IOnCallActionTrigger;

/**
 * 通话界面: opened by Me95040.call with the extras name and number (both absent when the name is
 * unknown). Shows the call the SIP service has in progress and follows its state; before the call
 * exists (server call-back path) it shows the name and number only. Closes when the call ends.
 */
public class CallInActivity extends Activity implements IOnCallActionTrigger,
		UAStateReceiver.OnCallStateListener {

	private InCallStateLayout inCallState;
	private InCallAnswerLayout inCallAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_in_call);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.in_call_name)).setText(intent.getStringExtra("name"));
		((TextView) findViewById(R.id.in_call_number)).setText(intent.getStringExtra("number"));

		inCallState = (InCallStateLayout) findViewById(R.id.in_call_state);
		inCallAnswer = (InCallAnswerLayout) findViewById(R.id.in_call_answer);
		// The bar must be set before the first non-null call state.
		inCallAnswer.setDialerCallBar((DialerCallBar) findViewById(R.id.in_call_dialer_bar));
		inCallAnswer.setOnTriggerListener(this);

		// The listener slot is static and single, so opening this screen replaces any earlier
		// listener until onDestroy clears it.
		UAStateReceiver.setOnCallStateListener(this);
		UAStateReceiver userAgent = SipService.getUAStateReceiver();
		// Applies the state that exists right now, because a call already in progress may send no
		// further change; with no agent or no call, null is passed.
		onCallState(userAgent == null ? null : userAgent.getActiveCall());
	}

	@Override
	public void onCallState(SipCallSession call) {
		inCallState.setCallState(call);
		inCallAnswer.setCallState(call);
		if (call != null) {
			// setCallState(null) hides the bar and a later call does not show it again
			inCallAnswer.setVisibility(View.VISIBLE);
		}
		// Once the call has ended the screen closes itself; earlier states only refresh the two
		// layouts.
		if (call != null && call.isAfterEnded()) {
			finish();
		}
	}

	@Override
	public void onTrigger(int whichAction, SipCallSession call) {
		UAStateReceiver userAgent = SipService.getUAStateReceiver();
		switch (whichAction) {
		case HANG_UP:
			if (userAgent != null && call != null) {
				userAgent.hangup(call.getCallId());
			}
			// finish runs even with no agent or call, so hang-up always leaves the screen.
			finish();
			break;
		case ANSWER:
			if (userAgent != null && call != null) {
				userAgent.answer(call.getCallId());
			}
			// Answer keeps the screen open; the call's next state arrives through onCallState.
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super so no state callback reaches this activity once it is gone.
		UAStateReceiver.setOnCallStateListener(null);
		super.onDestroy();
	}
}
