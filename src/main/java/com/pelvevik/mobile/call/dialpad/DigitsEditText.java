/*
 * A plain EditText subclass with only the XML constructor, so it can be named in a layout; it adds
 * no behavior of its own.
 */
package com.pelvevik.mobile.call.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialed digits above the dial pad. EmCallManager disables it, so its text only comes from the
 * Dialpad keys and the DialerCallBar delete button.
 */
public class DigitsEditText extends EditText {

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
