/*
 * Callback that reports whether sending a message succeeded.
 */
package com.pelvevik.mobile.packet;

/**
 * 发送短信的回调接口
 * 
 */
public interface Send263SMSListener {
	
	public void onSendCompleted(boolean isOK);

}
