/*
 * Intro screen for binding an email address: a product image sized from the screen width and a
 * button that moves on to the verify screen. Back, whether tapped or pressed as a key, returns to
 * account management. Home opens the launcher and marks the main activity as running in the
 * background.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.DensityUtil;

/**
 * 绑定邮箱
 */
public class PersonalAcctBindEmailActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {

	/**
	 * Sent as the "who" extra so the verify screen can tell where it was opened from.
	 */
	public static final int ACCT_BIND_EMAIL_REQUEST = 2306;

	//返回
	private RelativeLayout rlBack = null;
	//下一步
	private Button btnBind = null;
	//产品介绍
	private ImageView ivProductIntro = null;
	@Override
	protected int getLayoutId() {
		return R.layout.acct_bind_email;
	}
	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_acct_bind_email_back);
		btnBind = (Button) findViewId(R.id.btn_acct_bind_email);
		ivProductIntro = (ImageView) findViewId(R.id.iv_product_intro);
		// Height follows the screen width at 30:23, with integer division; for example, 720 wide
		// gives 720*23/30 = 552.
		int width = DensityUtil.getScreen(this)[0];
		int height = width * 23 / 30; //宽与高的比例为30:23
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.BELOW, R.id.rl_acct_bind_email_head);
		ivProductIntro.setLayoutParams(params);
	}

	@Override
	protected void setView() {
		rlBack.setOnClickListener(this);
		rlBack.setOnTouchListener(this);
		btnBind.setOnClickListener(this);
		// Keeps the keyboard hidden, as this screen has no text input.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_acct_bind_email_back:
			// Swaps the back arrow's background between pressed and released states.
			ImageView iv = (ImageView) findViewById(R.id.iv_acct_bind_email);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		// Returning false lets the click listener handle the tap as well.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_acct_bind_email_back:
			goBack();
			break;
		case R.id.btn_acct_bind_email:
			//绑定邮箱
			Intent intent = new Intent(this, PersonalVerifyEmailActivity.class);
			intent.putExtra("who", ACCT_BIND_EMAIL_REQUEST);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			// Finishes itself, so Back from the verify screen does not return here.
			finish();
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home is handled by hand: the launcher is started and runInBackGround is set so that
		// messages can still arrive.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	//进入后台，则允许通知显示，让应用可以收到消息
	    	Intent intent = new Intent(Intent.ACTION_MAIN);  
			intent.addCategory(Intent.CATEGORY_HOME);  
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
	    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	goBack();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Home and Back are consumed here; other keys go to the superclass.
		return true;	
	}
	/**
	 * 返回到账户管理
	 */
	private void goBack() {
		// Starts account management again instead of popping the stack, since this activity
		// finishes itself.
		Intent intent  = new Intent(this, PersonalAcctManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}
}
