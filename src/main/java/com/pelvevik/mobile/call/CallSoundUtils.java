/*
 * Plays dialpad tones from one shared SoundPool. The static initializer builds the pool once and
 * loads one clip per keypad button, keyed by the button's view id, plus a bell clip under key 0.
 * It reads EmApplication.mContext, so that context must be set before this class is first used.
 * keySound looks up the clip for a pressed key and hands playback to the shared thread pool.
 * onDestory frees the pool.
 */
package com.pelvevik.mobile.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;


public class CallSoundUtils {
	private static String TAG = CallSoundUtils.class.getSimpleName();
	/**
	 * Maps a keypad view id (or 0 for the bell) to the sound id that SoundPool.load returned for
	 * its clip.
	 */
	private static final Map<Integer, Integer> DIGITS_BTNS = new HashMap<Integer, Integer>();
	private static SoundPool sp;

	static {
		if (sp == null) {
			// Allows up to 10 simultaneous streams on the system stream.
			sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		}

		DIGITS_BTNS.put(R.id.button0,
				sp.load(EmApplication.mContext, R.raw.dtmf_0, 1));
		DIGITS_BTNS.put(R.id.button1,
				sp.load(EmApplication.mContext, R.raw.dtmf_1, 1));

		DIGITS_BTNS.put(R.id.button2,
				sp.load(EmApplication.mContext, R.raw.dtmf_2, 1));

		DIGITS_BTNS.put(R.id.button3,
				sp.load(EmApplication.mContext, R.raw.dtmf_3, 1));

		DIGITS_BTNS.put(R.id.button4,
				sp.load(EmApplication.mContext, R.raw.dtmf_4, 1));

		DIGITS_BTNS.put(R.id.button5,
				sp.load(EmApplication.mContext, R.raw.dtmf_5, 1));

		DIGITS_BTNS.put(R.id.button6,
				sp.load(EmApplication.mContext, R.raw.dtmf_6, 1));

		DIGITS_BTNS.put(R.id.button7,
				sp.load(EmApplication.mContext, R.raw.dtmf_7, 1));

		DIGITS_BTNS.put(R.id.button8,
				sp.load(EmApplication.mContext, R.raw.dtmf_8, 1));

		DIGITS_BTNS.put(R.id.button9,
				sp.load(EmApplication.mContext, R.raw.dtmf_9, 1));

		DIGITS_BTNS.put(R.id.buttonpound,
				sp.load(EmApplication.mContext, R.raw.dtmf_pound, 1));
		DIGITS_BTNS.put(R.id.buttonstar,
				sp.load(EmApplication.mContext, R.raw.dtmf_star, 1));

		DIGITS_BTNS.put(0, sp.load(EmApplication.mContext, R.raw.bell, 1));

	}

	public static void keySound(final Context mContext, int id) {
		LogTool.out(TAG, "keySound()");
		// The id must be a mapped button id or 0, because unboxing a missing entry throws
		// NullPointerException.
		final int music = DIGITS_BTNS.get(id).intValue();
		if (sp != null) {
			ThreadPoolManager.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					// Both channels play at 0.1 volume, priority 0, no loop, normal rate.
					sp.play(music, 0.1f, 0.1f, 0, 0, 1f);
				}
			});
		}
	}

	public static void bellSound() {
	}
	
	@Deprecated
	public static void cancelSound(){
	}

	/**
	 * Releases the pool's native resources; call it only when no further tones are needed.
	 */
	public static void onDestory() {
		if (sp != null) {
			sp.release();
		}
	}

}
