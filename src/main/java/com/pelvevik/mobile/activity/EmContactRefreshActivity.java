/*
 * Lets the user pick one of three contact-refresh modes, stored as 0, 1 or 2 in IndividualSetting,
 * and saves the choice only when OK is pressed. The current mode is loaded into check in onCreate
 * and drawn as one checked image among three. Tapping a row unchecks all three images, updates
 * check, then checks the tapped row. Cancel, the default Back handling and a down touch no view
 * consumes all close without writing the setting.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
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

/**
 * 联系人刷新设置
 */
public class EmContactRefreshActivity extends Activity implements OnClickListener, OnTouchListener {

	/**
	 * Selected mode: 0 for the always row, 1 for the wifi row, 2 for the never row. It lives only
	 * in this activity until OK writes it back.
	 */
	int check;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 设置内容试图
		setContentView(R.layout.contactrefresh);
		check = IndividualSetting.getInstance().getContactRefresh();

		// 注册各刷新选项的点击监听
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.layoutalwaysrefres);
		rl.setOnClickListener(this);
		rl = (RelativeLayout) findViewById(R.id.layoutwifirefresh);
		rl.setOnClickListener(this);
		rl = (RelativeLayout) findViewById(R.id.layoutneverrefresh);
		rl.setOnClickListener(this);

		ImageView vw = (ImageView) findViewById(R.id.imgnet);
		// Each image is checked only when its index matches check, so a stored value outside 0 to
		// 2 shows all three unchecked.
		if (check == 0) {
			vw.setImageResource(R.drawable.check);
		} else {
			vw.setImageResource(R.drawable.uncheck);
		}
		vw = (ImageView) findViewById(R.id.imgwifi);
		if (check == 1) {
			vw.setImageResource(R.drawable.check);
		} else {
			vw.setImageResource(R.drawable.uncheck);
		}
		vw = (ImageView) findViewById(R.id.imgnever);
		if (check == 2) {
			vw.setImageResource(R.drawable.check);
		} else {
			vw.setImageResource(R.drawable.uncheck);
		}

		View vwbtn = this.findViewById(R.id.btnrefreshok);
		vwbtn.setOnClickListener(this);
		vwbtn.setOnTouchListener(this);
		vwbtn = this.findViewById(R.id.btnrefreshcancel);
		vwbtn.setOnClickListener(this);
		vwbtn.setOnTouchListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layoutalwaysrefres || view.getId() == R.id.layoutwifirefresh
				|| view.getId() == R.id.layoutneverrefresh) {
			// Clearing all three marks first keeps exactly one checked once the tapped row is
			// marked at the end of this method.
			ImageView vw = (ImageView) findViewById(R.id.imgnet);
			vw.setImageResource(R.drawable.uncheck);
			vw = (ImageView) findViewById(R.id.imgwifi);
			vw.setImageResource(R.drawable.uncheck);
			vw = (ImageView) findViewById(R.id.imgnever);
			vw.setImageResource(R.drawable.uncheck);
		}
		switch (view.getId()) {
		case R.id.layoutalwaysrefres:
			check = 0;
			break;
		case R.id.layoutwifirefresh:
			check = 1;
			break;
		case R.id.layoutneverrefresh:
			check = 2;
			break;
		case R.id.btnrefreshok:
			// Only OK persists the choice; Cancel finishes without writing, which discards any row
			// taps.
			IndividualSetting.getInstance().setContactRefresh(check);
			finish();
			break;
		case R.id.btnrefreshcancel:
			finish();
			break;
		default:
			break;
		}

		if (view.getId() == R.id.layoutalwaysrefres || view.getId() == R.id.layoutwifirefresh
				|| view.getId() == R.id.layoutneverrefresh) {
			// The tapped row's second child, at index 1, must be its check image in the layout,
			// since it is cast to ImageView here.
			RelativeLayout rl = (RelativeLayout) findViewById(view.getId());
			ImageView vw = (ImageView) rl.getChildAt(1);
			vw.setImageResource(R.drawable.check);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.btnrefreshok:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_alert_bg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_alert_bg_down);
			}
			break;
		case R.id.btnrefreshcancel:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_alert_bg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_alert_bg_down);
			}
			break;
		}
		// Returning false keeps the click reaching onClick after the pressed background is shown.
		return false;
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
