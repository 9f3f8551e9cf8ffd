/*
 * Data for one chat notification: who it concerns, the chat kind, the text shown, the unread count
 * and the notification id.
 */
package com.pelvevik.mobile.bean;

import com.pelvevik.mobile.activity.EmMainActivity;

/**
 * 通知类
 *
 */
public class NotificationInfo{
	public String name;
	public String jid;
	public EmMainActivity.RECORDTYPE chattype;//RECORDTYPE
	public String content;//时间或消息内容
	public int msgnum = 0;//未读消息数量
	public String member;
	public int notifycode;//通知ID
	
}
