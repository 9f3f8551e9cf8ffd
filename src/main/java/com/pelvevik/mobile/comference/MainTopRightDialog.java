/*
 * Shows the two-option layout and returns the choice through setResult before finishing, so the
 * opener reads it in onActivityResult.
 */
package com.pelvevik.mobile.comference;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.pelvevik.mobile.R;

/**
 * Small box opened by the conference screen's right button (request 0). Result 1 means type a
 * number, result 2 means choose members; a touch outside closes it without a choice.
 */
public class MainTopRightDialog extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_main_top_right);
		findViewById(R.id.scr_top_right_number).setOnClickListener(this);
		findViewById(R.id.scr_top_right_choose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scr_top_right_number:
			// setResult must run before finish for the code to reach the caller.
			setResult(1);
			finish();
			break;
		case R.id.scr_top_right_choose:
			setResult(2);
			finish();
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch that no option consumes reaches onTouchEvent and closes the box without
			// setResult, which the caller receives as RESULT_CANCELED.
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
