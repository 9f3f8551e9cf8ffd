package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.dao.LatestDao;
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
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.service.DownloadService;
import com.pelvevik.mobile.service.DownloadService2;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipProfile;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Main screen. It holds the contact tree, the session list and the group lists in static fields
 * shared with other screens, and it handles the results of every sub-screen it starts.
 */
public class EmMainActivity extends FragmentActivity implements View.OnKeyListener, EmCompanyNameInterface, Runnable, EmGroupStateInterface ,TextWatcher,  EmLoginResultInterface,EmNetStatusInterface, EmSessionInterface,EmMailInterface,EmMultChatInterface,EmChatInterface,EMGroupInterface,AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener, View.OnFocusChangeListener,AdapterView.OnItemLongClickListener,RadioGroup.OnCheckedChangeListener,EmPresenceInterface,ISimpleDialogListener,ISimpleDialogCancelListener {

	private static final String			TAG					= EmMainActivity.class.getSimpleName();
	public static boolean isPersonalAccount;
	public static boolean				isLoginAction		= false;
	private boolean 					isLogoffAction 		= false;
	private boolean isRefreshContacts = false;
	boolean ischangingstate = false;
	boolean conflict = false;
	int index = 1;
	
	/** 登陆密码 */
	static public String pwd;
	/** 登陆帐号 */
	static public String name;
	static public String ownjid;
	private GroupDao groupDao;
	private static LatestDao latestDao;
	private  SessionDao sessionDao;
	static View session_listview_header_container = null;
	/** 联系人集合 */
	public static Collection<RosterEntry> rosterEntries = null;
	/** 联系人节点Map */
	public static HashMap<String, PersonNode> mapNode = new HashMap<String, PersonNode>();
	/** 联系人列表 */
	public static Node maintree;
	public static Node mainunion;
	public static boolean offlineToLine = false;
	/**新的对话数量*/
	public static int newsession = 0;
	/**ListView列表item集合*/
	public static List<HashMap<String, Object>> items;
	/**联系人个人信息Map*/
	public static List<HashMap<String, Object>> personInfoMap;
	public static List<HashMap<String, Object>> itemsseesion;
	public static List<HashMap<String, Object>> itemsunion;
	public static EmMainActivity instance = null;
	public static List<String> friendJidList = new ArrayList<String>();
	static public HashMap<String,PersonInfo> mapRoster=new HashMap<String, PersonInfo>();
	/**个人个性签名*/
	static public String sign;
	/**个人在线状态*/
	public static IndividualState state;
	/**提取数据适配器*/
	public static EmContactAdapter listItemallAdapter;
	public static EmContactAdapter listItemsessionAdapter;
	public static EmContactAdapter listItemunionAdapter;
	public static boolean isselimage=false;
	private String apkpath;
	private String downLoadAttachUrl;
	ViewGroup automatchcontacts;
	GestureDetector mGestureDetector;
	WindowManager mWindowManager;
	TextView tvFriendDialog;
	TextView tvMobileDialog;
	/**
	 * Kind of a session entry, stored under "chattype": one-to-one, group, or multi-user chat.
	 */
	public enum RECORDTYPE
	{
		PERSON,GROUP,MULT
	};
	
	/**
	 * Runs a full login from a background thread with the stored server settings, the default user
	 * name and the static pwd. Results go back to the current instance.
	 */
	public static class ReloginThread implements Runnable {

		@Override
		public void run() {

			// Skips the login when one is already running, so two threads never log in at once.
			if (!EmNetManager.getInstance().logining) {
				IndividualSetting set = IndividualSetting.getInstance();
					EmNetManager.getInstance().setServSetting(set.getServAddr(), set.getServPort());
					EmNetManager.getInstance().setServerce("im.example");
					EmNetManager.getInstance().setLoginInfo(set.getDefaultUserName(), pwd, "gloox2008");
					EmNetManager.getInstance().setLoginInterface(EmMainActivity.instance);
					EmNetManager.getInstance().Login();
			}
		}
	}
	
	public static Handler uiHandler;
	Dialog logoffDialog;
	/**
	 * Dispatches on requestCode. A result code above 0 usually means the sub-screen chose an
	 * action, and for some requests negative codes report login or network failures.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// ischangingstate is reset for every result of request 0, whatever the result code.
		if(requestCode == 0){
			ischangingstate = false;
		}
		if (requestCode == 0 && resultode == RESULT_CANCELED) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				// Falls back to the current state's ordinal when "check" is missing. Values 0 to 3
				// map to ONLINE, HIDE, BUSY and OFFLINE, 4 means log off, and any other value
				// leaves newstate null.
				int nCheckRawId = bundle.getInt("check", IndividualSetting.getInstance(this).getState(ownjid).ordinal());
				IndividualState newstate = null;
				switch(nCheckRawId){
				case 0:{
					newstate = IndividualState.ONLINE;
					break;
				}
				case 1:{
					newstate = IndividualState.HIDE;
					break;
				}
				case 2:{
					newstate = IndividualState.BUSY;
					break;
				}
				case 3:{
					newstate = IndividualState.OFFLINE;
					break;
				}
				case 4:
				{
					IndividualSetting setting = IndividualSetting.getInstance();
					String jid = EmNetManager.jid;
					//有的时候返回jid是以为不明字符
		    		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		    		if(!TextUtils.isEmpty(jid)){
		    			// The jid is fetched again from EmNetManager, and the static copy
		    			// overwritten, whenever its first character is an ASCII letter. An empty
		    			// or null jid is left as it is.
		    			Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
		    			if(matcher.matches())//说明首位是不明字符，需要重新赋值
		    			{
		    				 jid = EmNetManager.getInstance().getUserJid();
		    				 EmNetManager.jid=jid;
		    			}
		    		}
					// With no YID password stored, the account setup screen is opened instead of
					// logging off. Its result comes back as request 29.
					if(TextUtils.isEmpty(setting.getYIDPwd(jid)))//安全问题与邮箱都没有设置，于是弹出完善账户界面
					{
						Intent intent = new Intent(this,PersonalPwdSetActivity.class);
						intent.putExtra("action", 4880);
						intent.putExtra("who", 4873);
						startActivityForResult(intent,29);
						overridePendingTransition(R.anim.enter,R.anim.exit);
						return;
					}
					logoffDialog = AlertUtils.getLoadingDialog(EmMainActivity.this, R.string.action_loginoff);
					logoffDialog.show();
					// isLogoffAction keeps a second logoff from starting. In that case the loading
					// dialog just shown is closed again.
					if (!isLogoffAction) {
						logoff();
					}else {
						if(logoffDialog!=null&&logoffDialog.isShowing()){
							logoffDialog.dismiss();
						}
					}
					return;
				}
				default:
					break;
				}

					if(!state.equals(newstate)){
						// Going from OFFLINE to any other state cannot be done with
						// changeOnlineState. The connection is destroyed and a full login is run,
						// which needs the saved pwd. The login is only started when no login is
						// already running and no conflict is flagged.
						if(state == IndividualState.OFFLINE && newstate != IndividualState.OFFLINE && pwd!=null){
							EmApplication.showusable = false;
							EmNetManager.getInstance().LogOffAndDestroyConn();
							// A 4885 message is posted before the login thread starts, so the UI
							// is updated before any login callback can arrive.
							if(EmMainActivity.instance != null && EmNetManager.getInstance() != null &&  EmNetManager.getInstance().getOnlineState()== IndividualState.OFFLINE && !EmNetManager.getInstance().conflict && !EmNetManager.getInstance().logining){
								isLoginAction = true;
								android.os.Message sendmsg = new android.os.Message();
					    		sendmsg.what = 4885;
					    		uiHandler.sendMessage(sendmsg);

								ReloginThread rosterThread = new ReloginThread();
								new Thread(rosterThread).start();
							}
						}else{
							state = newstate;
							android.os.Message sendmsg = new android.os.Message();
				    		sendmsg.what = 279;
				    		uiHandler.sendMessage(sendmsg);
							if (state == IndividualState.OFFLINE) {
								/**还原多人会话标志*/
								synchronized (itemsseesion) {
									Iterator<HashMap<String, Object>> iter = itemsseesion.iterator();
									while(iter.hasNext()){
										HashMap<String, Object> mapSessionhere = iter.next();
										RECORDTYPE chattype = (RECORDTYPE)mapSessionhere.get("chattype");
										if(chattype == RECORDTYPE.MULT){
											Bundle bundle1 = new Bundle();
											String jid = (String)mapSessionhere.get("jid");
											bundle1.putString("jid",jid);
											
											ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>)mapSessionhere.get("unionjids");
											UnionItem myitem = null;
											for(UnionItem one:jidslist){
												if(one.jid.equals(EmNetManager.getInstance().getUserJid())){
													myitem = one;
													break;
												}
											}
											// If the user's own jid is not in the list, myitem
											// stays null and the list ends up holding a single
											// null entry.
											jidslist.clear();
											jidslist.add(myitem);
											mapSessionhere.put("unionjids", jidslist);
											mapSessionhere.put("new", true);
											EmNetManager.getInstance().leaveMultChat(jid);
										}
									}
								}
								EmNetManager.getInstance().LogOff();
								// needprompt is cleared after a logoff the user chose.
								NetMonitorReceiver.needprompt = false;
							}else{
								EmNetManager.getInstance().changeOnlineState(state);
							}
						}
					}

			}
		} else if (requestCode == 1 && resultode > 0) {



			synchronized (itemsseesion) {
			
			Bundle intentbundle = data.getExtras();
			int check = intentbundle.getInt("check");
			// The index was put into the result as a long, so it has to be read with getLong;
			// getInt on a long extra returns the default 0 and would pick the wrong session.
			long	index		= intentbundle.getLong("index");//必须用Long型，因为打包时是long型
			
				// The whole open/delete step runs under the itemsseesion lock so the position
				// cannot shift between this lookup and the remove further down.
				HashMap<String, Object> mapSessionhere = itemsseesion.get((int)index);
				HashMap<String, Object> mapSession = mapSessionhere;
				RECORDTYPE chattype = (RECORDTYPE)mapSessionhere.get("chattype");
				ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>)mapSessionhere.get("chatitems");
				if (check == 0) {
					// "init" set to true marks a session still counted in newsession. The counter
					// is lowered only once, because the flag is set to false right after.
					if((Boolean)mapSession.get("init"))
					{
						newsession--;
						android.os.Message sendmsg = new android.os.Message();
	            		sendmsg.what = 273;
	            		uiHandler.sendMessage(sendmsg);
					}
					mapSession.put("init", false);
					if(chattype == RECORDTYPE.PERSON){
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						String jid = (String)mapSessionhere.get("jid");
						bundle.putString("jid", jid);
						intent.putExtras(bundle);								
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(this, EmContactChatActivity.class);
						startActivity(intent);
					}else if(chattype == RECORDTYPE.GROUP){
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						String jid = (String)mapSessionhere.get("jid");
						// Group chat screens take only the part of the jid before '@' as the group
						// id.
						bundle.putString("gid", jid.split("@")[0]);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(this, EmGroupChatActivity.class);
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						String jid = (String)mapSessionhere.get("jid");
						bundle.putString("jid", jid);
						ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>)mapSessionhere.get("unionjids");
						UnionItem moderator = (UnionItem)mapSessionhere.get("moderator");
						bundle.putParcelable("moderator", moderator);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(this, EmUnionChatActivity.class);
						startActivity(intent);
					}
				} 
				else if(check == 1){
					ListView listsession = (ListView) findViewById(R.id.listsession);
					int firstVisiblePosition = listsession.getFirstVisiblePosition();
					// getChildAt works on positions among the rows now on screen. If the list is
					// scrolled, the absolute index finds no child, so the lookup is retried with
					// firstVisiblePosition subtracted, e.g. index 12 with first visible 9 gives
					// child 3.
					View view =listsession.getChildAt((int) index);
					if(view==null){
						view =listsession.getChildAt((int) index - firstVisiblePosition);
								
					}
					if((Boolean)mapSession.get("init"))
					{
						newsession--;
						android.os.Message sendmsg = new android.os.Message();
	            		sendmsg.what = 273;
	            		uiHandler.sendMessage(sendmsg);
					}
					mapSession.put("init", false);
					if(chattype == RECORDTYPE.MULT){
						String jid = (String)mapSessionhere.get("jid");
						EmNetManager.getInstance().DestroyMultChat(jid);
					}
					// The row is removed from the list before notifyDataSetChanged, so the adapter
					// never renders the deleted entry.
					itemsseesion.remove((int) index);
					listItemsessionAdapter.notifyDataSetChanged();
					showEditButton();
					
					// Only person and group sessions have a stored row to delete. Multi-chat
					// sessions are only torn down on the server by DestroyMultChat above.
					if(chattype!=RECORDTYPE.MULT){
						
						String jid=(String) mapSession.get("jid");
						
						sessionDao.deleteSessionItem(jid,ownjid);
					}
				}else{
					showDialog(6);
				}
			}


		} else if (requestCode == 2 && resultode > 0) {
				closeSession();
				deleteSelectedSession();
				updateSessionEditButton();
			
			
		} else if (requestCode == 3 && resultode > 0) {
			android.os.Message message = new android.os.Message();
			message.what = 262;
			uiHandler.sendMessage(message);
			
			android.os.Message message1 = new android.os.Message();
			message1.what = 320;
			uiHandler.sendMessage(message1);
			
			EmNetManager.getInstance().setNetStatusInterface(this);
			EmNetManager.getInstance().setGroupInterface(this);
			EmNetManager.getInstance().getGroupList();
			EmNetManager.getInstance().getUnReadMailCount(this);
			EmNetManager.getInstance().getMailSession(this);
			EmNetManager.getInstance().sendUserPresence();
			updateOwnVCard();

		} else if (requestCode == 4 && resultode > 0) {
			if (data != null) {
				boolean isChatListEmpty = data.getBooleanExtra("isChatListEmpty", false);
				String tempJid = data.getStringExtra("jid");
				String chatType = data.getStringExtra("chattype");
				if(isChatListEmpty&&!TextUtils.isEmpty(tempJid)){
					HashMap<String, Object> tempMapSession = null;
					for(HashMap<String, Object> mapSession:itemsseesion){
						String jidsession = (String)mapSession.get("jid");
						// For group chats the stored jid is compared without its domain, because
						// the returned jid is the bare group id. If several sessions match, the
						// last match is removed.
						if("group".equals(chatType))
						{
							if(jidsession.contains("@"))
							jidsession=jidsession.split("@")[0];
						}
						if(jidsession.equals(tempJid)){
							tempMapSession = mapSession;
						}
					}
					if(tempMapSession!=null){
						itemsseesion.remove(tempMapSession);
					}
					// The empty placeholder is shown only once the last session has been removed.
					if(itemsseesion.isEmpty()){
						listItemsessionAdapter.notifyDataSetChanged();
						LinearLayout no_session_layout = (LinearLayout)findViewById(R.id.no_session_layout);
						no_session_layout.setVisibility(View.VISIBLE);						
					}
				}
			}
		} else if (requestCode == 5) {
			// isselimage is cleared for every result of the image picker, including a cancel.
			isselimage=false;
			if (resultode > 0) {
				// The avatar can only be uploaded while online. An empty photo stream, or a VCard
				// not yet loaded, shows the rosterloading toast instead.
				if(EmNetManager.getInstance().getOnlineState()!=IndividualState.OFFLINE){
					VCard vcard = getPerson(ownjid).getSmackVCard();
					if(vcard!=null){
						byte[] avatar = EmApplication.streamPhoto.toByteArray();
						if(avatar!=null&&avatar.length>=1){
							vcard.setAvatar(avatar);
							// The avatar is also stored locally as Base64, before the upload
							// result is known.
							IndividualSetting.getInstance().setAvatar(Base64.encodeBytes(vcard.getAvatar()));
						if (!EmNetManager.getInstance().setUserVCard(vcard)) {
							Toast.makeText(this, R.string.pwd_set_fail, Toast.LENGTH_SHORT).show();
						} else
						{
							ImageUtils.saveVCardAvator(ownjid,vcard.getAvatar());

							android.os.Message message = new android.os.Message();
							message.what = 258;
							uiHandler.sendMessage(message);
						}}else{
							Toast.makeText(this, R.string.rosterloading, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(this, R.string.rosterloading, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, R.string.connectfailwithoutprompt, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 6 && resultode >= 0) {
			Bundle bundle = data.getExtras();
			// The signature is read from the returned bundle for any result of 0 or above, which
			// includes RESULT_CANCELED.
			sign = bundle.getString("sign");
			android.os.Message sendmsg = new android.os.Message();
    		sendmsg.what = 278;
    		uiHandler.sendMessage(sendmsg);
		} else if (requestCode == 7 && resultode > 0) {
			// Result codes of the menu: 1 opens the state chooser as request 0, 2 reloads contacts
			// through a fresh login, 3 opens feedback, 4 checks for updates, and 5 exits the app.
			if (resultode == 1) {
				Intent intentState = new Intent();
				intentState.setClass(this, EmChangeStateActivity.class);
				intentState.putExtra("check", state.ordinal());
				startActivityForResult(intentState, 0);
			} else if (resultode == 2) {
				if(EmNetManager.getInstance().getOnlineState()!=IndividualState.OFFLINE){
					// The friend list is cleared and the roster marked for refresh, so the next
					// login rebuilds the contacts from the server.
					if(friendJidList != null&&friendJidList.size()>0){
						friendJidList.clear();
					}
					isRefreshContacts = true;
					isLoginAction=true;
					IndividualSetting.getInstance(EmNetManager.context).setRosterRefresh(true, EmNetManager.getInstance().getUserJid());
					android.os.Message sendmsg = new android.os.Message();
		    		sendmsg.what = 4885;
		    		uiHandler.sendMessage(sendmsg);

					ReloginThread rosterThread = new ReloginThread();
					new Thread(rosterThread).start();
				}else{
			        // While offline, a reload cannot go through, so the user is asked to log in
			        // again instead.
			        EmApplication.showusable = true;
			        promptToReLogin(this);
				}
			} else if (resultode == 3) {
				UMFeedbackService.setGoBackButtonVisible();
				UMFeedbackService.openUmengFeedbackSDK(this);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			} else if (resultode == 4) {
				UmengUpdateAgent.update(this);
				// The automatic popup is turned off, so the listener below decides what to show
				// for each update status.
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus){
		                case 0: // has update
		                	UmengUpdateAgent.showUpdateDialog(EmMainActivity.this, updateInfo);
		                    break;
		                case 1: // has no update
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_update, Toast.LENGTH_SHORT).show();
		                    break;
		                case 2: // none wifi
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_wifi, Toast.LENGTH_SHORT).show();
		                    break;
		                case 3: // time out
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_update_overtime, Toast.LENGTH_SHORT).show();
		                    break;
		                }
						
					}
				});
			} else if (resultode == 5) {
				// Exit order: remove SIP accounts, shut down the SIP core, finish every open
				// activity, broadcast the exit action, and record the session end in the
				// analytics, all before the process is killed.
				getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);
				Me95040.getInstance(this).onDestory();
				finish();
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			
			}
		}
		else if (requestCode == 8 && resultode > 0) {
			if (resultode == 1) {
				// 4888 is posted when the adapter does not exist yet or holds at least one
				// session, and not for an empty list.
				if(listItemsessionAdapter==null||listItemsessionAdapter.getCount()>0){
					uiHandler.sendEmptyMessage(4888);
				}
				
			} else if (resultode == 2) {
				UMFeedbackService.setGoBackButtonVisible();
				UMFeedbackService.openUmengFeedbackSDK(this);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			}else if (resultode == 3) {
				UmengUpdateAgent.update(this);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus){
		                case 0: // has update
		                	UmengUpdateAgent.showUpdateDialog(EmMainActivity.this, updateInfo);
		                    break;
		                case 1: // has no update
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_update, Toast.LENGTH_SHORT).show();
		                    break;
		                case 2: // none wifi
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_wifi, Toast.LENGTH_SHORT).show();
		                    break;
		                case 3: // time out
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_update_overtime, Toast.LENGTH_SHORT).show();
		                    break;
		                }
						
					}
				});
				
			}
			else if (resultode == 4) {
				getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);
				Me95040.getInstance(this).onDestory();
		
				finish();
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			
			}
		}
		else if (requestCode == 9&&resultode>0) {
			if (resultode == 4) {
				android.os.Message sendmsg = new android.os.Message();
	    		sendmsg.what = 289;
	    		uiHandler.sendMessage(sendmsg);
			}
			if (resultode == 1) {
				UMFeedbackService.setGoBackButtonVisible();
				UMFeedbackService.openUmengFeedbackSDK(this);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			} else if (resultode == 2) {
				UmengUpdateAgent.update(this);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus){
		                case 0: // has update
		                	UmengUpdateAgent.showUpdateDialog(EmMainActivity.this, updateInfo);
		                    break;
		                case 1: // has no update
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_update, Toast.LENGTH_SHORT).show();
		                    break;
		                case 2: // none wifi
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_wifi, Toast.LENGTH_SHORT).show();
		                    break;
		                case 3: // time out
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_update_overtime, Toast.LENGTH_SHORT).show();
		                    break;
		                }
						
					}
				});
			} else if (resultode == 3) {
				getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);
				Me95040.getInstance(this).onDestory();
				finish();
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			
			}
			
		}
		else if (requestCode == 10&&resultode>0) {
			if (resultode == 1) {
				UmengUpdateAgent.update(this);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus){
		                case 0: // has update
		                	UmengUpdateAgent.showUpdateDialog(EmMainActivity.this, updateInfo);
		                    break;
		                case 1: // has no update
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_update, Toast.LENGTH_SHORT).show();
		                    break;
		                case 2: // none wifi
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_no_wifi, Toast.LENGTH_SHORT).show();
		                    break;
		                case 3: // time out
		                	Toast.makeText(EmMainActivity.this, R.string.umeng_update_overtime, Toast.LENGTH_SHORT).show();
		                    break;
		                }
						
					}
				});
			} else if (resultode == 2) {
				getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);
				Me95040.getInstance(this).onDestory();
				finish();
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			
			}
			
		} else if (requestCode == 11) {
			if (resultode > 0) {
				// The contact and union lists are emptied and their adapters notified before the
				// roster thread refills them, so stale rows are never shown next to new ones.
				items.clear();
				listItemallAdapter.notifyDataSetChanged();
				itemsunion.clear();
				listItemunionAdapter.notifyDataSetChanged();
				HandleRosterThread rosterThread = new HandleRosterThread();
				new Thread(rosterThread).start();
			}
		} else if (requestCode == 12) {
			if (resultode == 1) {
				showDialog(1);
			} else if (resultode == 2) {
				Bundle databundle = data.getExtras();
				String show = databundle.getString("show");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.softupdate).toString());
				// The update notes come from the "show" extra, trimmed. The user's answer comes
				// back as request 13.
				bundle.putString("content", show.trim());
				bundle.putString("left", getString(R.string.updatenow).toString());
				bundle.putString("right", getString(R.string.nexttime).toString());
				intent.putExtras(bundle);
				intent.setClass(this, EmPromptActivity.class);
				startActivityForResult(intent, 13);
			}
			else{
				
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				sessionTextView.invalidate();
			}
		} else if (requestCode == 13) {
			if (resultode == 1) {
				// 更新apk
				Intent dsIntent = new Intent(this, DownloadService.class);
				startService(dsIntent);
			}
		} else if (requestCode == 14) {
			if (resultode == 1) {
				// 安装apk
				Bundle databundle = data.getExtras();
				// apkpath is kept in a field so request 15 can install the same file later.
				apkpath = databundle.getString("file");
				// Only personal accounts install the APK, yet the app is shut down in both cases.
				if(isPersonalAccount){
					PersonalMobileActivity.installAPK(this,apkpath);
				}
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				
			}
		}
		else if (requestCode==15) {
			if (resultode == 1) {
				if(isPersonalAccount){
					PersonalMobileActivity.installAPK(this,apkpath);
				}
				for (Activity activity : EmApplication.activityList) {
					activity.finish();
				}
				Intent intent = new Intent();
				intent.setAction("com.pelvevik.mobile.action.exitapp");
				sendBroadcast(intent);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				
			}
		}
		else if (requestCode == 16) {
			EmNetManager.getInstance().setNetStatusInterface(this);
			if (resultode > 0) {
				updateonlinstate();
			} 
			else if(resultode == -1)
			{
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				lvsession.clearFocus();
				// The selection is set again after the next layout pass, because a setSelection
				// call made while the list is still changing can be lost.
				lvsession.post(new Runnable() {
					@Override
					public void run() {
						lvsession.setSelection(0);
					}
				});
				
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
			}
			else if(resultode == -2)
			{
				state=IndividualState.OFFLINE;
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.loginfailreason).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				sessionTextView.invalidate();
				showDialog(2);
			}
		}
		else if (requestCode == 17) {
		}
		else if(requestCode==19)
		{
			TextView tv = (TextView) findViewById(R.id.textyuntongxunhaoma);
			tv.setText(getString(R.string.zhuangtai).toString());
			TextView tv1 = (TextView) findViewById(R.id.tv_acct_query);
			tv1.setText(getString(R.string.more_acct_query).toString());
			TextView tv2 = (TextView) findViewById(R.id.tv_call_forward);
			tv2.setText(getString(R.string.call_forward).toString());
			TextView tv3 = (TextView) findViewById(R.id.textsave);
			tv3.setText(getString(R.string.savesetting).toString());
			TextView tv4 = (TextView) findViewById(R.id.notifytext);
			tv4.setText(getString(R.string.more_dnd_set).toString());
			TextView tv5 = (TextView) findViewById(R.id.sellanguagetext);
			tv5.setText(getString(R.string.more_add_function).toString());
			TextView tv6 = (TextView) findViewById(R.id.checktext);
			tv6.setText(getString(R.string.more_intro_text).toString());
			TextView tv7 = (TextView) findViewById(R.id.backtext);
			tv7.setText(getString(R.string.iback).toString());
			TextView tv8 = (TextView) findViewById(R.id.abouttext);
			tv8.setText(getString(R.string.about).toString());
			TextView tv9=(TextView) findViewById(R.id.idmore);
			tv9.setText(getString(R.string.main_more).toString());
			
			ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
	        if(pbSessionLoading.getVisibility()==View.VISIBLE){
	        	pbSessionLoading.setVisibility(View.GONE);
	        }
			TextView tv10=(TextView) findViewById(R.id.idsession);
			tv10.setText(getString(R.string.main_session).toString());
			
			TextView tv11=(TextView) findViewById(R.id.nonelatest);
			tv11.setText(getString(R.string.nonelatestcontact).toString());
			
			if(mainunion != null){
				Node node = mainunion.child;
				while (node != null) {
					if(node.balwayscontact){
						node.setName(getString(R.string.frequentcontact).toString());
						android.os.Message message = new android.os.Message();
						message.what = 305;
						uiHandler.sendMessage(message);
						break;
					}
					node = node.brother;
				}
			}
		}
		else if(requestCode == 20){
			// The current node is reset while holding the same list lock the adapters use.
			synchronized (items) {
				setCurrentNode(null);
			}
			synchronized (itemsunion) {
				setCurrentUnionNode(null);
			}
			
			if(EmApplication.showusable)
			{
				showDialog(4);
				EmApplication.showusable = false;
			}
			if(EmNetManager.getInstance().getOnlineState()!=IndividualState.OFFLINE){
				EmNetManager.getInstance().sendUserPresence();
				boolean bRecvGroupMsg=IndividualSetting.getInstance().getGroupMsg();
				EmNetManager.getInstance().setAllGroupMsgRecv(bRecvGroupMsg);
				EmNetManager.getInstance().setGroupInterface(this);
				EmNetManager.getInstance().getGroupList();
				// Mail counts and sessions are fetched only when getAlone is false for this
				// account.
				if(!IndividualSetting.getInstance().getAlone(ownjid)){
					EmNetManager.getInstance().getUnReadMailCount(this);
					EmNetManager.getInstance().getMailSession(this);
				}
			}else{
				// While offline, groups and recent contacts are loaded from the local database
				// instead of the server. false is passed to AddLatestRecord for these stored
				// records.
				EMGroup emgroup=groupDao.getGroupInfo();
				GetGroupListInfo(emgroup);
				List<LatestRecord> records = latestDao.getDBLatestItems(ownjid);
				for(LatestRecord one:records){
					AddLatestRecord(one, false);
				}
			}
			
			updateOwnVCard();
		}else if(requestCode == 21){
			updatePresenceByManual();
			android.os.Message message = new android.os.Message();
			message.what = 262;
			uiHandler.sendMessage(message);
			
			android.os.Message message1 = new android.os.Message();
			message1.what = 320;
			uiHandler.sendMessage(message1);
			EMGroup emgroup=groupDao.getGroupInfo();
			GetGroupListInfo(emgroup);
		}else if(requestCode == 22){
			showDialog(4);
			EmNetManager.getInstance().setNetStatusInterface(this);
			if (resultode > 0) {
				state = EmNetManager.getInstance().getOnlineState();
				EmNetManager.getInstance().sendUserPresence();
			}
			else if(resultode == -1)
			{
				
				
				state=IndividualState.OFFLINE;
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.clearFocus();
				lvsession.post(new Runnable() {
					@Override
					public void run() {
						lvsession.setSelection(0);
					}
				});
				
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				AlertUtils.showNetFailDialog(this);
			}
			else if(resultode == -2)
			{
				state=IndividualState.OFFLINE;
				showDialog(2);
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.loginfailreason).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
			}
		}else if(requestCode == 23){
			EmNetManager.getInstance().setNetStatusInterface(this);
			if(resultode == 2)
			{
				updateonlinstate();
				if(offlineToLine){
					// Reuses the roster reload branch of request 7 with result 2. That branch
					// never reads data, so null is passed. offlineToLine is cleared afterwards so
					// the reload runs only once.
					onActivityResult(7, 2, null);
					offlineToLine=false;	
				}
				if(session_listview_header_container!=null){
					session_listview_header_container.setVisibility(View.GONE);
					session_listview_header_container.invalidate();
					ListView lvsession = (ListView) findViewById(R.id.listsession);
					// Position 1 skips the header row, which is hidden here. Position 0 in the
					// failure branches keeps the visible error header in view.
					lvsession.setSelection(1);
					
					listItemsessionAdapter.notifyDataSetChanged();
					lvsession.invalidate();
				}
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
				TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
						
			}
			else if (resultode > 0) {
				// On success the displayed state is taken from the connection rather than from the
				// state the user picked.
				state = EmNetManager.getInstance().getOnlineState();
				android.os.Message sendmsg = new android.os.Message();
	    		sendmsg.what = 291;
	    		uiHandler.sendMessage(sendmsg);
	    		
				if(EmApplication.showusable)
				{
					showDialog(4);
					EmApplication.showusable = false;
				}
				if(session_listview_header_container!=null){
					session_listview_header_container.setVisibility(View.GONE);
					session_listview_header_container.invalidate();
					ListView lvsession = (ListView) findViewById(R.id.listsession);
					lvsession.setSelection(1);
					
					listItemsessionAdapter.notifyDataSetChanged();
					lvsession.invalidate();
				}
				
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
				TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				sessionTextView.invalidate();
			}
			else if(resultode == -1)
			{
				
				
				state=IndividualState.OFFLINE;
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.clearFocus();
				lvsession.post(new Runnable() {
					@Override
					public void run() {
						lvsession.setSelection(0);
					}
				});
				
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
			}
			else if(resultode == -2)
			{
				state=IndividualState.OFFLINE;
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.clearFocus();
				lvsession.post(new Runnable() {
					@Override
					public void run() {
						lvsession.setSelection(0);
					}
				});
				
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				showDialog(2);
			}
			else if(resultode == -3)
			{
				state=IndividualState.OFFLINE;
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.getdatafailed).toString());
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected).toString());
				}else{
					sessionTextView.setText(getString(R.string.main_session).toString());
				}
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.netinterrupt).toString());
				bundle.putString("content", getString(R.string.getdatafailed).toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			}

		}else if (requestCode == 24) {
			// These caches are static and outlive this activity, so they are emptied before the
			// login screen starts a new account.
			if(rosterEntries!=null)
				rosterEntries.clear();
			if(mGestureDetector!=null)
				mGestureDetector=null;
			if(mapNode!=null)
				mapNode.clear();
			if(mapRoster!=null)
				mapRoster.clear();
			if(personInfoMap!=null)
				personInfoMap.clear();
			if(friendJidList!=null)
				friendJidList.clear();
			if(EmBreadUnionView.namelist!=null)
				EmBreadUnionView.namelist.clear();
			if(EmBreadView.namelist!=null)
				EmBreadView.namelist.clear();
			if(maintree!=null)
				maintree=new Node();
			if(mainunion!=null)
				mainunion=new Node();
			if(items!=null)
				items.clear();
			// WindowManager.removeView throws if the view is not attached, so both overlay views
			// must have been added earlier.
			mWindowManager.removeView(tvFriendDialog);
			mWindowManager.removeView(tvMobileDialog);
			Intent rosterPollingIntent = new Intent(this,RosterStatePollingService.class);
			stopService(rosterPollingIntent);
			getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);
			Me95040.getInstance(this).onDestory();
			PersonalLoginActivity.isLogoff=true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			ownjid = EmNetManager.jid;
			//有的时候返回jid是以为不明字符
    		Pattern pattern = Pattern.compile("[a-zA-Z]+");
    		if(!TextUtils.isEmpty(ownjid)){
    			Matcher matcher = pattern.matcher(String.valueOf(ownjid.charAt(0)));
    			if(matcher.matches())//说明首位是不明字符，需要重新赋值
    			{
    				ownjid = EmNetManager.getInstance().getUserJid();
    				EmNetManager.jid=ownjid;
    			}
    		}
			IndividualSetting setting = IndividualSetting.getInstance();
			// Login name handed to the login screen: an email-style name with '@' turned into '#'
			// when an email is bound, the name itself when a phone is bound, and otherwise the
			// PCloud id.
			if(name.contains("@")){
				if(setting.isBindEmail(ownjid)){
					bundle.putString("loginname", name.replace('@', '#'));
				}else{
					bundle.putString("loginname", setting.getPCloud(ownjid));
				}
			}else{
				if(setting.isBindPhone(ownjid)){
					bundle.putString("loginname", name);
				}else{
					bundle.putString("loginname", setting.getPCloud(ownjid));
				}
			}
	    	// Stored passwords are cleared under both jid forms, the one built from the name and
	    	// ownjid, so neither logs in again on its own.
	    	IndividualSetting.getInstance().setDefaultPassword("", name.replace('@', '#')+"@im.example");
	    	IndividualSetting.getInstance().setDefaultPassword("", ownjid);
			intent.putExtras(bundle);
			intent.setClass(this, PersonalLoginActivity.class);
			startActivity(intent);
			finish();
		}else if(requestCode==25){
			if(resultode==1)
			{
				Intent intent = new Intent(this,DownloadService2.class);
				Bundle bundle=new Bundle();
				bundle.putString("url", downLoadAttachUrl);
				intent.putExtras(bundle);
				startService(intent);
			}
		}
		else if(requestCode==26)
		{
			if(resultode==1)
			{
				LogTool.out(TAG, "requestCode == 26 resultode == 1");
				// The mobile list is sent from a background thread, and the label is switched to
				// "open" right away without waiting for the send.
				new Thread(sendMobileList).start();
				((TextView)automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.is_open));
			}
			else if(resultode==-1)
			{
				LogTool.out(TAG, "requestCode == 26 resultode == -1");
				((TextView)automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.no_open));
			}
			
		}else if(requestCode==27){
		
			
		}else if(requestCode==28){
			
		}
		else if(requestCode == 29){
			if(resultode>0){
				updateMobileContacts();
			}
		}else if(requestCode == 30){
			// Any non-zero result, positive or negative, triggers the contact update.
			if(resultode!=0){//有效的数据
				updateMobileContacts();
			}
			
		}
	}

		
}
