/*
 * Holds an ImageView and a Bitmap and, when run, sets the bitmap as the view's image.
 */
package com.pelvevik.mobile.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

class SynchLoadBitmapThread extends Thread {
	private Bitmap bm;
	private ImageView iv;

	public SynchLoadBitmapThread(ImageView iv, Bitmap b) {
		this.iv = iv;
		this.bm = b;
	}

	public void run() {
		this.iv.setImageBitmap(bm);
	}
}
