/*
 * Does no loading of its own: the background step waits 200 ms and returns the JID it was given.
 * afterPresenceLoad therefore runs on the UI thread about 200 ms after beforePresenceLoad, with
 * the same JID.
 */
package com.pelvevik.mobile.util;

import android.os.AsyncTask;

/**
 * 异步加载状态AsyncTask
 */
public class AsyncLoadPresenceTask extends AsyncTask<String, Void, String> {
	private PresenceLoadCallBack mPresenceLoadCallBack;

	/**
	 * 构造方法
	 * @param mPresenceLoadCallBack
	 */
	public AsyncLoadPresenceTask(PresenceLoadCallBack mPresenceLoadCallBack) {
		this.mPresenceLoadCallBack = mPresenceLoadCallBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mPresenceLoadCallBack.beforePresenceLoad();
	}

	@Override
	protected void onPostExecute(String jid) {
		super.onPostExecute(jid);
		mPresenceLoadCallBack.afterPresenceLoad(jid);
	}

	@Override
	protected String doInBackground(String... params) {
		String jid = params[0];
		try {
			// An interrupted sleep is ignored, and the JID is still returned.
			Thread.currentThread().sleep(200);
		} catch (Exception e) {
		}
		return jid;
	}

	/**
	 * 异步加载状态回调
	 */
	public interface PresenceLoadCallBack {
		public void beforePresenceLoad();
		public void afterPresenceLoad(String jid);
	}
}
