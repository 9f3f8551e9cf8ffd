/*
 * Shows a five-tile menu over the contact screen, reports the picked tile to the caller as a
 * result code from 1 to 5, then closes. On screens wider than 320 pixels, except exactly 480,
 * onCreate overrides the layout sizes. The top two tiles split the width in halves and the bottom
 * three split it in thirds, all with the same height derived from the density. onTouch only swaps
 * each tile's icon between pressed and released, and onClick does the work. The static
 * EmMainActivity.runInBackGround flag is set when Home is pressed here and cleared again in
 * onResume.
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
import com.pelvevik.mobile.util.EmSystemFunction;
import com.umeng.analytics.MobclickAgent;

/**
 * 联系人主界面 设置对话框
 */
public class EmContactMenuActivity extends Activity implements OnClickListener, OnTouchListener {
	RelativeLayout m_option;
	RelativeLayout m_clear;
	RelativeLayout m_back;
	RelativeLayout m_search;
	RelativeLayout m_exit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactmenu);

		// Despite its name, screeHeight holds the density value, and every tile's height is
		// densityDpi * 73 / 160; for example, 320 gives 23360 / 160 = 146 pixels.
		int srceenWidth = EmSystemFunction.getWidthPixs();
		int screeHeight = EmSystemFunction.getdensityDpi();
		int width = 0;

		m_option = (RelativeLayout) findViewById(R.id.menuState);
		m_option.setClickable(true);
		m_option.setOnClickListener(this);
		m_option.setOnTouchListener(this);
		
		// Widths of 320 or less, and exactly 480, keep the sizes from the layout file; width then
		// stays 0 but is never applied.
		if (srceenWidth > 320 && srceenWidth != 480) {
			
				// Half the screen, so 720 pixels gives 360 per top tile. m_clear below reuses this
				// value, so it must be read before width is reassigned for the bottom row.
				width = srceenWidth / 2;
				 
				 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width ,
		                 screeHeight * 73 / 160);
					 m_option.setLayoutParams(lp);
		
 
		}

		

		m_clear = (RelativeLayout) findViewById(R.id.menuRefresh);
		m_clear.setClickable(true);
		m_clear.setOnClickListener(this);
		m_clear.setOnTouchListener(this);
		if (srceenWidth > 320 && srceenWidth != 480) {
			 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width ,
	                 screeHeight * 73 / 160);
			 // Placing it right of menuState puts the two half-width tiles side by side in the top
			 // row.
			 lp.addRule(RelativeLayout.RIGHT_OF,R.id.menuState);
			m_clear.setLayoutParams(lp);

		}

		

		m_back = (RelativeLayout) findViewById(R.id.menuBack);
		m_back.setClickable(true);
		m_back.setOnClickListener(this);
		m_back.setOnTouchListener(this);

		if (srceenWidth > 320 && srceenWidth != 480) {
			// The bottom row uses thirds, so 720 gives 240 per tile; m_back, m_search and m_exit
			// all share this width.
			width = srceenWidth /3;
			 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width ,
	                 screeHeight * 73 / 160);
			 lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			m_back.setLayoutParams(lp);
		}

		m_search = (RelativeLayout) findViewById(R.id.menuSearch);
		m_search.setClickable(true);
		m_search.setOnClickListener(this);
		m_search.setOnTouchListener(this);

		if (srceenWidth > 320 && srceenWidth != 480) {

			 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width ,
	                 screeHeight * 73 / 160);
			 lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			 // Each bottom tile is chained right of the previous one: back, then search, then
			 // exit.
			 lp.addRule(RelativeLayout.RIGHT_OF,R.id.menuBack);
			 m_search.setLayoutParams(lp);
		}

	
		m_exit = (RelativeLayout) findViewById(R.id.menuexit);
		m_exit.setClickable(true);
		m_exit.setOnClickListener(this);
		m_exit.setOnTouchListener(this);

		if (srceenWidth > 320 && srceenWidth != 480) {
			 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width ,
	                 screeHeight * 73 / 160);
			 lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			 lp.addRule(RelativeLayout.RIGHT_OF,R.id.menuSearch);
			 m_exit.setLayoutParams(lp);

		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each tile's first child is cast to ImageView, so the layout must keep the icon at index
		// 0 of every tile.
		switch (v.getId()) {
		case R.id.menuState:
			ImageView ivOption = (ImageView) m_option.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivOption.setImageResource(R.drawable.istateup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivOption.setImageResource(R.drawable.istatedown);
			}
			break;
		case R.id.menuRefresh:
			ImageView ivClear = (ImageView) m_clear.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivClear.setImageResource(R.drawable.iupdateup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivClear.setImageResource(R.drawable.iupdatedown);
			}
			break;
		case R.id.menuBack:
			ImageView ivBack = (ImageView) m_back.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivBack.setImageResource(R.drawable.ibackup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivBack.setImageResource(R.drawable.ibackdown);
			}
			break;
		case R.id.menuSearch:
			ImageView ivSearch = (ImageView) m_search.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivSearch.setImageResource(R.drawable.isearchup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivSearch.setImageResource(R.drawable.isearchdown);
			}
			break;
		case R.id.menuexit:
			ImageView ivExit = (ImageView) m_exit.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivExit.setImageResource(R.drawable.iexitup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivExit.setImageResource(R.drawable.iexitdown);
			}
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still fires and
		// onClick runs on release.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuState:
			// Result codes map tiles to actions for the caller: 1 state, 2 refresh, 3 back, 4
			// search, 5 exit.
			setResult(1);
			finish();
			break;
		case R.id.menuRefresh:
			// 离线转在线。
			EmMainActivity.offlineToLine_init = true;

			// The static offline-to-online flag is set before finishing, so it is already true
			// when the caller handles result 2.
			setResult(2);
			finish();
			break;

		case R.id.menuBack:
			setResult(3);
			finish();
			break;
		case R.id.menuSearch:
			setResult(4);
			finish();
			break;
		case R.id.menuexit:
			setResult(5);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean deal = true;
		// Home starts the launcher and marks the app as running in the background; Menu closes
		// this menu; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 按下home键时回到桌面
			Intent home = new Intent("android.intent.action.MAIN");
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
		} else {
			deal = super.onKeyDown(keyCode, event);
		}

		return deal;
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Cancels the notification with id 0 and clears the background flag, undoing what the Home
		// branch set.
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
		// A down touch that no view consumes closes the menu without setting a result.
		boolean deal = true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
		} else {
			deal = super.onTouchEvent(event);
		}
		return deal;
	}
}
