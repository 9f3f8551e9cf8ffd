/*
 * Pop-up menu whose items only set a result code and finish; the caller acts on the code. The menu
 * key or a touch outside closes it with no result. The Home key and onResume keep
 * EmMainActivity.runInBackGround in step with whether the app is in front.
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
import android.view.Window;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Menu of the session tab (request 8 of EmMainActivity). It only returns a choice: 1 close the
 * sessions, 2 feedback, 3 update check, 4 exit the app.
 */
public class EmSessionMenuActivity extends Activity implements OnClickListener {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No title bar; the layout is drawn as a floating menu.
		setContentView(R.layout.screen_session_menu);

		findViewById(R.id.scr_menu_close_sessions).setOnClickListener(this);
		findViewById(R.id.scr_menu_feedback).setOnClickListener(this);
		findViewById(R.id.scr_menu_update).setOnClickListener(this);
		findViewById(R.id.scr_menu_exit).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scr_menu_close_sessions:
			// Each item sets its code before finish so that the result reaches the caller.
			setResult(1);
			finish();
			break;
		case R.id.scr_menu_feedback:
			setResult(2);
			finish();
			break;
		case R.id.scr_menu_update:
			setResult(3);
			finish();
			break;
		case R.id.scr_menu_exit:
			setResult(4);
			finish();
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// The menu key closes the menu again; home sends the app to the background.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Starts the launcher instead of finishing; the flag below records that the app is now
			// behind it.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else {
			// Other keys, such as Back, get the default handling, which finishes without a result.
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification id 0 once the app is in front again; the flag set on Home is reset
		// here.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// A touch down that no item took, i.e. outside the menu, closes it without a choice.
		boolean reValue = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.finish();
			reValue = true;
		} else {
			reValue = super.onTouchEvent(event);
		}
		return reValue;
	}
}
