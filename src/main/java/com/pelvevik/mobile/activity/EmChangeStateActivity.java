/*
 * Dialog-style screen for picking a presence state (online, hide, busy, offline or logoff) and
 * returning the choice to the caller. onCreate marks the incoming "check" index, row taps move a
 * single check mark, OK returns the index and cancel returns -1. It also reads and writes static
 * state on EmMainActivity. It blocks choices other than logoff while offline, sets
 * EmMainActivity.state from connection results in onActivityResult, and toggles the
 * runInBackGround flag around Home and resume.
 */
package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.HashMap;

public class EmChangeStateActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, ISimpleDialogListener, ISimpleDialogCancelListener {
	/**
	 * Index of the selected state, from 0 (online) to 4 (logoff), matching the keys of mapRes; it
	 * is returned to the caller as "check".
	 */
	int nIndexCheck = 0;
	/**
	 * Maps each state index to the id of that row's check-mark ImageView.
	 */
	HashMap<Integer, Integer> mapRes ;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changestate);
		// The starting intent must carry an extras bundle; a missing "check" entry defaults to 0,
		// online.
		nIndexCheck = getIntent().getExtras().getInt("check", 0);
		
		mapRes = new HashMap<Integer, Integer>();
		mapRes.put(0, R.id.online);
		mapRes.put(1, R.id.hide);
		mapRes.put(2, R.id.busy);
		mapRes.put(3, R.id.offline);
		mapRes.put(4, R.id.logoff);
				
		// The loop depends on the keys being contiguous from 0 to size-1. For example, check=2
		// marks busy and unchecks the other four rows.
		for(int nIndex = 0; nIndex < mapRes.size(); nIndex++)
		{
			ImageView ivw = (ImageView) findViewById(mapRes.get(nIndex));
			if (nIndex == nIndexCheck)
			{
				ivw.setImageResource(R.drawable.check);
			}
			else
			{
				ivw.setImageResource(R.drawable.uncheck);
			}
		}
		
		View vw = (View) findViewById(R.id.layoutonline);
		vw.setOnClickListener(this);
		vw = (View) findViewById(R.id.layouthide);
		vw.setOnClickListener(this);
		vw = (View) findViewById(R.id.layoutbusy);
		vw.setOnClickListener(this);
		vw = (View) findViewById(R.id.layoutoff);
		vw.setOnClickListener(this);
		vw = (View) findViewById(R.id.layoutlogoff);
		vw.setOnClickListener(this);
		vw = (View) findViewById(R.id.btnstateok);
		// The OK and cancel buttons also get a touch listener that swaps their pressed background.
		vw.setOnClickListener(this);
		vw.setOnTouchListener(this);
		vw = (View) findViewById(R.id.btnstatecancel);
		vw.setOnClickListener(this);
		vw.setOnTouchListener(this);
		
		
	}
	public void onClick(View v) {
		// For a state row, the old check mark is cleared first. The switch then records the new
		// index, and the block at the end marks the tapped row.
		if(v.getId() == R.id.layoutonline || v.getId() == R.id.layouthide || v.getId() == R.id.layoutbusy|| v.getId() == R.id.layoutoff||v.getId() == R.id.layoutlogoff)
			((ImageView) EmChangeStateActivity.this.findViewById(mapRes.get(nIndexCheck))).setImageResource(R.drawable.uncheck);
		switch (v.getId()) {
		case R.id.layoutonline:
			nIndexCheck = 0;
			break;
		case R.id.layouthide:
			nIndexCheck = 1;
			break;	
		case R.id.layoutbusy:
			nIndexCheck = 2;
			break;
			
		case R.id.layoutoff:
			nIndexCheck = 3;
			break;
			
		case R.id.layoutlogoff:
			nIndexCheck = 4;
			break;
			
			
		case R.id.btnstateok:

			// Choosing any state except logoff while the network manager reports OFFLINE opens the
			// main screen's re-login prompt and keeps this screen open. Logoff (4) is allowed
			// while offline.
			if (nIndexCheck != 4)
			{															
				IndividualSetting.IndividualState offlineState = EmNetManager.getInstance().getOnlineState();
				if (offlineState == IndividualSetting.IndividualState.OFFLINE)
				{
					EmMainActivity.promptToReLogin(EmMainActivity.instance);
					return;
				}
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("check", nIndexCheck);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			// Result code 0, with the chosen index in the extras, signals a confirmed choice;
			// cancel returns -1 with no data.
			this.setResult(0, mIntent);
			finish();
			break;
		case R.id.btnstatecancel:
			this.setResult(-1);
			finish();
			break;	
		default:
			break;
		}
		if(v.getId() == R.id.layoutonline || v.getId() == R.id.layouthide || v.getId() == R.id.layoutbusy|| v.getId() == R.id.layoutoff||v.getId() == R.id.layoutlogoff)
		{
			// The row's child at index 2 is taken as its check-mark ImageView, so changing the
			// child order of the row layout changes which view gets the mark.
			RelativeLayout rl = (RelativeLayout)findViewById(v.getId());
			((ImageView) rl.getChildAt(2)).setImageResource(R.drawable.check);
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId())
		{
		case R.id.btnstateok:
			if(event.getAction() == MotionEvent.ACTION_UP) 
				v.setBackgroundResource(R.drawable.btn_alert_bg_up);
			else if(event.getAction() == MotionEvent.ACTION_DOWN) 
				v.setBackgroundResource(R.drawable.btn_alert_bg_down);
			break;
			
		case R.id.btnstatecancel:
			if(event.getAction() == MotionEvent.ACTION_UP) 
				v.setBackgroundResource(R.drawable.btn_alert_bg_up);
			else if(event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(R.drawable.btn_alert_bg_down);
			break;
			
		default:
			break;
		}
		// Returning false lets the click listener still receive the event after the background
		// swap.
		return false;
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Home key: opens the launcher and sets EmMainActivity.runInBackGround; onResume clears
		// the flag again.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);  
        	home.addCategory(Intent.CATEGORY_HOME);
        	startActivity(home);
        	EmMainActivity.runInBackGround = true;
            return true;  
        }
		
        return super.onKeyDown(keyCode, event);  
    }  
	
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		String service = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(service);
        // Clears notification id 0 when the screen returns to the foreground.
        nm.cancel(0);
        EmMainActivity.runInBackGround = false;
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only request code 1 is handled. Positive codes show the success dialog: 2 refreshes the
		// main screen's online state directly, and any other positive code copies the net
		// manager's state and sends message 291 to EmMainActivity.uiHandler. -1, -2 and -3 each
		// set the state to OFFLINE and show a different failure dialog; other codes do nothing.
		if (requestCode == 1) {
			if (resultCode > 0) {
				
				AlertUtils.showNetSuccessDialog(this);
                if (resultCode == 2) {
                    EmMainActivity.instance.updateonlinstate();
                }else {
                    EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
                    Message sendmsg = new Message();
                    sendmsg.what = 291;
                    EmMainActivity.uiHandler.sendMessage(sendmsg);
                }
			} else if (resultCode == -1) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;	
				AlertUtils.showNetFailDialog(this);
				
				
			} else if (resultCode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.loginfail, R.string.loginfailreason);
				
				
			} else if (resultCode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				
				AlertUtils.showConnectionDialog(this, R.string.netinterrupt, R.string.getdatafailed);
			}
		}
	}
	
public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity itself, not consumed by a child view, closes the
		// screen on its first down event without setting a result.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		 
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive dialog button asks the main activity to reconnect; the negative button and
		// cancel do nothing.
		EmMainActivity.reConnect();
	}

	@Override
	public void onCancelled(int requestCode) {
		
	}
}
