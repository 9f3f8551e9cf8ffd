/*
 * Stand-in for the analytics SDK's MobclickAgent (com.umeng.analytics): the calls the app makes,
 * recording and sending nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onError(Context context) {
	}

	public static void onKillProcess(Context context) {
	}
}
