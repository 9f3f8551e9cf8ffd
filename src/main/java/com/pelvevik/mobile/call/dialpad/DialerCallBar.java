/*
 * Wiring happens in onFinishInflate, after the children exist, so only buttons present in the
 * inflated layout get handlers. Every click and long click is then forwarded to one
 * OnDialActionListener, and with none set the bar ignores input.
 */
package com.pelvevik.mobile.call.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.mobile.R;

/**
 * The bar under the dial pad. Its layout children: dial_call places the call, dial_call_add adds
 * the number as a phone contact, dial_delete deletes the last digit (long press: all digits). A
 * bar without these children (the in-call screen's) only shows or hides.
 */
public class DialerCallBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * One callback per bar action; the bar calls exactly one of them per tap or long press.
	 */
	public interface OnDialActionListener {
		void placeCall();

		void placeEditContact();

		void deleteChar();

		void deleteAll();
	}

	private OnDialActionListener onDialActionListener;

	public DialerCallBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewById returns null for a button the layout lacks, so each button is checked
		// before wiring.
		int[] ids = { R.id.dial_call, R.id.dial_call_add, R.id.dial_delete };
		for (int id : ids) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		View delete = findViewById(R.id.dial_delete);
		if (delete != null) {
			delete.setOnLongClickListener(this);
		}
	}

	public void setOnDialActionListener(OnDialActionListener listener) {
		onDialActionListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (onDialActionListener == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.dial_call:
			onDialActionListener.placeCall();
			break;
		case R.id.dial_call_add:
			onDialActionListener.placeEditContact();
			break;
		case R.id.dial_delete:
			onDialActionListener.deleteChar();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (onDialActionListener != null && v.getId() == R.id.dial_delete) {
			onDialActionListener.deleteAll();
			// Returning true consumes the long press, so the ordinary click (deleteChar) does not
			// fire as well.
			return true;
		}
		// Unhandled long presses fall through so the view's default behavior applies.
		return false;
	}
}
