/*
 * Shows a short toast built from the toast layout, with a fixed notice icon and a message taken
 * from a string resource. The toast uses the default position.
 */
package com.pelvevik.mobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;

public class MyToast {

	@SuppressLint("InflateParams")
	public static void show(Context context, int toastText) {
		Toast toast = new Toast(context);
		View layout = View.inflate(context, R.layout.toast, null);
		ImageView toast_image=(ImageView)layout.findViewById(R.id.iv_toast);
		TextView text = (TextView) layout.findViewById(R.id.textview);
		
		toast_image.setImageResource(R.drawable.icon_notice_white);
		
		// toastText goes to TextView.setText(int), which looks it up as a string resource id, so
		// it must be a valid resource id and not a number to display.
		text.setText(toastText);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
		
		
	}

}
