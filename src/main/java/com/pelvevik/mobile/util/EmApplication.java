/*
 * Sets up process-wide state when the application starts. onCreate initialises CrashHandler with
 * the application, hands the application context to the static holders EmNetManager and
 * EmChatContent, and sets the music volume. It then loads the request table from XMLParserUtils
 * into requestMap. onTerminate writes exit=true into the private "app_info" preferences.
 */
package com.pelvevik.mobile.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmApplication extends Application{

	public static boolean showusable = false;
	public static Map<String,List<String>> requestMap = null;
	public static Drawable drawPhoto;
	public static ByteArrayOutputStream streamPhoto;
	private static final String TAG = EmApplication.class.getSimpleName();

	public static Context mContext;
	public static List<Activity> activityList = new ArrayList<Activity>();
	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		/* Init it with the application context */
		crashHandler.init(this);

		// EmChatContent needs this context before CommonString2SpannableString can load its face
		// drawables.
		EmNetManager.context = getApplicationContext();
		EmChatContent.context = getApplicationContext();
	
		setVidoSize();
		mContext = getApplicationContext();
		requestMap = XMLParserUtils.getInstance().getAllRequests();
	}
	
	/** 
	 * 设置音量
	 */
	private void setVidoSize()
	{
		AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);    
		// The volume is set by integer division: with a maximum of 15 it becomes 3, and
		// FLAG_PLAY_SOUND plays a tone when it changes.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, AudioManager.FLAG_PLAY_SOUND);
	}
	

	@Override
	public void onTerminate() {
		super.onTerminate();
		storeAppExit(true); //exit = true
	}
	
	/** 
	 * 复位app_info文件中的application状态
	 */
	private void storeAppExit(boolean exit){
		SharedPreferences sp = getSharedPreferences("app_info", MODE_PRIVATE);
		sp.edit().putBoolean("exit", exit).commit();
		LogTool.out(TAG, "getPackageName()="+getPackageName());
	}
}
