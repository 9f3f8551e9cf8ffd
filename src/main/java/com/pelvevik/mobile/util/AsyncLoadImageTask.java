/*
 * Loads a contact's vCard head image off the UI thread and reports through ImageLoadCallBack.
 * beforeImageLoad runs on the UI thread before the work starts, and afterImageLoad receives the
 * result only when a cache entry came back.
 */
package com.pelvevik.mobile.util;

import android.os.AsyncTask;

import com.pelvevik.mobile.bean.VCardCache;

/**
 * 异步加载头像AsyncTask
 */
public class AsyncLoadImageTask extends AsyncTask<String, Void, VCardCache> {
	private ImageLoadCallBack mImageLoadCallBack;
	/**
	 * 构造方法
	 * @param mImageLoadCallBack
	 */
	public AsyncLoadImageTask(ImageLoadCallBack mImageLoadCallBack) {
		this.mImageLoadCallBack = mImageLoadCallBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mImageLoadCallBack.beforeImageLoad();
	}

	@Override
	protected void onPostExecute(VCardCache result) {
		super.onPostExecute(result);
		if (result != null) {
			mImageLoadCallBack.afterImageLoad(result);
		}
	}

	@Override
	protected VCardCache doInBackground(String... params) {
		VCardCache vCardCache = null;
		try {
			// Only the first parameter is read, so the task must be started with at least one
			// string.
			vCardCache = ImageUtils.getVCardHeadImage(params[0]);
		} catch (Exception e) {
		}
		return vCardCache;
	}
	
	public interface ImageLoadCallBack {
		public void beforeImageLoad();
		public void afterImageLoad(VCardCache vCardCache);
	}
}
