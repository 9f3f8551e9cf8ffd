/*
 * Screen for choosing between language 0 and language 1. check holds the pending choice, starting
 * from IndividualSetting; tapping a row updates check and the check marks. OK saves check to
 * IndividualSetting and switches the app Resources locale to simplified or traditional Chinese,
 * then finishes. Cancel finishes without saving; no result is set, so the caller re-reads the
 * setting.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class EmLanguageSelectorActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	/**
	 * Pending selection; it is written to settings only when OK is pressed.
	 */
	int check;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sellanguage);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutsimple);
		layout.setOnClickListener(this);

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.layouttraditional);
		layout1.setOnClickListener(this);

		check = IndividualSetting.getInstance().getLanguage();

		ImageView simpleimg = (ImageView) findViewById(R.id.imgsimplechinese);
		// Any stored value other than 0 or 1 leaves both options unchecked.
		if (check == 0) {

			simpleimg.setImageResource(R.drawable.check);

		} else {
			simpleimg.setImageResource(R.drawable.uncheck);
		}

		ImageView chineseimg = (ImageView) findViewById(R.id.imgchinese);

		if (check == 1) {

			chineseimg.setImageResource(R.drawable.check);
		} else {
			chineseimg.setImageResource(R.drawable.uncheck);

		}

		View okbtn = findViewById(R.id.btnlanguageok);
		okbtn.setOnClickListener(this);
		okbtn.setOnTouchListener(this);

		View cancelbtn = findViewById(R.id.btnlanguagecancel);
		cancelbtn.setOnClickListener(this);
		cancelbtn.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {

		// Row taps run in three steps: clear both marks, record the choice in the switch, then
		// mark the tapped row below.
		if (v.getId() == R.id.layoutsimple || v.getId() == R.id.layouttraditional) {
			// Uncheck all options before marking the selected one.
			
			ImageView simplechineseImageView = (ImageView) findViewById(R.id.imgsimplechinese);
			
			simplechineseImageView.setImageResource(R.drawable.uncheck);

			ImageView chineseImageView = (ImageView)findViewById(R.id.imgchinese);
			chineseImageView.setImageResource(R.drawable.uncheck);
			
		}
		
		switch (v.getId()) {
		case R.id.layoutsimple:
			check = 0;
			break;
		case R.id.layouttraditional:
			check = 1;
			break;
		case R.id.btnlanguageok:
			IndividualSetting.getInstance().setLanguage(check);
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			// Every value other than 0 maps to traditional Chinese.
			if (check == 0) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			} else {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			DisplayMetrics dm = resources.getDisplayMetrics();
			// Updates this app's Resources, so later getString calls, such as in
			// EmLanguageActivity.refresh, use the new locale.
			resources.updateConfiguration(config, dm);
			finish();
			break;
		case R.id.btnlanguagecancel:
			// Cancel leaves the stored language unchanged.
			finish();
			break;
		}
		
		if (v.getId() == R.id.layoutsimple || v.getId() == R.id.layouttraditional) {
			// check the chosen option.
			RelativeLayout rLayout = (RelativeLayout)findViewById(v.getId());		
			// Relies on the layout order: the second child of each row must be its check
			// ImageView.
			ImageView checkView = (ImageView)rLayout.getChildAt(1);
			checkView.setImageResource(R.drawable.check);

		}
	}

	/**
	 * Swaps button backgrounds, and the cancel text color, on press and release; returning false
	 * lets the click still fire.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.btnlanguageok:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_alert_bg_up);
				
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_alert_bg_down);
				
			}
			break;
		case R.id.btnlanguagecancel:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_up);
				((Button) findViewById(R.id.btnlanguagecancel))
						.setTextColor(0xff333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

				v.setBackgroundResource(R.drawable.btn_down);
				((Button) findViewById(R.id.btnlanguagecancel))
						.setTextColor(Color.WHITE);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home goes to the launcher and sets runInBackGround; other keys, back included, keep
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			EmMainActivity.runInBackGround = true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Cancels notification id 0 and clears runInBackGround each time this screen resumes.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		nm.cancel(0); 
		EmMainActivity.runInBackGround = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
