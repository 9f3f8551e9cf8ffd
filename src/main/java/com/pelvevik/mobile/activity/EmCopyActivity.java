/*
 * A small popup opened on a long-pressed message that copies the text passed in the "copytext"
 * extra to the clipboard. The screen may rotate only if the orientation setting allows it;
 * otherwise it stays portrait. The copy button writes the text and closes the popup, while a down
 * touch that no view consumes closes it without copying. Resuming clears notification 0 and the
 * background flag that the Home key sets.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

/**
 * 长按消息后弹出的copy对话框
 */
public class EmCopyActivity extends Activity implements OnClickListener, OnTouchListener {
	// 存储短信的内容，复制时使用
	String copyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 根据设置决定是否允许旋转屏幕
		boolean allowOrientation = IndividualSetting.getInstance().getAllowOrientation();
		// With the setting on, the sensor decides the orientation; with it off, the screen is
		// fixed to portrait.
		if (allowOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// 设置页面没有标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		setContentView(R.layout.copytext);

		// 获取按钮
		ImageButton ib = (ImageButton) findViewById(R.id.copybtn);
		ib.setOnClickListener(this);
		ib.setOnTouchListener(this);

		// 接受传递的值
		Bundle bundle = getIntent().getExtras();
		// Without extras, copyText stays null, and that null is what the copy button later writes.
		if (null != bundle) {
			// 取出键值为copytext的数据
			copyText = bundle.getString("copytext");
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.copybtn:
			// 实例化ClipboardManager对象,用其进行复制
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
			// 将内容放到剪贴板中
			clipboard.setText(copyText);
			finish();
			break;
		case R.id.ResendMessageButton:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean deal = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 按下home键时回到桌面
			Intent home = new Intent("android.intent.action.MAIN");
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else {
			deal = super.onKeyDown(keyCode, event);
		}

		return deal;
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(0);
		EmMainActivity.runInBackGround = false;

	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Touches on the copy button return false, so its click still reaches onClick; touching
		// any other view routed here closes the popup.
		if (v.getId() == R.id.copybtn) {

		} else {
			finish();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean deal = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
		} else {
			deal = super.onTouchEvent(event);
		}
		return deal;
	}
}
