/*
 * KEYS maps each button id to its key code and DTMF tone. onFinishInflate attaches one shared
 * click handler to each button it finds, and onClick looks the clicked id up in KEYS, plays the
 * key sound through CallSoundUtils and passes the code and tone on. Adding a key means adding a
 * row to KEYS and a matching view to the layout.
 */
package com.pelvevik.mobile.call.dialpad;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.call.CallSoundUtils;

/**
 * The twelve dial keys. Its layout children button0..button9, buttonstar and buttonpound report
 * the key code (KeyEvent.KEYCODE_0..9, KEYCODE_STAR, KEYCODE_POUND) and its DTMF tone
 * (ToneGenerator.TONE_DTMF_*) to the OnDialKeyListener, and play the key sound.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int dialTone);
	}

	/** Per key: view id, key code, DTMF tone. */
	private static final int[][] KEYS = {
		{ R.id.button0, KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0 },
		{ R.id.button1, KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1 },
		{ R.id.button2, KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2 },
		{ R.id.button3, KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3 },
		{ R.id.button4, KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4 },
		{ R.id.button5, KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5 },
		{ R.id.button6, KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6 },
		{ R.id.button7, KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7 },
		{ R.id.button8, KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8 },
		{ R.id.button9, KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9 },
		{ R.id.buttonstar, KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S },
		{ R.id.buttonpound, KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P },
	};

	private OnDialKeyListener onDialKeyListener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Views missing from the layout are skipped, so a partial pad still works for the keys
		// present.
		for (int[] key : KEYS) {
			View v = findViewById(key[0]);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		onDialKeyListener = listener;
	}

	@Override
	public void onClick(View v) {
		// A linear search over twelve rows where the first match wins, so ids in KEYS must be
		// distinct. Example: a tap on buttonstar finds the star row and reports KEYCODE_STAR with
		// TONE_DTMF_S.
		for (int[] key : KEYS) {
			if (key[0] == v.getId()) {
				// The sound plays even when no listener is set, and it receives the view id, not
				// the key code.
				CallSoundUtils.keySound(getContext(), key[0]);
				if (onDialKeyListener != null) {
					onDialKeyListener.onTrigger(key[1], key[2]);
				}
				// Stops after the match; a click on a view not in KEYS does nothing.
				return;
			}
		}
	}
}
