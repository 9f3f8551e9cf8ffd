/*
 * Polls the server for conference messages on a java.util.Timer. The timer first runs after delay
 * milliseconds and then every period milliseconds. Each run queries IFUtils with msgId, sessionId
 * and the last lastActive value. It posts the result to notify through a Handler. It then keeps
 * the returned lastActive, update and status for the next poll.
 */
package com.pelvevik.mobile.comference;

import android.os.Handler;

import com.pelvevik.mobile.comference.bean.MsgConference;
import com.pelvevik.mobile.comference.net.IFUtils;
import com.pelvevik.mobile.util.LogTool;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConferenceMsgTimer {
	private static final String TAG = ConferenceMsgTimer.class.getSimpleName();
	private String sessionId;
	private String msgId =  "1301";
	private String lastActive;
	private String status;
	private String update = "1";
	public long delay=100;
	/**
	 * Both fields are read only when start() schedules the task, so any change must happen before
	 * start.
	 */
	public long period=1000;
	/**
	 * Handler() binds to the Looper of the thread that constructs this object, and that is the
	 * thread refresh runs on.
	 */
	private Handler mHandler = new Handler();
	private Notify notify;
	public ConferenceMsgTimer(Notify mNotify ,String mSessionId) {
		sessionId = mSessionId;
		lastActive = "0";
		notify =   mNotify;
	}
	
	private Timer timer = new Timer();
	  
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
		 final	MsgConference msgConference =  IFUtils.getInstance().queryConferenceMsg(msgId, sessionId, lastActive);
		 if(notify!=null){
			 // notify is called even when the query returns null, so refresh must handle a null
			 // argument.
			 mHandler.post(new Runnable() {
				@Override
				public void run() {
					notify.refresh(msgConference);
				}
			});
		 }
		
			if(msgConference!=null){
				//这里只是将是否需要更新的信息确定了下来 
				lastActive = msgConference.getLastActive();
				update = msgConference.getUpdate();
				LogTool.out(TAG, "lastActive="+lastActive+",update="+update);
				MsgConference.Conference conference  = msgConference.getConference();
				if(conference!=null){
					status = conference.getStatus();
					List<MsgConference.Conference.ConferenceMember> list  = conference.getMemebers();
					if(list!=null){
						LogTool.out(TAG, "list.size()="+list.size());
					}
					LogTool.out(TAG, "status="+status);
				}
				
			} else {
				LogTool.out(TAG, "msgConference==null");
			}
		
		
		}   
	}; 
	
	
	
	public void start(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Scheduling happens on a separate thread, but the task itself runs on the Timer's
				// own thread.
				timer.schedule(task, delay, period);   
			}
		}).start();
		
	}
	
	public void stop(){
		if(timer!=null){
			// A cancelled Timer cannot be scheduled again, so this instance cannot be started
			// again after stop.
			timer.cancel();
		}
	}
	
	public interface Notify{
		void refresh(MsgConference msgConference);
	}
}
