/*
 * Dialog-style screen that shows a title, a body split on '*' into separate text lines, and two
 * buttons whose labels can be overridden by extras. Confirm finishes with result 1 and cancel with
 * -1. When DownloadService2.openAttach is set, confirm also tries to open DownloadService2.file
 * with the MIME type passed in the extras. If no app accepts it, EmWarnActivity is shown instead.
 * Both buttons clear that static flag, and a touch listener swaps the button background and text
 * colour while pressed.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.service.DownloadService2;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.widget.EmPromptView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class EmPromptActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private static String TAG = EmPromptActivity.class.getSimpleName();
	/**
	 * Set only if openAttach was true when the screen was created; otherwise it stays null.
	 */
	String mime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.warnsession);

		Bundle bundle = this.getIntent().getExtras();
		String title = bundle.getString("title");
		String content = bundle.getString("content");
		String left = bundle.getString("left");
		String right = bundle.getString("right");

		if (DownloadService2.openAttach) {
			mime = bundle.getString("mime");
		}

		TextView titleText = (TextView) this
				.findViewById(R.id.warnsessiontitletext);
		titleText.setText(title);
		EmPromptView promptview = (EmPromptView) this.findViewById(R.id.promptview); // 获取自定义View
		// '*' is a regex metacharacter, so it is escaped; for example, "Line A*Line B" becomes two
		// lines added in order.
		String[] promptStrings = content.split("\\*");
		for (String s : promptStrings)
			promptview.addText(s);

		Button btnOK = (Button) this.findViewById(R.id.warnsessionok);
		// A null label keeps the text defined in the layout.
		if (left != null)
			btnOK.setText(left);
		btnOK.setOnTouchListener(this);
		btnOK.setOnClickListener(this);
		Button btnCannel = (Button) this.findViewById(R.id.warnsessioncancel);
		if (right != null)
			btnCannel.setText(right);
		btnCannel.setOnTouchListener(this);
		btnCannel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.warnsessionok:
			LogTool.d(TAG, "case R.id.warnsessionok:");
			if (DownloadService2.openAttach) {

				LogTool.d(TAG, "view.getId()" + view.getId());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// NEW_TASK lets the viewer start as its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Uri resultUri = Uri.fromFile(new File(DownloadService2.file
						.getAbsolutePath()));
				intent.setDataAndType(resultUri, mime);

				// The flag is cleared before launching, so the attachment is offered only once,
				// even if the launch below fails.
				DownloadService2.openAttach = false;
				try {
					startActivity(intent);
				} catch (Exception e) {
					Intent intentOpenFailed = new Intent(EmPromptActivity.this,
							EmWarnActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.cannotopen));
					bundle.putString("content", getString(R.string.noprogram));
					intentOpenFailed.putExtras(bundle);
					startActivity(intentOpenFailed);
				}
			}
			// Result 1 is set whether or not the attachment opened.
			setResult(1);
			finish();
			break;

		case R.id.warnsessioncancel:
			if (DownloadService2.openAttach) {
				DownloadService2.openAttach = false;
			}
			setResult(-1);
			finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		Button btnView = (Button) view;
		Button bt;
		switch (view.getId()) {
		case R.id.warnsessionok:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				btnView.setBackgroundResource(R.drawable.btn_alert_bg_up);
				bt = (Button) findViewById(R.id.warnsessionok);
				bt.setTextColor(0xff333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				btnView.setBackgroundResource(R.drawable.btn_alert_bg_down);
				bt = (Button) findViewById(R.id.warnsessionok);
				bt.setTextColor(0xffffffff);
			}
			break;
		case R.id.warnsessioncancel:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				btnView.setBackgroundResource(R.drawable.btn_alert_bg_up);
				bt = (Button) findViewById(R.id.warnsessioncancel);
				bt.setTextColor(0xff333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				btnView.setBackgroundResource(R.drawable.btn_alert_bg_down);
				bt = (Button) findViewById(R.id.warnsessioncancel);
				bt.setTextColor(0xffffffff);
			}
			break;
		}
		// Returns false so the click listener still runs after the pressed-state change.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Home starts the launcher and marks the main activity as running in the background. Back
		// is swallowed, so the dialog can only be left through a button.
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// Cancels notification id 0 each time this screen comes to the front.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 统计时长
	}
}
