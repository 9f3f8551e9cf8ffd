/*
 * Lets the user build a phone-conference member list by picking from the organization tree,
 * friends or phone contacts, with a search box across roster people, phone contacts and loaded
 * departments. The selection lives in public static maps that onCreate resets through init.
 * loadChildNodesForConferenceAsyn walks a department subtree on a worker thread and hands every
 * person with a valid mobile number to ConferenceUtils.setPerson2Map. Afterwards
 * loadConferenceSize refreshes the Next button count and warns above 200. Pressing Next copies
 * members with valid, not-yet-present numbers into conferencePersonHasChecked on another thread,
 * then sets result 2 and finishes.
 */
package com.pelvevik.mobile.comference;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactItemActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.DBDepartment;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.comference.adapter.EmContactAdapter;
import com.pelvevik.mobile.comference.adapter.EmFriendAdapter;
import com.pelvevik.mobile.comference.adapter.EmPhoneContactAdapter;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.AsynCallBack;
import com.pelvevik.mobile.util.DepartmentNameComparator;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MyToast;
import com.pelvevik.mobile.util.NameComparator;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.widget.CustomDialog;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.SideBarFriend;
import com.pelvevik.mobile.widget.SideBarMobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The activity is itself the listener for clicks, tab changes, list item clicks, search-box focus
 * changes and search-box text edits, so each handler below switches on the id of the view that
 * fired.
 */
public class EmConferenceChooseUI extends Activity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, TextWatcher{
	
	static final String TAG = EmConferenceChooseUI.class.getSimpleName();
	/**
	 * Set in init and cleared in onDestroy. The static loadConferenceSize uses it as the context
	 * for the over-limit dialog, so that dialog is only built while an instance exists.
	 */
	static EmConferenceChooseUI instance ;
	private RadioGroup radioGroup;
	/**
	 * Tracks which tab is shown. onKeyDown walks the breadcrumb back only while this is
	 * DEPARTMENT; other tabs fall through to default key handling.
	 */
	private EmMainActivity.PAGEMODE ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
	private RelativeLayout m_contactsearch;
    private FrameLayout m_frame;
    private EditText et;
    /**
     * Static so the static callback `call` can show and dismiss it from posted runnables.
     * initDialog recreates it on every onCreate, so it always belongs to the latest instance.
     */
    static ProgressDialog progressDialog;
    /**
     * Shown while checkMobiles runs after Next is pressed, and cancelled in
     * nextCallBack.onPostExecute.
     */
    static ProgressDialog check4ConferenceDialog;
    /**
     * Static so loadConferenceSize can write the member count into its child text view. That
     * method checks it for null before use.
     */
    static View next;
    /**
     * Created lazily by loadChildNodesForConference with the application context, because that
     * method is static and may run before any instance field exists.
     */
    static EmGroupMemberDao dao;
    static ListView lvFriend = null;
	
    /**
     * Selected conference people keyed by string. init makes it a LinkedHashMap, so checkMobiles
     * visits members in insertion order. Its size drives the Next label and the 200-person limit.
     */
    public static HashMap<String, ConferencePerson> conferencePersonMember;
    /**
     * Department id as a string mapped to the department name. loadChildNodesForConference adds
     * entries when tag is true and removes them when tag is false.
     */
    public static HashMap<String, String> conferenceDepartmentMember;
    public static HashMap<String, String> conferenceNotAllDepartmentMember;
    /**
     * Output of checkMobiles: members whose numbers passed the mobile check and are not already in
     * EmConferenceMainUI.list. It is reset only in init.
     */
    public static List<ConferencePerson> conferencePersonHasChecked;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. init resets the static selection before anything reads it. initView
		// must run before setListener and initData, because they use radioGroup, next, m_frame and
		// m_contactsearch. loadConferenceSize runs last so the button starts as "下一步 (0)".
		super.onCreate(savedInstanceState);
		init();
		setContentView(R.layout.conference_choose_layout);
		initDialog();
		initView();
		setListener();
		initData();
		loadConferenceSize();
	}
	
	private void init(){
		// Fresh containers on every onCreate mean a reopened chooser starts with an empty
		// selection, even though the fields are static.
		conferencePersonMember = new LinkedHashMap<String, ConferencePerson>();
		conferenceDepartmentMember = new HashMap<String, String>();
		conferenceNotAllDepartmentMember = new HashMap<String, String>();
		conferencePersonHasChecked = new ArrayList<ConferencePerson>();
		instance = this;
	}
	
	private void initDialog(){
		// Spinner dialog shown by `call` during a recursive department load.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("加载会议成员");
		progressDialog.setMessage("加载中...");
		
		check4ConferenceDialog = new ProgressDialog(this);
		check4ConferenceDialog.setProgress(0);
		check4ConferenceDialog.setTitle("检查电话号码");
		check4ConferenceDialog.setMessage("请稍候...");
	}
	
	private void initView(){
		// For personal accounts the organization tab is hidden and friends is pre-checked.
		// setListener has not attached the change listener yet, so this setChecked does not run
		// onCheckedChanged; initData calls showFriends directly instead.
		radioGroup = (RadioGroup) findViewById(R.id.rg_contact);
		//如果是个人账号，则去掉组织架构tab
		if (EmMainActivity.isPersonalAccount) {
		    findViewById(R.id.rb_org).setVisibility(View.GONE);
		    ((RadioButton) findViewById(R.id.rb_friend)).setChecked(true);
		}
		
		m_contactsearch = (RelativeLayout)findViewById(R.id.contactsearch);
        m_frame = (FrameLayout) findViewById(R.id.frameLayout);
        et = (EditText)findViewById(R.id.editsearch);
        // The search box reports to onFocusChange and onTextChanged, which together swap the hint,
        // the keyboard and the tab and search layers.
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(this);
        
        next = findViewById(R.id.next);
	}
	
	private void setListener(){
		radioGroup.setOnCheckedChangeListener(this);
		// Clearing the text here goes through onTextChanged's empty branch, which restores the
		// hint and hides this button again.
		ImageButton ib = (ImageButton) findViewById(R.id.deletesearch);
		ib.setOnClickListener(this);
		next.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}
	
    EmContactAdapter listItemallAdapter;
	EmFriendAdapter emFriendAdapter;
	EmPhoneContactAdapter listItemPhoneAdapter;
	EmContactAdapter listItemsearchAdapter;
	private void initData(){
	    ListView lv = (ListView) findViewById(R.id.listall);
        // The adapter reads the items list in place, so setCurrentNode only needs to refill items
        // and call notifyDataSetChanged.
        listItemallAdapter = new EmContactAdapter(EmConferenceChooseUI.this, items, lv);
        lv.setAdapter(listItemallAdapter);
        lv.setOnItemClickListener(this);
        
        //好友
        ListView lvFriend = (ListView) findViewById(R.id.lv_friend);
        LinearLayout emptyFriend = (LinearLayout) findViewById(R.id.ll_friend_empty);
        lvFriend.setEmptyView(emptyFriend);
        // Adapter over EmMainActivity.personInfoMap. onItemClick indexes that same list by row
        // position for the lv_friend list.
        emFriendAdapter = new EmFriendAdapter(EmConferenceChooseUI.this, EmMainActivity.personInfoMap);
        lvFriend.setAdapter(emFriendAdapter);
        lvFriend.setOnItemClickListener(this);
        
    	lvMobile = (ListView) findViewById(R.id.lv_mobile);
		sbMobile = (SideBarMobile)findViewById(R.id.sb_mobile);
		LinearLayout llMobileEmpty = (LinearLayout) findViewById(R.id.ll_mobile_empty);
		lvMobile.setEmptyView(llMobileEmpty);
		lvMobile.setOnItemClickListener(this);
		// The adapter wraps EmMainActivity.itemcontact, and onItemClick reads contact id and name
		// from that list by position, so row order must match the list.
		listItemPhoneAdapter = new EmPhoneContactAdapter(EmConferenceChooseUI.this, EmMainActivity.itemcontact);
		lvMobile.setAdapter(listItemPhoneAdapter);
		sbMobile.setListView(lvMobile);
		// This replaces the listener set a few lines earlier with the same activity, so only one
		// listener is active.
		lvMobile.setOnItemClickListener(this);

        ListView lvsearch = (ListView) findViewById(R.id.listsearch);
        TextView tv = (TextView) findViewById(R.id.nonesearch);
        lvsearch.setEmptyView(tv);
        // Search results live in itemssearch, which beginSearch, beginSearchMobile and
        // beginSearchTraverse fill and cap at 50 rows.
        listItemsearchAdapter = new EmContactAdapter(EmConferenceChooseUI.this, itemssearch, lvsearch);
        lvsearch.setAdapter(listItemsearchAdapter);
        lvsearch.setOnItemClickListener(this);
       
        //好友快速定位
		sbFriend = (SideBarFriend)findViewById(R.id.sb_friend);
		//dialog视图
		tvFriendDialog = (TextView)LayoutInflater.from(this).inflate(R.layout.list_friend_position, null);
		tvFriendDialog.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The overlay is non-focusable and non-touchable, so it never takes key input or touches
		// away from the list beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,// 透明窗口，不可点击
				PixelFormat.TRANSLUCENT);//透明背景
		mWindowManager.addView(tvFriendDialog, lp);
		sbFriend.setTextView(tvFriendDialog);
		
		//手机联系人快速定位
        lvMobile  = (ListView) findViewById(R.id.lv_mobile);
		sbMobile = (SideBarMobile) findViewById(R.id.sb_mobile);
		//dialog视图
		tvMobileDialog = (TextView)LayoutInflater.from(this).inflate(R.layout.list_friend_position, null);
		tvMobileDialog.setVisibility(View.INVISIBLE);
		// The layout params are reused for the second overlay, which onDestroy also removes.
		mWindowManager.addView(tvMobileDialog, lp);
		sbMobile.setTextView(tvMobileDialog);
		
		//如果是个人用户，则初次显示的是【好友】
		if (EmMainActivity.isPersonalAccount) {
			showFriends();
        } else {
        	//初始化页面为组织架构
            loadChildNodes(EmMainActivity.maintree);
            setCurrentNode(EmMainActivity.maintree);
        }
	}
	
	/**
	 * Switches to the friends tab: child 1 of the frame becomes visible and children 0, 2 and 3
	 * are hidden. The soft keyboard is kept closed for this tab.
	 */
	private void showFriends(){
		ipage = EmMainActivity.PAGEMODE.FRIENDGROUP;
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        m_contactsearch.setVisibility(View.INVISIBLE);
        ListView lv = (ListView)findViewById(R.id.listall);
        lv.setVisibility(View.INVISIBLE);
        m_frame.getChildAt(0).setVisibility(View.INVISIBLE);
        m_frame.getChildAt(1).setVisibility(View.VISIBLE);
        m_frame.getChildAt(2).setVisibility(View.INVISIBLE);
        m_frame.getChildAt(3).setVisibility(View.INVISIBLE);
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
        rl.setVisibility(View.VISIBLE);
        emFriendAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	    int id = v.getId();
	    switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.deletesearch:
			EditText et = (EditText) findViewById(R.id.editsearch);
			et.setText("");
			break;
		case R.id.next:
			//限制200人
			if (conferencePersonMember.size() >200) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.conference_exceed), Toast.LENGTH_SHORT).show();
			} else {
				checkMobilesAsyn();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * checkMobilesAsyn calls these methods from its worker thread. Each one posts to mHandler, so
	 * dialog and button changes run on that handler's looper thread instead of the worker.
	 */
	public AsynCallBack nextCallBack = new AsynCallBack() {
		@Override
		public void onPreExecute(String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LogTool.out(TAG, "show");
					check4ConferenceDialog.show();
					// Disabling Next keeps a second press from starting another check while one is
					// running.
					next.setEnabled(false);
				}
			});
		}

		@Override
		public void onPostExecute(String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LogTool.out(TAG, "show");
					if (check4ConferenceDialog != null && check4ConferenceDialog.isShowing()) {
						check4ConferenceDialog.cancel();
					}
					// Result code 2 tells the caller that conferencePersonHasChecked has been
					// filled. The activity closes right after.
					setResult(2);
					finish();
				}
			});
		}
	};
	
	/**
	 * Runs show-dialog, checkMobiles and finish in sequence on a new thread. Both callbacks post
	 * to the same handler, so the show runnable is queued before the cancel-and-finish runnable.
	 */
	private void checkMobilesAsyn(){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				LogTool.out(TAG, "RUN");
				nextCallBack.onPreExecute(null);
				checkMobiles();
				nextCallBack.onPostExecute(null);
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Holds the map's monitor while iterating. A member is kept only when its number passes
	 * NumberUtils.isMobileNO and checkRepeat finds it absent. Example: A valid and new, B invalid,
	 * C valid but already in the main list gives only A.
	 */
	private void checkMobiles(){
		synchronized (conferencePersonMember) {
			Iterator<Map.Entry<String, ConferencePerson>> iter = conferencePersonMember.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ConferencePerson> entry = (Map.Entry<String, ConferencePerson>) iter.next();
				ConferencePerson person = entry.getValue();
				String phoneNumber = person.getPhoneNumber();
				LogTool.out(TAG, "phoneNumber="+phoneNumber);
				//检查电话号码是否是正确的
				if (NumberUtils.isMobileNO(phoneNumber)) {
					//检查是否重复的
					//方便起见，不管是手机的还是好友的，都进行电话号码确认
					if (checkRepeat(phoneNumber)) {
						conferencePersonHasChecked.add(person);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false as soon as any person already in EmConferenceMainUI.list has an equal number,
	 * and true when that list is null, empty or has no match. Duplicates inside the current
	 * selection are not compared here.
	 */
	private boolean checkRepeat(String phoneNumber){
		if (EmConferenceMainUI.list != null && EmConferenceMainUI.list.size() > 0) {
			for (ConferencePerson conferencePerson : EmConferenceMainUI.list) {
				if (phoneNumber.equals(conferencePerson.getPhoneNumber())) {
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		//搜索框只有空白时将其清空
		EditText searchBox = (EditText) findViewById(R.id.editsearch);
        String searchStr = searchBox.getText().toString();
        if(TextUtils.isEmpty(searchStr.trim())) {
            searchBox.setText("");
        }
		searchBox.clearFocus();
		// The tab is chosen by comparing the checked button's label with the org, friend and
		// mobile string resources, so the labels must match those resources exactly.
		RadioButton rb = (RadioButton)findViewById(checkedId);
		String rbStr = rb.getText().toString();
		LogTool.out(TAG, "rbStr="+rbStr);
		if(getString(R.string.org).equals(rbStr)){
			ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
			m_contactsearch.setVisibility(View.VISIBLE);
    	    
    	    ListView lv = (ListView)findViewById(R.id.listall);
            lv.setVisibility(View.VISIBLE);
            // The organization tab shows frame child 0 and hides children 1 to 3.
            m_frame.getChildAt(0).setVisibility(View.VISIBLE);
            m_frame.getChildAt(1).setVisibility(View.INVISIBLE);
            m_frame.getChildAt(2).setVisibility(View.INVISIBLE);
            m_frame.getChildAt(3).setVisibility(View.INVISIBLE);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
            rl.setVisibility(View.VISIBLE);
		}else if(getString(R.string.friend).equals(rbStr)){
			showFriends();
		}else if(getString(R.string.mobile).equals(rbStr)){
			
			// The phone-contacts tab is recorded as UNION and shows frame child 2.
			ipage = EmMainActivity.PAGEMODE.UNION;
    		
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        m_contactsearch.setVisibility(View.INVISIBLE);
	        
	        ListView lv = (ListView)findViewById(R.id.listall);
            lv.setVisibility(View.INVISIBLE);
            m_frame.getChildAt(0).setVisibility(View.INVISIBLE);
            m_frame.getChildAt(1).setVisibility(View.INVISIBLE);
            m_frame.getChildAt(2).setVisibility(View.VISIBLE);
            m_frame.getChildAt(3).setVisibility(View.INVISIBLE);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
            rl.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogTool.out( TAG, "onItemClick()   ");
		EditText searchBox = (EditText) findViewById(R.id.editsearch);
		// Every list except listsession clears the search box first, which through onTextChanged
		// returns the screen to the tab view.
		if(parent.getId() != R.id.listsession)
			searchBox.setText("");
		searchBox.clearFocus();
		
		Node info;
		HashMap<String, Object> mapDeparment;
		// In the organization list a department row drills down: its children are loaded from the
		// database, the node is pushed onto the breadcrumb, and the list is rebuilt for it.
		// Contact rows do nothing here.
		if(parent.getId() == R.id.listall){
			LogTool.out( TAG, "组织结构 ");
			synchronized (items) {
				mapDeparment = items.get(position);
			        
		        Integer type = (Integer)mapDeparment.get("type");
		        LogTool.out( TAG, "type="+type);
		        if(type.intValue() == EmMainActivity.ITEMTYPE.DEPARTMENT.ordinal()){
		        	info = (Node)mapDeparment.get("nodeinfo");
		        	LogTool.out( TAG, "onItemClick() info.father.id="+info.father.id);
		        	loadChildNodes(info);
		        	EmBreadView.namelist.add(info);
			        setCurrentNode(info);
		        }else if(type.intValue() == EmMainActivity.ITEMTYPE.CONTACT.ordinal()){
		        
		        }
			}
        }else if(parent.getId() == R.id.listlatest){
        	
        }else if(parent.getId() == R.id.listgroup){
        	// For a group row, the matching session is found by comparing the group id with the
        	// part of the session jid before '@' (for example "g1@host" gives "g1").
        	HashMap<String, Object> mapGroup = EmMainActivity.itemsgroup.get(position);
        	GroupInfo groupinfo = (GroupInfo)mapGroup.get("groupinfo");
        	Intent intent = new Intent();
    		Bundle bundle = new Bundle();
    		bundle.putString("gid", groupinfo.getGroupId());
    		synchronized (EmMainActivity.itemsseesion) {
	    		for (HashMap<String, Object> mapSession : EmMainActivity.itemsseesion ) {
	        		EmMainActivity.RECORDTYPE chattype = (EmMainActivity.RECORDTYPE)mapSession.get("chattype");
	        		ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>)mapSession.get("chatitems");
	        		if(chattype != null && chattype == EmMainActivity.RECORDTYPE.GROUP){
	        			String jidsession = (String)mapSession.get("jid");
	        			String[] gids = jidsession.split("@");
	        			if(groupinfo.getGroupId().equals(gids[0])){
	        				// A session still flagged init counts as new, so the new-session
	        				// counter is lowered and the main UI handler is notified before the
	        				// flag is cleared.
	        				boolean init = (Boolean)mapSession.get("init");
	        				if(init == true){
	        					EmMainActivity.newsession -= 1;
	        					Message sendmsg = new Message();
	        					sendmsg.what = 0x0111; 
	        					EmMainActivity.uiHandler.sendMessage(sendmsg);
	        				}
	        				mapSession.put("init", false);
	        				intent.putExtras(bundle);
	    	        		intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
	    	        		intent.setClass(this, EmGroupChatActivity.class);
	    	        		
	    	        		// The matching session's chat items go with the intent, and the method
	    	        		// returns so the fallback launch below (without history) does not also
	    	        		// run.
	    	        		startActivityForResult(intent, 4);
	    	        		return;
	        			}
	        		}
	        	}
    		}
        	
    		intent.putExtras(bundle);
    		intent.setClass(this, EmGroupChatActivity.class);
    		
    		startActivityForResult(intent, 4);
        	
        }else if((parent.getId() == R.id.listunion)||(parent.getId() == R.id.listsession)) {
        	
        }else if(parent.getId() == R.id.listsearch) {
        	HashMap<String, Object> mapSearch = itemssearch.get(position);
        	 Integer type = (Integer)mapSearch.get("type");
        	 // Search rows of type 9 are departments added by beginSearchTraverse; type 8 rows are
        	 // people added by beginSearch or beginSearchMobile.
        	 if(type == 9){
        		 // Picking a department result closes the search layer and brings the normal
        		 // contact screen back before navigating to that department.
        		 EditText et = (EditText)findViewById(R.id.editsearch);
        		 et.setText("");
        		 et.clearFocus();
        		 
        		 ImageButton ib = (ImageButton)findViewById(R.id.deletesearch);
        		 ib.setVisibility(View.INVISIBLE);
        		 
        		 LinearLayout lbk = (LinearLayout)findViewById(R.id.menubk);
        		 lbk.setVisibility(View.VISIBLE);
        		 
        		 RelativeLayout rlbk = (RelativeLayout)findViewById(R.id.contactsearch);
        		 rlbk.setVisibility(View.VISIBLE);
        		 
        		 LinearLayout ll = (LinearLayout)findViewById(R.id.layoutsearch);
        		 ll.setVisibility(View.INVISIBLE);
        		 
        		 info = (Node)mapSearch.get("nodeinfo");
        		//开启轮询
        		EmMainActivity.isSessionRL = false;//停止会话轮询
        		Intent rosterStateIntent = new Intent(this, RosterStatePollingService.class);  
                  RosterStatePollingService.jidList = info.personlist;
                  startService(rosterStateIntent);
        		 
        		 // A department directly under mainunion opens in the union tab with a one-node
        		 // union breadcrumb; any other department opens in the organization tab.
        		 if(info.father == EmMainActivity.mainunion){
        			 
        			 RelativeLayout rlbk1 = (RelativeLayout)findViewById(R.id.tabcontact);
        			 rlbk1.setVisibility(View.VISIBLE);
        			 
        			 ImageButton ib1 = (ImageButton)findViewById(R.id.tagunion);
        			 ipage = EmMainActivity.PAGEMODE.UNION;
        	    		ib1.setImageResource(R.drawable.tagunion_down);
        	    		
        	    		ImageButton ib2 = (ImageButton)findViewById(R.id.tagall);
        	    		ib2.setImageResource(R.drawable.tagall_up);
        	    		ImageButton ib3 = (ImageButton)findViewById(R.id.taglatest);
        	    		ib3.setBackgroundResource(R.drawable.taglatest_up);
        	    		ImageButton ib4 = (ImageButton)findViewById(R.id.taggroup);
        	    		ib4.setImageResource(R.drawable.taggroup_up);
        	    		
        	            ListView lv = (ListView)findViewById(R.id.listall);
        	            lv.setVisibility(View.INVISIBLE);
        	            LinearLayout ll1 = (LinearLayout)m_frame.getChildAt(1);
        	            ll1.setVisibility(View.INVISIBLE);
        	            FrameLayout flFriend = (FrameLayout)m_frame.getChildAt(2);
        	            flFriend.setVisibility(View.INVISIBLE);
        	            FrameLayout flUnion = (FrameLayout)m_frame.getChildAt(3);
        	            flUnion.setVisibility(View.VISIBLE);
        	            
        	            synchronized (EmMainActivity.itemsunion) {
	        	            EmBreadUnionView.namelist.clear();
	        	            EmBreadUnionView.namelist.add(info);
	        	            
	        	            EmMainActivity.setCurrentUnionNode(info);
        	            }
        		 }else{
        			 RelativeLayout rlbk1 = (RelativeLayout)findViewById(R.id.tabcontact);
        			 rlbk1.setVisibility(View.VISIBLE);
        			 
        			 ImageButton ib1 = (ImageButton)findViewById(R.id.tagall);
        			 ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
        	    		ib1.setImageResource(R.drawable.tagall_down);
        	    		
        	    		ImageButton ib2 = (ImageButton)findViewById(R.id.taglatest);
        	    		ib2.setBackgroundResource(R.drawable.taglatest_up);
        	    		ImageButton ib3 = (ImageButton)findViewById(R.id.taggroup);
        	    		ib3.setImageResource(R.drawable.taggroup_up);
        	    		ImageButton ib4 = (ImageButton)findViewById(R.id.tagunion);
        	    		ib4.setImageResource(R.drawable.tagunion_up);
        	    		
        	            ListView lv = (ListView)findViewById(R.id.listall);
        	            lv.setVisibility(View.VISIBLE);
        	            LinearLayout ll1 = (LinearLayout)m_frame.getChildAt(1);
        	            ll1.setVisibility(View.INVISIBLE);
        	            FrameLayout flFriend = (FrameLayout)m_frame.getChildAt(2);
        	            flFriend.setVisibility(View.INVISIBLE);
        	            FrameLayout flUnion = (FrameLayout)m_frame.getChildAt(3);
        	            flUnion.setVisibility(View.INVISIBLE);
        	            
        	            synchronized (items) {
	        	            // Rebuilds the breadcrumb by following father links up to maintree,
	        	            // collecting leaf first, then reversing. For a path maintree→A→B→C
	        	            // with C chosen, tmplist is [C,B,A] and namelist becomes [A,B,C].
	        	            // Every father chain must reach maintree.
	        	            List<Node>  tmplist = new ArrayList<Node>(); 
	        	            Node beginnode = info;
	        	            while(beginnode != EmMainActivity.maintree){
	        	            	tmplist.add(beginnode);
	        	            	beginnode = beginnode.father;
	        	            }
	        	            
	        	            EmBreadView.namelist.clear();
	        	            for (int i = tmplist.size()-1; i >= 0; i--) {
	        	            	
	        	            	EmBreadView.namelist.add(tmplist.get(i));
	        	            }
	        	            
	        	            setCurrentNode(info);
        	            }
        		 }
        	 }else if(type == 8){
        		 Intent intent = new Intent();
     			 Bundle bundle = new Bundle();
     	        // A null personjid marks a phone-contact result, which opens the contact detail
     	        // when it carries a contactId. A roster person opens the vCard, except for the
     	        // user's own jid.
     	        String jid = (String)mapSearch.get("personjid");
     	        if(jid == null){
     	        	if (mapSearch.get("contactId") != null) {
         	        	Intent mIntent = new Intent(EmConferenceChooseUI.this, EmContactItemActivity.class);
         	        	mIntent.putExtra("contactId", (String)mapSearch.get("contactId"));
         	        	mIntent.putExtra("contactName", (String)mapSearch.get("personname"));
     					startActivity(mIntent);
     				}
     	        }else{ //如果是自己，不进行跳转
     	        	if (!jid.equals(EmNetManager.getInstance().getUserJid())) {
     	        		bundle.putString("jid", jid);
         	        	intent.putExtras(bundle);
         	        	intent.setClass(this, EmVCardActivity.class);
         				startActivity(intent);
     				}
     	        }
        	 }
        //手机联系人
		} else if(parent.getId() == R.id.lv_mobile) {
			//跳转到联系人详情界面
			Intent mIntent = new Intent(EmConferenceChooseUI.this, EmContactItemActivity.class);
			// The row position indexes EmMainActivity.itemcontact directly, the same list the
			// phone-contact adapter shows.
			mIntent.putExtra("contactId", EmMainActivity.itemcontact.get(position).getId());
			mIntent.putExtra("contactName", EmMainActivity.itemcontact.get(position).getName());
			startActivity(mIntent);
        //好友列表
		} else if(parent.getId() == R.id.lv_friend) {
			// On business accounts row 0 of the friend list is not a friend: it reveals frame
			// child 3. Personal accounts treat every row, including 0, as a friend and open the
			// vCard by friendJid.
			if(EmMainActivity.isPersonalAccount || position > 0) {
				HashMap<String, Object> tempMap = EmMainActivity.personInfoMap.get(position);
            	Intent mIntent = new Intent(EmConferenceChooseUI.this, EmVCardActivity.class);
            	mIntent.putExtra("jid", (String)tempMap.get("friendJid"));
            	startActivity(mIntent);
			} else {
				ipage = EmMainActivity.PAGEMODE.FRIENDGROUP;
	            ListView lv = (ListView)findViewById(R.id.listall);
	            lv.setVisibility(View.INVISIBLE);
	            m_frame.getChildAt(0).setVisibility(View.INVISIBLE);
	            m_frame.getChildAt(1).setVisibility(View.INVISIBLE);
	            m_frame.getChildAt(2).setVisibility(View.INVISIBLE);
	            m_frame.getChildAt(3).setVisibility(View.VISIBLE);
	            RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
	            rl.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	   //////////////////////////////////////////////////////////////
    //EditText监听事件   start
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    	// Losing focus with blank text puts back the hint saved in the tag and hides the keyboard.
    	// Any other case saves the hint into the tag, clears it, toggles the keyboard and inserts
    	// a space into an empty box.
    	EditText searchBox = (EditText)v;
    	EditText et = (EditText)findViewById(R.id.editsearch);
        if (!hasFocus && v.equals(et) && TextUtils.isEmpty(et.getText().toString().trim())) {
			// The tag is expected to hold the hint by now. The else branch or onTextChanged stores
			// it before this path can be reached.
			String hint = et.getTag().toString();
			et.setHint(hint);
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
			
		} else {
			// 切换软键盘，内容为空时插入空格
			String hint = searchBox.getHint().toString();
			// The tag is set before the space is inserted, because the insert fires onTextChanged,
			// whose empty branch reads the tag back.
			searchBox.setTag(hint);
			searchBox.setHint("");
			String content = searchBox.getText().toString();
			int index = searchBox.getSelectionStart();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			if (content == null || content.equals("")) {
				searchBox.getText().insert(index, " ");
			}
		}
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the box itself instead of s, trimmed and lowercased, so whitespace-only text such
        // as the inserted space counts as empty.
        EditText et = (EditText)findViewById(R.id.editsearch);
        
        ImageButton ib = (ImageButton)findViewById(R.id.deletesearch);
        String text = et.getText().toString().trim().toLowerCase();
        if ((text == null) || (text.length() == 0)) {
        	
        	// The first empty edit copies the layout hint into the tag, so later focus changes can
        	// restore it.
        	if (et.getTag() == null) {
				String hint = et.getHint().toString();
				et.setTag(hint);
			}
			String val = et.getTag().toString();
            et.setHint(val);
            
            ib.setVisibility(View.INVISIBLE);
            RelativeLayout ll = (RelativeLayout)findViewById(R.id.tabcontact);
            ll.setVisibility(View.VISIBLE);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
            rl.setVisibility(View.VISIBLE);
            LinearLayout ls = (LinearLayout)findViewById(R.id.layoutsearch);
            ls.setVisibility(View.INVISIBLE);
            
        } else {
        	
        	// Non-empty text hides the tab bar, shows the delete button and the search layer, and
        	// searches again on every edit.
        	ib.setVisibility(View.VISIBLE);
            
           RelativeLayout ll = (RelativeLayout)findViewById(R.id.tabcontact);
           ll.setVisibility(View.INVISIBLE);
           RelativeLayout rl = (RelativeLayout)findViewById(R.id.contactsearch);
           rl.setVisibility(View.VISIBLE);
           LinearLayout ls = (LinearLayout)findViewById(R.id.layoutsearch);
           ls.setVisibility(View.VISIBLE);
           
           beginSearch(text.trim());
        }
    }

    /**
     * Searches only after the roster refresh has finished; before that it shows a tip and leaves
     * the old results. It fills up to 50 rows in order from roster people, then phone contacts,
     * then loaded departments, and then refreshes the search adapter.
     */
    void beginSearch(String searchtext) {
		if (!EmMainActivity.isRosterRefreshEnd) {
			MyToast.show(getApplicationContext(), R.string.searchRosterTip);
			return;
		} else {
    	synchronized (itemssearch) {
    		itemssearch.clear();
  		  List<String> jidList = new ArrayList<String>();//需要检查在线状态的jid列表
		  if (EmMainActivity.mapRoster != null) {
			String ownerid = EmNetManager.getInstance().getUserJid();
			PersonInfo pinfoOwner = EmMainActivity.mapRoster.get(ownerid);
			
			if (pinfoOwner != null) {
				// The user's own entry gets pinyin forms when they are missing, because the loop
				// below calls contains on getPinYin and getHeaderPinYin.
				if (TextUtils.isEmpty(pinfoOwner.getPinYin())) {
					pinfoOwner.setPinYin(EmHZ2PY.getPinYin(pinfoOwner.getName()));
					pinfoOwner.setHeaderPinYin(EmHZ2PY.getPinYinHeadChar(pinfoOwner.getName()));
				}

			}
			// If the roster map changes during iteration, the ConcurrentModificationException is
			// caught: the tip is shown and the method returns before phone contacts, departments
			// or the adapter refresh are handled.
			try {
				Iterator<String> iter = EmMainActivity.mapRoster.keySet().iterator();
				while (iter.hasNext()) {
					String jid = iter.next();
					// Only the part of the jid before '#' is matched as the mail text; for example
					// "user#suffix" gives "user".
					String searchMail = jid.split("#")[0];
					
					PersonInfo pinfo = EmMainActivity.mapRoster.get(jid);
					// Roster entries whose name equals this fixed literal are skipped.
					if ("\u54cf\u54d0\u54d1\u54d2\u54d3\u54d4\u54d5\u54d6\u54d7\u54d8".equals(pinfo.getName())) {
						continue;
					}
					// A person matches on mail part, name, full pinyin or initials. The mobile
					// number counts only as a prefix match and only from three characters on; for
					// example "123" matches a mobile starting "1234" but "12" does not.
					if (searchMail.toLowerCase().contains(searchtext)||
							pinfo.getName().contains(searchtext) ||
							pinfo.getPinYin().contains(searchtext) ||
							pinfo.getHeaderPinYin().contains(searchtext)||
							(searchtext.length() >= 3 && pinfo.getMobile() != null && pinfo.getMobile().indexOf(searchtext) == 0)) {
						HashMap<String,Object> mapSearch = new HashMap<String,Object>();
						mapSearch.put("type", 8);
						mapSearch.put("personname", pinfo.getName());
						String tempJid = pinfo.getJid();
						mapSearch.put("personjid", tempJid);
						// Every matched roster person is added to the list whose presence the
						// polling service will refresh.
						jidList.add(tempJid);//需要检查在线状态的联系人
						mapSearch.put("contactId", null);
						// The presence icon follows the five known states; a person in any other
						// state gets no icon entry.
						if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
							mapSearch.put("departmentstateImage",R.drawable.offline);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
							mapSearch.put("departmentstateImage",R.drawable.online);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
							mapSearch.put("departmentstateImage",R.drawable.away);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
							mapSearch.put("departmentstateImage",R.drawable.busy);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
							mapSearch.put("departmentstateImage",R.drawable.smsonline);
						}
						
						String unit = pinfo.getUnit();
						// A missing or empty unit is shown as the generic department label.
						if (unit == null || unit.length() == 0) {
							unit = getString(R.string.department);
						}
						mapSearch.put("deparmentname", unit);
						itemssearch.add(mapSearch);
						// Stops the roster scan at 50 rows, so the two later sources are skipped.
						if (itemssearch.size() >= 50) {
							break;
						}
					}
				}
			} catch (ConcurrentModificationException e) {
				MyToast.show(getApplicationContext(), R.string.searchRosterTip);
				return;
			}
			//联系人在线状态
			EmMainActivity.isSessionRL = false;//停止会话轮询
			// Same hand-off as for department results: session polling stops and the service polls
			// the jids of the people just matched.
			Intent rosterStateIntent = new Intent(EmConferenceChooseUI.this, RosterStatePollingService.class);  
			RosterStatePollingService.jidList = jidList;
			startService(rosterStateIntent);
			if(itemssearch.size() < 50) {
				beginSearchMobile(searchtext);
			}
	        if(itemssearch.size() < 50) {
				 beginSearchTraverse(EmMainActivity.maintree.child, searchtext);
			}
	        
			listItemsearchAdapter.notifyDataSetChanged();
		  }
    	}
		}
    	
    }
    
  //搜索手机通讯录里的人员
    void beginSearchMobile(String searchtext) {
		String upperCaseText = searchtext.toUpperCase();
		for (MobileContacts mobileContact : EmMainActivity.itemcontact) {
			if (mobileContact.getName().contains(searchtext)||
					mobileContact.getPinYin().contains(upperCaseText)||
					EmHZ2PY.getPinYinHeadChar(mobileContact.getName()).contains(searchtext)) {
				HashMap<String,Object> mapSearch = new HashMap<String,Object>();
				mapSearch.put("type", 8);
				mapSearch.put("personjid", null);
				mapSearch.put("contactId", mobileContact.getId());
				mapSearch.put("personname", mobileContact.getName());
				mapSearch.put("deparmentname", getResources().getString(R.string.mobile_contact));
	    		itemssearch.add(mapSearch);
				// The caller only enters this method below 50 rows, so this check stops the list
				// at exactly 50.
				if (itemssearch.size() >= 50) {
					break;
				}
			} 
		}
	}
    
    /**
     * A depth-first walk over nodes already linked by child and brother pointers: each sibling is
     * tested, then its subtree is searched before moving to the next brother. Departments never
     * loaded into memory are not searched.
     */
    void beginSearchTraverse(Node node,String searchtext) {
    	// 递归搜索部门节点
		if (!EmMainActivity.isRosterRefreshEnd) {
			MyToast.show(getApplicationContext(), R.string.searchRosterTip);
			return;
		} else {
	
  		  while(node != null && itemssearch.size() < 50)
  		  {
  			  if(node.getName().toLowerCase().contains(searchtext) ||
  					  node.getPinYin().contains(searchtext) ||
  					  node.getHeaderPinYin().contains(searchtext)){
  				  HashMap<String,Object> mapSearch = new HashMap<String,Object>();
  				  mapSearch.put("type", 9);
  				  // Search rows show only the total count; the department list rows use
  				  // "online/sum".
  				  mapSearch.put("deparmentnum",  String.format("%d",node.sum));
  				  mapSearch.put("deparmentname", node.name);
  				  
  				  // Uses the parent's name as the subtitle, so every searched node needs a
  				  // non-null father. loadChildNodes and setCurrentNode set it.
  				  String unit = node.father.name;
  				  if(unit == null || unit.length() == 0)
  				  {
  					  unit = getString(R.string.department);
  				  }
  				  mapSearch.put("deparmentfathername", unit);
  				  
  				  mapSearch.put("nodeinfo", node);
  				  itemssearch.add(mapSearch);
  				  if(itemssearch.size() >= 50)
  				  {
  					  // Returning at 50 ends this level, and each caller's loop also checks the
  					  // size, so the whole recursion unwinds.
  					  return;
  				  }
  			  }
  
  			  if(itemssearch.size() < 50)
  				  beginSearchTraverse(node.child, searchtext);
			  node = node.brother;
  		  }
		}
    }
    //end
    /////////////////////////////////////////////////////////////

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// Applies to any key, not just back. On the organization tab with a breadcrumb, the last
    	// entry is popped and the new last one is shown, or the root if the breadcrumb is now
    	// empty. For example [A,B,C] drops C and shows B, at index length-2.
    	boolean ret = true;
    	LogTool.out(TAG, "ipage == PAGEMODE.DEPARTMENT ");
    	if (ipage == EmMainActivity.PAGEMODE.DEPARTMENT) {
    		Node info = null;
    		synchronized (items) {
    			if (!EmBreadView.namelist.isEmpty()) {
    				int length = EmBreadView.namelist.size();
    				EmBreadView.namelist.remove(length - 1);
    				if (EmBreadView.namelist.isEmpty()) {
    					setCurrentNode(null);
    				} else {
    					info = EmBreadView.namelist.get(length - 2);
    					setCurrentNode(info);
    				}
    			} else {
    				// With an empty breadcrumb the key gets default handling, so back then closes
    				// the activity.
    				ret = super.onKeyDown(keyCode, event);
    			}
    		}
    	} else {
    		ret = super.onKeyDown(keyCode, event);
    	}
    	
    	return ret;
    }
	
	/**
	 * Rebuilds items for one department: a breadcrumb row unless it is the root, then one row per
	 * child department, then its people. People are grouped as leaders (itemtop above 0),
	 * online-like states, then offline, and each group is sorted. A null argument means the root.
	 */
	public void setCurrentNode(Node info){
		items.clear();
        if(info == null) {
        	info = EmMainActivity.maintree;
        } else if(info != EmMainActivity.maintree) {
        	LogTool.out("TEST", "info != EmMainActivity.maintree");
        	HashMap<String,Object> mapDeparment = new HashMap<String,Object>();
            mapDeparment.put("type", EmMainActivity.ITEMTYPE.BREAD.ordinal());
            mapDeparment.put("refresh", true);
            items.add(mapDeparment);
        }
        
        if(info != null) {
            LogTool.out("TEST", "info == maintree");
            boolean bHasDapartment = false;
            Node node = info.child;
            HashMap<String,Object> mapDeparment;
            while(node != null) {
            	// Re-points each child's father at the node being shown, so searches and
            	// breadcrumb rebuilding can climb back up from it.
            	node.father = info;
            	mapDeparment = new HashMap<String,Object>();
            	mapDeparment.put("type", EmMainActivity.ITEMTYPE.DEPARTMENT.ordinal());
    			mapDeparment.put("deparmentnum",  String.format("%d/%d",node.online,node.sum));
    			mapDeparment.put("deparmentname", node.name);
    			mapDeparment.put("nodeinfo", node);
    			LogTool.out(TAG, "setCurrentNode()  node.id="+node.id);
    			items.add(mapDeparment);
    			
    			bHasDapartment = true;
    			node = node.brother;
            }
            
            List<HashMap<String, Object>> itemLeader = new ArrayList<HashMap<String, Object>>();
            List<HashMap<String, Object>> itemOnlines = new ArrayList<HashMap<String, Object>>();
            List<HashMap<String, Object>> itemOfflines = new ArrayList<HashMap<String, Object>>();
            List<HashMap<String, Object>> itemTemp = new ArrayList<HashMap<String, Object>>();
            LogTool.out("JID", "info.personlist="+info.personlist);
            for (String jid : info.personlist) {
            	PersonInfo pinfo = EmMainActivity.getPerson(jid);
            	
            	if (pinfo != null) {
	            	mapDeparment = new HashMap<String,Object>();
	            				mapDeparment.put("father",info);
	            				mapDeparment.put("type", EmMainActivity.ITEMTYPE.CONTACT.ordinal());
	            				mapDeparment.put("deparmentname", pinfo.getName());
	            				mapDeparment.put("personjid", pinfo.getJid());
	            					
	            				mapDeparment.put("first", false);
	            				if(pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
	                        		// An offline person takes any newer state recorded in
	                        		// mapPresence before being grouped.
	                        		PersonInfo.STATETYPE presencetype = EmMainActivity.mapPresence.get(pinfo.getJid());
	    	            			if(presencetype != null){
	    	            				pinfo.setState(presencetype);
	    	            			}
	    	            		}
	            				// itemtop must parse as an integer; a leader keeps its own
	            				// position group whatever its state.
	            				if(Integer.parseInt(pinfo.getItemtop()) > 0){
	            					if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.offline);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.online);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.away);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.busy);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.smsonline);
	                    			}
	                    			
	                    			itemLeader.add(mapDeparment);
	                    			
	            				}else {
	            					if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.offline);
	                    				itemOfflines.add(mapDeparment);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.online);
	                    				itemOnlines.add(mapDeparment);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.away);
	                    				itemOnlines.add(mapDeparment);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.busy);
	                    				itemOnlines.add(mapDeparment);
	                    			} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
	                    				mapDeparment.put("departmentstateImage",R.drawable.smsonline);
	                    				itemOnlines.add(mapDeparment);
	                    			}
	            				}
            	}
            }
 		
    		NameComparator comp = new NameComparator();
    		DepartmentNameComparator lcomp = new DepartmentNameComparator();
    		Collections.sort(itemLeader,lcomp);//领导首字符排序
    		Collections.sort(itemOnlines,comp);//联系人姓名排序
    		Collections.sort(itemOfflines,comp);
    		
    		itemTemp.addAll(itemLeader);
    		itemTemp.addAll(itemOnlines);
    		itemTemp.addAll(itemOfflines);
            
            // When department rows come first, the first person row is flagged so the adapter can
            // set it apart from them.
            if(itemTemp.size() > 0  && bHasDapartment)
            {
            	HashMap<String,Object> one = itemTemp.get(0);
            	one.put("first", true);
            }
            
            items.addAll(itemTemp);

            LogTool.out(TAG, "items.size="+items.size());
        	listItemallAdapter.notifyDataSetChanged();
        	ListView listAllListView = (ListView) findViewById(R.id.listall);
        	// Every rebuild scrolls the list back to the top.
        	listAllListView.setSelectionFromTop(0, 0);
        	// Once the user is below the root, the one-time breadcrumb tip setting is turned off
        	// for this account.
        	if (IndividualSetting.getInstance().getUpBreadTip(EmMainActivity.ownjid) && !EmBreadView.namelist.isEmpty()) {
				IndividualSetting.getInstance().setUpBreadTip(false, EmMainActivity.ownjid);
			}
        }else {
        	LogTool.out("TEST", "info == null");
        }
	}
	
	
	static Handler mHandler = new Handler();
	/**
	 * Builds parentNode's child chain from its '|'-separated ids with one database query, keeping
	 * the order of ids, not the query's. For example ids "3|7|9" with rows for 9 and 3 only gives
	 * children 3 then 9. The jids fill personlist.
	 */
	public static void loadChildNodes(Node parentNode){
		if(parentNode == null){
			return ;
		}else{
			LogTool.out(TAG, "loadChildNodes()  parentNode.ids="+parentNode.ids+",parentNode.jids="+parentNode.jids);
			String ownerjid = EmNetManager.getInstance().getUserJid();
			// mapNode serves as the shared lock, so this and the conference loader never rebuild
			// nodes at the same time.
			synchronized (mapNode) {
				if(parentNode.ids != null && parentNode.ids.length() > 0){
	            	String[] idlist = parentNode.ids.split("\\|"); 
	            	List<DBDepartment>  dbDepartmentList = EmMainActivity.departmentDao.getDBDepartments(ownerjid, parentNode.ids);
	            	Node brother = null;
	            	for(String id : idlist){
	            		for(DBDepartment dbdepartment : dbDepartmentList){
	            			if(id.equals(dbdepartment.id)){
	            				Node node = new Node();
	            				node.father = parentNode;
	            				node.name = dbdepartment.name;
	            				node.sum = dbdepartment.sum;
	            				
	            				node.ids = dbdepartment.idsValue;
				        		node.id = Integer.valueOf(id);
				        		LogTool.out(TAG, "loadChildNodes() node.id="+id);
				        		node.jids = dbdepartment.jidsValue;
				        		node.setPinYin(EmHZ2PY.getPinYin(node.name));
				        		node.setHeaderPinYin(EmHZ2PY.getPinYinHeadChar(node.name));
			        		
				        		// The first match becomes parentNode.child and each later one is
				        		// hung on the previous node's brother, which replaces any earlier
				        		// child chain.
				        		if(brother != null)
				        			brother.brother = node;
				        		else
				        			parentNode.child = node;
				        		brother = node;
		        		
	            				break;
	            			}
	            		}
	            		
	            	}
	            }
				
	        	
	          if(parentNode.jids != null && parentNode.jids.length() > 0)
	          {
	        	  LogTool.out("TEST", "loadChildNodes() jids="+parentNode.jids);
	             String[] jidlist = parentNode.jids.split("\\|"); 
	             List<RosterPacket.Item> listRosterItem = EmMainActivity.rosterDao.getRosterItemsByIds(ownerjid, parentNode.jids);
	             
	             // personlist is cleared first so repeated drill-downs do not duplicate people.
	             // Every jid in the string is added, whether or not the roster query returned it.
	             parentNode.personlist.clear();
	             //把成员加到部门下
	             for(String jid : jidlist){
	            	 parentNode.addPerson(jid);
	            	 for(RosterPacket.Item item : listRosterItem){
	            		 if(jid.equals(item.getUser())){
	            			 PersonNode personnode = new PersonNode();
			            	personnode.name = item.getName();
			            	personnode.father = parentNode;
	            			 break;
	            		 }
	            	 }
	             }
	          }
			}
		}
	}
	
	private static HashMap<String, com.pelvevik.mobile.bean.PersonNode> mapNode = new HashMap<String, com.pelvevik.mobile.bean.PersonNode>();
	
	/**
	 * Derives the '|'-joined ids and jids strings from the in-memory child chain and personlist.
	 * For example children 4 and 5 and people a and b give "4|5" and "a|b". This lets a node
	 * without stored strings take the database path.
	 */
	private static void loadNodeChild(Node info){
		StringBuffer idsSb = new StringBuffer();
		StringBuffer jidsSb = new StringBuffer();
		Node node = info.child;
		while (node != null) {
			if(idsSb.length() == 0){
            	idsSb.append(node.id);
            }else{
            	idsSb.append("|"+node.id);
            }
			node = node.brother;
		}
		info.ids = idsSb.toString();
		for (String jid : info.personlist) {
			if(jidsSb.length() == 0){
            	jidsSb.append(jid);
            }else{
            	jidsSb.append("|"+jid);
            }
		}
		info.jids = jidsSb.toString();
		LogTool.out(TAG, jidsSb.toString());
	}
	
	private static int test(Node info) {
		// Counts the nodes in info's child chain by following brother links.
		Node node = info.child;
		int size = 0;
		while (node != null) {
			size++;
			node = node.brother;
		}
		
		return size;
	}
	
	/**
	 * Recursively loads a department subtree and applies tag to it. When tag is true every
	 * descendant department goes into conferenceDepartmentMember; when false each one is removed.
	 * Every person with a valid mobile number is passed to ConferenceUtils.setPerson2Map with the
	 * same tag.
	 */
	public static void loadChildNodesForConference(Node parentNode, boolean tag){
		if (dao == null) {
			dao = new EmGroupMemberDao(EmApplication.mContext);
		}
		if(parentNode == null){
			LogTool.out(TAG, "parentNode == null");
		}else{
			String ownerjid = EmNetManager.getInstance().getUserJid();
			LogTool.out(TAG, "parentNode.ids=" + parentNode.ids + ",parentNode.jids="+parentNode.jids+",parentNode.id="+parentNode.id);
			// Only when both strings are null are they rebuilt from the in-memory tree; an empty
			// string is taken as is.
			if (parentNode.ids == null && parentNode.jids == null) {
				loadNodeChild(parentNode);
			}
			synchronized (mapNode) {
				if(parentNode.ids != null && parentNode.ids.length() > 0){
	            	String[] idlist = parentNode.ids.split("\\|"); 
	            	List<DBDepartment>  dbDepartmentList = EmMainActivity.departmentDao.getDBDepartments(ownerjid, parentNode.ids);
	            	LogTool.out(TAG, "dbDepartments size="+dbDepartmentList.size());
	            	Node brother = null;
	            	for(String id : idlist){
	            		for(DBDepartment dbdepartment : dbDepartmentList){
	            			if(id.equals(dbdepartment.id)){
	            				Node node = new Node();
	            				node.father = parentNode;
	            				node.name = dbdepartment.name;
	            				node.sum = dbdepartment.sum;
	            				
	            				node.ids = dbdepartment.idsValue;
	            				node.jids = dbdepartment.jidsValue;
				        		node.id = Integer.valueOf(id);
				        		node.setPinYin(EmHZ2PY.getPinYin(node.name));
				        		node.setHeaderPinYin(EmHZ2PY.getPinYinHeadChar(node.name));
				        		LogTool.out(TAG, "node.id ="+node.id);
				        		if(tag){//Add
				        			conferenceDepartmentMember.put("" + node.id, node.name);
				        		}else{//Remove
				        			conferenceDepartmentMember.remove("" + node.id);
				        		}
			        		
				        		if(brother != null)
				        			brother.brother = node;
				        		else
				        			parentNode.child = node;
				        		brother = node;
				        		//再次递归载入
				        		loadChildNodesForConference(node, tag);
		        		
	            				break;
	            			}
	            		}
	            		
	            	}
	            }
				
	        	
	          if(parentNode.jids != null && parentNode.jids.length() > 0)
	          {
	        	  LogTool.out("TEST", "jids="+parentNode.jids);
	             String[] jidlist = parentNode.jids.split("\\|"); 
	             
	             List<RosterPacket.Item> listRosterItem = EmMainActivity.rosterDao.getRosterItemsByIds(ownerjid, parentNode.jids);
	             
	             for(String jid : jidlist){
	            	 for(RosterPacket.Item item : listRosterItem){
	            		 if(jid.equals(item.getUser())){
	            			 PersonNode personnode = new PersonNode();
			            	personnode.name = item.getName();
			            	personnode.father = parentNode;
			            	LogTool.out("NODE", "personnode.name ="+personnode.name);
			            	
			            	String mobile = item.getMobile();
			            	String telephone = item.getTelephone();
			            	String phoneNumber = "";
							String jidStr = item.getUser();
							// The telephone is used only when mobile is null, not when it is
							// empty. Either way the number must pass isMobileNO before the person
							// is passed on.
							if (mobile != null) {
								phoneNumber = mobile;
							} else {
								phoneNumber = telephone;
							}
							if (phoneNumber != null && NumberUtils.isMobileNO(phoneNumber)) {
								// A roster item whose jid has no PersonInfo uses the roster
								// item name instead.
								PersonInfo personInfo = EmMainActivity.getPerson(jidStr);
								// The display name prefers the roster PersonInfo and falls back to
								// the roster item's own name.
								String personName = personInfo != null ? personInfo.getName() : item.getName();
								ConferenceUtils.setPerson2Map(tag, jidStr, 0, personName, null,phoneNumber);
							}
							
	            			 break;
	            		 }
	            	 }
	             }
	          }
			}
		}
	}
	
	/**
	 * Runs loadChildNodesForConference on a new thread between the `call` callbacks and logs how
	 * many milliseconds it took.
	 */
	public static void loadChildNodesForConferenceAsyn(final Node parentNode, final boolean tag){
		Runnable run = new Runnable() {
			@Override
			public void run() {
				LogTool.out(TAG, "RUN");
				call.onPreExecute(null);
				long start = System.currentTimeMillis();
				loadChildNodesForConference(parentNode,tag);
				LogTool.out(TAG, "consume time = "+(System.currentTimeMillis() - start));
				call.onPostExecute(null);
			}
		};
		new Thread(run).start();
	}

	/**
	 * Shared by every async department load: it shows the spinner before the load and dismisses it
	 * afterwards. Both steps are posted to mHandler.
	 */
	public static AsynCallBack call = new AsynCallBack() {
		
		@Override
		public void onPreExecute(String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LogTool.out(TAG, "show");
					progressDialog.show();
				}
			});
		}
		
		@Override
		public void onPostExecute(String message) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LogTool.out(TAG, "dismiss");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
			// Called on the worker thread, but loadConferenceSize posts its own UI work to
			// mHandler.
			loadConferenceSize();
		}
	};
	
	/**
	 * Posts a refresh that sets the Next label to NEXT_TXT plus the member count, for example "下一步
	 * (201)". Above 200 it also shows a confirm-only dialog, but only while an activity instance
	 * exists.
	 */
	public static void loadConferenceSize(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				
				if (next != null) {
					((TextView) next.findViewById(R.id.txt)).setText(NEXT_TXT + "("+ conferencePersonMember.size() + ")");
					LogTool.out(TAG, "conferencePersonMember.size()="+conferencePersonMember.size());
				}
				//限制200人
				if (conferencePersonMember.size() > 200) {
					if (instance != null) {
						CustomDialog.Builder builder = new CustomDialog.Builder(instance);
						
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						
						CustomDialog customDialog = builder.create();
						customDialog.show();
					}
				}
			}
		});
	}
	
	/**
	 * The trailing space separates the label from the count in parentheses.
	 */
	public static final String NEXT_TXT = "下一步 ";
	public static final String MOBILE_SUFFIX = "@sms.chatserver.example";
	
	//手机联系人
	    TextView tvMobileDialog;
	    ListView lvMobile = null;
		SideBarMobile sbMobile = null;
		////////////////////////////////////////////////////////////
	    
	    //好友联系人
		TextView tvFriendDialog;
		static SideBarFriend sbFriend = null;
	/***********************组织架构*********************/
		private List<HashMap<String,Object>> items=new ArrayList<HashMap<String,Object>>();
        /**
         * Rows for the search list, capped at 50 by the search methods.
         */
        private List<HashMap<String,Object>> itemssearch=new ArrayList<HashMap<String,Object>>();//搜索
        private List<HashMap<String,Object>> itemsgroup=new ArrayList<HashMap<String,Object>>();//群组
        /////////////////////////////////////////////////////////
	
	WindowManager mWindowManager;
	    
	@Override
	protected void onDestroy() {
		// instance is cleared first, so a late loadConferenceSize no longer builds a dialog on
		// this activity. Both overlay labels added to the WindowManager in initData are removed
		// here.
		instance = null;
		super.onDestroy();
		if(tvFriendDialog != null) {
			mWindowManager.removeView(tvFriendDialog);
		}
		if(tvMobileDialog != null) {
			mWindowManager.removeView(tvMobileDialog);
		}
	}

}
