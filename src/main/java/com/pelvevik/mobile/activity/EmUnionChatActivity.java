/*
 * Runs the screen for one multi-user conference room. It restores the room's history, member list
 * and moderator from the shared session rows in EmMainActivity.itemsseesion, registers itself with
 * EmNetManager for that room, and shows traffic as rows in a ListView. Each row is a HashMap in
 * contactchatitems with keys such as "type", "content", "roletype", "jid" and "last", and
 * ContactChatAdapter draws from that list. The callbacks HandleChatMessage and memberStatus, and
 * local actions such as sending, post numbered messages to uiHandler instead of changing the list
 * themselves; the handler appends rows, refreshes the member count and lays out the list again.
 * Outgoing text goes to the room through EmNetManager.sendMessageToMult and is echoed locally; a
 * picture is saved, uploaded and announced to the room by a fresh UUID.
 */
package com.pelvevik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity.RECORDTYPE;
import com.pelvevik.mobile.adapter.ContactChatAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.widget.EmContactChatView;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * HandlerLeak is suppressed for the anonymous Handler subclasses below. The activity implements
 * the chat, multi-chat, conference-end, text-watcher, list and dialog callbacks itself, so every
 * wired view reports to this one object and onClick and onTouch dispatch by view id.
 */
@SuppressLint("HandlerLeak")
public class EmUnionChatActivity extends FragmentActivity implements ConferenceEndNotifyInterface,
TextWatcher,OnItemLongClickListener,OnClickListener,
OnTouchListener,EmMultChatInterface,EmChatInterface,AdapterView.OnItemClickListener,
ISimpleDialogListener,ISimpleDialogCancelListener
{
	
	/**
	 * lasttime and first feed ChatContentUtil.getCurrentShowTime in addShowTime. lasttime holds
	 * the time of the last time row shown, and first stays true until the first time row is added.
	 */
	Calendar lasttime = null;
	boolean first = true;
	private static final String TAG = EmUnionChatActivity.class.getSimpleName();
	/**
	 * Backing list of the adapter, one map per row. The "type" values set in this class are 6 for
	 * text, 7 for notices and time lines, 8 and 9 for rows whose content holds a GUID (9 for the
	 * user's own), and 12 for the header. Rows are added under a lock on this list.
	 */
	List<HashMap<String, Object>> contactchatitems = new ArrayList<HashMap<String, Object>>();
	private ListView lvchat;
	ContactChatAdapter listItemchatAdapter;
	/**
	 * Static, so it is shared by every instance of this screen. initView and onNewIntent reset it
	 * to false, and afterTextChanged sets it to true on the first non-blank text. Clearing the
	 * field later dims the button but leaves the flag true, so onClick still checks that the text
	 * is non-empty.
	 */
	public static boolean sendenable = false;
	/**
	 * Stays null until the end of onCreate and is replaced in onNewIntent, which is why
	 * memberStatus and HandleChatMessage check it before posting.
	 */
	Handler  uiHandler;
	/**
	 * The room address from the "jid" extra. It selects the session row and is the key for every
	 * EmNetManager registration and removal.
	 */
	String jid;  
	/**
	 * Holds the same list object as the session row's "unionjids" entry, not a copy, so changes
	 * made here are also seen through EmMainActivity.itemsseesion. The clear in ConferenceEnded is
	 * one such change.
	 */
	ArrayList<UnionItem> jidslist;
	/**
	 * Reduces the member list to the user's own entry, found by matching EmNetManager's user jid,
	 * and sets the count to 1. It then posts code 2 so the title shows the new count, and opens
	 * EmWarnActivity with the conference-ended title and text.
	 */
	public void ConferenceEnded()
	{	
		UnionItem myitem = null;
		for (UnionItem one:jidslist) 
		{
			if(one.jid.equals(EmNetManager.getInstance().getUserJid()))
			{
				myitem = one;
				break;
			}
		}
		jidslist.clear();
		jidslist.add(myitem);
		membernum = 1;

		// The title is refreshed by the handler, which runs on the thread that created it in
		// onCreate.
		Message msg = new Message();
	    msg.what = 2;
		uiHandler.sendMessage(msg);
				
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.conferencenotify));
		bundle.putString("content", getString(R.string.conferencenotifyleave));
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		mIntent.setClass(this, EmWarnActivity.class);
		startActivity(mIntent);
	}
	
	/**
	 * Member count shown in the title. It is set from jidslist.size(), moved by one for each join
	 * or leave in memberStatus, and set to 1 when the conference ends.
	 */
	int membernum;
	/**
	 * The member whose role came as "moderator". It is set from the session row or by
	 * memberStatus, and read for the builder line and for the titleshowbtn target.
	 */
	UnionItem moderator = null;
	/**
	 * The last ChatItem built by memberStatus; only its promote text leaves the method, inside the
	 * code-3 message.
	 */
	ChatItem item ;
	/**
	 * History from the session row, the same object as its "chatitems" entry. It is replayed into
	 * rows on create and on a room switch.
	 */
	ArrayList<ChatItem> chatitems = null;
	
	/**
	 * Inserts a time row (type 7) when ChatContentUtil.getCurrentShowTime returns text for this
	 * time. Only then does it move lasttime forward and clear first. A null result adds nothing
	 * and keeps lasttime, so the next call compares against the same earlier time. Callers call it
	 * just before adding their message row, so the time lands above that row.
	 */
	void addShowTime(Calendar time)
	{
		String showtime =  ChatContentUtil.getCurrentShowTime(lasttime, time, first);
		if(showtime !=null)
		{
			first = false;
			lasttime = time;
			HashMap<String, Object> mappromtp = new HashMap<String, Object>();
			mappromtp.put("type", 7);
			mappromtp.put("content", showtime);
			contactchatitems.add(mappromtp);
		}
	}
	/**
	 * The builder line "<beginpeople> : <moderator nickname>", built by getListFromSession. It
	 * stays null when the session row has no moderator, and the builder view then shows empty
	 * text.
	 */
	String unionname = null;;
	
    /**
     * Order matters here. initView must run first because it calls setContentView, and every
     * findViewById below depends on it. After that come the jid extra, the session lookup, the
     * history replay, and last the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	LogTool.out(TAG, "onCreate()");
    	
        super.onCreate(savedInstanceState);
        
        initView();
        
        lvchat = (ListView)findViewById(R.id.chatlist);
		lvchat.setOnItemLongClickListener(this);	
		lvchat.setOnItemClickListener(this);

		// The adapter keeps a reference to contactchatitems, so later changes to the list show
		// after notifyDataSetChanged.
		listItemchatAdapter = new ContactChatAdapter(this,contactchatitems);
  		lvchat.setAdapter(listItemchatAdapter);
  		Bundle bundle = getIntent().getExtras();
  		if(bundle != null){
  	        jid = bundle.getString("jid");
  	    						
  			LogTool.out(TAG, "jid = " + jid);
  		}

  		// getListFromSession locks on this list, so a null list is checked first. The activity
  		// then finishes and returns without ever creating uiHandler.
  		if(EmMainActivity.itemsseesion == null)
  		{
  			finish();
  			return;
  		}
	
  		// Fills chatitems, jidslist, moderator and unionname and registers for the room. If no row
  		// matches, they keep their null defaults.
  		getListFromSession();
  		int jidsize = 0;
  		if(jidslist!=null)
  		{
  			jidsize =jidslist.size();
  		}
  		LogTool.out(TAG, "jidsize = " + jidsize);
		// Example: with 3 members, strNum is "3" followed by the peoplejoinnum string, and the
		// title becomes the conference string, then "(", strNum and ")".
		String strNum = String.format("%d%s",jidsize, getString(R.string.peoplejoinnum));
		HashMap<String, Object> mapHeader = new HashMap<String, Object>();
		mapHeader.put("type", 12);
		
		mapHeader.put("beginpeople", unionname);
		mapHeader.put("numberofpeople", strNum);
		
		TextView tv = (TextView)findViewById(R.id.conferencetitle);
		tv.setText(getString(R.string.conference) + "("+strNum+")");
		
		TextView tv1 = (TextView)findViewById(R.id.unionbuilder);
		tv1.setText(unionname);
		// Replays each stored ChatItem in order. Items with promote text become notice rows (type
		// 7) and the others become message rows. Each is preceded by a time row when addShowTime
		// finds one due.
		if(chatitems != null)
		{
			for (ChatItem chatitem:chatitems) 
			{
				if(chatitem.promote != null)
				{
					
					addShowTime(chatitem.c);
					HashMap<String, Object> mappromtp = new HashMap<String, Object>();
					mappromtp.put("type", 7);
					mappromtp.put("content", chatitem.promote);
					synchronized (this.contactchatitems) 
					{
						contactchatitems.add(mappromtp);
					}
				}
				else
				{
					String chatcontent = chatitem.msg;
					LogTool.out(TAG, "chatcontent="+chatcontent);
					addShowTime(chatitem.c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("jid", chatitem.chatjid);
					map.put("type",6);
					// Content that holds a GUID is typed as a picture row: role 0 gives type 9,
					// and any other role gives type 8.
					if(ChatContentUtil.ContainsGUID(chatcontent))
					{
						LogTool.out(TAG, "chatitem.role="+chatitem.role);
						if(chatitem.role==0 /*me*/)
							map.put("type", 9);
						else
							map.put("type", 8);
					}
					// Role 1 rows show "name : text" with roletype 2; the other roles show the
					// bare text with roletype 0. Example: name Ann and text hi give "Ann : hi".
					if(chatitem.role==1)
					{
						map.put("content", chatitem.name + " : "+chatcontent);
						map.put("roletype", 2);
					}
					else
					{
						map.put("content", chatcontent);
						map.put("roletype", 0);
					}
					synchronized (this.contactchatitems) 
					{
						contactchatitems.add(map);
					}
				}
			}
			
			// Flags the final row with "last". The handler clears this flag on the old final row
			// when it appends a new one.
			HashMap<String, Object> map = contactchatitems.get(contactchatitems.size()-1);
			map.put("last", true);
		}
		
		listItemchatAdapter.notifyDataSetChanged();
		lvchat = (ListView)findViewById(R.id.chatlist);
		// Scrolls to the newest row.
		lvchat.setSelection(contactchatitems.size()-1);

		// When no session row matched, jidslist is null and membernum stays 0.
		if(jidslist!=null)
    		membernum = jidslist.size();
    	
		// The handler codes are: 1 add a chat row, 2 refresh the member count, 3 add a join or
		// leave notice and refresh the moderator, 4 show the picture-failure toast, 5 re-lay the
		// list above the input bar. Events that arrive before this assignment find uiHandler null
		// and are not shown.
		uiHandler = new Handler() 
 		{ 
 		    @Override 
 		    public void handleMessage(Message msg)
 		    { 
 		    	switch(msg.what)
 		    	{
 		    	case 1:
 		    	{
 	 		    	// Builds the row from the bundle keys set by HandleChatMessage, onClick and
 	 		    	// SendPicture. A missing "jid" stores null, and a missing int stores 0.
 	 		    	Bundle getbundle = msg.getData();
 	 		    	String content = getbundle.getString("content");
 	 				int type = getbundle.getInt("type");
 	 				int roletype = getbundle.getInt("roletype");
 	 				
 	 				HashMap<String, Object> map = new HashMap<String, Object>();
 	 				map.put("type",type);
 	 				map.put("roletype", roletype);
 	 				map.put("content", content);
 	 				map.put("last", true);
 	 				map.put("jid",getbundle.getString("jid"));
 	 				synchronized (contactchatitems) 
 	 				{
 	 					// The old final row loses its "last" flag only when the list has more than
 	 					// one row. A time row may then be inserted ahead of the new row, which
 	 					// carries the flag.
 	 					if(contactchatitems.size()>1)
 	 					{
 	 						HashMap<String, Object> map1 = contactchatitems.get(contactchatitems.size()-1);
 	 						map1.put("last", false);
 	 					}
 	 					addShowTime(Calendar.getInstance());
 	 					contactchatitems.add(map);
 	 				}
 	 				
 	 				// notifyDataSetChanged runs after the lock is released, and setSelection then
 	 				// scrolls to the new last row.
 	 				listItemchatAdapter.notifyDataSetChanged();
 	 				ListView lvchat = (ListView)findViewById(R.id.chatlist);
	 				lvchat.setSelection(contactchatitems.size()-1);
 		    	}
 	 				break;
 	 				
 		    	case 2:
 	 		    	
 		    		// Code 2 only rewrites the title from the current membernum.
 		    		String strNum = String.format("%d%s",membernum, getString(R.string.peoplejoinnum));
 		    		TextView tv = (TextView)findViewById(R.id.conferencetitle);
 		    		tv.setText(getString(R.string.conference) + "("+strNum+")");
 	 				break;
 	 				
 		    	case 3:
 		    	{
 		 		    	Bundle getbundle = msg.getData();
 		 		    	String promote = getbundle.getString("promote");
 		 				
 		 				// Code 3 shows the count that memberStatus already changed, then appends
 		 				// the join or leave notice as the new final row.
 		 				String strNum1 = String.format("%d%s",membernum, getString(R.string.peoplejoinnum));
 		 		    		TextView tv1 = (TextView)findViewById(R.id.conferencetitle);
 		 		    		tv1.setText(getString(R.string.conference) + "("+strNum1+")");
 		 	 		    	
 		 		    		addShowTime(Calendar.getInstance());
 		 				HashMap<String, Object> mappromtp = new HashMap<String, Object>();
 		 				mappromtp.put("type", 7);
 		 				mappromtp.put("content", promote);
 		 				mappromtp.put("last", true);
 		 				synchronized (contactchatitems) 
 		 				{
 		 					if(contactchatitems.size() > 1)
 		 					{
 		 						HashMap<String, Object> map1 = contactchatitems.get(contactchatitems.size()-1);
 		 						map1.put("last", false);
 		 					}
 		 					addShowTime(Calendar.getInstance());
 		 					contactchatitems.add(mappromtp);
 		 				}
 		 				
 		 				// Rewrites the builder line from moderator, which memberStatus may just
 		 				// have replaced.
 		 				if(moderator!=null)
 		 				{
 		 					String unionname = String.format("%s : %s",getString(R.string.beginpeople),moderator.nickname);
 		 					TextView tv2 = (TextView)findViewById(R.id.unionbuilder);
 		 		    		tv2.setText(unionname);
 		 				}
 				
 		 				listItemchatAdapter.notifyDataSetChanged();
 		 				ListView lvchat = (ListView)findViewById(R.id.chatlist);
 		 				lvchat.setSelection(contactchatitems.size()-1);
 	 				}
 	 				break;
 	 				
 		    	case 4:
 		    	{
 		    		// Code 4 shows a short toast in the centre of the screen, inflated from
 		    		// R.layout.toast, with the tip icon and the send-picture-failure text.
 		    		// SendPicture posts it when there is no network.
 		    		LayoutInflater inflater = getLayoutInflater();     
 		    		final View layout = inflater.inflate(R.layout.toast,null); 
 		    		ImageView iv = (ImageView)layout.findViewById(R.id.iv_toast);
 		    		TextView tv1 = (TextView)layout.findViewById(R.id.textview);
 		    		iv.setImageResource(R.drawable.tip_icon);
 		    		tv1.setText(R.string.send_pic_fail);
 		    		Toast toast = new Toast(EmUnionChatActivity.this);
 		    		toast.setDuration(Toast.LENGTH_SHORT);
 		    		toast.setView(layout);
 		    		toast.setGravity(Gravity.CENTER, 0, 0);
 		    		toast.show();	
 				}
 		    		break;
 		    		
 		    	case 5:
 				{
 					// Code 5 places the list between the top bar and the input bar again and
 					// scrolls to the end. The face-panel click posts it after moving the input
 					// bar.
 					ListView lvchat = (ListView)findViewById(R.id.chatlist);
 					LayoutParams params = new RelativeLayout.LayoutParams(
 							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
 					params.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
 					params.addRule(RelativeLayout.BELOW, R.id.onetab);
 					lvchat.setLayoutParams(params);
 					lvchat.setSelection(contactchatitems.size()-1);
 				}
 					break;
 		    	}
 		    	super.handleMessage(msg); 
 		    }  	
 		}; 
    }
    
	/**
	 * Handles one member's presence change. member is expected as "room/nick::id": the part after
	 * the first "/" is split on "::" into the nick and the id, and the id plus the fixed server
	 * suffix becomes the member jid. Example: "room/Ann::42" gives the name Ann and a jid of "42@"
	 * plus the server domain. The method is synchronized on the activity, so two presence calls
	 * never interleave their count changes.
	 */
	public synchronized void memberStatus(String room,String member,boolean state,String role) 
	{
		item = new ChatItem();
			
		int index = member.indexOf("/");
	    member.substring(0, index);
		  
		int length = member.length();
		String last = member.substring(index+1, length);
		  
		String[] strs = last.split("::");
		item.chatjid = strs[1]+"@chatserver.example";
		item.name = strs[0];
		item.c = Calendar.getInstance();
		
		// A role of "moderator" replaces the stored moderator, and case 3 then shows it in the
		// builder line.
		if(role != null)
		{
			if(role.equals("moderator"))
			{
				moderator = new UnionItem();
				moderator.role =role;
				moderator.nickname = strs[0];
				moderator.jid = item.chatjid;
			}
		}

		// A leave lowers the count by one and uses the leave text, which is the name followed by
		// the leaveconference string.
		if(state == false)
		{
			membernum--;
			item.promote = String.format("%s%s",item.name,getString(R.string.leaveconference));
			for (UnionItem one:jidslist) 
			{
				if(one.jid.equals(item.chatjid))
				{
					break;
				}					
			}
		}
		else
		{
			// A join raises the count by one and uses the name followed by the joinconference
			// string.
			membernum++;
			item.promote = String.format("%s%s",item.name,getString(R.string.joinconference));
				
			UnionItem one = new UnionItem();
			one.jid = item.chatjid;
			one.nickname = strs[0];
			one.role = role;
		}
		
		// Only the notice text travels in the message; the handler reads the count from membernum
		// when it runs.
		Message sendmsg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("promote", item.promote);
		sendmsg.what = 3;
		sendmsg.setData(bundle);
		// uiHandler is created at the end of onCreate; a notice before that point is not shown.
		if(uiHandler != null)
			uiHandler.sendMessage(sendmsg);
	}
	
	/**
	 * Handles an incoming conference message. The sender is expected as "room/nick::id", and the
	 * nick prefixes the shown text. A sender without "::" (the bare room, or a plain nick) gives
	 * no member jid, and the bare room no name.
	 */
	public void HandleChatMessage(org.jivesoftware.smack.packet.Message message)
	{
		Calendar.getInstance();
		String userid = message.getFrom();
	    // Example: a sender of "room/Ann::42" gives contact {"room", "Ann::42"} and namejids
	    // {"Ann", "42"}, so the jid is "42@" plus the server domain and the prefix is Ann. A bare
	    // "room" gives namejids {""}, an empty prefix and an empty jid.
	    String[] contact = userid.split("/");
	    String[]namejids = contact.length > 1 ? contact[1].split("::") : new String[] { "" };
	      
	    Bundle bundle = new Bundle();
	    String peerjid = namejids.length > 1 ? namejids[1] + "@chatserver.example" : "";
	    bundle.putString("jid", peerjid);
	      
	    LogTool.out(TAG,  "userid=" + userid);
		Message msg = new Message();
		msg.what = 1;
		// The body is first passed through ChatContentUtil.convertXmlStr and then getChatContent,
		// and the GUID test runs on that result.
		String chatcontent = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(message.getBody()));
		
		// GUID content becomes a type-8 row as "nick: content", with no space before the colon.
		// Plain text becomes type 6 as "nick : content". Both carry roletype 2, the value the
		// history replay gives to other members' rows.
		if(ChatContentUtil.ContainsGUID(chatcontent))
		{
			bundle.putInt("type", 8);
			LogTool.out(TAG, "content = " + chatcontent);
			String content = String.format("%s: %s",  namejids[0], chatcontent);
			bundle.putString("content", content);
		}
		else
		{
			bundle.putInt("type", 6);
			bundle.putString("content",  namejids[0] + " : "+chatcontent);
		}
		bundle.putInt("roletype", 2);
		
		msg.setData(bundle);
		LogTool.out(TAG, "chatcontent="+chatcontent);
		if(uiHandler != null)
			uiHandler.sendMessage(msg);
		
	}
    /**
     * Gives pressed and released backgrounds to buttons by view id. It always returns false, so
     * the touch is not consumed and click listeners still fire. The send button gets no feedback
     * while sendenable is false.
     */
    public boolean onTouch(View view, MotionEvent event) 
    {
    	switch(view.getId())
    	{
    	case R.id.back_btn:
    		{
    			ImageView iv = (ImageView)findViewById(R.id.back_btnIB);
    			if(event.getAction()==MotionEvent.ACTION_UP)
    			{
    				iv.setBackgroundResource(R.drawable.btn_backbg_up);
    			}
    			else if(event.getAction()==MotionEvent.ACTION_DOWN)
    			{
    				iv.setBackgroundResource(R.drawable.btn_backbg_down);
    			}
    		}		
    		break;
    		
    	case R.id.sendbtn:
    		{
    			if(sendenable==false)
    				return false;
    			if(event.getAction()==MotionEvent.ACTION_UP)
    			{
    				view.setBackgroundResource(R.drawable.btn_send_up);
    			}
    			else if(event.getAction()==MotionEvent.ACTION_DOWN)
    			{
    				view.setBackgroundResource(R.drawable.btn_send_down);
    			}
    		}			
    			break;
    			
    	case R.id.chatlist:
    		// A press on the list hides the soft keyboard and sets the field back to plain text
    		// input. If the face panel is open, it closes the panel the same way onKeyDown does. A
    		// release returns false at once.
    		if(event.getAction()==MotionEvent.ACTION_UP)
			{
				return false;
			}
			else if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
    			EditText et = (EditText)findViewById(R.id.chatedit);
		    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
		    	et.setInputType(InputType.TYPE_CLASS_TEXT );
		    	
		    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
    			if(layout.getVisibility() == View.VISIBLE)
    			{
    				layout.setVisibility(View.INVISIBLE);
    				
    				int density = EmSystemFunction.getdensityDpi();
    				// Input bar height is 74*dpi/240 with integer division: 74 px at 240 dpi, 148
    				// at 480 and 49 at 160.
    				int height = 74*density/240;
    				
    				RelativeLayout layoutchat = (RelativeLayout)findViewById(R.id.contactchatmenu);
    				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    						LayoutParams.MATCH_PARENT, height);
    				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, LayoutParams.MATCH_PARENT);
    				layoutchat.setLayoutParams(params);
    				
    				ListView lvchat = (ListView)findViewById(R.id.chatlist);
    				LayoutParams params1 = new RelativeLayout.LayoutParams(
    						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				params1.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
    				params1.addRule(RelativeLayout.BELOW, R.id.onetab);
    				lvchat.setLayoutParams(params1);
    				
    				ImageButton ib = (ImageButton)findViewById(R.id.faceview);
    				ib.setVisibility(View.VISIBLE);
    				
    				ImageButton ib1 = (ImageButton)findViewById(R.id.faceviewclose);
    				ib1.setVisibility(View.INVISIBLE);				
    			}
    		}
    		break;
    		
    	case R.id.faceview:
    		if(event.getAction()==MotionEvent.ACTION_UP)
    		{
    			view.setBackgroundResource(R.drawable.btn_face_up);
    		}
    		else if(event.getAction()==MotionEvent.ACTION_DOWN)
    		{
    			view.setBackgroundResource(R.drawable.btn_face_down);
    		}
    		break;
    		
    	case R.id.faceviewclose:
    		if(event.getAction()==MotionEvent.ACTION_UP)
    		{
    			view.setBackgroundResource(R.drawable.btn_key_up);
    		}
    		else if(event.getAction()==MotionEvent.ACTION_DOWN)
    		{
    			view.setBackgroundResource(R.drawable.btn_key_down);
    		}
    		break;
		
    	case R.id.unionshowbtn:
    		break;
    		
    	case R.id.unionmemberbtn:
    	{
    		if(event.getAction()==MotionEvent.ACTION_UP)
			{
				view.setBackgroundResource(R.drawable.unionmemberup);
			}
			else if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				view.setBackgroundResource(R.drawable.unionmemberdown);
			}
    	}
    	break;
		
		default:
			break;
    	}
    	return false;
    }
    
    /**
     *  处理控件的点击Click事件
     */
    public void onClick(View view) 
    {	
    	switch(view.getId())
    	{
    	// Leaving the room: unregisters from EmNetManager for this jid, clears the conference-end
    	// callback, posts code 294 with the jid and RECORDTYPE.MULT's ordinal to
    	// EmMainActivity.uiHandler, then finishes. onKeyDown repeats these steps for the back key.
    	case R.id.back_btn:
    	{

    		EmNetManager.getInstance().removeUserChat(jid,this);
    		EmNetManager.getInstance().removeMultChatInterface(jid,this);
    		EmMainActivity.setConferenceInterface(null);
    		Bundle bundle = new Bundle();
   		
    		bundle.putString("jid",jid);
    		bundle.putInt("chattype", RECORDTYPE.MULT.ordinal());

    		Message sendmsg = new Message();
    		sendmsg.setData(bundle);
    		sendmsg.what = 294;
    		EmMainActivity.uiHandler.sendMessage(sendmsg);	
    		finish();
    	}
    	break;
    	
    	case R.id.sendbtn:
    		// Sends only when sendenable is set and the field text, as typed and not trimmed, is
    		// non-empty.
    		if(!sendenable)
    			return;
    		
    		EditText et = (EditText)findViewById(R.id.chatedit);
    		String content = et.getText().toString();
    		if(content !=null && content.length()!=0)
    		{
    			// When offline, it asks for a new login and returns, leaving the text in the
    			// field.
    			if(EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE)
    			{
    				EmMainActivity.promptToReLogin(this);
    				return;
    			}

    			// The local echo is posted first as a type-6, roletype-0 row with no jid. The text
    			// then goes to the room, and EmMainActivity gets code 296 with type -1 for its
    			// session list. Clearing the field last fires afterTextChanged, which dims the
    			// button.
    			Message msg = new Message();
    			msg.what = 1;
    					
    			Bundle data = new Bundle();
    			data.putInt("type", 6);
    			data.putInt("roletype", 0);
    			data.putString("content", content);
    			msg.setData(data);
    					
    			uiHandler.sendMessage(msg);
    				
    			EmNetManager.getInstance().sendMessageToMult(jid,content,this);
    				
    			Bundle bundle = new Bundle();
    			bundle.putString("jid",jid);
        			
    			bundle.putString("content",content);
    			bundle.putInt("type", -1);
    			Message sendmsg = new Message();
    			sendmsg.setData(bundle);
    			sendmsg.what = 296;
    			EmMainActivity.uiHandler.sendMessage(sendmsg);
    			et.setText("");
    		}

    		break;
    	case R.id.titlelayout:
    	{
    		// Tapping the title bar scrolls to the first row.
    		ListView lvchat = (ListView)findViewById(R.id.chatlist);
    		lvchat.setSelection(0);
    	}
    	break;
    	
    	case R.id.picbtn:
		{
			// Opens the image picker. The result returns to onActivityResult under
			// VIEW_PHOTO_ALBUM_REQUEST_CODE and goes on to the preview screen.
			Intent intent=new Intent(Intent.ACTION_PICK, null);   
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   
			"image/*");   
			startActivityForResult(intent, VIEW_PHOTO_ALBUM_REQUEST_CODE);  
		}
		break;
		
		case R.id.camerabtn:
		{
			LogTool.out(TAG, "照相机");
			// Asks the camera app for a photo. With no output location given, the result carries a
			// small bitmap in the "data" extra, which onActivityResult sends.
			Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  
			startActivityForResult(intent, OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE);  
		}
		break;
		
    	case R.id.faceview:
    	{
    		// Opens the face panel. It hides the keyboard and sets TYPE_NULL so the field no
    		// longer raises it, shows the panel, puts the input bar above the panel at the
    		// 74*dpi/240 height, and swaps the face and keyboard buttons.
    		EditText et1 = (EditText)findViewById(R.id.chatedit);
	    	InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm1.hideSoftInputFromWindow(et1.getWindowToken(), 0); 
	    	et1.setInputType(InputType.TYPE_NULL );
	    	
    		RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
    		layout.setVisibility(View.VISIBLE);
    		
    		int density = EmSystemFunction.getdensityDpi();
			int height = 74*density/240;
			
			RelativeLayout layoutchat = (RelativeLayout)findViewById(R.id.contactchatmenu);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height);
			params.addRule(RelativeLayout.ABOVE, R.id.contactfacemenu);
			layoutchat.setLayoutParams(params);
    		
    		
    		ImageButton ib = (ImageButton)findViewById(R.id.faceview);
    		ib.setVisibility(View.INVISIBLE);

    		ImageButton ib1 = (ImageButton)findViewById(R.id.faceviewclose);
    		ib1.setVisibility(View.VISIBLE);	
    		
    		// Code 5 makes the list be laid out above the moved bar on a later turn of the main
    		// loop, after this click returns.
    		Message message = new Message();
    		message.what = 5;
    		uiHandler.sendMessage(message);

    	}
    		break;
		
		case R.id.faceviewclose:
		{
			CloseFaceAndOpenInput();
		}
			break;
			
		case R.id.send_type_options_imageButton:
		{
			OpenTypeSelect();
		}
			break;
    		
    	case R.id.titleshowbtn:
    		{
	     		Intent intent = new Intent();
	 			Bundle bundle = new Bundle();
	 			// Opens the moderator's card with the room jid and backtype 2. It reads
	 			// moderator.jid, so it needs a moderator.
	 			bundle.putString("jid", moderator.jid);
	 			bundle.putString("conferencejid",jid);
	 			bundle.putInt("backtype", 2);
	 			intent.putExtras(bundle);
	 			intent.setClass(this,EmVCardActivity.class);
	 			startActivity(intent);
    		}
    		break;	
    		
    	case R.id.unionshowbtn:
    	{
    			// Both member buttons open EmGroupMemberActivity with the member list as a
    			// parcelable extra and the room jid.
    			Intent intentMain = new Intent();
    	    	intentMain.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
        		intentMain.putExtra("jid", jid);
        		intentMain.setClass(this, EmGroupMemberActivity.class);
        		startActivity(intentMain);
    	}
    		break;	
    		
    	case R.id.unionmemberbtn:
    		{
    			Intent intentMain = new Intent();
    			intentMain.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
    			intentMain.putExtra("jid", jid);
    			intentMain.setClass(this, EmGroupMemberActivity.class);
    			startActivity(intentMain);
    		}
    		break;
    		
    	default:
    	{
    		// Any other id is treated as a face button. ChatContentUtil.getChatFace maps the id to
    		// a spannable at size 28, which is inserted at the cursor before the panel closes. A
    		// null result does nothing.
    		SpannableString ss = ChatContentUtil.getChatFace(view.getId(),28);
    		if(ss != null)
	    	{	    		
	    		EditText chatEdit = (EditText)findViewById(R.id.chatedit);
	    		int iCursorStart = chatEdit.getSelectionStart(); 
	    		chatEdit.getText().insert(iCursorStart, ss);
	    		CloseFaceAndOpenInput();
	    	}
    	}
    		break;	
    	}
     }
    
    /**
     * Returns from the face panel or the send-type menu to typing. It hides both panels, docks the
     * input bar at the bottom, restores the face and type buttons and hides the close button.
     */
    void CloseFaceAndOpenInput()
    {
        LogTool.out(TAG,"CloseFaceAndOpenInput()");
  		
  		Button btn = (Button)findViewById(R.id.sendbtn);
  		EditText chatEdit = (EditText)findViewById(R.id.chatedit);
  		// The colour follows the trimmed text: 0xFFffffff, opaque white, when there is text, and
  		// 0x64ffffff, white at alpha 100 of 255, when it is blank.
  		String content = chatEdit.getText().toString().trim();
  		if(content!=null && content.length()>0)
  		{
  			btn.setTextColor(0xFFffffff);
  		}
  		else
  		{
  			btn.setTextColor(0x64ffffff);
  		}
  			
  		RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
		layout.setVisibility(View.INVISIBLE);
		
		RelativeLayout  layout_type_select = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
		layout_type_select.setVisibility(View.GONE);
		
		int density = EmSystemFunction.getdensityDpi();
		int height = 74*density/240;
		RelativeLayout layoutchat = (RelativeLayout)findViewById(R.id.contactchatmenu);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, LayoutParams.MATCH_PARENT);
		layoutchat.setLayoutParams(params);
		
		ImageButton ib = (ImageButton)findViewById(R.id.faceview);
		ib.setVisibility(View.VISIBLE);
		ImageButton ib3 = (ImageButton)findViewById(R.id.send_type_options_imageButton);
		ib3.setVisibility(View.VISIBLE);
		
		ImageButton ib2 = (ImageButton)findViewById(R.id.faceviewclose);
		ib2.setVisibility(View.GONE);
		
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);            
    	// The keyboard is shown and toggled only when the window's soft input mode is not
    	// SOFT_INPUT_STATE_VISIBLE. Focus and plain text input are restored in either case.
    	if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    	{    			
			imm.showSoftInput(chatEdit,0);
			InputMethodManager m = (InputMethodManager)   
			this.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			m.toggleSoftInput(0,   InputMethodManager.HIDE_NOT_ALWAYS);
    		
    	}
    	chatEdit.requestFocus();
    	chatEdit.setInputType(InputType.TYPE_CLASS_TEXT );
    }
    
    /**
     * Back first closes an open face panel and consumes the key. Otherwise it leaves the room with
     * the same steps as the back button and still passes the key to super.onKeyDown. Home opens
     * the launcher, marks EmMainActivity as running in the background and consumes the key.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		{
    			EditText et = (EditText)findViewById(R.id.chatedit);
    			// Undoes the TYPE_NULL set when the face panel opened.
    			et.setInputType(InputType.TYPE_CLASS_TEXT );
    			RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
        		if(layout.getVisibility() == View.VISIBLE)
        		{
        			layout.setVisibility(View.INVISIBLE);
        			
        			int density = EmSystemFunction.getdensityDpi();
        			int height = 74*density/240;
        			
        			RelativeLayout layoutchat = (RelativeLayout)findViewById(R.id.contactchatmenu);
        			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, LayoutParams.MATCH_PARENT);
        			layoutchat.setLayoutParams(params);
        			
        			ListView lvchat = (ListView)findViewById(R.id.chatlist);
        			
        			ImageButton ib = (ImageButton)findViewById(R.id.faceview);
        			ib.setVisibility(View.VISIBLE);
 	
        			ImageButton ib1 = (ImageButton)findViewById(R.id.faceviewclose);
        			ib1.setVisibility(View.INVISIBLE);
	
        			return true;					
        		}
        		else
        		{
        			EmNetManager.getInstance().removeUserChat(jid,this);
        			EmNetManager.getInstance().removeMultChatInterface(jid,this);
        			EmMainActivity.setConferenceInterface(null);
        			Bundle bundle = new Bundle();
   		
        			bundle.putString("jid",jid);
        			bundle.putInt("chattype", RECORDTYPE.MULT.ordinal());

        			Message sendmsg = new Message();
        			sendmsg.setData(bundle);
        			sendmsg.what = 294;
        			EmMainActivity.uiHandler.sendMessage(sendmsg);	
        			finish();
        		}
        	}
    	}
    	
    	else if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			
			EmMainActivity.runInBackGround = true;
			return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
    
	
	/**
	 * Long-press copies a row's text. Type 7 notices, type 8 pictures from others and the type 12
	 * header return without action.
	 */
	public boolean onItemLongClick(AdapterView parent, View view, int index,long id) 
	{
		int  type;
		synchronized (this.contactchatitems) 
		{
			// The type is read under the list lock, and index addresses contactchatitems directly.
			type = (Integer)(contactchatitems.get(index).get("type"));
		}
		LogTool.out(TAG, "type = " + type);
		if(type == 7 || type == 12)
		{
			return false;
		}
		
		if(type == 8)
		{
			return false;
		}
		
		Intent intentMain = new Intent();
		Bundle bundle = new Bundle();
		String copytext;
		copytext = (String) contactchatitems.get(index).get("content");
		// Drops a name prefix by cutting two characters past " : ", so a leading space remains:
		// "Ann : hi" has offset 3 and copies " hi". Text with no " : " is copied whole.
		int offset = copytext.indexOf(" : ");
		int length = copytext.length();
		if(offset != -1)
		{
			copytext = copytext.substring(offset+2, length);	  		
		}
		// EmCopyActivity receives the text as the "copytext" extra; this method always returns
		// false.
		bundle.putString("copytext", copytext);
		intentMain.putExtras(bundle);
		intentMain.setClass(this, EmCopyActivity.class);
		startActivity(intentMain);
	  		
		return false;
	}
	
	/**
	 * Coming to the front cancels every notification of the app, marks EmMainActivity as running
	 * in the foreground and clears its notification map.
	 */
	protected void onResume() 
	{			
		super.onResume();
		MobclickAgent.onResume(this);
		String service = Context.NOTIFICATION_SERVICE;
    	NotificationManager nm = (NotificationManager)getSystemService(service);
    	nm.cancelAll();
    	
    	EmMainActivity.runInBackGround = false;
    	EmMainActivity.mapNotify.clear();
	}
	
	/**
	 * Pairs with MobclickAgent.onResume for the analytics session.
	 */
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * However the screen ends, it stops listening to the room and, if it is still the registered
	 * end notifier, to the conference end.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();
		EmNetManager.getInstance().removeUserChat(jid,this);
		EmNetManager.getInstance().removeMultChatInterface(jid,this);
		if(EmMainActivity.ConferenceInterface == this)
			EmMainActivity.setConferenceInterface(null);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}
	
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{		
	}
	
	/**
	 * Reads the field itself rather than s, trims it, and dims the send button for blank text.
	 * Non-blank text brightens the button and sets sendenable.
	 */
	public void afterTextChanged(Editable s) 
	{
		EditText et = (EditText)findViewById(R.id.chatedit);
		String content = et.getText().toString().trim();
		Button btn = (Button)findViewById(R.id.sendbtn);
		
		if(content.length()==0)
		{
			btn.setTextColor(0x64ffffff);
		}
		else
		{
			content = et.getText().toString();
			btn.setTextColor(0xFFffffff);
			sendenable = true;
		}
	}
	
    /**
     * Dispatches on the request code. Code 1 carries a login outcome in the result code. A
     * positive value shows the success dialog: 2 then refreshes the online state through
     * EmMainActivity.instance, while any other positive value copies EmNetManager's state and
     * posts 291. The values -1, -2 and -3 mark the state OFFLINE and show, in turn, the failure
     * dialog, a login-failure warning and a network-interrupt warning.
     */
    protected void onActivityResult(int requestCode, int resultode,final Intent data)
    {
    	if(requestCode == 1)
		{
			if(resultode>0)
    		{
    			AlertUtils.showNetSuccessDialog(this);
    		
    			if(resultode==2)
    			{
    				EmMainActivity.instance.updateonlinstate();
    			}
    			else
    			{
    				EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
    				
    				Message sendmsg = new Message();
    	    		sendmsg.what = 291;
    	    		EmMainActivity.uiHandler.sendMessage(sendmsg);
    			}
    			
    		}
    		else if(resultode==-1)
    		{
    			EmMainActivity.state =IndividualState.OFFLINE;
    			AlertUtils.showNetFailDialog(this);
    		}
    		else if(resultode==-2)
    		{
    			EmMainActivity.state =IndividualState.OFFLINE;
    			Bundle bundle = new Bundle();
    			bundle.putString("title", getString(R.string.loginfail));
    			bundle.putString("content", getString(R.string.loginfailreason));
    			Intent mIntent = new Intent();
    			mIntent.putExtras(bundle);
    			mIntent.setClass(this, EmWarnActivity.class);
    			startActivity(mIntent);
    		}
    		else if(resultode==-3)
			{
    			EmMainActivity.state =IndividualState.OFFLINE;
    			Bundle bundle = new Bundle();
    			bundle.putString("title", getString(R.string.netinterrupt));
    			bundle.putString("content", getString(R.string.getdatafailed));
    			Intent mIntent = new Intent();
    			mIntent.putExtras(bundle);
    			mIntent.setClass(this, EmWarnActivity.class);
    			startActivity(mIntent);
			}
		}
		// 请求打开相册
		else if(requestCode == VIEW_PHOTO_ALBUM_REQUEST_CODE)
		{
			if(resultode == RESULT_OK)
			{
		    	// The picked image goes to EmPicPreviewActivity as "imageUri", and its answer
		    	// returns under PHOTO_PREVIEW_REQUEST_CODE.
		    	Uri uri=data.getData();
		    	Intent intent = new Intent();
		    	Bundle bundle = new Bundle();
		    	bundle.putParcelable("imageUri", uri);
		    	intent.putExtras(bundle);
		    	intent.setClass(this,EmPicPreviewActivity.class); 
		    	startActivityForResult(intent,PHOTO_PREVIEW_REQUEST_CODE);
		    }	
		}
	    //请求照相	    
	    else if(requestCode ==OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE)
	    {
	    	if(resultode == RESULT_OK)
	    	{
	      	  // The camera's "data" extra is read as a Bitmap and sent as it is.
	      	  Bitmap bitmap = (Bitmap) data.getExtras().get("data");
	      	  SendPicture(bitmap);	      	  
	    	}
	    }
	    else if(requestCode==PHOTO_PREVIEW_REQUEST_CODE&&data != null)
	    {
	    	Bundle bundle = data.getExtras();
			Boolean fromPicPreView=bundle.getBoolean("fromPicPreView");
			if(fromPicPreView)
			{
				Uri bitmapURL = bundle.getParcelable("bitmap");
				ContentResolver cr = this.getContentResolver();
				Bitmap bitmap = ImageUtils.GetBitmapBySize(bitmapURL,640,cr);
				SendPicture(bitmap);
			}
			return;
	    }
    } 
    
    /**
     * Switches the open screen to another room. The orientation is set again from the setting. An
     * intent without extras, or one for the same jid, stops there and leaves the current room as
     * it is. Otherwise it unregisters the old jid, wires the views again, sets a new adapter over
     * the cleared row list, loads the new room's session row, adds a type-12 header row, replays
     * the history and replaces uiHandler.
     */
    protected void onNewIntent(Intent intent) 
    {
    	super.onNewIntent(intent);
    	
    	boolean allowOrientation = IndividualSetting.getInstance()
				.getAllowOrientation();
		if (allowOrientation) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 设置方向,进入正常状态
		} 
		else 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置方向,进入正常状态
		}
    	
    	Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			String nowjid = bundle.getString("jid");
			if(nowjid.equals(jid))
			{
				return;
			}
		}
    	else
    	{ 
    		return;
    	}
    	
		// Removal uses the old jid, before it is overwritten below; getListFromSession registers
		// the new one.
		EmNetManager.getInstance().removeUserChat(jid,this);
		EmNetManager.getInstance().removeMultChatInterface(jid,this);
		
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
		layout.setVisibility(View.INVISIBLE);

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.titlelayout);
        rl.setClickable(true);
        rl.setOnClickListener(this);
    	
        EditText et = (EditText)findViewById(R.id.chatedit);
    	
    	et.addTextChangedListener(this);
    	
    	Button btn = (Button)findViewById(R.id.sendbtn);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(this);
		btn.setTextColor(0x64ffffff);
		// Sending is disabled again until afterTextChanged sees new text.
		EmUnionChatActivity.sendenable = false;
    	
		ImageButton ib = (ImageButton)findViewById(R.id.faceview);
		ib.setOnClickListener(this);
		ib.setOnTouchListener(this);
    	
    	ImageButton ib1 = (ImageButton)findViewById(R.id.face1btn);
		ib1.setOnClickListener(this);
    	
    	ImageButton ib2 = (ImageButton)findViewById(R.id.face2btn);
		ib2.setOnClickListener(this);
    	
    	ImageButton ib3 = (ImageButton)findViewById(R.id.face3btn);
		ib3.setOnClickListener(this);
	
    	ImageButton ib4 = (ImageButton)findViewById(R.id.face4btn);
		ib4.setOnClickListener(this);
		
		ImageButton ib5 = (ImageButton)findViewById(R.id.face5btn);
		ib5.setOnClickListener(this);
		
		ImageButton ib6 = (ImageButton)findViewById(R.id.face6btn);
		ib6.setOnClickListener(this);
		
		ImageButton ib7 = (ImageButton)findViewById(R.id.face7btn);
		ib7.setOnClickListener(this);
		
		ImageButton ib8 = (ImageButton)findViewById(R.id.face8btn);
		ib8.setOnClickListener(this);
		
		ImageButton ib9 = (ImageButton)findViewById(R.id.face9btn);
		ib9.setOnClickListener(this);
		
		ImageButton ib10 = (ImageButton)findViewById(R.id.face10btn);
		ib10.setOnClickListener(this);
				
		ImageButton ib11 = (ImageButton)findViewById(R.id.face11btn);
		ib11.setOnClickListener(this);
		
		ImageButton ib12 = (ImageButton)findViewById(R.id.face12btn);
		ib12.setOnClickListener(this);
		
		ImageButton ib13 = (ImageButton)findViewById(R.id.face13btn);
		ib13.setOnClickListener(this);
		
		ImageButton ib14 = (ImageButton)findViewById(R.id.face14btn);
		ib14.setOnClickListener(this);
		
		ImageButton ib15 = (ImageButton)findViewById(R.id.face15btn);
		ib15.setOnClickListener(this);
		
		ImageButton ib16 = (ImageButton)findViewById(R.id.face16btn);
		ib16.setOnClickListener(this);
		
		ImageButton ib17 = (ImageButton)findViewById(R.id.face17btn);
		ib17.setOnClickListener(this);
		
		ImageButton ib18 = (ImageButton)findViewById(R.id.face18btn);
		ib18.setOnClickListener(this);
		
		ImageButton ib19 = (ImageButton)findViewById(R.id.faceviewclose);
		ib19.setOnClickListener(this);
		ib19.setVisibility(View.INVISIBLE);
		
		ListView lvchat = (ListView)findViewById(R.id.chatlist);
        lvchat.setOnItemLongClickListener(this);	
        // The list is cleared and given a new adapter, so rows from the old room are dropped.
        contactchatitems.clear();
        listItemchatAdapter = new ContactChatAdapter(this,contactchatitems);
        lvchat.setAdapter(listItemchatAdapter);

		unionname = null;
		if(bundle != null)
		{
	        jid = bundle.getString("jid");
		}
		// Only unionname is reset before this call. If no session row matches, chatitems, jidslist
		// and moderator still hold the old room's values.
		getListFromSession();

		// A discussion with no session row leaves jidslist null, and this throws.
		String strNum = String.format("%d%s",jidslist.size(), getString(R.string.peoplejoinnum));
		HashMap<String, Object> mapHeader = new HashMap<String, Object>();
		mapHeader.put("type", 12);
		
		mapHeader.put("beginpeople", unionname);
		mapHeader.put("numberofpeople", strNum);
		// The header row carries the builder line and the member count text as "beginpeople" and
		// "numberofpeople".
		contactchatitems.add(mapHeader);
	
		// History is replayed as in onCreate, except that these rows carry no jid and there is no
		// GUID check, so every row is type 6 or 7.
		if(chatitems != null)
		{
			for (ChatItem chatitem:chatitems) 
			{
				if(chatitem.promote != null)
				{				
					addShowTime(chatitem.c);
					HashMap<String, Object> mappromtp = new HashMap<String, Object>();
					mappromtp.put("type", 7);
					mappromtp.put("content", chatitem.promote);
					synchronized (this.contactchatitems) 
					{
						contactchatitems.add(mappromtp);
					}
				}
				else
				{
					String chatcontent = chatitem.msg;
					
					addShowTime(chatitem.c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type",6);
					if(chatitem.role==1)
					{
						map.put("content", chatitem.name + " : "+chatcontent);
						map.put("roletype", 2);
					}
					else
					{
						map.put("content", chatcontent);
						map.put("roletype", 0);
					}
					synchronized (this.contactchatitems) 
					{
						contactchatitems.add(map);
					}
				}
			}
			
			HashMap<String, Object> map = contactchatitems.get(contactchatitems.size()-1);
			map.put("last", true);
		}
		
		listItemchatAdapter.notifyDataSetChanged();
		ListView lvchat1 = (ListView)findViewById(R.id.chatlist);
		lvchat1.setSelection(contactchatitems.size()-1);

		// The count restarts from the new room's list.
		membernum = jidslist.size();
    	
		// This handler handles codes 1, 2, 3 and 5, where 5 only scrolls to the end. Any other
		// code, 4 among them, goes to super.handleMessage alone.
		uiHandler = new Handler() 
		{ 
		    @Override 
		    public void handleMessage(Message msg)
		    { 
		    	switch(msg.what)
		    	{
		    	case 1:
		    	{
			    	Bundle getbundle = msg.getData();
			    	String content = getbundle.getString("content");
					int type = getbundle.getInt("type");
					int roletype = getbundle.getInt("roletype");
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type",type);
					map.put("roletype", roletype);
					map.put("content", content);
					map.put("last", true);
					map.put("jid",getbundle.getString("jid"));
					synchronized (contactchatitems) 
					{
						if(contactchatitems.size()>1)
		 				{
						HashMap<String, Object> map1 = contactchatitems.get(contactchatitems.size()-1);
							map1.put("last", false);
		 				}
						addShowTime(Calendar.getInstance());
						contactchatitems.add(map);
					}
					
					listItemchatAdapter.notifyDataSetChanged();
					ListView lvchat = (ListView)findViewById(R.id.chatlist);
					lvchat.setSelection(contactchatitems.size()-1);
		    	}
					break;
					
		    	case 2:
	 		    	String strNum = String.format("%d%s",membernum, getString(R.string.peoplejoinnum));
	 		    	TextView tv = (TextView)findViewById(R.id.conferencetitle);
	 		    	tv.setText(getString(R.string.conference) + "("+strNum+")");
					break;

		    	case 3:
				{
		 		    	Bundle getbundle = msg.getData();
		 		    	String promote = getbundle.getString("promote");
		 				
		 				String strNum1 = String.format("%d%s",membernum, getString(R.string.peoplejoinnum));
		 				TextView tv1 = (TextView)findViewById(R.id.conferencetitle);
		 				tv1.setText(getString(R.string.conference) + "("+strNum1+")");
						addShowTime(Calendar.getInstance());
						HashMap<String, Object> mappromtp = new HashMap<String, Object>();
		 				mappromtp.put("type", 7);
		 				mappromtp.put("content", promote);
		 				mappromtp.put("last",true);
		 				
			 			synchronized (contactchatitems) 
		 				{
		 					if(contactchatitems.size() > 1)
		 					{
		 						HashMap<String, Object> map1 = contactchatitems.get(contactchatitems.size()-1);
		 						map1.put("last", false);
		 					}
		 					addShowTime(Calendar.getInstance());
		 					contactchatitems.add(mappromtp);
		 				}
		 		
		 				if(moderator!=null)
		 				{
		 					String unionname = String.format("%s : %s",getString(R.string.beginpeople),moderator.nickname);
		 					TextView tv2 = (TextView)findViewById(R.id.unionbuilder);
		 					tv2.setText(unionname);
		 				}
		 			
		 				listItemchatAdapter.notifyDataSetChanged();
		 				ListView lvchat = (ListView)findViewById(R.id.chatlist);
		 				lvchat.setSelection(contactchatitems.size()-1);
					}
		 		
					break;
					
		    	case 5:
				{
					ListView lvchat = (ListView)findViewById(R.id.chatlist);
					lvchat.setSelection(contactchatitems.size()-1);
				}
					break;
		    	}
			    	super.handleMessage(msg); 
			 }  
		}; 
	}
    
    /**
     * Looks up this room's row in the shared session list while holding its lock. Rows whose
     * "chattype" is not RECORDTYPE.MULT, or whose "jid" differs, are skipped. The first match
     * supplies chatitems, jidslist and moderator, and registers this activity with EmNetManager
     * for the room. jid must be non-null because it is the receiver of equals. With no match,
     * nothing is assigned or registered.
     */
    private void getListFromSession() 
	{
		synchronized (EmMainActivity.itemsseesion) 
		{
			for (HashMap<String, Object> mapSession : EmMainActivity.itemsseesion) 
			{
	      		RECORDTYPE chattype = (RECORDTYPE)mapSession.get("chattype");
	    		if(chattype != RECORDTYPE.MULT)
	    		{
	    			continue;
	    		}
	    		String jidsession = (String)mapSession.get("jid");
	    		if(jid.equals(jidsession)==false)
	    		{
	    			continue;
	    		}
	    		
	    		chatitems = (ArrayList<ChatItem>)mapSession.get("chatitems");
	    		jidslist = (ArrayList<UnionItem>)mapSession.get("unionjids");
	    		moderator = (UnionItem)mapSession.get("moderator");
	    		if(moderator!=null)
	    		{
	    			unionname = String.format("%s : %s",getString(R.string.beginpeople),moderator.nickname);
	    		}
	    		EmNetManager.getInstance().createMultChatInterface(jid,this);
	    		EmNetManager.getInstance().createUserChat(jid,this);
	    		break;
	    	}	
		}
	}
	
	/**
	 * Sets the orientation and content view, wires the listeners, registers as the conference-end
	 * callback and sizes the face grid. It must run before any other findViewById in onCreate.
	 */
	private void initView() 
	{
		IndividualSetting setting = IndividualSetting.getInstance();
		// When getInstance() returns null, getInstance(this) supplies the setting.
		if (setting == null) {
			setting = IndividualSetting.getInstance(this);
		}
		boolean allowOrientation = setting.getAllowOrientation();
		if (allowOrientation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // 设置方向,进入正常状态
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置方向,进入正常状态
		}
		
		setContentView(R.layout.unionchat); 

		sendImage = (ImageView) findViewById(R.id.send_type_options_imageButton);
		sendImage.setOnClickListener(this);
		camerabtn = (ImageButton)findViewById(R.id.camerabtn);
		camerabtn.setOnClickListener(this);
		picbtn = (ImageButton)findViewById(R.id.picbtn);	
		picbtn.setOnClickListener(this);
		faceviewclose = (ImageView)findViewById(R.id.faceviewclose);
		faceviewclose.setOnClickListener(this);
		
		// Cleared again on leaving by the back button or key, and in onDestroy when this instance
		// is still the one registered.
		EmMainActivity.setConferenceInterface(this);
    	
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.contactfacemenu);
		layout.setVisibility(View.INVISIBLE);
		RelativeLayout layout1 = (RelativeLayout)findViewById(R.id.back_btn);
		layout1.setOnClickListener(this);
		layout1.setOnTouchListener(this);
		
		RelativeLayout rlt = (RelativeLayout)findViewById(R.id.titlelayout);
	    rlt.setClickable(true);
	    rlt.setOnClickListener(this);
	    
		
    	EditText et = (EditText)findViewById(R.id.chatedit);
    	et.addTextChangedListener(this);
    	
    	Button btn = (Button)findViewById(R.id.sendbtn);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(this);
		btn.setTextColor(0x64ffffff);
		EmUnionChatActivity.sendenable = false;
		ImageButton ib = (ImageButton)findViewById(R.id.faceview);
		ib.setOnClickListener(this);
		ib.setOnTouchListener(this);
	    
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// getMetrics fills dm from the default display before the grid is sized.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenWidth = dm.widthPixels; 
		int screenHeight = dm.heightPixels;
	
	
		int width;
		// All face cells share one height, 80*dpi/240 px with integer division: 106 at 320 dpi and
		// 80 at 240.
		int height = 80*EmSystemFunction.getdensityDpi()/240;
		// Portrait or square: six cells across, with 18 faces in three rows (1-6, 7-12, 13-18).
		// Each row's first cell sits below the previous row's first cell, and the rest sit to the
		// right of their neighbour, aligned to the row's top. Example: 720 px wide gives 120 px
		// cells.
		if(screenHeight >= screenWidth)
		{
			width = screenWidth/6;
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.face1btnRL);
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		    rl.setLayoutParams(params);
		    
		    RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.face2btnRL);
		    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width,height);
		    params1.addRule(RelativeLayout.RIGHT_OF,R.id.face1btnRL);
		    rl1.setLayoutParams(params1);
		    
		    RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.face3btnRL);
		    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width,height);
		    params2.addRule(RelativeLayout.RIGHT_OF,R.id.face2btnRL);
		    rl2.setLayoutParams(params2);
		    
		    RelativeLayout rl3 = (RelativeLayout)findViewById(R.id.face4btnRL);
		    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width,height);
		    params3.addRule(RelativeLayout.RIGHT_OF,R.id.face3btnRL);
		    rl3.setLayoutParams(params3);
		    
		    RelativeLayout rl4 = (RelativeLayout)findViewById(R.id.face5btnRL);
		    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width,height);
		    params4.addRule(RelativeLayout.RIGHT_OF,R.id.face4btnRL);
		    rl4.setLayoutParams(params4);
		    
		    RelativeLayout rl5 = (RelativeLayout)findViewById(R.id.face6btnRL);
		    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width,height);
		    params5.addRule(RelativeLayout.RIGHT_OF,R.id.face5btnRL);
		    rl5.setLayoutParams(params5);
		    
		    RelativeLayout rl6 = (RelativeLayout)findViewById(R.id.face7btnRL);
		    RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width,height);
		    params6.addRule(RelativeLayout.BELOW,R.id.face1btnRL);
		    rl6.setLayoutParams(params6);
		    
		    RelativeLayout rl7 = (RelativeLayout)findViewById(R.id.face8btnRL);
		    RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(width,height);
		    params7.addRule(RelativeLayout.RIGHT_OF,R.id.face7btnRL);
		    params7.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
		    rl7.setLayoutParams(params7);
		    
		    RelativeLayout rl8 = (RelativeLayout)findViewById(R.id.face9btnRL);
		    RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(width,height);
		    params8.addRule(RelativeLayout.RIGHT_OF,R.id.face8btnRL);
		    params8.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
		    rl8.setLayoutParams(params8);
		    
		    RelativeLayout rl9 = (RelativeLayout)findViewById(R.id.face10btnRL);
		    RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(width,height);
		    params9.addRule(RelativeLayout.RIGHT_OF,R.id.face9btnRL);
		    params9.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
		    rl9.setLayoutParams(params9);
		    
		    RelativeLayout rl10 = (RelativeLayout)findViewById(R.id.face11btnRL);
		    RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(width,height);
		    params10.addRule(RelativeLayout.RIGHT_OF,R.id.face10btnRL);
		    params10.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
		    rl10.setLayoutParams(params10);
		    
		    RelativeLayout rl11 = (RelativeLayout)findViewById(R.id.face12btnRL);
		    RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(width,height);
		    params11.addRule(RelativeLayout.RIGHT_OF,R.id.face11btnRL);
		    params11.addRule(RelativeLayout.ALIGN_TOP,R.id.face7btnRL);
		    rl11.setLayoutParams(params11);
		    
		    RelativeLayout rl12 = (RelativeLayout)findViewById(R.id.face13btnRL);
		    RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(width,height);
		    params12.addRule(RelativeLayout.BELOW,R.id.face7btnRL);
		    rl12.setLayoutParams(params12);
		    
		    RelativeLayout rl13 = (RelativeLayout)findViewById(R.id.face14btnRL);
		    RelativeLayout.LayoutParams params13 = new RelativeLayout.LayoutParams(width,height);
		    params13.addRule(RelativeLayout.RIGHT_OF,R.id.face13btnRL);
		    params13.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
		    rl13.setLayoutParams(params13);
		    
		    RelativeLayout rl14 = (RelativeLayout)findViewById(R.id.face15btnRL);
		    RelativeLayout.LayoutParams params14 = new RelativeLayout.LayoutParams(width,height);
		    params14.addRule(RelativeLayout.RIGHT_OF,R.id.face14btnRL);
		    params14.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
		    rl14.setLayoutParams(params14);
		    
		    RelativeLayout rl15 = (RelativeLayout)findViewById(R.id.face16btnRL);
		    RelativeLayout.LayoutParams params15 = new RelativeLayout.LayoutParams(width,height);
		    params15.addRule(RelativeLayout.RIGHT_OF,R.id.face15btnRL);
		    params15.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
		    rl15.setLayoutParams(params15);
		    
		    RelativeLayout rl16 = (RelativeLayout)findViewById(R.id.face17btnRL);
		    RelativeLayout.LayoutParams params16 = new RelativeLayout.LayoutParams(width,height);
		    params16.addRule(RelativeLayout.RIGHT_OF,R.id.face16btnRL);
		    params16.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
		    rl16.setLayoutParams(params16);
		    
		    RelativeLayout rl17 = (RelativeLayout)findViewById(R.id.face18btnRL);
		    RelativeLayout.LayoutParams params17 = new RelativeLayout.LayoutParams(width,height);
		    params17.addRule(RelativeLayout.RIGHT_OF,R.id.face17btnRL);
		    params17.addRule(RelativeLayout.ALIGN_TOP,R.id.face13btnRL);
		    rl17.setLayoutParams(params17);
		}
		
		// Landscape: nine cells across in two rows (1-9, 10-18). Example: 1280 px wide gives 142
		// px cells. Together with the test above, exactly one layout applies to every screen size.
		if(screenWidth > screenHeight)
		{
			width = screenWidth/9;
			
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.face1btnRL);
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		    rl.setLayoutParams(params);
		    
		    RelativeLayout rl1 = (RelativeLayout)findViewById(R.id.face2btnRL);
		    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width,height);
		    params1.addRule(RelativeLayout.RIGHT_OF,R.id.face1btnRL);
		    rl1.setLayoutParams(params1);
		    
		    RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.face3btnRL);
		    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width,height);
		    params2.addRule(RelativeLayout.RIGHT_OF,R.id.face2btnRL);
		    rl2.setLayoutParams(params2);
		    
		    RelativeLayout rl3 = (RelativeLayout)findViewById(R.id.face4btnRL);
		    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width,height);
		    params3.addRule(RelativeLayout.RIGHT_OF,R.id.face3btnRL);
		    rl3.setLayoutParams(params3);
		    
		    RelativeLayout rl4 = (RelativeLayout)findViewById(R.id.face5btnRL);
		    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width,height);
		    params4.addRule(RelativeLayout.RIGHT_OF,R.id.face4btnRL);
		    rl4.setLayoutParams(params4);
		    
		    RelativeLayout rl5 = (RelativeLayout)findViewById(R.id.face6btnRL);
		    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width,height);
		    params5.addRule(RelativeLayout.RIGHT_OF,R.id.face5btnRL);
		    rl5.setLayoutParams(params5);
		    
		    RelativeLayout rl6 = (RelativeLayout)findViewById(R.id.face7btnRL);
		    RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width,height);
		    params6.addRule(RelativeLayout.RIGHT_OF,R.id.face6btnRL);
		    rl6.setLayoutParams(params6);
		    
		    RelativeLayout rl7 = (RelativeLayout)findViewById(R.id.face8btnRL);
		    RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(width,height);
		    params7.addRule(RelativeLayout.RIGHT_OF,R.id.face7btnRL);
		    rl7.setLayoutParams(params7);
		    
		    RelativeLayout rl8 = (RelativeLayout)findViewById(R.id.face9btnRL);
		    RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(width,height);
		    params8.addRule(RelativeLayout.RIGHT_OF,R.id.face8btnRL);
		    rl8.setLayoutParams(params8);
		    
		    RelativeLayout rl9 = (RelativeLayout)findViewById(R.id.face10btnRL);
		    RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(width,height);
		    params9.addRule(RelativeLayout.BELOW, R.id.face1btnRL);
		    rl9.setLayoutParams(params9);
		    
		    RelativeLayout rl10 = (RelativeLayout)findViewById(R.id.face11btnRL);
		    RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(width,height);
		    params10.addRule(RelativeLayout.RIGHT_OF,R.id.face10btnRL);
		    params10.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl10.setLayoutParams(params10);
		    
		    RelativeLayout rl11 = (RelativeLayout)findViewById(R.id.face12btnRL);
		    RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(width,height);
		    params11.addRule(RelativeLayout.RIGHT_OF,R.id.face11btnRL);
		    params11.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl11.setLayoutParams(params11);
		    
		    RelativeLayout rl12 = (RelativeLayout)findViewById(R.id.face13btnRL);
		    RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(width,height);
		    params12.addRule(RelativeLayout.RIGHT_OF,R.id.face12btnRL);
		    params12.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl12.setLayoutParams(params12);
		    
		    RelativeLayout rl13 = (RelativeLayout)findViewById(R.id.face14btnRL);
		    RelativeLayout.LayoutParams params13 = new RelativeLayout.LayoutParams(width,height);
		    params13.addRule(RelativeLayout.RIGHT_OF,R.id.face13btnRL);
		    params13.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl13.setLayoutParams(params13);
		    
		    RelativeLayout rl14 = (RelativeLayout)findViewById(R.id.face15btnRL);
		    RelativeLayout.LayoutParams params14 = new RelativeLayout.LayoutParams(width,height);
		    params14.addRule(RelativeLayout.RIGHT_OF,R.id.face14btnRL);
		    params14.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl14.setLayoutParams(params14);
		    
		    RelativeLayout rl15 = (RelativeLayout)findViewById(R.id.face16btnRL);
		    RelativeLayout.LayoutParams params15 = new RelativeLayout.LayoutParams(width,height);
		    params15.addRule(RelativeLayout.RIGHT_OF,R.id.face15btnRL);
		    params15.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl15.setLayoutParams(params15);
		    
		    RelativeLayout rl16 = (RelativeLayout)findViewById(R.id.face17btnRL);
		    RelativeLayout.LayoutParams params16 = new RelativeLayout.LayoutParams(width,height);
		    params16.addRule(RelativeLayout.RIGHT_OF,R.id.face16btnRL);
		    params16.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl16.setLayoutParams(params16);
		    
		    RelativeLayout rl17 = (RelativeLayout)findViewById(R.id.face18btnRL);
		    RelativeLayout.LayoutParams params17 = new RelativeLayout.LayoutParams(width,height);
		    params17.addRule(RelativeLayout.RIGHT_OF,R.id.face17btnRL);
		    params17.addRule(RelativeLayout.ALIGN_TOP, R.id.face10btnRL);
		    rl17.setLayoutParams(params17);
		}
			
		ImageButton ib1 = (ImageButton)findViewById(R.id.face1btn);
		ib1.setOnClickListener(this);
	    	
	    ImageButton ib2 = (ImageButton)findViewById(R.id.face2btn);
		ib2.setOnClickListener(this);
	    	
	    ImageButton ib3 = (ImageButton)findViewById(R.id.face3btn);
		ib3.setOnClickListener(this);
		
	    ImageButton ib4 = (ImageButton)findViewById(R.id.face4btn);
		ib4.setOnClickListener(this);
			
		ImageButton ib5 = (ImageButton)findViewById(R.id.face5btn);
		ib5.setOnClickListener(this);
			
		ImageButton ib6 = (ImageButton)findViewById(R.id.face6btn);
		ib6.setOnClickListener(this);
			
		ImageButton ib7 = (ImageButton)findViewById(R.id.face7btn);
		ib7.setOnClickListener(this);
			
		ImageButton ib8 = (ImageButton)findViewById(R.id.face8btn);
		ib8.setOnClickListener(this);
			
		ImageButton ib9 = (ImageButton)findViewById(R.id.face9btn);
		ib9.setOnClickListener(this);
			
		ImageButton ib10 = (ImageButton)findViewById(R.id.face10btn);
		ib10.setOnClickListener(this);
					
		ImageButton ib11 = (ImageButton)findViewById(R.id.face11btn);
		ib11.setOnClickListener(this);
			
		ImageButton ib12 = (ImageButton)findViewById(R.id.face12btn);
		ib12.setOnClickListener(this);
			
		ImageButton ib13 = (ImageButton)findViewById(R.id.face13btn);
		ib13.setOnClickListener(this);
			
		ImageButton ib14 = (ImageButton)findViewById(R.id.face14btn);
		ib14.setOnClickListener(this);
			
		ImageButton ib15 = (ImageButton)findViewById(R.id.face15btn);
		ib15.setOnClickListener(this);
			
		ImageButton ib16 = (ImageButton)findViewById(R.id.face16btn);
		ib16.setOnClickListener(this);
			
		ImageButton ib17 = (ImageButton)findViewById(R.id.face17btn);
		ib17.setOnClickListener(this);
			
		ImageButton ib18 = (ImageButton)findViewById(R.id.face18btn);
		ib18.setOnClickListener(this);
		
		// The close button starts GONE and is shown by the face panel or the send-type menu.
		ImageButton ib19 = (ImageButton)findViewById(R.id.faceviewclose);
		ib19.setOnClickListener(this);
		ib19.setOnTouchListener(this);
		ib19.setVisibility(View.GONE);
		
		ImageButton ib20 = (ImageButton)findViewById(R.id.unionmemberbtn);
		ib20.setOnClickListener(this);
		ib20.setOnTouchListener(this);
	}
	/**
	 * Only picture rows (types 8 and 9) react. EmShowPicActivity gets the row's content, the local
	 * part of the row's jid as uploader, the local part of the user's jid as downloader, and "jid"
	 * built from the downloader by turning '#' into '@'. Example: the downloader "a#b" gives the
	 * jid "a@b".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == lvchat)
		{
			synchronized (this.contactchatitems) 
			{
				if(contactchatitems != null && contactchatitems.size() > 0)
				
				{
					HashMap<String, Object> chatItem = contactchatitems.get(position);
					
					if(chatItem != null)
					{
						int type = (Integer)chatItem.get("type");
						String content = (String) chatItem.get("content");
				
						if(type == 8 || type == 9)
						{
							Intent intent = new Intent();
							intent.setClass(this, EmShowPicActivity.class);
							String upLoader = ObtianJID((String) chatItem.get("jid")); 				
							String downLoader = ObtianJID(EmNetManager.getInstance().getUserJid());
							Bundle bundle = new Bundle();
							bundle.putString("content", content);
							bundle.putString("uploader", upLoader);
							bundle.putString("downloader", downLoader);
							bundle.putString("jid", downLoader.replace("#", "@"));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the text before the first '@': "42@host" gives "42", a string with no '@' comes back
	 * whole, and an empty string gives null. "@" alone also gives null, because split drops the
	 * trailing empty strings and returns an empty array.
	 */
	private String ObtianJID(String fullJID) 
	{
		if(fullJID.length()>0)
		{
			String[] strs = fullJID.split("@");
			
			return strs.length>0? strs[0]:null;
		}
		return null;
	}

	
	@Override
	public void onCancelled(int requestCode) {
	}
	/**
	 * The dialog's positive button asks EmMainActivity to reconnect; cancel and negative do
	 * nothing.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {	
		EmMainActivity.reConnect();
	}
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
	ImageView sendImage;
	/**
	 * Root folder for saved pictures; SendPicture writes under <root>/<user>/images/.
	 */
	private static final String PATH_IMAGE_SD = "/mnt/sdcard/.263EM";
	/**
	 * Request codes for startActivityForResult. They differ from each other and from code 1, so
	 * onActivityResult can tell them apart.
	 */
	private static final int VIEW_PHOTO_ALBUM_REQUEST_CODE = 6;
	private static final int PHOTO_PREVIEW_REQUEST_CODE = 8; 
	private static final int OBTAIN_PHOTO_FROM_CAMERA_REQUEST_CODE = 10;
	ImageView camerabtn;
	ImageView faceviewclose;
	ImageView picbtn;
	EmContactChatView chatview;
	
	/**
	 * Opens the send-type menu. It disables the field, sets the send button colour as
	 * CloseFaceAndOpenInput does, shows the menu and docks the input bar above it. It also hides
	 * the face and type buttons and shows faceviewclose, whose click leads back through
	 * CloseFaceAndOpenInput. The keyboard is hidden last.
	 */
	void OpenTypeSelect()
	{
		LogTool.out(TAG, "OpenTypeSelect()");
  		
  		Button btn = (Button)findViewById(R.id.sendbtn);
  		EditText chatEdit = (EditText)findViewById(R.id.chatedit);
  		chatEdit.setEnabled(false);
  		String content = chatEdit.getText().toString().trim();
  		if(content!=null && content.length()>0)
  		{
  			btn.setTextColor(0xFFffffff);
  		}
  		else
  		{
  			btn.setTextColor(0x64ffffff);
  		}
  			
		RelativeLayout  layout_type_select = (RelativeLayout) findViewById(R.id.sendtypeselectmenu);
		layout_type_select.setVisibility(View.VISIBLE);
		
		int density = EmSystemFunction.getdensityDpi();
		int height = 74*density/240;
		RelativeLayout layoutchat = (RelativeLayout)findViewById(R.id.contactchatmenu);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ABOVE, R.id.sendtypeselectmenu);
		layoutchat.setLayoutParams(params);
		
		ImageButton ib = (ImageButton)findViewById(R.id.faceview);
		ib.setVisibility(View.GONE);
		
		ImageButton ib2 = (ImageButton)findViewById(R.id.faceviewclose);
		ib2.setVisibility(View.VISIBLE);
		
		ImageButton ib3 = (ImageButton)findViewById(R.id.send_type_options_imageButton);
		ib3.setVisibility(View.GONE);
		
		chatEdit.setFocusable(true);
		chatEdit.setFocusableInTouchMode(true);
		chatEdit.requestFocus();
		
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatEdit.getWindowToken(), 0);   
	}
	
	/**
	 * Sends one picture to the room. It returns 0 on success, -1 with no network or no bitmap, and
	 * -2 when the JPEG is 1 MiB or more. The room receives only a fresh UUID as message text, and
	 * the encoded image is uploaded under that UUID. The local row and the session list get the
	 * same UUID, and a thumbnail is stored beside the full image.
	 */
	private int SendPicture(Bitmap bitmap)
	{
		// With no network, the failure toast is posted through code 4 before any other work.
		if(!NetUtils.enableNetwork(getApplicationContext()))
		{
			Message sendmsg = new Message();
		    sendmsg.what = 4;
		    uiHandler.sendMessage(sendmsg);
		    return -1;
		}
		
		if(bitmap==null)
			return -1;
		
		int bitmapheight = bitmap.getHeight();
		int bitmapwidth = bitmap.getWidth();
		
    	EmNetManager emNetManager = EmNetManager.getInstance();
		
    	UUID uuid = UUID.randomUUID();
		// uploader is the local part of the user's jid, and userId then swaps '#' for '@' to name
		// the folder. Example: "a#b@host" gives the uploader "a#b" and the folder "a@b".
		String uploader = ObtianJID(EmNetManager.getInstance().getUserJid());
		String userId = uploader;
		
		int pos = userId.indexOf("@");
		if (pos > 0) {
			userId = userId.substring(0, pos);
		}
		userId = userId.replace("#", "@");
		String picSavePath = PATH_IMAGE_SD + "/" + userId + "/images/";
		// The full image is saved as <uuid>#0.jpg before the size test, so the file stays even
		// when -2 is returned.
		String fileName = uuid.toString() + "#0" + ".jpg";
		if(bitmap!=null) {
			ImageUtils.saveBitmap(picSavePath, fileName, bitmap);
		}
		
    	ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        // The JPEG is written at quality 80. A result of 1024*1024 = 1048576 bytes or more returns
        // -2 before anything is sent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] sourceBytes = baos.toByteArray();
        
        if(sourceBytes.length >= 1024*1024)
        {
        	return -2;
        }
        
        // emNetManager.encode turns the JPEG bytes into the upload body. The two results of
        // ontainMd5AndCode go to uploadPic with index 1 before index 0.
        byte[] encodedBytes = emNetManager.encode(sourceBytes, "jpeg");
        String[] Md5AndCode = EmNetManager.ontainMd5AndCode(encodedBytes);
	    
        String uploadURl = "http://pic.chatservice.example/fileupload/uploadpic.do";

        // The UUID text goes to the room before the upload starts.
        emNetManager.sendMessageToMult(jid, uuid.toString(), this);
        EmNetManager.uploadPic(uploadURl, uuid.toString(), uploader, 1, 
        		Md5AndCode[1], Md5AndCode[0], encodedBytes);
        
		// Thumbnail size caps the longer side at 196 px and keeps the ratio, using integer
		// division. 640x480 gives 196x147, 300x800 gives 73x196, and 150x100 is left as it is.
		int scaledheight = bitmap.getHeight();
        int scaledwidth = bitmap.getWidth();
		if(bitmapwidth >= bitmapheight && bitmapwidth > 196)
		{
			 scaledwidth = 196;
			 scaledheight = scaledwidth*bitmapheight/bitmapwidth;
		}
		else if(bitmapwidth < bitmapheight && bitmapheight > 196)
		{
			 scaledheight = 196;
			 scaledwidth = scaledheight*bitmapwidth/bitmapheight;
		}
		
    	Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledwidth, scaledheight, false);
        
    	// The local row is type 9 with the own role, the UUID as content and the user's jid, which
    	// onItemClick uses to open the picture.
    	Message msg = new Message();
		msg.what = 1;
				
		Bundle bundle = new Bundle();
		bundle.putInt("roletype",0/*me*/);
		bundle.putInt("type", 9);
		bundle.putString("content", uuid.toString());
		bundle.putString("jid", EmNetManager.getInstance().getUserJid());
		bundle.putParcelable("sentBitmap", scaledBitmap);
		msg.setData(bundle);
		
		uiHandler.sendMessage(msg);

		// Records the UUID in EmMainActivity's session list and clears the input field.
		addToSessionList( 0,uuid.toString(),jid);
		
		// The thumbnail is saved as <uuid>#1.jpg in the same folder.
		fileName = uuid.toString() + "#1" + ".jpg";
		if(scaledBitmap!=null) {
			ImageUtils.saveBitmap(picSavePath, fileName, scaledBitmap);
		}
		return 0;
	}

	/**
	 * Posts code 296 to EmMainActivity.uiHandler with the jid, the content, type 9 and
	 * contentType, then empties the input field. The jid parameter hides the field of the same
	 * name.
	 */
	public  void addToSessionList(int contentType,String content,String jid)
	{
		Bundle bundle = new Bundle();
		
		bundle.putString("jid",jid);
		bundle.putString("content",content);
		bundle.putInt("type", 9);
		bundle.putInt("contentType", contentType);
		Message sendmsg = new Message();
		sendmsg.setData(bundle);
		sendmsg.what = 296;
		EmMainActivity.uiHandler.sendMessage(sendmsg);
		
		LatestRecord latest = new LatestRecord();
		latest.type = RECORDTYPE.MULT;
		latest.id = jid;
		
		EditText et = (EditText)findViewById(R.id.chatedit);
		et.setText("");
	}
	
}
