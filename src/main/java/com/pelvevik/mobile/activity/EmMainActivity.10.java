package com.pelvevik.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.NotificationInfo;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.call.TextSearchUtil;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.SessionDao;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmCompanyNameInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmMailInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NotificationUtils;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;

public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener, EmCompanyNameInterface, Runnable,
		EmGroupStateInterface, TextWatcher, EmLoginResultInterface,
		EmNetStatusInterface, EmSessionInterface, EmMailInterface,
		EmMultChatInterface, EmChatInterface, EMGroupInterface,
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
		RadioGroup.OnCheckedChangeListener, EmPresenceInterface,
		ISimpleDialogListener, ISimpleDialogCancelListener {
	private static final String TAG = EmMainActivity.class.getSimpleName();

	private ChatHistoryDao chatHistoryDao;
	private List<Message> listMessage = new ArrayList<Message>();
	public static EmContactAdapter listItemsessionAdapter;
	public static String name;
	public static String ownjid;
	public static Map<String, NotificationInfo> mapNotify = new HashMap<String, NotificationInfo>();
	public static int notifycode = 10000;
	public static int newsession = 0;
	public static Handler uiHandler;
	public static HashMap<String, GroupInfo> mapGroup = new HashMap<String, GroupInfo>();
	public static enum RECORDTYPE{ PERSON, GROUP, MULT };
	public static enum ITEMTYPE{ BREAD, DEPARTMENT,CONTACT, GROUP, BREADUNION, SESSION};
	private SessionDao sessionDao;
	public static List<HashMap<String, Object>> itemsseesion;
	public List<String> sessionJidList = new ArrayList<String>();
	long ringTime;
	long vibrateTime;
	
        /**
         * Turns one incoming message Bundle into a session row: the matching row in itemsseesion
         * is updated and moved to the top, or a new row is created. Then the user is alerted by
         * vibration, sound or a notification, depending on whether the app is in the foreground.
         */
        void refreshsessionlist(Bundle bundle) {
		
		String msgdate = bundle.getString("date");
		int msgtype = bundle.getInt("msgtype");
		String packetid = bundle.getString("packetid");
		String fromuserjid = bundle.getString("userid");
		String msgbody = bundle.getString("msgbody");
		ChatItem chatitem = new ChatItem();
		chatitem.role = 1;
		chatitem.packetid = packetid;
		// The part after "/" is the resource. Only an index above 0 is stripped, so "a@b/res"
		// becomes "a@b" and a jid with no "/" is kept whole.
		int endindex = fromuserjid.indexOf("/");
		String userjid = fromuserjid;
		if (endindex > 0)
			userjid = fromuserjid.substring(0, endindex);
		
		// Each new non-group peer is added to sessionJidList. The polling service is then
		// restarted, and it gets a reference to the same list, not a copy.
		if (!userjid.contains("@group") && !sessionJidList.contains(userjid)) {
			sessionJidList.add(userjid);
			Intent intentstate = new Intent(this, RosterStatePollingService.class);
			RosterStatePollingService.jidList = sessionJidList;
			startService(intentstate);
		}

		// Messages from unknown senders are only kept for groups and conferences
		if (!hasPerson(userjid)) {
			String[] jidparts = userjid.split("@");
			String[] str2part11 = jidparts[1].split("\\.");
			GroupInfo group = mapGroup.get(jidparts[0]);

			if ((!str2part11[0].equals("group"))
					&& (!str2part11[0].equals("conference")))
				return;
		}
		// If the date is null or does not parse, calendar keeps the current time and the message
		// is shown as received now.
		String s = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat fmt = new SimpleDateFormat(s);
		String datestr = msgdate;
		Calendar calendar = Calendar.getInstance();
		if (datestr != null) {
			try {
				Date lastdate = fmt.parse(datestr);
				calendar.setTime(lastdate);
			} catch (Exception exception) {
			}
		}

		String timeShow = ChatContentUtil.getCurrentShowTime(null, calendar,
				true);
		String sessionname = null;

		if (Message.Type.groupchat.ordinal() == msgtype) {
			String[] str2part11 = userjid.split("@")[1].split("\\.");
			int fromuserjidsize = fromuserjid.length();
			String fromuser_group = fromuserjid.substring(endindex + 1,
					fromuserjidsize);
			String[] fromuserinfo = fromuser_group.split("::");
			chatitem.chatjid = fromuserinfo[1] + "@chat.example";

			if (str2part11[0].equals("group")) {

				String[] jidparts = userjid.split("@");
				LatestRecord latest = new LatestRecord();
				latest.type = RECORDTYPE.GROUP;
				latest.id = jidparts[0];
				GroupInfo group = mapGroup.get(jidparts[0]);
				// A group that is not in mapGroup drops the message completely. No row, history or
				// alert is made for it.
				if (group == null) {
					return;
				}

				chatitem.name = group.mapNickname.get(chatitem.chatjid);
				sessionname = group.getName();
				AddLatestRecord(latest, true);

			} else if (str2part11[0].equals("conference")) {
				LogTool.out(TAG, "进入会议   msgbody=" + msgbody + ",");
				chatitem.name = fromuserinfo[0];
				sessionname = getResources().getString(
						R.string.conference).toString();

			}
		} else {
			LatestRecord latest = new LatestRecord();
			latest.type = RECORDTYPE.PERSON;
			latest.id = userjid;
			sessionname = getPersonName(userjid);
			AddLatestRecord(latest, true);
		}
		try {
			// Every reader and writer of itemsseesion locks on this list object. Replacing the
			// list instead of changing it would break that mutual exclusion.
			synchronized (itemsseesion) {
				List<ChatItem> chatitems = null;
				HashMap<String, Object> applicationGroupInfoHashMapKey = null;
                                HashMap<String, Object> mapsession = null;

				// While searching, this loop also refreshes the presence icon of every person row
				// it passes, not only the matching one.
				for (HashMap<String, Object> applicationGroupInfoHashMap : itemsseesion) {
					String jid = (String) applicationGroupInfoHashMap.get("jid");
					if (jid != null && !jid.contains("@group")
							&& !jid.contains("@conference")) {

						PersonInfo person = getPerson(jid);

						if (person.getState() == PersonInfo.STATETYPE.OFFLINE) {
							applicationGroupInfoHashMap.put("sessionstateImage",	R.drawable.offline);
						} else if (person.getState() == PersonInfo.STATETYPE.ONLINE) {
							applicationGroupInfoHashMap.put("sessionstateImage",R.drawable.online);
						} else if (person.getState() == PersonInfo.STATETYPE.AWAY) {
							applicationGroupInfoHashMap.put("sessionstateImage",R.drawable.away);
						} else if (person.getState() == PersonInfo.STATETYPE.BUSY) {
							applicationGroupInfoHashMap.put("sessionstateImage",R.drawable.busy);
						} else if (person.getState() == PersonInfo.STATETYPE.SMSONLINE) {
							applicationGroupInfoHashMap.put("sessionstateImage",R.drawable.smsonline);
						}
					}

					// Every row must have a non-null "jid", because group and conference rows
					// reach this equals as well.
					if (jid.equals(userjid)) {
						LogTool.out("MULT", "jid.equals(peerjid) == true");
						chatitems = (List<ChatItem>) applicationGroupInfoHashMap
								.get("chatitems");
						// The row is taken out here and put back at index 0 further down. Removing
						// during the for-each is only allowed because the loop breaks right after.
						itemsseesion.remove(applicationGroupInfoHashMap);
						applicationGroupInfoHashMapKey = applicationGroupInfoHashMap;
						mapsession = applicationGroupInfoHashMap;
						break;
					}
				}
				if (chatitems != null) {
					chatitem.c = calendar;
					chatitem.jid = userjid;
					chatitem.type = (RECORDTYPE) applicationGroupInfoHashMapKey.get("chattype");
					chatitems.add(chatitem);
					int msgnum = (Integer) applicationGroupInfoHashMapKey.get("msgnum") + 1;
					applicationGroupInfoHashMapKey.put("msgnum", msgnum);
					boolean flaginit = (Boolean) mapsession.get("init");
					// A row counts as a new session only once: on its first unread message while
					// "init" is still false. After that "init" is set to true.
					if (msgnum == 1 && flaginit == false) {
						newsession++;
						android.os.Message msg2 = new android.os.Message();
						msg2.what = 273;
						uiHandler.sendMessage(msg2);
						mapsession.put("init", true);
					}
					String chatcontent = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(msgbody));
					String mystring;
					if (msgtype == Message.Type.groupchat.ordinal()) {
						mystring = String.format("%s: %s", chatitem.name,chatcontent);
					} else {
						mystring = String.format("%s", chatcontent);
					}
					chatitem.msg = chatcontent;
					mapsession.put("msgnum", msgnum);
					mapsession.put("sessioncontent", mystring);
					mapsession.put("date", timeShow);
					int ischoice = (Integer) mapsession.get("ischoice");
					mapsession.put("ischoice", ischoice);
					mapsession.put("role", chatitem.role);
					mapsession.put("chatjid", chatitem.chatjid);
					mapsession.put("packetid", chatitem.packetid);
                                        // Putting the row back at index 0 keeps the most recently
                                        // active session at the top. keepItemsSession50 then trims
                                        // the list.
                                        itemsseesion.add(0, mapsession);
					showEditButton();
					keepItemsSession50();
					sessionDao.addSessionItem(mapsession, ownjid);
				} else {
					// No row was found for this jid. A new map is created and newsession is raised
					// straight away.
					if (applicationGroupInfoHashMapKey == null) {
						applicationGroupInfoHashMapKey = new HashMap<String, Object>();
						newsession++;
						android.os.Message msg2 = new android.os.Message();
						msg2.what = 273;
						uiHandler.sendMessage(msg2);
					}
					mapsession = applicationGroupInfoHashMapKey;
					applicationGroupInfoHashMapKey.put("date", timeShow);
					applicationGroupInfoHashMapKey.put("init", true);
					// When the sender is not a person, the same domain label test as above picks
					// GROUP or MULT. For a group, group must be in mapGroup, or getName throws.
					if (hasPerson(userjid)) {
						chatitem.type = RECORDTYPE.PERSON;
						applicationGroupInfoHashMapKey.put("sessionname",
								getPersonName(userjid));
					} else {
						String[] jidparts = userjid.split("@");
						String[] str2part11 = jidparts[1].split("\\.");
						GroupInfo group = mapGroup.get(jidparts[0]);

						if (str2part11[0].equals("group")) {
							chatitem.type = RECORDTYPE.GROUP;
							applicationGroupInfoHashMapKey
									.put("sessionname", group.getName());
						} else if (str2part11[0].equals("conference")) {
							chatitem.type = RECORDTYPE.MULT;
							String str5 = getResources().getString(
									R.string.conference).toString();
							applicationGroupInfoHashMapKey.put("sessionname",
									str5);
						}
					}
					applicationGroupInfoHashMapKey.put("type",
							ITEMTYPE.SESSION.ordinal());
					applicationGroupInfoHashMapKey.put("jid", userjid);

					String chatcontent = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(msgbody));
					String mystring;
					if (msgtype == Message.Type.groupchat.ordinal()) {
						mystring = String.format("%s: %s", chatitem.name,chatcontent);
					} else {
						mystring = String.format("%s", chatcontent);
					}
					applicationGroupInfoHashMapKey
							.put("chattype", chatitem.type);
					applicationGroupInfoHashMapKey.put("sessioncontent",mystring);
					// A new incoming row starts with one unread message and is not selected.
					applicationGroupInfoHashMapKey.put("msgnum", 1);
					applicationGroupInfoHashMapKey.put("ischoice", 0);
					applicationGroupInfoHashMapKey.put("role", chatitem.role);
					applicationGroupInfoHashMapKey.put("chatjid", chatitem.chatjid);
					applicationGroupInfoHashMapKey.put("packetid", chatitem.packetid);
					chatitem.c = calendar;
					chatitem.jid = userjid;
					chatitem.msg = chatcontent;
					LogTool.out("MULT", "item.msg=" + chatitem.msg);
					List<ChatItem> chatitems2 = new ArrayList<ChatItem>();
					chatitems2.add(chatitem);
					applicationGroupInfoHashMapKey.put("chatitems", chatitems2);
					itemsseesion.add(0,applicationGroupInfoHashMapKey);
					showEditButton();
					keepItemsSession50();
					sessionDao.addSessionItem(mapsession, ownjid);
				}

				listItemsessionAdapter.notifyDataSetChanged();
				ListView l = (ListView) findViewById(R.id.listsession);
				l.setSelection(0);
				// The selection is applied once now and again from the front of the handler queue.
				// The second call makes it stick if the list relays out after
				// notifyDataSetChanged.
				uiHandler.postAtFrontOfQueue(new Runnable() {

					@Override
					public void run() {
						ListView l = (ListView) findViewById(R.id.listsession);
						l.setSelection(0);
					}
				});
			}

		} catch (Exception exception) {
			exception.printStackTrace();
			LogTool.out("MULT", exception.toString());
		}
		updateSessionEditButton();
		// In the foreground there is no notification. Vibration and sound are limited to at most
		// once per 1000 ms each, so a burst of messages does not repeat them.
		if (isAppOnForeground()) {
			int ringmode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
			if(IndividualSetting.getInstance().getShake() && System.currentTimeMillis() - vibrateTime  > 1000){
				EmSystemFunction.Vibrate(); 
				vibrateTime = System.currentTimeMillis();
			}
			if(IndividualSetting.getInstance().getVoice() && ringmode != AudioManager.RINGER_MODE_SILENT && System.currentTimeMillis() - ringTime  > 1000){
				EmSystemFunction.playMsgVoice();
				ringTime = System.currentTimeMillis();
			}			
		}else {
			// In the background there is one notification per jid. Later messages replace its
			// content and raise msgnum. Vibration and sound play only when the jid gets its first
			// notification.
			NotificationInfo notificationInfo = mapNotify.get(userjid);
			if(notificationInfo != null){
				notificationInfo.content = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(msgbody));
				notificationInfo.msgnum = notificationInfo.msgnum + 1;
			}else{
				notificationInfo = new NotificationInfo();
				notificationInfo.jid = userjid;
				notificationInfo.content = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(msgbody));
				// All new notifications take the current notifycode value, which this method never
				// changes.
				notificationInfo.notifycode = notifycode;
				notificationInfo.msgnum = 1;
				int ringmode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

				if(IndividualSetting.getInstance().getShake()){
					EmSystemFunction.Vibrate();
				}
				
				if(IndividualSetting.getInstance().getVoice() && ringmode != AudioManager.RINGER_MODE_SILENT){
					EmSystemFunction.playMsgVoice();
				}	
			}			
		    notificationInfo.member = chatitem.name;
		    notificationInfo.chattype = chatitem.type;   
		    notificationInfo.name = sessionname;
			mapNotify.put(userjid, notificationInfo);
			NotificationUtils.getInstance().AddNotification(EmMainActivity.this, mapNotify, notificationInfo, itemsseesion);
		}
	


	}
	
	/**
	 * Records a message sent by the local user (role 0, chatjid is the own jid) in the session
	 * list. Unlike incoming messages, it does not add to the unread count.
	 */
	public void AddMessageToSession(String jid, String msg, int type, int contentType){
		try{
			Calendar c = Calendar.getInstance();
			if(type != -1){
				if(type != 1 && type != 9){
					chatHistoryDao.addLocalChatHistory(jid, msg, c, type, contentType);
				} else {
					String[] jidparts = jid.split("@");
					chatHistoryDao.addLocalChatHistory(jidparts[0], msg, c, type, contentType);	
				}
			}	
			String userjid = EmNetManager.getInstance().getUserJid();
			ChatItem item = new ChatItem();
			item.role = 0;
			String showTime = ChatContentUtil.getCurrentShowTime(null,	c, true);
			item.chatjid = userjid;
	
			
			HashMap<String, Object> map = null;
		    List<ChatItem> chatitems = null;
			
	        synchronized(itemsseesion){
	        	for (HashMap<String, Object> applicationGroupInfoHashMap : itemsseesion){  
	        		String jidString = (String) applicationGroupInfoHashMap.get("jid");
	        		// Every row needs a non-null "jid".
	        		if(jidString.equals(jid)){
	        			chatitems = (List<ChatItem>) applicationGroupInfoHashMap.get("chatitems");
	        			map = applicationGroupInfoHashMap;
	        			break;
	        		}
	        	}      				
	    		if(chatitems == null){
	    			// mapKey stays null only when no row existed. This is what limits the avatar
	    			// lookup below to brand-new person rows.
	    			HashMap<String, Object> mapKey = map;
	    			if(map == null){
		    			map = new HashMap<String, Object>();
	    			}
	    			map.put("date", showTime);		
	    			map.put("init", false);		
	    			if (hasPerson(jid)) {
	    				item.type = RECORDTYPE.PERSON;
	    				map.put("sessionname", getPersonName(jid));
	                  	
	                }else{
	    			    
	                	String[] jidparts = jid.split("@");
	                	// Jids on the sms domain are shown as persons. The phone contact name is
	                	// used when one is found, otherwise the number.
	                	if(jidparts.length > 1 && jidparts[1].equals("sms.chat.example")){
	                		item.type = RECORDTYPE.PERSON;

	    				    String contactname = TextSearchUtil.searchFromMobileContact(this, jidparts[0]);
	    				    if(contactname != null && contactname.length() > 0){
	    				    	map.put("sessionname",contactname);
	    				    }else{
	    				    	map.put("sessionname",jidparts[0]);
	    				    }

	                	}else{
	                    	// If the local part is not a known group, the row is treated as a
	                    	// conference.
	                    	GroupInfo groupinfo = mapGroup.get(jidparts[0]);
	                    	if(groupinfo != null){

	                    		item.type = RECORDTYPE.GROUP;
	                    		map.put("sessionname", groupinfo.getName());	

	                    	}else{
	                    		item.type = RECORDTYPE.MULT;
	                            String title5 = getResources().getString(R.string.conference).toString();
	                            map.put("sessionname",title5);
	                    	}
	                	}

	                }
	    			map.put("type", ITEMTYPE.SESSION.ordinal());
	    			map.put("jid", jid);		
	    			String mystring = String.format("%s", msg);
	                if(mapKey == null && item.type == RECORDTYPE.PERSON){
	                	PersonInfo person = getPerson(jid);
	                	if(person != null && person.getVCard() != null){
	                		map.put("image", person.getVCard().imagebytes);
	                	}else{
	                		map.put("image", null);
	                	}
	                }

	    			map.put("chattype", item.type);		
	    			map.put("sessioncontent", mystring);		
	    			// A session started by the user's own message starts with zero unread messages
	    			// and "init" false. A later incoming message can then still count it as new.
	    			map.put("msgnum", 0);	
		    		map.put("chatjid", item.chatjid);	
	    			map.put("contentType", contentType);		
	    			item.c = c;		
	    			item.jid = jid;		
	    			item.msg = msg;		
	    			chatitems = new ArrayList<ChatItem>();		
	    			chatitems.add(item);		
	    			map.put("chatitems", chatitems);	
	    			map.put("ischoice", 0);
	                itemsseesion.add(0, map);
	           		showEditButton();   
	           		keepItemsSession50();
	    		}else{
	    			item.c = c;		
	    			item.jid = jid;		
	    			item.msg = msg;		
	    			item.type = (RECORDTYPE) map.get("chattype");
	    			chatitems.add(item);
	    			map.put("sessioncontent", msg);		
	    			map.put("date", showTime);	
	    			map.put("contentType", contentType);	
	    			// An existing row moves to the top. Its msgnum is left unchanged.
	    			itemsseesion.remove(map);
	    			itemsseesion.add(0, map);
	    		}	
	    		map.put("role", item.role);	
				sessionDao.addSessionItem(map, ownjid);
				ListView l = (ListView) findViewById(R.id.listsession);
				l.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
	        }
		} catch (Throwable thrown) {
			// Any failure is rethrown to the caller and not swallowed.
			throw rethrow$(thrown);
		}
	}
	/**
	 * Queues the packet and wakes one thread waiting on listMessage. notify must be called while
	 * holding that monitor, which the synchronized block ensures.
	 */
	@Override
	public void HandleChatMessage(Message msg) {

		synchronized (listMessage) {

			listMessage.add(msg);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			// 设置flag
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			params.format = PixelFormat.TRANSLUCENT;
			params.type = WindowManager.LayoutParams.TYPE_TOAST;

			listMessage.notify();
		}
	}

}
