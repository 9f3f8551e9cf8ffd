/*
 * Stand-in for the feedback SDK's UMFeedbackService (com.umeng.fb). There is no feedback
 * service: no replies ever come, and opening the feedback screen shows nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
