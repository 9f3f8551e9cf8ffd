package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.dao.LatestDao;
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
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.NotificationUtils;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;

public class EmMainActivity extends FragmentActivity 
	implements View.OnKeyListener,EmCompanyNameInterface,Runnable,EmGroupStateInterface,TextWatcher, EmLoginResultInterface,
	EmNetStatusInterface,AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener, EmSessionInterface, EmMailInterface,
	EmMultChatInterface, EmChatInterface,View.OnFocusChangeListener,AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, 
	EmPresenceInterface,EMGroupInterface,ISimpleDialogListener, ISimpleDialogCancelListener {
	
	private static final String TAG = EmMainActivity.class.getSimpleName();
	
	private boolean canBacktoVCard = false;
	private boolean canBacktoContactChat = false;
	
	private GroupDao groupDao;
	
	public static Collection<RosterEntry> rosterEntries=null;
	public static boolean isPersonalAccount;
	public static HashMap<String,PersonNode> mapNode = new HashMap<String,PersonNode>();
	public static String pwd;
	public static String ownjid;
	public static boolean isConnecting=false;
	public static boolean runInBackGround=false;
	public static EmMainActivity instance = null;
	public static IndividualSetting.IndividualState state;
	public static HashMap<String,GroupInfo> mapGroup = new HashMap<String,GroupInfo>();
	
	public static List<HashMap<String,Object>>itemsseesion;
	public static List<HashMap<String,Object>>items;
	public static List<HashMap<String,Object>>itemsunion;
	public static List<HashMap<String,Object>>itemssearch;
	public static List<HashMap<String,Object>>itemslatest;
	
	public static EmContactAdapter listItemsearchAdapter;
	
	public static ArrayList<LatestRecord> latestlist = new ArrayList<LatestRecord>();
	
	private static LatestDao latestDao;
	
	public static Handler uiHandler;//host handler to manipulate ui interface.
	public static boolean isEditing = false;
	
	private FrameLayout m_frame;
	
	public static ConferenceEndNotifyInterface ConferenceInterface;
	
	public enum TABMODE{
		CONTACT,SESSION,MAIL,MORE,CALL
	}
	
	private TABMODE iTabMode = TABMODE.SESSION;
	
	public enum PAGEMODE{
		DEPARTMENT,LATEST,GROUP,UNION,FRIENDGROUP,MOBILE
	}
	
	public enum RECORDTYPE{
		PERSON,GROUP,MULT
	}
	
	public enum ITEMTYPE{
		BREAD,DEPARTMENT,CONTACT,GROUP,BREADUNION,SESSION
	}
	
	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true when the key is consumed here; only keys not listed below fall through to
		// the superclass.
		boolean booleanval=true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//判断当前是否处在搜索栏上，如果是，退出搜索栏
			LinearLayout llSearch=(LinearLayout)findViewById(R.id.layoutsearch);
			// 0 is View.VISIBLE, so an open search bar takes the back key before any tab-specific
			// handling.
			if(llSearch.getVisibility()==0){
				cancelSearch();
			}
			else{
				//如果在通讯录的部门页上，按返回键，返回上级组织
				if(iTabMode==TABMODE.CONTACT){
					if(ipage == PAGEMODE.DEPARTMENT){
						// Holds the contact list lock while the breadcrumb changes, so the list is
						// not rebuilt from a half-updated path.
						synchronized(items){
							if(!EmBreadView.namelist.isEmpty()){
								int len = EmBreadView.namelist.size();
								// Drops the deepest breadcrumb level; emptying the path shows the
								// top-level organisation.
								EmBreadView.namelist.remove(len - 1);
								if(EmBreadView.namelist.isEmpty()){
									setCurrentNode(null);
									return true;
								}
								// len is the size before removal, so len - 2 is the new last
								// entry: with 3 levels, index 2 is removed and index 1 becomes
								// current.
								Node info = EmBreadView.namelist.get(len - 2);
								setCurrentNode(info);
								return true;
							}
						}
					}
					else if(ipage == PAGEMODE.UNION){
						// The union page keeps its own breadcrumb, guarded by its own list lock,
						// in the same way as the department page.
						synchronized(itemsunion){
							if(!EmBreadUnionView.namelist.isEmpty()){
								int len = EmBreadUnionView.namelist.size();
								EmBreadUnionView.namelist.remove(len - 1);
								if(EmBreadUnionView.namelist.isEmpty()){
									setCurrentUnionNode(null);
									return true;
								}
								// Same arithmetic as the department path: len - 2 is the entry now
								// at the end.
								Node info = EmBreadUnionView.namelist.get(len - 2);
								setCurrentUnionNode(info);
								return true;
							}
						}
					}
					else if(ipage == PAGEMODE.FRIENDGROUP)
					{
						((ListView)findViewById(R.id.listall)).setVisibility(View.INVISIBLE);
						((LinearLayout)m_frame.getChildAt(1)).setVisibility(View.INVISIBLE);
						((FrameLayout)m_frame.getChildAt(2)).setVisibility(View.VISIBLE);
						((RelativeLayout)findViewById(R.id.contactsearch)).setVisibility(View.VISIBLE);
						((FrameLayout)m_frame.getChildAt(3)).setVisibility(View.INVISIBLE);
						// The panel at child 5 is closed first; only when it is already hidden
						// does back send the app to the home screen.
						LinearLayout ll=(LinearLayout)m_frame.getChildAt(5);
						if(ll.getVisibility()==View.VISIBLE)
							ll.setVisibility(View.INVISIBLE);
						else{
							Intent home = new Intent(Intent.ACTION_MAIN);
						    home.addCategory(Intent.CATEGORY_HOME);
						    startActivity(home);
						    // Marks the app as backgrounded so later reconnects log in without
						    // opening the loading screen.
						    runInBackGround=true;
						}
						return true;
					}
				}
				//如果处在邮箱界面
				else if(iTabMode==TABMODE.MAIL){
					// Mail opened from a card or contact chat returns there once; each flag is
					// cleared before use so the next back does not repeat it.
					if(canBacktoVCard||canBacktoContactChat){
						//从个人信息界面跳转过来的
						if(canBacktoVCard){
							canBacktoVCard = false;
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// The target screen is rebuilt from the values EmVCardActivity kept
							// before it left.
							bundle.putString("jid", EmVCardActivity.jidBackup);
							bundle.putString("contextjid", EmVCardActivity.contextjidBackup);
							bundle.putInt("backtype", EmVCardActivity.backtypeBackup);
							intent.putExtras(bundle);
							intent.setClass(EmMainActivity.this, EmVCardActivity.class);
							startActivity(intent);
							return true;
						}
						else if(canBacktoContactChat){
							canBacktoContactChat = false;
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("jid", EmVCardActivity.jidBackup);
							bundle.putString("contextjid", EmVCardActivity.contextjidBackup);
							bundle.putInt("backtype", EmVCardActivity.backtypeBackup);
							intent.putExtras(bundle);
							intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
							startActivity(intent);
							return true;
						}
					}
					else{
						WebView wv=(WebView)findViewById(R.id.emmail);
						// Inside mail, back walks the web page history first and leaves the app
						// only when there is none.
						if(wv.canGoBack()){
							wv.goBack();
							return true;
						}
					}
				}
				//如果处在消息对话界面
				else if(iTabMode==TABMODE.SESSION){
					// While sessions are being edited, back only ends edit mode.
					if(isEditing){
						cancelSessionEdit();
						return true;
					}
				}
				// Any back press not consumed above moves the task to the home screen instead of
				// finishing the activity.
				Intent home = new Intent(Intent.ACTION_MAIN);
			    home.addCategory(Intent.CATEGORY_HOME);
			    startActivity(home);
			    runInBackGround=true;
			}
		}
		else if(keyCode==KeyEvent.KEYCODE_HOME){
			Intent home = new Intent(Intent.ACTION_MAIN);
		    home.addCategory(Intent.CATEGORY_HOME);
		    startActivity(home);
		    runInBackGround=true;
		    // The notification is shown only on the home key path, not when back sends the app
		    // home.
		    NotificationUtils.getInstance().addHomeNotification(this);
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			if(iTabMode == TABMODE.CONTACT){
				EditText et=(EditText)findViewById(R.id.editsearch);
				et.requestFocus();
			}
		}
		else{
			// Only keys other than back, home and search reach the default handling.
			booleanval=super.onKeyDown(keyCode,event);
		}
		return booleanval;
	}
	
	@Override
	public void HandleLoginConflict() {

		// Clears the login-in-progress flag and routes net status callbacks here before the UI is
		// told to go offline.
		EmNetManager.getInstance().logining = false;
		EmNetManager.getInstance().setNetStatusInterface(this);
		android.os.Message sendmsg = new android.os.Message();
    	sendmsg.what = 4889;
    	// Messages are posted only while an activity instance exists to receive them.
    	if(EmMainActivity.instance != null)
			uiHandler.sendMessage(sendmsg);
		android.os.Message sendmsg1 = new android.os.Message();
    	sendmsg1.what = 4883;
    	if(EmMainActivity.instance != null)
			uiHandler.sendMessage(sendmsg1);
        state = IndividualSetting.IndividualState.OFFLINE;
        EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);
    	
    	// Any running conference is ended because the session is gone.
    	if(ConferenceInterface != null)
		 		ConferenceInterface.ConferenceEnded();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void HandleConnectionClosed() {
		// Runs only after the roster has loaded, and only once until isConnecting is cleared
		// elsewhere, so repeated close events do not start parallel reconnects.
		if(rosterEntries==null||isConnecting)
			return ;
		isConnecting=true;
		state = IndividualSetting.IndividualState.OFFLINE;
		synchronized(itemsseesion){
			// Each multi-chat session keeps only the entry for the current user, since other
			// participants are unknown until the reconnect.
			for(HashMap<String,Object> mapSessionhere:itemsseesion){
				RECORDTYPE chattype = (RECORDTYPE) mapSessionhere.get("chattype");
				if(chattype == RECORDTYPE.MULT){
					Bundle bundle = new Bundle();
					String jid = (String) mapSessionhere.get("jid");
					bundle.putString("jid", jid);
					ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>) mapSessionhere.get("unionjids");
					UnionItem myitem = null;
					for(UnionItem one:jidslist){
						if(one.jid.equals(EmNetManager.getInstance().getUserJid())){
							myitem = one;
							break;
						}
					}
					jidslist.clear();
					jidslist.add(myitem);
					mapSessionhere.put("unionjids", jidslist);
				}
			}
		}
		if(ConferenceInterface != null)
	 		ConferenceInterface.ConferenceEnded();
		
		// Reconnecting is attempted only when some network is available; otherwise the state stays
		// offline.
		if(NetMonitorReceiver.isSomeNetAvailable(EmMainActivity.this)){
			IndividualSetting set = IndividualSetting.getInstance();
			EmNetManager.getInstance().setServSetting( set.getServAddr(), set.getServPort());
			EmNetManager.getInstance().setServerce("messenger.example");
			EmNetManager.getInstance().setLoginInfo(set.getDefaultUserName(), EmMainActivity.pwd, "gloox2008");
			// In the foreground the loading screen runs the login and reports back under request
			// code 23; in the background the login runs without UI.
			if(!runInBackGround){
	    		Bundle bundle = new Bundle();
	    		bundle.putInt("type", 0);
	    		// The saved presence is passed as its ordinal, so the receiver depends on the enum
	    		// order of IndividualState.
	    		bundle.putInt("state", IndividualSetting.getInstance().getState(EmMainActivity.ownjid).ordinal());
	    		bundle.putBoolean("personal", EmMainActivity.isPersonalAccount);
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(EmMainActivity.this, EmLoginLoadingActivity.class);
				EmMainActivity.this.startActivityForResult(mIntent, 23);
	    	}
	    	else
	    		EmNetManager.getInstance().LoginBackground();
		}
	    
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void HandleCurrentNetAvailable(boolean vailable){
		android.os.Message message;
		if(state == IndividualSetting.IndividualState.OFFLINE && !vailable && rosterEntries!=null)
		{
			ChangeMessageInfo();
		}
		else if(state != IndividualSetting.IndividualState.OFFLINE && !vailable && rosterEntries!=null)
		{
			// Losing the network while online logs off, marks the state offline and trims
			// multi-chat sessions the same way a closed connection does.
			EmNetManager.getInstance().LogOff();
			state = IndividualSetting.IndividualState.OFFLINE;
			EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.OFFLINE);
			message=new android.os.Message();
			message.what=291;
			uiHandler.sendMessage(message);
			synchronized(itemsseesion){
				for(HashMap<String,Object>mapSessionhere:itemsseesion){
					RECORDTYPE chattype = (RECORDTYPE) mapSessionhere.get("chattype");
					if(chattype == RECORDTYPE.MULT){
						Bundle bundle = new Bundle();
						String jid = (String) mapSessionhere.get("jid");
						bundle.putString("jid", jid);
						ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>) mapSessionhere.get("unionjids");
						UnionItem myitem = null;
						for(UnionItem one:jidslist){
							if(one.jid.equals(EmNetManager.getInstance().getUserJid())){
								myitem = one;
								break;
							}
						}
						jidslist.clear();
						jidslist.add(myitem);
						mapSessionhere.put("unionjids", jidslist);
					}
				}
			}
			// The dialog is shown only in the foreground.
			if(!EmMainActivity.runInBackGround)
				showDialog(3);
			
			if(ConferenceInterface != null)
		 		ConferenceInterface.ConferenceEnded();
		}
		else if(state == IndividualSetting.IndividualState.OFFLINE && vailable)
		{
			// When the network returns while offline, the old connection is destroyed.
			EmNetManager.getInstance().LogOffAndDestroyConn();
			if(EmMainActivity.instance != null && EmNetManager.getInstance() != null && 
					EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE && !EmNetManager.getInstance().conflict){
				boolean logining = EmNetManager.getInstance().logining;
			}
		}
		else if(state != IndividualSetting.IndividualState.OFFLINE && vailable && NetMonitorReceiver.isWIFIConnection(EmMainActivity.this))
		{			
			// Runs the close handling first, which sets the state offline and starts a reconnect,
			// before the current connection is destroyed.
			HandleConnectionClosed();
			EmNetManager.getInstance().LogOffAndDestroyConn();
			if(EmMainActivity.instance != null && EmNetManager.getInstance() != null && 
					EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE && !EmNetManager.getInstance().conflict){
				boolean logining = EmNetManager.getInstance().logining;
			}
		}
	}

	/**
	 * Rebuilds latestlist from itemslatest each call and stores it for ownjid. Contacts are saved
	 * with type 0 and their jid, groups with type 1 and their gid. Any other item type is saved
	 * with type 0 and a null id.
	 */
	static void saveLatestContact(){
		latestlist.clear();
		for(HashMap<String,Object> mapItem:itemslatest){
			int type=(Integer) mapItem.get("type");
			int dbtype=0;
			String id=null;
			if(type==ITEMTYPE.CONTACT.ordinal()){
				dbtype=0;
				id=(String)mapItem.get("personjid");
			}
			else if(ITEMTYPE.GROUP.ordinal()==type){
				dbtype=1;
				id=(String)mapItem.get("gid");
			}
			LatestRecord item=new LatestRecord(id, dbtype);
			latestlist.add(item);
		}
		latestDao.addLatestItems(latestlist, ownjid);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The length is tested before trimming, so whitespace-only text starts a search with an
		// empty string instead of clearing the results.
		if(s.toString().length()>0){
			beginSearch(s.toString().trim().toLowerCase());
		}
		else{
			itemssearch.clear();
			listItemsearchAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void ChangeNickName(String gid, String jid, String newnickname) {
		// Unknown group ids are ignored.
		GroupInfo groupinfo = mapGroup.get(gid);
		if(groupinfo != null){
			groupinfo.mapNickname.put(jid, newnickname);
		}
	}

	@Override
	public void ChangeGroupName(String gid, String groupname) {
		GroupInfo groupinfo = mapGroup.get(gid);
		if(groupinfo != null){
			groupinfo.setName(groupname);
		}
		android.os.Message message = new android.os.Message();
		message.what = 263;
		uiHandler.sendMessage(message);
	}

	@Override
	public void ChangeGroupPublic(String gid, String grouppublic) {
	}

	@Override
	public void MemberLeaveGroup(String gid, String jid) {
		GroupInfo groupinfo = mapGroup.get(gid);
		if(groupinfo == null)
			return;
		// The nickname map serves as the membership check: a jid without a nickname is not in the
		// group and is left alone.
		String nickname = groupinfo.mapNickname.get(jid);
		if(nickname != null){
			groupinfo.mapNickname.remove(jid);
			groupinfo.delMember(jid);
			// sum and onlinesum are kept by hand, so every removal must adjust them; onlinesum
			// drops only if the member was not offline.
			groupinfo.sum--;
			PersonInfo info = getPerson(jid);
			PersonNode node = mapNode.get(jid);
			// Removes only the first matching group id from the person's list.
			for(int i=0; i<node.gids.size(); i++){
				if(node.gids.get(i).equals(gid)){
					node.gids.remove(i);
					break;
				}
			}
			if(info.getState() != PersonInfo.STATETYPE.OFFLINE)
				groupinfo.onlinesum--;
			
			mapGroup.put(gid, groupinfo);
			
			android.os.Message message = new android.os.Message();
			message.what = 263;
			uiHandler.sendMessage(message);			
		}
	}
	
	@Override
	public void NewMemberJoinGroup(String gid, String jid, String nickname, String role) {
		GroupInfo groupinfo = mapGroup.get(gid);
		if(groupinfo == null)
			return;
		String nick = groupinfo.mapNickname.get(jid);
		// A jid that already has a nickname is a duplicate join and is ignored, so the counters
		// are not raised twice.
		if(nick == null){
			groupinfo.mapNickname.put(jid, nickname);
			
			GroupInfo.Member member = new GroupInfo.Member();
			member.setJid(jid);
			PersonNode personnode = mapNode.get(jid);
			// mapNode must already hold the joining jid.
			personnode.gids.add(gid);
			// Roles are matched case-sensitively; any other role leaves the member type unset.
			if(role.equals("member"))
				member.setType(GroupInfo.RosterType.MEMBER);
			else if(role.equals("admin"))
				member.setType(GroupInfo.RosterType.ADMIN);
			else if(role.equals("owner"))
				member.setType(GroupInfo.RosterType.OWNER);
			member.setNickName(nickname);
			groupinfo.addMember(member);
			groupinfo.sum++;
			PersonInfo info = getPerson(jid);
			if(info.getState() != PersonInfo.STATETYPE.OFFLINE)
				groupinfo.onlinesum++;
			
			android.os.Message message = new android.os.Message();
			message.what = 263;
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void DoTicked(String groupname) {
		// groupname is the group id key. The display name is read before the entry is removed,
		// since it cannot be looked up afterwards.
		String showname = mapGroup.get(groupname).getName();
		Iterator<String> iterator =  mapGroup.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(key.equals(groupname)){
				mapGroup.remove(key);
				break;
			}
		}
		// The group is removed from memory, then from storage, then the UI is told to drop the
		// session, the group and refresh, in that order.
		groupDao.delGroupInfoByGid(groupname);
		Bundle bundle = new Bundle();
		bundle.putString("deljid", groupname);
		android.os.Message sendmsg = new android.os.Message();
		sendmsg.setData(bundle);
		sendmsg.what = 295;
		EmMainActivity.uiHandler.sendMessage(sendmsg);
		Bundle bundle1 = new Bundle();
		bundle1.putString("groupname", groupname);
		android.os.Message sendmsg1 = new android.os.Message();
		sendmsg1.setData(bundle1);
		sendmsg1.what = 274;
		uiHandler.sendMessage(sendmsg1);
		android.os.Message message = new android.os.Message();
		message.what = 260;
		uiHandler.sendMessage(message);
		
		// The message is the group name followed directly by the resource text, with no separator
		// added.
		String show = String.format("%s%s", showname,getString(R.string.groupticked).toString());
		Bundle bundle2 = new Bundle();
		bundle2.putString("title", getString(R.string.groupprompt).toString());	
		bundle2.putString("content", show);
		Intent mIntent = new Intent();
    	mIntent.putExtras(bundle2);
		mIntent.setClass(EmMainActivity.this, EmWarnActivity.class);
		startActivity(mIntent);
	}

	@Override
	public void DoEnd(String groupname) {
		LogTool.d(TAG, "DoEnd() groupname=" + groupname + ",mapGroup.size()=" + mapGroup.size());
		// Same teardown as DoTicked; only the message text differs.
		String showname = mapGroup.get(groupname).getName();
		Iterator<String> iterator =  mapGroup.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(key.equals(groupname)){
				mapGroup.remove(key);
				break;
			}
		}
		groupDao.delGroupInfoByGid(groupname);
		Bundle bundle = new Bundle();
		bundle.putString("deljid", groupname);
		android.os.Message sendmsg = new android.os.Message();
		sendmsg.setData(bundle);
		sendmsg.what = 295;
		EmMainActivity.uiHandler.sendMessage(sendmsg);
		Bundle bundle1 = new Bundle();
		bundle1.putString("groupname", groupname);
		android.os.Message sendmsg1 = new android.os.Message();
		sendmsg1.setData(bundle1);
		sendmsg1.what = 274;
		uiHandler.sendMessage(sendmsg1);
		android.os.Message message = new android.os.Message();
		message.what = 260;
		uiHandler.sendMessage(message);
		
		String show = String.format("%s%s", showname,getString(R.string.groupended).toString());
		Bundle bundle2 = new Bundle();
		bundle2.putString("title", getString(R.string.groupprompt).toString());	
		bundle2.putString("content", show);
		Intent mIntent = new Intent();
    	mIntent.putExtras(bundle2);
		mIntent.setClass(EmMainActivity.this, EmWarnActivity.class);
		startActivity(mIntent);
	}
}
