/*
 * Stand-in for the update SDK's UmengUpdateAgent (com.umeng.update). There is no update server:
 * every check answers "no update" (status 1), posted on the main thread to the listener set at
 * the time the answer is delivered, so a listener set right after update() gets it. Nothing is
 * ever downloaded, so the download listener is kept but never called.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	public static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;
	/**
	 * Both flags are kept but never read. The Umeng agent uses them to pop up its own update
	 * dialog and to check only on Wi-Fi.
	 */
	private static boolean updateAutoPopup = true;
	private static boolean updateOnlyWifi = true;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = updateListener;
				if (listener != null) {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setOnDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	/**
	 * Shows the offer of a newer version; with no update server there is none to show.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
