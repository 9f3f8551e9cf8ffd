/*
 * Reads the default display's size in pixels and converts dp to pixels through the display
 * density.
 */
package com.pelvevik.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

	/**
	 * The screen size in pixels: {width, height}.
	 */
	public static int[] getScreen(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Converts dp to pixels, rounded.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: at density 1.5, 11 dp gives 16.5 + 0.5 =
		// 17 px.
		return (int) (dpValue * scale + 0.5f);
	}
}
