/*
 * Hosts the contact search layout through BaseActivity and has no views of its own to find or set
 * up. A down touch that no view consumes closes it and makes EmMainActivity's navigation bar
 * visible again.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

public class EmContactSearchActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		// requestWindowFeature only takes effect before the content view is set, so this relies on
		// getLayoutId being called before that point.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		return R.layout.contact_search;
	}


	@Override
	protected void findView() {
		
	}


	@Override
	protected void setView() {
		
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

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean deal = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
			// The navigation bar is shown again as this screen closes, through a static reference
			// on EmMainActivity.
			EmMainActivity.rlNav.setVisibility(View.VISIBLE);
		} else {
			deal = super.onTouchEvent(event);
		}
		return deal;
	}
	
}
