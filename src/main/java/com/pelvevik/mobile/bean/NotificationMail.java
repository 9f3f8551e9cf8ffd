package com.pelvevik.mobile.bean;

/**
 * 邮件推送
 *
 */
public class NotificationMail{
	public int mailcount;//邮件数量
	public String fromname;//发送者名称
	public String subject;//标题
	/**
	 * Identifier used to post or cancel this notification.
	 */
	public int notifycode;//通知ID

}
