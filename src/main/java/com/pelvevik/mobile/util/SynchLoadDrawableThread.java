/*
 * Holds an ImageView and a Drawable and, when run, sets the drawable as the view's image.
 */
package com.pelvevik.mobile.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class SynchLoadDrawableThread extends Thread {
	private Drawable dw;
	private ImageView iv;

	public SynchLoadDrawableThread(ImageView iv, Drawable d) {
		this.iv = iv;
		this.dw = d;
	}

	public void run() {
		this.iv.setImageDrawable(dw);
	}
}
