/*
 * Custom view that shows a call's status text and an elapsed-time chronometer. setCallState stores
 * the SipCallSession, and updateElapsedTimer switches on its invite state. It shows status text
 * while calling or ringing, a running timer once the call is confirmed and not held, and a
 * disconnected message at the end. It also starts the ring sound for incoming early calls and
 * cancels sound through CallSoundUtils on confirm or disconnect.
 */
package com.pelvevik.mobile.call.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.call.CallSoundUtils;
import com.pelvevik.mobile.util.LogTool;
import com.alnedex.api.SipCallSession;
import com.alnedex.utils.Log;

public class InCallStateLayout extends FrameLayout {
    private static final String TAG = InCallStateLayout.class.getSimpleName();
	public TextView callStatusText;
	public  Chronometer elapsedTime; // 经过的时间
	
	public InCallStateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public InCallStateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public InCallStateLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.in_call_state, this);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		callStatusText = (TextView) findViewById(R.id.call_contact_name);
	}

	/**
	 * updateCallStateBar acts only when the call's invite state or media status differs from these
	 * cached values.
	 */
	private int cachedInvState = -1;
	private int cachedMediaState = 4;
	private SipCallSession callInfo;
	/**
	 * Both branches call updateElapsedTimer, which checks for null itself.
	 */
	public synchronized void setCallState(SipCallSession aCallInfo) {
	   LogTool.out(TAG, "setCallState()");
	   callInfo = aCallInfo;
	   if (callInfo == null) {
	      updateElapsedTimer();
	   } else {
		  updateElapsedTimer();
	   }
	}
	
	private void updateElapsedTimer() {
		// With no call, the chronometer stops but stays visible, keeping the last time it showed.
		if (callInfo == null) {
			
			(elapsedTime).stop();
			elapsedTime.setVisibility(View.VISIBLE);
	        
		} else {
			
			// We want to reprint the elapsed time
			(elapsedTime).setBase(callInfo.getConnectStart());
			int state = callInfo.getCallState();
			LogTool.out(TAG, "state=" + state);
			switch(state)
			{
				case SipCallSession.InvState.CALLING:
					elapsedTime.setVisibility(View.GONE); // 呼叫中的时候 hide
					callStatusText.setVisibility(View.VISIBLE);
		            callStatusText.setText(R.string.call_state_calling);
					break;
				case SipCallSession.InvState.INCOMING:
					elapsedTime.setVisibility(View.GONE); // 响铃中的时候hide
					callStatusText.setVisibility(View.VISIBLE);
		            callStatusText.setText(R.string.call_state_incoming);
					break;
					
				// EARLY is split by direction, and only the incoming side rings the bell.
				case SipCallSession.InvState.EARLY:
					if(callInfo.isIncoming())
					{
						LogTool.out(TAG,"currentCall.isIncoming()");
						elapsedTime.setVisibility(View.GONE); // 响铃中的时候hide
						callStatusText.setVisibility(View.VISIBLE);
				        callStatusText.setText(R.string.call_state_incoming);
				        CallSoundUtils.bellSound();
					}	
					else
					{ 							
						LogTool.out(TAG,"currentCall. else");
						elapsedTime.setVisibility(View.GONE); // 呼叫中的时候 hide
						callStatusText.setVisibility(View.VISIBLE);
			            callStatusText.setText(R.string.call_state_calling);
					}
					break;

				case SipCallSession.InvState.CONNECTING:
					elapsedTime.setVisibility(View.GONE);
					break;
						
				case SipCallSession.InvState.CONFIRMED:
					Log.v(TAG, "we start the timer now ");
					// While locally held, the timer stops and hides, and the status text shows
					// again with whatever text it last had.
					if(callInfo.isLocalHeld())
			        {
			            elapsedTime.stop();
			            elapsedTime.setVisibility(View.GONE); // 保持通话的时候hide
			            callStatusText.setVisibility(View.VISIBLE);
			        }else{
			        	elapsedTime.start();
			        	elapsedTime.setVisibility(View.VISIBLE);
			        	callStatusText.setVisibility(View.GONE);
			        }
                    // Any ringing started in the EARLY case stops once the call is confirmed.
                    CallSoundUtils.cancelSound();
					break;
					
				case SipCallSession.InvState.DISCONNECTED:
				// A state of 0 takes the same path as DISCONNECTED.
				case 0:
					elapsedTime.stop();
					elapsedTime.setVisibility(View.GONE);
		            callStatusText.setVisibility(View.VISIBLE);
		            callStatusText.setText(R.string.call_state_disconnected);
                    CallSoundUtils.cancelSound();
			}
		}
	}
	
	/**
	 * Picks the text by priority: ended first, then held on either side, then not yet confirmed,
	 * split by direction. A value of -1 means no text was chosen and leaves the text unchanged.
	 */
	private void updateCallStateBar() {
	    int textResId = -1;
	    if ((cachedInvState != callInfo.getCallState()) || (cachedMediaState != callInfo.getMediaStatus())) {
	       
	       if (callInfo.isAfterEnded()) {
	          textResId = R.string.call_state_disconnected;
	          callStatusText.setText(textResId);
	          callStatusText.setVisibility(View.VISIBLE);
	          
	       } else if (callInfo.isLocalHeld() || callInfo.isRemoteHeld()) {
	          textResId = R.string.on_hold;
	       } else if (callInfo.isBeforeConfirmed()) {
	          if (callInfo.isIncoming()) {
	             textResId = R.string.call_state_incoming;
	             callStatusText.setVisibility(View.VISIBLE);
	          } else {
	             textResId = R.string.call_state_calling;
	             callStatusText.setVisibility(View.VISIBLE);
	          }
	       }
	       
	       if (callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
	          
	       } else if (callInfo.isAfterEnded()) {
	          
	       } else {
	          
	       }
	       
	       if (textResId != -1) {
	          callStatusText.setText(textResId);
	       }
	    }
	 }
}
