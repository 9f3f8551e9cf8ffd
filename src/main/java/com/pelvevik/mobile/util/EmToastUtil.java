/*
 * Shows a long toast anchored to the bottom of the screen, using the toast_call_tip layout with
 * the given text and the caller's horizontal and vertical offsets.
 */
package com.pelvevik.mobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;

public class EmToastUtil {

	@SuppressLint("InflateParams")
	public static void show(Context context, String text ,int xOffSet , int yOffset) {
		Toast toast = new Toast(context);
		View view = View.inflate(context, R.layout.toast_call_tip, null);
		TextView tv = (TextView)view.findViewById(R.id.tv_tip);
		tv.setText(text);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		// The offsets are measured from the bottom-gravity position, so a larger yOffset lifts the
		// toast higher.
		toast.setGravity( Gravity.BOTTOM, xOffSet,  yOffset);
		toast.show();
	}

}
