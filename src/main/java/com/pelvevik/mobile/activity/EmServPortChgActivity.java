/*
 * Edit box for the server port. It shares the address screen's layout but uses a number keyboard.
 * OK parses the text as a long and accepts only 1 to 65535 before returning it.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Edits the server port of the login settings. In: extra "port" as a String. Out: result 1 with
 * "port" as a long (the caller reads it with getLong); Back returns no result.
 */
public class EmServPortChgActivity extends Activity implements View.OnClickListener {

	private EditText etPort;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_serv_edit);
		((TextView) findViewById(R.id.scr_serv_title)).setText(R.string.scr_serv_port_title);
		etPort = (EditText) findViewById(R.id.scr_serv_value);
		// Number input class, so the keyboard offers digits; the value is still checked on OK.
		etPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		String port = getIntent().getStringExtra("port");
		if (port != null) {
			etPort.setText(port);
			etPort.setSelection(port.length());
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
			long port = 0;
			try {
				// Example: "8080" gives 8080; "", "abc" or a value too long for a long throw and
				// become 0, which is refused below.
				port = Long.parseLong(etPort.getText().toString().trim());
			} catch (NumberFormatException e) {
				port = 0;
			}
			// Valid TCP ports are 1–65535, so 0 and "70000" both show the invalid-port toast and
			// keep the screen open.
			if (port <= 0 || port > 65535) {
				Toast.makeText(this, R.string.scr_serv_port_invalid, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// Put as a long, not a String, so the caller must read it with getLong.
			intent.putExtra("port", port);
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
