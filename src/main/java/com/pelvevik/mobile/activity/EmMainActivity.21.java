package com.pelvevik.mobile.activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import com.pelvevik.mobile.bean.ChatItem;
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
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,
		EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher,
		EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface,
		EmMailInterface, EmMultChatInterface, EmChatInterface,
		EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface, ISimpleDialogListener,
		ISimpleDialogCancelListener {
	private static final String TAG = EmMainActivity.class.getSimpleName();
	public static EmMainActivity instance = null;
	
	private SessionDao sessionDao;
	List<HashMap<String, Object>> sessionBackup = new ArrayList<HashMap<String, Object>>();
	public static int newsession = 0;
	public enum RECORDTYPE {
		PERSON, GROUP, MULT
	}
	public static List<HashMap<String, Object>> itemsseesion;
	public static List<HashMap<String, Object>> items;
	public static String ownjid = null;
	public static String pwd;
	public static Handler uiHandler = null;//全局handler
	
	/**
	 * Tab mode like :contact list, session list and mail ....
	 */
	public enum TABMODE {
		CONTACT, SESSION, MAIL, MORE, CALL
	}
	
	class ReadSession implements Runnable {
		@Override
		public void run() {
			// Message 308 goes out before the database read, so the UI hears of the load before
			// any rows exist.
			Message message = new Message();
			message.what = 308;
			uiHandler.sendMessage(message);
			List<HashMap<String, Object>> temp = sessionDao
					.getSessionItems(ownjid);
			// On an empty result only the delayed 309 goes out; 273 is sent only when rows were
			// loaded.
			if (temp.size() != 0) {
				LogTool.out(TAG, "temp.size()=" + temp.size());
				sessionBackup.addAll(temp);
				// Loops over all of sessionBackup, which also holds entries added by earlier runs,
				// not only this batch.
				for (HashMap<String, Object> map : sessionBackup) {
					Calendar c = Calendar.getInstance();
					map.put("ischoice", 0);
					// Unboxes "msgnum" as an Integer, so a row without it or with another type
					// fails here; a positive count marks the session as having unread messages and
					// raises newsession.
					if ((Integer) map.get("msgnum") > 0) {
						newsession++;
						map.put("init", true);
					} else {
						map.put("init", false);
					}
					// The stored "chattype" string must match a RECORDTYPE constant name exactly,
					// or valueOf throws and the loop stops.
					RECORDTYPE rt = RECORDTYPE.valueOf((String) map
							.get("chattype"));
					map.remove("chattype");
					map.put("chattype", rt);
					// The "Date" value is moved into a Calendar and then removed from the map, so
					// later readers must use the chat item's calendar.
					c.setTime((Date) map.get("Date"));
					map.remove("Date");
					ChatItem item = new ChatItem();
					// Each session starts with a one-element chat list built from its stored last
					// message.
					List<ChatItem> items = new ArrayList<ChatItem>();
					item.chatjid = (String) map.get("chatjid");
					int role = (Integer) map.get("role");
					map.remove("role");
					item.role = role;
					item.c = c;
					item.jid = (String) map.get("jid");
					item.msg = (String) map.get("sessioncontent");
					item.type = rt;
					item.contentType = (Integer) map.get("contenttype");
					items.add(item);
					map.put("chatitems", items);
				}
				// Both the add and the trim to 50 happen under the lock on itemsseesion, so other
				// threads holding the same lock never see the list longer than the cap.
				synchronized (itemsseesion) {
					itemsseesion.addAll(sessionBackup);
					keepItemsSession50();
				}
				Message message1 = new Message();
				message1.what = 309;
				uiHandler.sendMessageDelayed(message1, 1000);
				Message sendmsg = new Message();
				sendmsg.what = 273;
				uiHandler.sendMessage(sendmsg);
			} else {
				Message message1 = new Message();
				message1.what = 309;
				uiHandler.sendMessageDelayed(message1, 1000);
			}
		}
	}
	
	 public static class ReloginThread implements Runnable {
			@Override
			public void run() {
				// Skips the whole relogin while a login is already in progress, so calls do not
				// stack.
				if( !EmNetManager.getInstance().logining){
					IndividualSetting set = IndividualSetting
							.getInstance();
		            EmNetManager.getInstance().setServSetting(
							set.getServAddr(), set.getServPort());
					EmNetManager.getInstance().setServerce(
							"chat-service.example");
					EmNetManager.getInstance().setLoginInfo(
							set.getDefaultUserName(), pwd,
							 "gloox2008");
					// Results are reported to the static instance, which must be set before this
					// runs.
					EmNetManager.getInstance().setLoginInterface(instance);
					EmNetManager.getInstance().Login();
				}
			}
		}
}
