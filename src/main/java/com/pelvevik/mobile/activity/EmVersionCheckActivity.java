/*
 * Shows a looping eight-frame loading animation while a version check runs, then closes with a
 * result code for the calling activity. A 100 ms self-reposting runnable on `handler` sends what-0
 * messages to `uiHandler`, which advance the frame. A message with what 261, 258 or 257 stops the
 * loop by removing callbacks and nulling `handler`, then finishes with result -1, 2 (with the
 * trimmed "show" text) or 1. The back key is swallowed while the screen is up.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

/**
 * 版本检测
 */
public class EmVersionCheckActivity extends Activity implements Runnable 
{
	/**
	 * Next frame to show, kept in 1..8.
	 */
	private int index = 1;
	/**
	 * Drives the animation loop; set to null once a finishing message arrives, which `run` treats
	 * as the signal to stop reposting.
	 */
	private Handler handler = new Handler();
	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.versioncheck);
		// Runs on the main thread, so frame changes and `finish` happen there rather than on the
		// runnable's timer callback.
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0:
					ImageView iv = (ImageView) findViewById(R.id.versionicon);
					switch (index)
					{
					case 1:
						iv.setImageResource(R.drawable.loading1);
						break;
					case 2:
						iv.setImageResource(R.drawable.loading2);
						break;
					case 3:
						iv.setImageResource(R.drawable.loading3);
						break;
					case 4:
						iv.setImageResource(R.drawable.loading4);
						break;
					case 5:
						iv.setImageResource(R.drawable.loading5);
						break;
					case 6:
						iv.setImageResource(R.drawable.loading6);
						break;
					case 7:
						iv.setImageResource(R.drawable.loading7);
						break;
					case 8:
						iv.setImageResource(R.drawable.loading8);
						break;
					}
					// Wraps the counter back to 1 after 8: 7 becomes 8 % 8 = 0, which is mapped to
					// 8, and 8 becomes 9 % 8 = 1.
					index = (index + 1) % 8;
					if (index == 0)
						index = 8;
					break;
				case 261:
					handler.removeCallbacks(EmVersionCheckActivity.this);
					handler = null;
					setResult(-1);
					finish();
					break;
				case 258:
					handler.removeCallbacks(EmVersionCheckActivity.this);
					handler = null;
					// The "show" text is passed back to the caller with result code 2.
					String show = msg.getData().getString("show");
					Bundle bundle2 = new Bundle();
					bundle2.putString("show", show.trim());
					Intent mIntent = new Intent();
					// 把数据通过intent传回上一个activity
					mIntent.putExtras(bundle2);
					setResult(2, mIntent);
					finish();
					break;
				case 257:
					handler.removeCallbacks(EmVersionCheckActivity.this);
					handler = null;
					setResult(1);
					finish();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Starts the 100 ms animation loop. It runs until a finishing message nulls the handler
		// or the activity is destroyed.
		handler.postDelayed(this, 100);
		IndividualSetting.getInstance();
	}

	@Override
	public void run()
	{
		Message message = new Message();
		message.what = 0;
		uiHandler.sendMessage(message);
		// Stops rescheduling after a finishing message has nulled the handler.
		if (handler != null)
		{
			handler.postDelayed(this, 100); // 每100毫秒刷新一次加载动画
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		// Home opens the launcher and marks the app as running in the background; returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			// 切换到系统HOME///
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 检测过程中屏蔽返回键
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Clears notification id 0 and resets the background flag each time this screen comes to
		// the front.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
		
		EmMainActivity.runInBackGround = false;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// The handler is already null if a finishing message ran, so only a still-running loop is
		// cancelled here.
		if (handler != null)
		{
			handler.removeCallbacks(this);
		}
		super.onDestroy();
	}
}
