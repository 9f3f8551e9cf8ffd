/*
 * Stand-in for the SIP library's logger (com.alnedex.utils.Log), which is not served; hands on to
 * android.util.Log.
 */
package com.alnedex.utils;

public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}
}
