/*
 * Exposes an EmContactsManager binder so other processes can look up a contact by number. Each
 * call is forwarded to the main activity's searchForRemote and returns null when no main activity
 * instance exists; the lifecycle methods only log.
 */
package com.pelvevik.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.api.EmContactsManager;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.util.LogTool;

public class EmRemoteService extends Service {
	private static final String TAG = EmRemoteService.class.getSimpleName();
	
	private final EmContactsManager.Stub binder = new EmContactsManager.Stub(){

		@Override
		public SearchPerson searchForRemote(String number)
				throws RemoteException {
			// Remote calls arrive on a binder thread, so searchForRemote runs off the main thread.
			return EmMainActivity.instance==null?null:EmMainActivity.instance.searchForRemote(number);
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		LogTool.out(TAG, "onBind()");
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		LogTool.out(TAG, "onCreate()");
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		LogTool.out(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		LogTool.out(TAG, "onStart()");
		super.onStart(intent, startId);
	}
	
}
