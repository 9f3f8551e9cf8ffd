/*
 * Shows a "sending request" loading screen whose icon cycles through eight frames every 100 ms
 * until a result arrives. The activity runs itself as a Runnable: each run() sends message 0 to
 * uiHandler to draw the next frame, then reposts itself on `handler`. For type 0 it queues a
 * FeedBackThread with the content on the thread pool. Message 1 carries a boolean "result"; it
 * stops the loop, sets result 1 or -1, and finishes.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

public class EmSendingRequestActivity extends Activity implements Runnable {

	/**
	 * Next animation frame, always kept within 1–8.
	 */
	int index = 1;

	private Handler handler = new Handler();

	/**
	 * Static so the result can be posted from outside this instance; each onCreate replaces it.
	 */
	public static Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginloading);
		TextView textView = (TextView) this.findViewById(R.id.loginpromtetext);
		textView.setText(this.getString(R.string.sendingrequest));

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean ret;
				Bundle bundle;
				switch (msg.what) {
				case 0:
					ImageView imageView = (ImageView) findViewById(R.id.loginicon);
					switch (index) {
					case 1:
						imageView.setImageResource(R.drawable.loading1);
						break;
					case 2:
						imageView.setImageResource(R.drawable.loading2);
						break;
					case 3:
						imageView.setImageResource(R.drawable.loading3);
						break;
					case 4:
						imageView.setImageResource(R.drawable.loading4);
						break;
					case 5:
						imageView.setImageResource(R.drawable.loading5);
						break;
					case 6:
						imageView.setImageResource(R.drawable.loading6);
						break;
					case 7:
						imageView.setImageResource(R.drawable.loading7);
						break;
					case 8:
						imageView.setImageResource(R.drawable.loading8);
						break;
					}
					// Wraps from 8 back to 1. For example, 7 → 8 % 8 = 0, which is then corrected
					// to 8; 8 → 9 % 8 = 1.
					index = (index + 1) % 8;
					if (index == 0) {
						index = 8;
					}
					break;
				case 1:
					// Removing pending callbacks and nulling the handler stops run() from
					// rescheduling; onDestroy then skips its own removal.
					handler.removeCallbacks(EmSendingRequestActivity.this);
					handler = null;
					bundle = msg.getData();
					ret = bundle.getBoolean("result");
					if (ret) {
						setResult(1);
					} else {
						setResult(-1);
					}
					finish();
					break;
				}
				super.handleMessage(msg);
			}
		};

		Bundle bundle = this.getIntent().getExtras();
		int type = bundle.getInt("type");
		// Any type other than 0 starts no task, and the animation keeps running until a what-1
		// message arrives.
		if (type == 0) {
			ThreadPoolManager.getInstance().addTask(
					new FeedBackThread(bundle.getString("content")));
		}
		handler.postDelayed(this, 100);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 统计时长
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			handler.removeCallbacks(this);
		}
		super.onDestroy();
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.what = 0;
		uiHandler.sendMessage(msg);
		// Once message 1 has nulled the handler, this check ends the 100 ms loop.
		if (handler != null) {
			handler.postDelayed(this, 100);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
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
}
