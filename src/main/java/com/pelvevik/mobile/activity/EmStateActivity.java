/*
 * Screen for choosing between online and invisible presence. The intent extra "state" sets the
 * initial check marks. Taps change only the local selection, and only when the connection is not
 * offline; otherwise they prompt a fresh login. Leaving returns the chosen index as "check" with
 * result 0, so the caller applies it. Setup runs through the layout, view-lookup and setup hooks
 * overridden from BaseActivity.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.HashMap;

/**
 * 类名：EmStateActivity
 * 功能：设置在线状态界面
 */
public class EmStateActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener, 
ISimpleDialogListener, ISimpleDialogCancelListener {
	
	private RelativeLayout rlBack = null;
	private RelativeLayout rlOnline = null;
	private RelativeLayout rlHide = null;
	private ImageView ivOnline = null;
	private ImageView ivHide = null;
	/**
	 * onLine and hide mirror the two check marks; both are false for state 3 or an unrecognised
	 * index.
	 */
	private boolean onLine = false;
	HashMap<Integer,Integer> mapRes;
	private boolean hide = false;
	IndividualState newstate = EmMainActivity.state;
	private int	stateIndex = 0;//0,2在线，1，隐身，3离开
	int mIndexCheck = 0;
	
	/**
	 * Drawables for the selected and unselected check box.
	 */
	int checked = R.drawable.checkbox_down;
	int check = R.drawable.checkbox_up;
	@Override
	protected int getLayoutId() {
		return R.layout.personal_state;
	}

	@Override
	protected void findView() {
		
		rlBack = (RelativeLayout) findViewId(R.id.rl_state_back);
		rlOnline = (RelativeLayout) findViewId(R.id.rl_state_online);
		rlHide = (RelativeLayout) findViewId(R.id.rl_state_hide);
		
		ivOnline = (ImageView) findViewId(R.id.iv_state_online);
		ivHide = (ImageView) findViewId(R.id.iv_state_hide);
		
	}

	@Override
	protected void setView() {
		rlBack.setOnClickListener(this);
		rlBack.setOnTouchListener(this);
		rlOnline.setOnClickListener(this);
		rlHide.setOnClickListener(this);
		// getExtras() must be non-null. A missing "state" gives -1, which matches no case, so both
		// images keep their layout defaults and both flags stay false.
		stateIndex = getIntent().getExtras().getInt("state", -1);
		switch (stateIndex) {
		case 0://在线
		case 2://当前状态正常在线
			ivOnline.setImageResource(checked);
			ivHide.setImageResource(check);
			onLine = true;
			hide = false;
			break;
		case 1://隐身
			ivOnline.setImageResource(check);
			ivHide.setImageResource(checked);
			onLine = false;
			hide = true;
			break;
		// Leaving: neither box is checked; falls through to default, which only breaks.
		case 3://离开
			ivOnline.setImageResource(check);
			ivHide.setImageResource(check);
			onLine = false;
			hide = false;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_state_back:
			ImageView iv = (ImageView) findViewById(R.id.iv_state_back);
			if(event.getAction()==MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if(event.getAction()==MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_state_back:
			goBack();
			break;
			
		case R.id.rl_state_online:
			//已处于在线状态时不做处理
			if (EmNetManager.getInstance().getOnlineState()!=IndividualState.OFFLINE) {
				// Switches when currently invisible or when neither is selected (both false);
				// already online does nothing. E.g. starting from state 3, both flags are false,
				// so the test passes and stateIndex becomes 0.
				if ((hide)||(hide==onLine)) {
					stateIndex = 0;
					onLine = true;
					hide = false;
					ivOnline.setImageResource(checked);
					ivHide.setImageResource(check);
				}
			} else {
				// Offline: sets the application's showusable flag and prompts a login; the
				// selection is unchanged.
				EmApplication.showusable = true;
				EmMainActivity.promptToReLogin(this);
			}
			break;
		case R.id.rl_state_hide:
			if (EmNetManager.getInstance().getOnlineState()!=IndividualState.OFFLINE) {
				// Mirror of the online case: switches when currently online or when neither is
				// selected, setting stateIndex to 1.
				if ((onLine)||(hide==onLine)) {
					stateIndex = 1;
					onLine = false;
					hide = true;
					ivHide.setImageResource(checked);
					ivOnline.setImageResource(check);
				}
			} else {
				EmApplication.showusable = true;
				EmMainActivity.promptToReLogin(this);
			}
			break;
		}
	}

	//resultCode>0 成功，小于0 失败
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		// Only request 1 is handled; a result of 0 or any other negative code does nothing.
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				if (resultCode ==2) {
					EmMainActivity.instance.updateonlinstate();
				} else {
					EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
					Message sendmsg = new Message();
				    sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} 
			else if(resultCode == -1){
				EmMainActivity.state = IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			}
			else if ( resultCode == -2) {
				EmMainActivity.state = IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.loginfail, R.string.loginfailreason);
			}
			else if(resultCode ==-3){
				EmMainActivity.state = IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.netinterrupt, R.string.getdatafailed);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
        EmMainActivity.runInBackGround = false;
	}
	
	private void goBack() {
		// Always result 0. If nothing was tapped, "check" still holds the index from the intent,
		// including -1.
		Bundle bundle = new Bundle();
		bundle.putInt("check", stateIndex);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(0, mIntent);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive button of a dialog shown by this activity triggers a reconnect.
		EmMainActivity.reConnect();
		
	}
	@Override
	public void onCancelled(int requestCode) {
	}
}
