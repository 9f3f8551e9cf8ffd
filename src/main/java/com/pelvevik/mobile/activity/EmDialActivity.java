/*
 * Shows a contact's mobile and fixed numbers, passed in the extras, and places a call to whichever
 * row is tapped. Before calling, the number is looked up through EmMainActivity.instance.search.
 * On a match, the person is stored in EmCallManager.currentSearchPerson. The call itself goes
 * through Me95040.getInstance(this).call with the number as both arguments, and the activity stays
 * open afterwards.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.sip263.sip.Me95040;
import com.umeng.analytics.MobclickAgent;

/**
 * 拨号页面
 */
public class EmDialActivity extends Activity implements OnClickListener, OnTouchListener {

	// 全局变量 拨打的号码 手机号码cell 固话号码voice
	String cell;
	String voice;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置没有标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置内容视图
		setContentView(R.layout.dialoption);

		// 接收传递的参数
		Bundle bundle = getIntent().getExtras();
		// Both extras go straight into text views; the bundle itself must exist, or this line
		// throws.
		cell = bundle.getString("mobilePhoneNumber");
		voice = bundle.getString("telePhoneNumber");

		// 设置手机号码
		TextView tv = (TextView) findViewById(R.id.tvtomobilephone);
		tv.setText(cell);
		// 设置固话号码
		tv = (TextView) findViewById(R.id.tvtotelephone);
		tv.setText(voice);

		Button bt = (Button) findViewById(R.id.btndialcancel);
		bt.setOnClickListener(this);
		bt.setOnTouchListener(this);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialtomobilephone);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);

		rl = (RelativeLayout) findViewById(R.id.dialtotelephone);
		rl.setOnClickListener(this);
		rl.setOnTouchListener(this);
	}

	@Override
	public void onClick(final View view) {
		String phoneNumber;
		SearchPerson searchPerson;
		switch (view.getId()) {
		case R.id.dialtomobilephone:// 拨打手机号码
			// When the search finds no one, currentSearchPerson keeps whatever value it already
			// had.
			searchPerson = EmMainActivity.instance.search(cell);
			if (null != searchPerson) {
				EmCallManager.currentSearchPerson = searchPerson;
			}
			phoneNumber = cell;
			Me95040.getInstance(this).call(phoneNumber, phoneNumber);
			break;
		case R.id.dialtotelephone:// 拨打固定号码
			// Same steps as the mobile row, using the fixed number instead.
			searchPerson = EmMainActivity.instance.search(voice);
			if (null != searchPerson) {
				EmCallManager.currentSearchPerson = searchPerson;
			}
			phoneNumber = voice;
			Me95040.getInstance(this).call(phoneNumber, phoneNumber);
			break;
		case R.id.btndialcancel:
			finish();
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Both rows are also registered here, but only the cancel button changes style. Every touch
	 * returns false, so clicks still reach onClick.
	 */
	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		switch (view.getId()) {
		case R.id.btndialcancel:
			Button bt = (Button) view;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				bt.setBackgroundResource(R.drawable.btn_up);
				bt.setTextColor(0xFF333333);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				bt.setBackgroundResource(R.drawable.btn_down);
				bt.setTextColor(0xFFFFFFFF);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean deal = true;
		// A down touch that no view consumes closes the dialog without calling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			finish();
		} else {
			deal = super.onTouchEvent(event);
		}
		return deal;
	}

}
