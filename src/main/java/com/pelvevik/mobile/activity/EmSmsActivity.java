/*
 * Shows the SMS address and keeps it consistent. It reconciles the value held on the main activity
 * with the locally saved one, rebuilds it from the user's saved mobile number or clears it as
 * needed, saves the result back and displays it. It also sizes a picture to the screen width and
 * offers a back button.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NumberUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmSmsActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	Button back;
	TextView sms;
	ImageView ivSmsNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_more_sms_layout);
		initView();
		setListener();
		// Looked up here rather than in initView, but before any text is set.
		sms = (TextView) findViewById(R.id.sms);

		// 如果短信地址不为空，则存储为本地短信地址，否则读取本地保存的地址
		if (!TextUtils.isEmpty(EmMainActivity.instance.SMSCODE)) {
			IndividualSetting.getInstance().set263SmsNumber(
					EmMainActivity.instance.SMSCODE);
		} else {
			EmMainActivity.instance.SMSCODE = IndividualSetting.getInstance()
					.get263SmsNumber();
		}

		// 如果jid以字母开头，则改用当前用户的jid
		Pattern p = Pattern.compile("[a-zA-Z]+");
		// A stored JID starting with an ASCII letter is replaced by the current user's JID before
		// the mobile number is looked up.
		if (!TextUtils.isEmpty(EmNetManager.jid)) {
			Matcher m = p
					.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
			if (m.matches()) {
				EmNetManager.jid = EmNetManager.getInstance().getUserJid();
			}
		}

		String tempMobile = IndividualSetting.getInstance().getMobile(EmNetManager.jid);
		String tempNumber = "";
		if (!TextUtils.isEmpty(EmMainActivity.instance.SMSCODE)) {
			// Drops the first eight characters, the length of the prefix prepended below, so the
			// rest can be checked as a mobile number; SMSCODE must be at least eight characters
			// long here.
			tempNumber = EmMainActivity.instance.SMSCODE.substring(8);
		}

		// 本地没有手机号码时清空短信地址，有号码而短信地址不含手机号时用号码生成
		if (TextUtils.isEmpty(tempMobile) && NumberUtils.isMobileNO(tempNumber)) {
			EmMainActivity.instance.SMSCODE = "";
		} else if (!TextUtils.isEmpty(tempMobile)
				&& !NumberUtils.isMobileNO(tempNumber)) {
			EmMainActivity.instance.SMSCODE = "10690263" + tempMobile;
		}

		// Saved again even when unchanged, so local storage always matches what is shown.
		IndividualSetting.getInstance().set263SmsNumber(EmMainActivity.instance.SMSCODE);
		sms.setText(EmMainActivity.instance.SMSCODE);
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

	private void initView() {
		back = (Button) findViewById(R.id.back);

		ivSmsNo = (ImageView) findViewById(R.id.iv_263sms_no);
		int[] screen = DensityUtil.getScreen(this);
		int width = screen[0];
		// Keeps a 30:23 width-to-height ratio, e.g. a width of 1080 gives a height of 828.
		int height = width * 23 / 30;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		// New params replace the layout's own, so the "below" rule has to be added again.
		params.addRule(RelativeLayout.BELOW, R.id.tap);
		ivSmsNo.setLayoutParams(params);
	}

	private void setListener() {
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;

		default:
			break;
		}
	}
	
	private void goBack() {
		this.finish();
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back:
			Button ib = (Button) findViewById(R.id.back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_HOME){
			   Intent intent= new Intent(Intent.ACTION_MAIN);
			   intent.addCategory(Intent.CATEGORY_HOME);  
			   startActivity(intent);
			   EmMainActivity.runInBackGround = true;
		   } else if (keyCode == KeyEvent.KEYCODE_BACK){
			   goBack();
		   } else
			   flag = super.onKeyDown(keyCode, event);
		return flag;
	}
}
