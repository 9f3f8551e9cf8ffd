/*
 * Drives a resend-message countdown on one shared button: while ticking, the button is disabled
 * and shows the resource text with the seconds left, and on finish or revert it becomes clickable
 * again with its normal background.
 */
package com.pelvevik.mobile.util;

import android.os.CountDownTimer;
import android.widget.Button;

import com.pelvevik.mobile.R;

public class TimeCountDown extends CountDownTimer {
	
	/**
	 * Must be set before the timer starts or revert is called, since every callback uses it
	 * directly.
	 */
	public static Button btn = null;
	public static String nowPhoneNo = "";
	
	public TimeCountDown(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish() {
		btn.setText(EmApplication.mContext.getString(R.string.resendmessage));
		btn.setClickable(true);		
		btn.setBackgroundResource(R.drawable.personal_btn_next);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		String sendAgain = EmApplication.mContext.getString(R.string.resendmessage);
		
		btn.setClickable(false);	
		btn.setBackgroundResource(R.drawable.personal_btn_register);
		// Integer division truncates, so 59999 ms left shows as 59s.
		btn.setText(sendAgain+"("+millisUntilFinished / 1000+"s"+")");
	}
	
	/**
	 * Restores the finished state at once but does not stop the timer, so a later tick disables
	 * the button again.
	 */
	public void revert() {
		String sendAgain = EmApplication.mContext.getString(R.string.resendmessage);
		btn.setClickable(true);
		btn.setBackgroundResource(R.drawable.personal_btn_next);
		btn.setText(sendAgain);
	}
}
