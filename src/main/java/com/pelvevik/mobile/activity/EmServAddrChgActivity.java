/*
 * Edit box for the server address; the caller fills it from "addr" and gets the trimmed text back.
 * OK does not finish while the field is blank.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits the server address of the login settings. In: extra "addr" (String). Out: result 1 with
 * "addr" (String); Back returns no result.
 */
public class EmServAddrChgActivity extends Activity implements View.OnClickListener {

	private EditText etAddr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature comes before setContentView; the shared screen_serv_edit layout
		// gets the address title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_serv_edit);
		((TextView) findViewById(R.id.scr_serv_title)).setText(R.string.scr_serv_addr_title);
		etAddr = (EditText) findViewById(R.id.scr_serv_value);
		String addr = getIntent().getStringExtra("addr");
		if (addr != null) {
			etAddr.setText(addr);
			// Places the cursor after the existing text so that typing continues it.
			etAddr.setSelection(addr.length());
		}
		findViewById(R.id.scr_serv_back).setOnClickListener(this);
		findViewById(R.id.scr_serv_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scr_serv_back:
			finish();
			break;
		case R.id.scr_serv_ok:
			// Trimmed first, so input made only of spaces counts as empty and is refused with a
			// toast.
			String addr = etAddr.getText().toString().trim();
			if (addr.length() == 0) {
				Toast.makeText(this, R.string.scr_serv_addr_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("addr", addr);
			// Result code 1 is what marks a saved address; Back finishes without setting one.
			setResult(1, intent);
			finish();
			break;
		}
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
}
