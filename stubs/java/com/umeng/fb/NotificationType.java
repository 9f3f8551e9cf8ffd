/*
 * Stand-in for the feedback SDK's NotificationType (com.umeng.fb): how a reply is announced.
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
