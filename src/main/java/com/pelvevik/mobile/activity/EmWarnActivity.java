/*
 * Shows a prompt dialog whose title and text come from the launching intent's extras, with
 * optional closing after 3 seconds. The "content" extra is split on '*' into separate lines for
 * the prompt view. If the "time" extra is true, this activity posts itself as a runnable that
 * finishes it. Pressing OK cancels that pending close and finishes immediately.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.widget.EmPromptView;
import com.umeng.analytics.MobclickAgent;

/**
 * 彩爆提示
 */
public class EmWarnActivity extends Activity implements Runnable,
		OnClickListener, OnTouchListener {

	private static final String TAG = EmWarnActivity.class.getSimpleName();
	/**
	 * Created only when auto-close is requested; it stays null otherwise, so every use is
	 * null-checked or only reached from the posted runnable.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogTool.out(TAG, "EmWarnActivity  onCreate  ");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warn);

		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		String content = bundle.getString("content");

		TextView tv = (TextView) findViewById(R.id.warntitletext);
		tv.setText(title);

		EmPromptView epv = (EmPromptView) findViewById(R.id.promptview);
		// The regex escapes '*' so it is split literally; "a*b" gives two lines, and trailing
		// empty pieces are dropped by `String.split`.
		String[] showlines = content.split("\\*");
		for (String item : showlines)
			epv.addText(item);

		Button bt = (Button) findViewById(R.id.warnok);
		bt.setOnTouchListener(this);
		bt.setOnClickListener(this);
		boolean time = bundle.getBoolean("time", false);
		if (time) {
			handler = new Handler();
			handler.postDelayed(this, 3000); // 3秒后自动关闭
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.warnok:
			// Cancels the pending auto-close so `finish` is not called twice.
			if (handler != null) {
				handler.removeCallbacks(this);
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Button ib = (Button) view;
		switch (view.getId()) {
		case R.id.warnok:
			// Swaps the button background for pressed and released states.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.btn_alert_bg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.btn_alert_bg_down);
			}
			break;
		}
		// Returns false so the touch is not consumed and `onClick` still fires.
		return false;
	}

	@Override
	public void run() {
		// Reached only when `handler` was created, since only that handler posts this runnable.
		handler.removeCallbacks(this);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Home switches to the launcher and sets the background flag; other keys, including back,
		// use the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 切换到系统HOME///
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Clears notification id 0 and marks the app as in the foreground.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);

		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
