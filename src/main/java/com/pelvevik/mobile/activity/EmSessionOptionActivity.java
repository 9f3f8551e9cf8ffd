/*
 * Pop-up for one session row. It stores the row's "index" on creation, and each item calls
 * returnCheck, which sends the choice together with that index back to the caller. The key, touch
 * and resume handling match the session menu: menu key or outside touch closes it, and Home puts
 * the app in the background.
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
 * Long-press menu of one session (request 1 of EmMainActivity). It takes the row as extra "index"
 * (long) and returns result 1 with "check" (0 open, 1 delete, 2 close all) and the same "index".
 */
public class EmSessionOptionActivity extends Activity implements OnClickListener {

	/**
	 * Stays 0 when the activity is started without extras.
	 */
	private long index = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_session_option);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getLong gives 0 if the caller put the index as an int, so the caller must put a
			// long.
			index = bundle.getLong("index");
		}

		findViewById(R.id.scr_option_open).setOnClickListener(this);
		findViewById(R.id.scr_option_delete).setOnClickListener(this);
		findViewById(R.id.scr_option_close_all).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scr_option_open:
			returnCheck(0);
			break;
		case R.id.scr_option_delete:
			returnCheck(1);
			break;
		case R.id.scr_option_close_all:
			returnCheck(2);
			break;
		}
	}

	/**
	 * Every choice ends here, so the result always carries both "check" and "index" under result
	 * code 1.
	 */
	private void returnCheck(int check) {
		Bundle bundle = new Bundle();
		bundle.putInt("check", check);
		// The caller reads the index with getLong.
		bundle.putLong("index", index);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(1, intent);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// Menu key closes the pop-up without a result.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Marks the app as backgrounded; onResume clears it again.
			EmMainActivity.runInBackGround = true;
		} else {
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
		// Returning to the front clears notification id 0 and the background flag.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// A touch down outside the items closes the menu without a result.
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
