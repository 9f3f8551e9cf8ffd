/*
 * Custom view that holds the answer and hang-up controls shown during a call. setCallState shows
 * either the incoming controls or the outgoing hang-up control, based on the call's direction and
 * on whether answer was already pressed. It also toggles a DialerCallBar that must first be handed
 * in through setDialerCallBar. Each click becomes a numeric code that is passed, with the current
 * call, to an IOnCallActionTrigger, or to the Cancel callback when no trigger is set.
 */
package com.pelvevik.mobile.call.incall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.call.dialpad.DialerCallBar;
import com.pelvevik.mobile.util.LogTool;
import com.alnedex.api.SipCallSession;
import com.alnedex.ui.incall.IOnCallActionTrigger;

public class InCallAnswerLayout extends FrameLayout implements
        View.OnClickListener {
	
	private static final String TAG = InCallAnswerLayout.class.getSimpleName();
    
    public  ViewGroup callOut;
	public  ViewGroup callIn;
	private ImageView callinHangup;
	private ImageView callinAnswer;
	public  Cancel mCancel;
	/**
	 * Set once the answer button is pressed, so later incoming-call updates do not bring the
	 * answer controls back; only init clears it.
	 */
	private boolean answerClick = false;
    
    public   InCallAnswerLayout(Context context) {
        super(context);
        init(context);
    }

    public InCallAnswerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InCallAnswerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    
    private void init(Context context) {
    	answerClick = false;
        LayoutInflater.from(context).inflate(R.layout.in_call_answer, this);
        callOut = (ViewGroup) findViewById(R.id.call_out);
        callIn = (ViewGroup) findViewById(R.id.call_in);
        callinHangup = (ImageView) findViewById(R.id.callin_hangup);
        callinAnswer = (ImageView) findViewById(R.id.callin_answer);
        
        callOut.setOnClickListener(this);
        callinHangup.setOnClickListener(this);
        callinAnswer.setOnClickListener(this);

    }

    //设置当前会话信息
    SipCallSession currentCall;
    /**
     * A null call hides the whole layout. An incoming call that has not been answered shows the
     * answer and hang-up controls and hides the dialer bar, while an outgoing call shows call_out
     * and the bar. setDialerCallBar must be called first, because these branches use
     * dialerCallBar.
     */
    public void setCallState(SipCallSession callInfo) {
    	currentCall = callInfo;
    	
    	if(currentCall == null){
    		 setVisibility(View.GONE);
    	}else{
    		 setVisibility(View.VISIBLE);
    		 if(currentCall.isIncoming())
			 {
				 LogTool.out(TAG,"currentCall.isIncoming()");
				 if(!answerClick){
					 callIn.setVisibility(View.VISIBLE);
					 callOut.setVisibility(View.GONE);
					 dialerCallBar.setVisibility(View.GONE);
				 }
			 }else{
				 LogTool.out(TAG,"currentCall. else");
				 callIn.setVisibility(View.GONE);
				 callOut.setVisibility(View.VISIBLE);
				 dialerCallBar.setVisibility(View.VISIBLE);
			 }
    	}
        
    }

    private IOnCallActionTrigger onTriggerListener;

    public void setOnTriggerListener(IOnCallActionTrigger listener) {
       onTriggerListener = listener;
    }

    /**
     * Sends the code and the current call to the trigger listener; with no listener it falls back
     * to mCancel, and with neither set it does nothing.
     */
    private void dispatchTriggerEvent(int whichHandle) {
       if (onTriggerListener != null) {
          onTriggerListener.onTrigger(whichHandle, currentCall);
       } else {
    	  if(mCancel != null){
    		  mCancel.onCancel();
    	  }
       }
    }
    
    public interface Cancel {
        void onCancel();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.call_out:
				// call_out and callin_hangup send the same code, 3, while answering sends 2.
				dispatchTriggerEvent(3);
				break;
			case R.id.callin_hangup:
				dispatchTriggerEvent(3);
				break;
			case R.id.callin_answer:
				answerClick = true;
				dispatchTriggerEvent(2);
				// Switches to the in-call controls right away, without waiting for the next
				// setCallState.
				callIn.setVisibility(View.GONE);
				callOut.setVisibility(View.VISIBLE);
				dialerCallBar.setVisibility(View.VISIBLE);
				break;
		}
	}

	public void setDialerCallBar(DialerCallBar dialerCallBar) {
		this.dialerCallBar = dialerCallBar;
		
	}
	DialerCallBar dialerCallBar;
}
