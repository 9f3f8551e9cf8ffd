/*
 * Static holder for device facilities. It keeps the screen width, height and density that callers
 * store through the setters, plus a vibrator and two notification sounds that init creates. init
 * must run before Vibrate or either play method, because until then those fields are null. The
 * getters return 0 until their setters run, and EmChatContent sizes its face icons from the stored
 * height.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.pelvevik.mobile.R;

public class EmPlatFormFunction {
	static int width;
	static int height;
	static int densityDpi;

	static Context context;
	static Vibrator vibrator;
	static MediaPlayer mediaMsgPlayer;
	static MediaPlayer mediaMailPlayer;

	/**
	 * 初始化平台
	 * @param context
	 */
	public static void init(Context context){
		EmPlatFormFunction.context = context;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		mediaMsgPlayer = MediaPlayer.create(context, R.raw.newmsg);
		mediaMailPlayer = MediaPlayer.create(context, R.raw.newmail);
	}

	/**
	 * 设置屏宽
	 * @param width
	 */
	public static void setWidthPixs(int width){
		EmPlatFormFunction.width = width;
	}

	/**
	 * 获取屏宽
	 * @return
	 */
	public static int getWidthPixs(){
		return width;
	}

	/**
	 * 设置屏高
	 * @param height
	 */
	public static void setHeightPixs(int height){
		EmPlatFormFunction.height = height;
	}

	/**
	 * 获取屏高
	 * @return
	 */
	public static int getHeightPixs(){
		return height;
	}

	/**
	 * 设为屏幕密度
	 * @param densityDpi
	 */
	public static void setdensityDpi(int densityDpi){
		EmPlatFormFunction.densityDpi = densityDpi;
	}

	/**
	 * 获取屏幕密度
	 * @return
	 */
	public static int getdensityDpi(){
		return densityDpi;
	}

	/** 
	 * 手机消息震动函数
	 */
	public static void Vibrate() {
		vibrator.vibrate(500);
	}

	/** 
	 * 播放消息提示音
	 */
	public static void playMsgVoice(){
		if(mediaMsgPlayer != null){
			// A player from MediaPlayer.create is already prepared. stop() moves it to the stopped
			// state, so prepare() must run before start(), and a sound that is already playing
			// restarts from the beginning. A null player fails at prepare(), and the catch
			// swallows that NullPointerException, so nothing plays.
			mediaMsgPlayer.stop();
		}
		try {
			mediaMsgPlayer.prepare();
			mediaMsgPlayer.start();
		} catch (Exception e) {}
	}

	/** 
	 * 播放邮件提示音
	 */
	public static void playMailVoice(){
		if(mediaMailPlayer != null){
			// Uses the same stop, prepare and start sequence as playMsgVoice.
			mediaMailPlayer.stop();
		}
		try {
			mediaMailPlayer.prepare();
			mediaMailPlayer.start();
		} catch (Exception e) {}
	}
}
