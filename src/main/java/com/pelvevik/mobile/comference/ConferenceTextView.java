/*
 * A TextView that acts as the conference button. Its text, enabled flag, click listener and colour
 * callback follow an int state. setState moves between states. Entering STATE_BEGAIN from INIT,
 * CALLING or WAITING starts a background countdown, which sends 3, 2, 1 and 0 to a Handler on the
 * view's thread. That Handler redraws with the count and switches to STATE_FINISH at 0. Any other
 * state clears tag, which ends the countdown.
 */
package com.pelvevik.mobile.comference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.LogTool;

public class ConferenceTextView extends TextView{
	public static final int STATE_INIT = 0;//绿色 可点击
	public static final int STATE_CALLING= 1;//显示拨叫中 灰色 不能点击
	public static final int STATE_BEGAIN = 2;
	public static final int STATE_FINISH = 3;
	public static final int STATE_WAITING = 4;
	public static  final int STATE_FINISHING = 5;
	private static final String TAG = ConferenceTextView.class.getSimpleName();	
	private OnClickListener begainListener;
	private OnClickListener finishListener;
	private ConferenceStateColor conferenceStateColor;
	/**
	 * -1 matches no state constant, so the first setState call always goes past the equality
	 * check. refreshView draws nothing for -1.
	 */
	private  int state = -1;
	private int time;
	public ConferenceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ConferenceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConferenceTextView(Context context) {
		super(context);
	}

	public int getState() {
		return state;
	}

	@SuppressLint("HandlerLeak") private  Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			 // Late countdown messages are dropped once setState has moved to another state, so
			 // they cannot overwrite it.
			 if (state != STATE_BEGAIN) {
				 return;
			 }
			 time = msg.arg1;
			 // Example: arg1 values 3, 2 and 1 keep STATE_BEGAIN and show "(3)", "(2)" and "(1)".
			 // Value 0 switches to STATE_FINISH.
			 if(time>0){
				 state = STATE_BEGAIN;
			 }else{
				 state = STATE_FINISH;
			 }
			 refreshView();
		}
	};

	/**
	 * Written by setState on the view's thread and read by the countdown thread; volatile makes
	 * the change visible to both.
	 */
	public volatile boolean tag = true;

	private  Runnable runnable =new  Runnable() {
		@Override
		public void run() {
			// This local time shadows the field and sets the countdown's starting value.
			int time = 3;
			// tag is checked before every step. Setting it to false stops a running countdown,
			// and messages arriving after the state has left STATE_BEGAIN are ignored.
			if (tag) {
				for (int i = time; i >= 0; i--) {
					if (!tag) {
						break;
					}
					Message msg = new Message();
					msg.arg1 = i;
					mHandler.sendMessage(msg);
					// The thread sleeps only between messages. Four messages therefore span about
					// three seconds, and the loop ends right after sending 0.
					if(i>0){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt ends the countdown without sending 0, so the state
							// stays STATE_BEGAIN.
							break;
						}
					}else if (i<=0) {
						break;
					}
				}
			}
		}
	};
	public void setState(int state) {
		LogTool.out(TAG, "state=="+state+",this.state="+this.state);
		// Ignoring a repeat of the current state keeps a second STATE_BEGAIN call from starting a
		// second countdown thread.
		if(this.state==state){
			LogTool.out(TAG, "一样 return");
			return;
		}
		if(state==STATE_BEGAIN){
			LogTool.out(TAG, "state == STATE_BEGAIN");
			// Entering from any other state is ignored. refreshView is not called here; the first
			// countdown message draws the view.
			if(this.state==STATE_INIT || this.state ==  STATE_CALLING || this.state ==STATE_WAITING ){
				LogTool.out(TAG, "符合规则");
				this.state = state;
				tag =	true;
				new Thread(runnable).start();
			}else {
				LogTool.out(TAG, "不符合规则");
				//不进行处理
			}
		}else {
			LogTool.out(TAG, "else");
			// Stops any running countdown before switching, then redraws at once.
			tag =	 false;
			this.state = state;
			refreshView();
		}
	}

	public ConferenceStateColor getConferenceStateColor() {
		return conferenceStateColor;
	}

	public void setConferenceStateColor(ConferenceStateColor conferenceStateColor) {
		this.conferenceStateColor = conferenceStateColor;
	}

    public OnClickListener getBegainListener() {
	return begainListener;
}
public void setBegainListener(OnClickListener begainListener) {
	this.begainListener = begainListener;
}
public OnClickListener getFinishListener() {
	return finishListener;
}
public void setFinishListener(OnClickListener finishListener) {
	this.finishListener = finishListener;
}
	/**
	 * Listeners are replaced only when non-null, so a null keeps the previous click listener.
	 * WAITING and FINISHING call no colour callback and so keep the last colour.
	 */
	public  void  refreshView(){
		Context  mContext  = getContext();
		String string = null;
		switch (state) {
		case ConferenceTextView.STATE_INIT:	
			string =  mContext.getResources().getString(R.string.launch_huiyi);
			this.setText(string);
			this.setEnabled(true);
			if(begainListener!=null){
				this.setOnClickListener(begainListener);
			}
			if (conferenceStateColor!=null) {
				conferenceStateColor.onGreen();
			}
			
			break;
		case ConferenceTextView.STATE_CALLING:
			string	 = mContext.getResources().getString(R.string.waiting_4_call);
			this.setText(string);
			this.setEnabled(false);
			if(conferenceStateColor!=null){
				conferenceStateColor.onGray();
			}
			break;
		case ConferenceTextView.STATE_BEGAIN:
			string = mContext.getResources().getString(R.string.has_begain);
			if (time>0) {
			 this.setText(string + " (" + time + ") ");		
			}else{
				this.setText(string);
			}
			this.setEnabled(false);
			if(conferenceStateColor!=null){
				conferenceStateColor.onGray();
			}
			break;
		case ConferenceTextView.STATE_FINISH:
			string =   mContext.getResources().getString(R.string.finish_conference);
			this.setText(string);
			this.setEnabled(true);
			if(finishListener!=null){
				this.setOnClickListener(finishListener);
			}
			if(conferenceStateColor!=null){
				conferenceStateColor.onRed();
			}
			break;
		case STATE_WAITING:
			this.setText(this.getResources().getString(R.string.waiting));
			this.setEnabled(false);
			break;
		case STATE_FINISHING:
			this.setText(this.getResources().getString(R.string.finishing));
			this.setEnabled(false);
			break;
		}	 	
	}
	
	public interface ConferenceListener{
		void onBegain();
		void onFinish();
	}
	
	/**
	 * The view calls onGreen for INIT, onGray for CALLING and BEGAIN, and onRed for FINISH.
	 */
	public interface ConferenceStateColor{
		void onGreen();
		void onRed();
		void onGray();
	}
}
