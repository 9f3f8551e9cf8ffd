/*
 * Shows a two-item popup that reports the user's choice through setResult and closes. On wider
 * screens each item is resized to half the screen width. The menu key, and any touch-down that
 * neither item handles, close it without setting a result. Pressed images are swapped by onTouch
 * while onClick decides the result.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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
 * Popup menu that only returns a choice to its caller: result 1 for the update check (menuSearch),
 * 2 for exit account.
 */
public class EmMoreMenuActivity extends Activity implements OnClickListener,OnTouchListener{
	RelativeLayout m_search; // update check
	RelativeLayout m_exit;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moremenu);
		
		// Both items are sized from the screen width in pixels and the density in dpi.
		int screenWidth = EmSystemFunction.getWidthPixs();
		int density = EmSystemFunction.getdensityDpi();		
		int width = screenWidth / 2;
		
		// update check
		m_search = (RelativeLayout) findViewById(R.id.menuSearch);
		m_search.setClickable(true);
		m_search.setOnClickListener(this);
		m_search.setOnTouchListener(this);
		
		// Items are resized only when the width is over 320 and not exactly 480. Their height is
		// density*77/160, which is 77 dp in pixels: at 320 dpi that is 154 px.
		if (screenWidth > 320 && screenWidth != 480) {						
			RelativeLayout.LayoutParams paramBox = new RelativeLayout.LayoutParams(width, density * 77 / 160);
			m_search.setLayoutParams(paramBox);
		}
		
		// 退出
		m_exit = (RelativeLayout) findViewById(R.id.menuexit);
		m_exit.setClickable(true);
		m_exit.setOnClickListener(this);
		m_exit.setOnTouchListener(this);
		
		if (screenWidth > 320 && screenWidth != 480) {
			RelativeLayout.LayoutParams paramBox = new RelativeLayout.LayoutParams(width, density * 77 / 160);
			// The exit item is placed right of the search item, so the two half-width items share
			// one row.
			paramBox.addRule(RelativeLayout.RIGHT_OF,R.id.menuSearch);	
			m_exit.setLayoutParams(paramBox);		
		}
		
	}
	
	public boolean onTouch(View view, MotionEvent event) {// 改变图片		
		switch (view.getId()) {
		case R.id.menuSearch:
			// Expects the item's first child to be an ImageView. DOWN shows the pressed image and
			// UP restores it; CANCEL is not handled here.
			ImageView search = (ImageView) m_search.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				search.setImageResource(R.drawable.isearchup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				search.setImageResource(R.drawable.isearchdown);
			}
			break;
		
		case R.id.menuexit:
			ImageView exit = (ImageView) m_exit.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				exit.setImageResource(R.drawable.iexitup);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				exit.setImageResource(R.drawable.iexitdown);
			}
			break;		
		}//end switch
		
		// Returns false so the click still reaches onClick.
		return false;
	}
		

	/**
	 * 点击事件，由OnClickListener提供
	 * 
	 * @param v
	 *            触发事件的视图
	 * 
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menuSearch:
			// Only a result code is returned, with no intent data.
			setResult(1);
			finish();
			break;
		
		case R.id.menuexit:// 退出帐号
			setResult(2);
			finish();
			break;	
		}// end switch
	}// end onclick
	
	// keydown处理函数
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// The menu key closes the popup, so pressing it again acts as a toggle.
		if (keyCode == KeyEvent.KEYCODE_MENU) // 重写menu键
		{
			this.finish();			
		} 
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent); 
			EmMainActivity.runInBackGround = true;
		}
		else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}// end keydown
	
	/**
	 * 活动暂停事件
	 */
	protected void onPause() {
		super.onPause();
		// umeng 统计 
		MobclickAgent.onPause(this);
	}

	/**
	 * 活动重启事件
	 */
	protected void onResume() {
		super.onResume();
		// umeng 统计 
		MobclickAgent.onResume(this); //统计时长
		//取消通知
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notification 0 and marks the app as in the foreground, as the other screens do.
		nm.cancel(0);
		EmMainActivity.runInBackGround= false;
		
	}
	
	// touch事件处理函数
	public boolean onTouchEvent(MotionEvent event) {
		// This activity receives only touches that the clickable items did not take. A touch-down
		// anywhere else closes the popup with no result set.
		boolean reValue = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.finish();
			reValue = true;
		} else {
			reValue = super.onTouchEvent(event);
		}
		return reValue;
	}// end touch
}
