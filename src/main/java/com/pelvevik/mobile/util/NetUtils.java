/*
 * Answers connectivity questions through ConnectivityManager. enableNetwork checks whether the
 * active network exists and is available. isSomeNetAvailable checks whether any available network
 * is something other than cellular.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

	@SuppressWarnings("unused")
	private final static String TAG = NetUtils.class.getSimpleName();
	
	/**
	 * 判断网络是否可用
	 * @param context 上下文内容
	 * @return 返回可用性
	 */
	public static boolean enableNetwork(Context context) {
		boolean isnetwork = false;
        //连接管理器
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A device with no active network gives null info and so returns false.
		if (info != null && info.isAvailable()) {  
			isnetwork = true;
		} 
		return isnetwork;
	}
	
	//遍历所有网络，如果其中除了手机网络还有其它网络，则返回true
    public static boolean isSomeNetAvailable(Context context) {

    	boolean network = false;
    	ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo []networkInfos = conManager.getAllNetworkInfo();
    	for(NetworkInfo oneInfo:networkInfos){
	    	// A device that has only cellular data available returns false.
	    	if(oneInfo.isAvailable() && !oneInfo.getTypeName().equals("mobile")){
	    		network = true;
	    		break;
	    	}
	    }
		return network;
	}
	
}
