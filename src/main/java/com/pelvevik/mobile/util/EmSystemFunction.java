/*
 * Keeps process-wide device helpers in static fields: a vibrator, two notification sound players,
 * and screen width, height and density values that other code stores and reads back. init must run
 * before Vibrate, playMsgVoice or playMailVoice, because it fetches the vibrator service and
 * creates both players from raw resources. The size and density fields hold 0 until their setters
 * are called. getDeviceName reads the platform model string and never returns null.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.pelvevik.mobile.R;

public class EmSystemFunction {
	static Vibrator vibrator=null;
	static MediaPlayer mediaMsgPlayer=null;
	static MediaPlayer mediaMailPlayer=null;
	/**
	 * Kept from init so later code can reach a Context without passing one in.
	 */
	static Context context;
	static int width;	
	static int height;	
	static int densityDpi;
	public static void init(Context context){
		EmSystemFunction.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); //获取振动提醒实例
        mediaMsgPlayer=MediaPlayer.create(context, R.raw.newmsg);
        mediaMailPlayer=MediaPlayer.create(context, R.raw.newmail);
	}
	public static void setWidthPixs(int width) {
		EmSystemFunction.width = width;
	}
	
	public static int getWidthPixs() {
		return width;
	}
	public static void setHeightPixs(int height) {
		EmSystemFunction.height = height;
	}

	public static int getHeightPixs() {
		return height;
	}
	
	public static void setdensityDpi(int densityDpi) {
		EmSystemFunction.densityDpi = densityDpi;
	}

	public static int getdensityDpi() {
		return densityDpi;
	}
	
	public static void Vibrate() {
		// Vibrates for 500 milliseconds.
		vibrator.vibrate(500);
	}
	
	public static void playMsgVoice() {
		if(null!=mediaMsgPlayer){
			// MediaPlayer.create returns a player that is already prepared, but after one playback
			// it must be stopped and prepared again before start can replay it.
			mediaMsgPlayer.stop();
		}
		try {
			mediaMsgPlayer.prepare();
			mediaMsgPlayer.start();
		} catch (Exception e) {
		}
	}
	
	public static void playMailVoice() {
		if(null!=mediaMailPlayer){
			mediaMailPlayer.stop();
		}
		try {
			mediaMailPlayer.prepare();
			mediaMailPlayer.start();
		} catch (Exception e) {
		}
	}
	
	public static String getDeviceName()
	{
		Build bd = new Build();
		String deviceName = Build.MODEL;
		if (deviceName == null)
			deviceName = "";
		return deviceName;
	}
}
