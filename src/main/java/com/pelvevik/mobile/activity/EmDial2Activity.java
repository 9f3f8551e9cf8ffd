/*
 * Offers three actions on one mobile number passed in the extras: open the dialer with it, open
 * the SMS app for it, or open EmContactChatActivity in its SMS mode. The bundle fields read in
 * onCreate are passed on unchanged to the chat screen. None of the three actions closes this
 * activity; only the cancel button does.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 拨号页面
 */
public class EmDial2Activity extends Activity implements OnClickListener, OnTouchListener {

	private String	cell;
	private String	voice;
	private int 		backtype;
	private String 	jid;
	private String 	contextjid;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置内容视图
		setContentView(R.layout.celloption);

		// 接收传递的参数
		Bundle bundle = getIntent().getExtras();
		// getExtras must not return null and the number must be present, since onClick calls
		// cell.trim() without a check.
		cell = bundle.getString("mobilePhoneNumber");
		jid = bundle.getString("jid");
		contextjid = bundle.getString("contextjid");
		backtype = bundle.getInt("backtype");

		Button bt = (Button) findViewById(R.id.btndialcancel);
		bt.setOnClickListener(this);
		bt.setOnTouchListener(this);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.dialtomobilephone);
		rl.setOnClickListener(this);
		
		  rl = (RelativeLayout) findViewById(R.id.dialtotelephone);
		 rl.setOnClickListener(this);
		 
		 rl = (RelativeLayout) findViewById(R.id.send_263_sms_rl);
		 rl.setOnClickListener(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(final View view) {
		Uri uri;
		switch (view.getId()) {
			case R.id.dialtomobilephone:// 拨打手机号码
				// ACTION_DIAL only opens the dialer with the number filled in; for example, a cell
				// of " 123 " becomes "tel:123".
				uri = Uri.parse("tel:" + cell.trim());
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(dialIntent);
				break;
				case R.id.send_263_sms_rl:
					Send263SMS();
				  break;
			// Despite its id, this row opens a text message to the mobile number through an smsto:
			// URI.
			case R.id.dialtotelephone:// 编辑短信
				uri = Uri.parse("smsto:" + cell.trim());
				Intent mIntent = new Intent(Intent.ACTION_SENDTO, uri);
				// On a device with no app for ACTION_SENDTO, startActivity throws, and the
				// exception is turned into a short toast instead of a crash.
				try {
					startActivity(mIntent);
				} catch (Exception e) {
					Toast.makeText(this, R.string.device_not_sms, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btndialcancel:
				finish();
				break;
		}
	}

	
	
	/**
	 * Hands the chat screen the same jid, contextjid and backtype this activity received. It also
	 * adds the number under des_mobilenumber and sets isSend263SMS to true.
	 */
	private void Send263SMS(){
		Intent intent = null;
		intent = new Intent(this, EmContactChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("jid", jid);
		bundle.putString("contextjid", contextjid);
		bundle.putInt("backtype", backtype);
		bundle.putString("des_mobilenumber", cell);
		bundle.putBoolean("isSend263SMS", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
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
		// Returning false lets the cancel click reach onClick after the pressed style is applied.
		return false;
	}
}
