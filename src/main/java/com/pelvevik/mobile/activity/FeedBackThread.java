/*
 * Sends user feedback text through `EmNetManager` on the calling thread. It then posts the boolean
 * outcome, under the key "result" in a what-1 message, to `EmSendingRequestActivity.uiHandler`.
 */
package com.pelvevik.mobile.activity;

import android.os.Bundle;
import android.os.Message;

import com.pelvevik.mobile.util.EmNetManager;

/**
 * 反馈信息
 */
class FeedBackThread implements Runnable {

	String content;

	public FeedBackThread(String content) {
		this.content = content;
	}

	@Override
	public void run() {
		boolean ret = EmNetManager.getInstance().sendFeedBack(content);
		Bundle bundle = new Bundle();
		bundle.putBoolean("result", ret);
		Message message = new Message();
		message.what = 1;
		message.setData(bundle);
		EmSendingRequestActivity.uiHandler.sendMessage(message);
	}
}
