/*
 * Holds a TextView and a signature string and, when run, sets the text on the view.
 */
package com.pelvevik.mobile.util;

import android.widget.TextView;

class SynchSetSignThread extends Thread {
	private String sign;
	private TextView tv;

	public SynchSetSignThread(TextView tv, String sign) {
		this.tv = tv;
		this.sign = sign;
	}

	public void run() {
		tv.setText(sign);
	}
}
