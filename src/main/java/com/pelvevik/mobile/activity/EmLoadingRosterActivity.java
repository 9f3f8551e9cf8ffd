/*
 * Loading screen shown while the roster loads or a logoff runs. With no intent extras it starts
 * HandleRosterThread; with extras it queues LogoffThread. The activity is itself a Runnable posted
 * every 100 ms on handler; each tick sends what=0 to uiHandler, which cycles eight loading images,
 * or in auto-login mode rotates the prompt text. A what=1 message stops the ticks, sets result 1
 * and finishes.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

public class EmLoadingRosterActivity extends Activity implements Runnable {

	/**
	 * Public and static, reassigned on each onCreate, so it refers to the latest instance's
	 * handler.
	 */
	public static Handler uiHandler;
	private static final String TAG = EmLoadingRosterActivity.class.getSimpleName();
	
	/**
	 * Static, so it keeps its last value; it is refreshed from PersonalMobileActivity.isAutoLog
	 * only for personal accounts.
	 */
	public static boolean isAutoLogin = false;
	
	/**
	 * Frame counter running 1 through 8.
	 */
	private int index = 1;
	/**
	 * Drives the 100 ms tick; set to null on completion so run stops reposting.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (EmMainActivity.isPersonalAccount) {
			isAutoLogin = PersonalMobileActivity.isAutoLog;
		}
	
		// The theme must be set before super.onCreate to take effect.
		if (isAutoLogin) {
			setTheme(android.R.style.Theme_Translucent);
		}
		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginloading);
		
		TextView prompview = (TextView) findViewById(R.id.loginpromtetext);
		
		// Auto-login mode clears both images and sizes the prompt from densityDpi: 480 gives 480 *
		// 220 / 240 = 440 px. Screens 480 px high or less get a left padding. The prompt is then
		// hidden, though ticks still change its text.
		if (isAutoLogin) {
			ImageView loginToastImageView = (ImageView) findViewById(R.id.login_toast);
			loginToastImageView.setImageBitmap(null);
			ImageView imgView=(ImageView)findViewById(R.id.loginicon);
			imgView.setImageBitmap(null);
			
			prompview.setWidth(EmSystemFunction.getdensityDpi() * 220 / 240);
			
			if (EmSystemFunction.getHeightPixs() <= 480) {
				prompview.setPadding(35, 50, 0, 0);
			} else {
				prompview.setPadding(0, 50, 0, 0); 
			}
			
			prompview.setTextColor(Color.GRAY);
			prompview.setTextSize(13);
			prompview.setVisibility(View.GONE);
			
		}
		
		uiHandler = new Handler() {

			@Override
			public void handleMessage(android.os.Message msg) {
				
				switch (msg.what) {
				case 0:
					if (!isAutoLogin) {
						ImageView imgView=(ImageView)findViewById(R.id.loginicon);
						// Shows the frame for index, then advances it: 7 becomes 0 and is mapped
						// to 8, and 8 becomes 1, giving 1 to 8 repeating.
						switch (index) {							
						case 1: {
							imgView.setImageResource(R.drawable.loading1);
							break;
						}
						case 2: {
							imgView.setImageResource(R.drawable.loading2);
							break;
						}
						case 3: {
							imgView.setImageResource(R.drawable.loading3);
							break;
						}
						case 4: {
							imgView.setImageResource(R.drawable.loading4);
							break;
						}
						case 5: {
							imgView.setImageResource(R.drawable.loading5);
							break;
						}
						case 6: {
							imgView.setImageResource(R.drawable.loading6);
							break;
						}
						case 7: {
							imgView.setImageResource(R.drawable.loading7);
							break;
						}
						case 8: {
							imgView.setImageResource(R.drawable.loading8);
							break;
						}
						}
						index = (index + 1) % 8;
						if (index == 0)
							index = 8;
					}
					else if (isAutoLogin) {
						TextView pt=(TextView)findViewById(R.id.loginpromtetext);
						// Text changes only on odd indices, so each message stays for two ticks,
						// about 200 ms.
						switch (index) {
						case 1:
							pt.setText(R.string.loadingroster2);
							break;
						case 3:
							pt.setText(R.string.loadingroster3);
							break;
						case 5:
							pt.setText(R.string.loadingroster4);
							break;
						case 7:
							pt.setText(R.string.loadingroster);
							break;
						}
						
						index = (index + 1) % 8;
						if (index == 0)	
							index = 8;
					}
					break;
				case 1:
					// Removing callbacks and nulling handler stops run from reposting; onDestroy
					// then skips its own removal.
					handler.removeCallbacks(EmLoadingRosterActivity.this);
					handler = null;
					
					setResult(1);
					finish();
					// For personal accounts, isAutoLog is reset once loading is done.
					if (EmMainActivity.isPersonalAccount)
						PersonalMobileActivity.isAutoLog = false;
					break;
				}
				super.handleMessage(msg);
			}
		};

		// Only the presence of extras is checked, and it chooses logoff over roster loading.
		Bundle bundle=getIntent().getExtras();
		if (bundle==null) {
			prompview.setText(getString(R.string.loadingroster));

			Thread ht=new Thread(new HandleRosterThread());
			ht.start();
		} else {
			LogTool.d(TAG, "login off");
			prompview.setText(getString(R.string.loginoffing));

			ThreadPoolManager.getInstance().addTask(new LogoffThread());
		}
		
		// First tick; run reposts itself while handler is non-null.
		handler.postDelayed(this,100);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// handler is null if a what=1 message already arrived.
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
		
		if (handler != null) {
			handler.postDelayed(this,100);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			EmMainActivity.runInBackGround = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back is swallowed while loading
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
}
