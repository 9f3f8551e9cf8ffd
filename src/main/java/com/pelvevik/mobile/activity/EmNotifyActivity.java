/*
 * Edits two notification preferences, voice and shake, stored in the IndividualSetting singleton.
 * onCreate copies both values into fields and draws each checkbox: checkbox_down when on,
 * checkbox_up when off. Each click flips its field, redraws the box and writes the new value
 * straight back, so leaving the screen needs no save step. The back button and the back key both
 * finish with the forward animation.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

public class EmNotifyActivity extends Activity implements OnClickListener,OnTouchListener {
	
	/**
	 * Local copies of the stored settings, kept in step with IndividualSetting by every toggle in
	 * onClick.
	 */
	boolean voice;
	boolean shake;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notify);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_voice);
		rl.setClickable(true);
		rl.setOnClickListener(this);
		
		rl = (RelativeLayout) findViewById(R.id.rl_shake);
		rl.setClickable(true);
		rl.setOnClickListener(this);
        
		rl = (RelativeLayout) findViewById(R.id.back_btn);
        rl.setClickable(true);
        rl.setOnClickListener(this);
        // Only the back row gets a touch listener, which gives it a pressed look.
        rl.setOnTouchListener(this);

		voice = IndividualSetting.getInstance().getVoice();
		shake = IndividualSetting.getInstance().getShake();
		
		ImageView iv = (ImageView)findViewById(R.id.iv_voice);
		if (voice) {
			iv.setImageResource(R.drawable.checkbox_down);
		}else{	
			iv.setImageResource(R.drawable.checkbox_up);
		}
		iv = (ImageView)findViewById(R.id.iv_shake);
		if (shake) {
			iv.setImageResource(R.drawable.checkbox_down);
		}else{	
			iv.setImageResource(R.drawable.checkbox_up);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_voice:
			// Flips the stored value; this is the same as !voice.
			voice = ((!voice) ? true : false);
			ImageView iv = (ImageView)findViewById(R.id.iv_voice);
			if (voice) {
				iv.setImageResource(R.drawable.checkbox_down);
			}else{	
				iv.setImageResource(R.drawable.checkbox_up);
			}
			// Written through at once, so the change holds even if the screen is killed
			// afterwards.
			IndividualSetting.getInstance().setVoice(voice);
			break;
		case R.id.rl_shake:
			shake = ((!shake) ? true : false);
			iv = (ImageView)findViewById(R.id.iv_shake);
			if (shake) {
				iv.setImageResource(R.drawable.checkbox_down);
			}else{	
				iv.setImageResource(R.drawable.checkbox_up);
			}
			IndividualSetting.getInstance().setShake(shake);
			break;
		case R.id.back_btn:
			goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 返回前一个页面
	 */
	private void goBack() {
		this.finish();
		this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
	/**
	 * 类似于windows键盘消息过程 调用重写的方法，响应具体的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consumed = true;

		// HOME opens the launcher and flags the app as running in the background; BACK finishes
		// through goBack.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 重写home键
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 重写back键
			goBack();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}
	
	/**
	 * 活动暂停事件
	 */
	protected void onPause() {
		super.onPause();
		// umeng 统计 
		MobclickAgent.onPause(this);
	}

	/**
	 * 活动重启事件
	 */
	protected void onResume() {
		super.onResume();
		// umeng 统计 
		MobclickAgent.onResume(this); //统计时长
		//取消通知
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification 0 and marks the app as in the foreground whenever this screen
		// resumes.
		nm.cancel(0);
		EmMainActivity.runInBackGround= false;
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.back_btn) {
			// The pressed look is set on the inner back_btnIB view, not on the touched row.
			// Returning false lets the click still run goBack.
			ImageView iv = (ImageView)findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			}
		}

		return false;
	}
}
