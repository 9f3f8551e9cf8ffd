/*
 * Receives connectivity broadcasts and a custom "keepalive" broadcast, and tells every registered
 * EmNetMonitorInterface whether a network is usable. The listener list and the last announced
 * network type are static, so they are shared by every receiver instance and by the static add and
 * remove methods. A network counts as regained on the first connection, on a change of network
 * type, or while EmMainActivity.state is OFFLINE. Loss is announced only when no network at all
 * reports itself available. The two static query helpers read the current state without touching
 * this shared state.
 */
package com.pelvevik.mobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.inter.EmNetMonitorInterface;

import java.util.ArrayList;
import java.util.List;

public class NetMonitorReceiver extends BroadcastReceiver
{
	
	/**
	 * This is a plain ArrayList, so adding the same listener twice makes it notified twice, and a
	 * listener stays here until it is removed.
	 */
	static List<EmNetMonitorInterface> listNetMonitorInterfaces = new ArrayList<EmNetMonitorInterface>();
	public static boolean needprompt = false;
	/**
	 * Holds the type name of the last network announced as available, and null when none is.
	 */
	static String activeNet = null; 
	
	public static void AddNetMonitorInterface( EmNetMonitorInterface netinterface)
	{
		listNetMonitorInterfaces.add(netinterface);
	}
	
	public static void removeNetMonitorInterface( EmNetMonitorInterface netinterface)
	{
		listNetMonitorInterfaces.remove(netinterface);
	}


	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The keepalive broadcast is handed to the main activity, if one exists, and returns
		// without changing network state.
		if(action!=null && action.compareTo("keepalive")==0){
			if(EmMainActivity.instance!=null)
				EmMainActivity.instance.HandleKeepAlive(true);
			return;
		}
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		
		if (networkInfo!=null && networkInfo.isAvailable() ) { // 网络可用
			
			// Repeated broadcasts for the same network are suppressed unless the app is offline. A
			// switch, for example from WIFI to mobile, notifies again.
			if(activeNet ==null ||( !activeNet.equals(networkInfo.getTypeName()) ||IndividualSetting.IndividualState.OFFLINE==EmMainActivity.state)){
				activeNet = networkInfo.getTypeName();
				for (EmNetMonitorInterface one : listNetMonitorInterfaces)
				{
					
					one.HandleCurrentNetAvailable(true);
				}
			}
		}else if(networkInfo!=null && !networkInfo.isAvailable()){
			// Clearing the type means the next available network counts as new.
			activeNet =null;
			NetworkInfo []networkInfos = conManager.getAllNetworkInfo();
			// 还有其它可用网络时不通知断网
			for(NetworkInfo oneInfo:networkInfos){
		    	// Another usable network exists, so no loss is reported.
		    	if(oneInfo.isAvailable()){
		    		return;
		    	}
		    }
			for (EmNetMonitorInterface one : listNetMonitorInterfaces)
			{
				one.HandleCurrentNetAvailable(false);
			}
		}else{ // 没有活动网络
			activeNet =null;
			for (EmNetMonitorInterface one : listNetMonitorInterfaces)
			{
				one.HandleCurrentNetAvailable(false);
			}
		}

	}

	public static boolean isWIFIConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Checks only the active network. An available WIFI network that is not active does not
		// count.
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}
    //遍历所有网络，如果其中除了手机网络还有其它网络，则返回true
    public static boolean isSomeNetAvailable(Context context) {

    	boolean network = false;
    	ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo []networkInfos = conManager.getAllNetworkInfo();
    	for(NetworkInfo oneInfo:networkInfos){
	    	// Networks whose type name is "mobile" are excluded, so this is true only when some
	    	// non-cellular network, such as WIFI, is available.
	    	if(oneInfo.isAvailable() && !oneInfo.getTypeName().equals("mobile")){
	    		network = true;
	    		break;
	    	}
	    }
		return network;
	}
}
