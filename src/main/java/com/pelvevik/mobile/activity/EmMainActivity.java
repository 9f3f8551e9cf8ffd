package com.pelvevik.mobile.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.adapter.EmFriendAdapter;
import com.pelvevik.mobile.adapter.EmPhoneContactAdapter;
import com.pelvevik.mobile.bean.DepartmentInfo;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.NotificationInfo;
import com.pelvevik.mobile.bean.NotificationMail;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.DepartmentDao;
import com.pelvevik.mobile.dao.DepartmentMainDao;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.dao.LatestDao;
import com.pelvevik.mobile.dao.RosterDao;
import com.pelvevik.mobile.dao.SessionDao;
import com.pelvevik.mobile.dao.UnionRosterDao;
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
import com.pelvevik.mobile.packet.EmSendMobileListIQ;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.widget.SideBarFriend;
import com.pelvevik.mobile.widget.SideBarMobile;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Message;

/**
 * Main screen with the contact, session, mail, more and call tabs. Holds the
 * shared static state of the logged-in session and the UI fields.
 */
public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener, EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher, 
		EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface, EmMailInterface, 
		EmMultChatInterface, EmChatInterface, EMGroupInterface, 
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface, ISimpleDialogListener, ISimpleDialogCancelListener {

	/**
	 * 显示哪个页面
	 */
	public enum PAGEMODE {
		DEPARTMENT, LATEST, GROUP, UNION, FRIENDGROUP, MOBILE;
	}
	
	/**
	 * 搜索结果列表的显示模式
	 */
	public enum LISTMODE {
		ALL, LATEST, GROUP, UNION; 
	}

	public enum CALLSTATE {
		EXPEND, NO_EXPEND
	}
	
	
	
	public enum TABMODE {
		CONTACT, SESSION, MAIL, MORE, CALL;
	}

	/**
	 * 对话框ID定义
	 */
	private final static int UADATE_DIALOG_DIALOG_ID = 0x01;
	private final static int LOGIN_FAIL_DIALOG_ID = 0x02;
	private final static int NET_INTERRUPT_DIALOG_ID = 0x03;
	private final static int LOGIN_SUCCESS_DIALOG_ID = 0x04;
	private final static int WARNING_OFFLINE_WARN_CONFLICT = 0x05;

	private final static int CLOSE_ALL_SESSION_DIALOG_ID = 0x06;
	
	private final static int CONFIRM_DOWNLOAD_MAIL_ATTACH = 0x07;

	/**
	 * 0x1d is 29 and 0x1e is 30. These stay distinct from the literal request codes 0, 26, 27 and
	 * 28 used in the click listener.
	 */
	public static final int REQUESTCODE_UPDATE_MOBILECONTACTS = 0x1d;
	
	public static final int REQUESTCODE_ADD_MOBILECONTACTS = 0x1e;

	public static ConferenceEndNotifyInterface ConferenceInterface;

	/**
	 * Stored in a static field, so the listener outlives this activity instance and is shared by
	 * every instance.
	 */
	public static void setConferenceInterface(final ConferenceEndNotifyInterface ConferenceInterface2) {
		EmMainActivity.ConferenceInterface = ConferenceInterface2;
	}


	private String apkpath;

	public static boolean isPersonalAccount = false;

	private static final String TAG = EmMainActivity.class.getSimpleName();


	protected static final int FIRSTTALKTIP = 0x160;

	protected static final int FIRSTMAILTIP = 0x161;

	/**
	 * Static width shared with call log items; it stays 0 until something assigns it.
	 */
	public static int call_log_item_width = 0;

	public static RosterDao rosterDao;

	public static DepartmentDao departmentDao;
	
	private static DepartmentMainDao departmentMainDao;

	public static List<HashMap<String, Object>> personInfoMap;

	static View session_listview_header_container = null;

	public static Collection<RosterEntry> rosterEntries = null;

	public static Collection<RosterGroup> rosterGroups = null;
	public static Collection<RosterEntry> rosteritems = null;
	/**
	 * mapNode, mapNotify, mapRoster, mapPresence and mapGroup are static. Their contents persist
	 * across activity recreation for as long as the process lives.
	 */
	public static HashMap<String, PersonNode> mapNode = new HashMap<String, PersonNode>();

	public static boolean offlineToLine = false;
	
	public static boolean offlineToLine_init = false;
	
	public static boolean isConnecting = false;
	
	public static boolean runInBackGround = false;
	
	// adapter
	public static List<HashMap<String, Object>> items = null;
	public static EmContactAdapter listItemallAdapter = null;
	public static EmContactAdapter listItemgroupAdapter = null;
	public static EmContactAdapter listItemunionAdapter = null;
	public static EmContactAdapter listItemlatestAdapter = null;
	public static EmContactAdapter listItemsearchAdapter = null;
	public static EmContactAdapter listItemsessionAdapter = null;
	public static EmFriendAdapter emFriendAdapter;

	public static List<HashMap<String, Object>> itemsunion = null;
	public static List<HashMap<String, Object>> itemslatest = null;
	public static List<HashMap<String, Object>> itemssearch = null;
	public static List<HashMap<String, Object>> itemsgroup = null;
	public static List<HashMap<String, Object>> itemsseesion = null;

	public static List<MobileContacts> itemcontact = null;
	public static EmPhoneContactAdapter listItemPhoneAdapter = null;

	public static Map<String, NotificationInfo> mapNotify = new HashMap<String, NotificationInfo>();
	public static Map<String, NotificationMail> mapMailNotify = new HashMap<String, NotificationMail>();

	/**
	 * The notification ID counters start 20000 or 10000 apart (10000, 30000, 40000, 50000, 60000).
	 * Each kind stays in its own range while it uses fewer IDs than the gap to the next base; for
	 * example, notifycode can advance 20000 times before reaching mailnotifycode.
	 */
	public static int notifycode = 10000;
	public static int mailnotifycode = 30000;
	public static int missedcallcode = 40000;
	public static int netConnCode = 50000;
	public static int netConnectedCode = 60000;
	public static int missedcallnum = 0;

	public static boolean isRosterRefreshEnd = false;
	public static boolean isSearching = false;
	public static boolean isLoginAction = false;
	public static boolean isSessionRL = true;
	public static int newsession = 0;
	public static EmMainActivity instance = null;
	public static Node maintree;
	public static Node mainunion;
	/**
	 * Static fields are initialised in textual order, so this copies maintree's value at class
	 * load. Later assignments to maintree do not change currentnode.
	 */
	static Node currentnode = maintree;
	static DepartmentInfo currentunioninfo;

	static ListView lvFriend = null;
	static SideBarFriend sbFriend = null;
	static View groupView = null;

	public static List<String> friendJidList = new ArrayList<String>();

	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();

	public static HashMap<String, PersonInfo.STATETYPE> mapPresence = new HashMap<String, PersonInfo.STATETYPE>();

	public static HashMap<String, GroupInfo> mapGroup = new HashMap<String, GroupInfo>();
	private static LatestDao latestDao;
	private static UnionRosterDao unionRosterDao;
	public static ArrayList<LatestRecord> latestlist = new ArrayList<LatestRecord>();
	public static ArrayList<LatestRecord> sessionlist = new ArrayList<LatestRecord>();
	static View session_lit_view_header_view = null;

	static boolean isFistInstall = true;
	

	ActivityManager mActivityManager;
	TextView tvMobileDialog;

	/**
	 * Sends the phone contact list to the server through EmNetManager. It shows a loading dialog
	 * while the send runs, then hides it on success or failure.
	 */
	Runnable sendMobileList = new Runnable() {
		public void run() {
			EmNetManager.getInstance().sendMolieList2Server(getApplicationContext(), new EmSendMobileListIQ.FinishSendMobileListListener() {
						@Override
						public void onPreExecute() {

							// Dialog work from this callback is posted to uiHandler, so it runs on
							// that handler's thread rather than on the thread that calls the
							// listener.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									// Message 4886 is queued with a 20000 ms delay before the
									// loading dialog is shown. Whatever handles it runs 20 seconds
									// later unless the message is removed first.
									uiHandler.sendEmptyMessageDelayed(
											4886, 20000);
									loadingDialog = AlertUtils.getLoadingDialog(
											EmMainActivity.this,
											R.string.friendinto_ing);
									loadingDialog.show();
								}
							});
							
						}
						@Override
						public void onFailure(String failure) {

							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									// This reads loadingDialog as it was set by the runnable
									// posted from onPreExecute. It relies on that runnable having
									// run first; if onPreExecute was never called, this can hit a
									// null field or a dialog from an earlier send.
									if (loadingDialog.isShowing())
										loadingDialog.dismiss();
								}
							});
							
						}
						@Override
						public void onFinishSendMobileListListener() {

							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (loadingDialog.isShowing())
										loadingDialog.dismiss();
								}
							});
							// refreshContacts runs directly on the calling thread, not through
							// uiHandler. Unlike the dismiss above, it is not ordered after the
							// posted runnable.
							refreshContacts();
						}
					});

		}
	};

	private boolean canBacktoVCard = false;
	private boolean canBacktoContactChat = false;

	private boolean isMailLoaded = false;
	private int mailnum = 0;
	/**
	 * The screen starts on the session tab, and the contact page starts in friend-group mode.
	 */
	private TABMODE iTabMode = TABMODE.SESSION;
	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	private List<Message> listMessage = new ArrayList<Message>();
	LISTMODE mode = LISTMODE.ALL;
	private String IM_SMS_jid = null;

	boolean freshlatest = false;
	ListView lvMobile = null;
	SideBarMobile sbMobile = null;
	ViewGroup mView = null;

	public List<String> sessionJidList = new ArrayList<String>();

	private Handler reconnecthandler = new Handler();
	/**
	 * index starts at 1, not 0.
	 */
	int index = 1;
	private ScrollView svMore = null;
	private ScrollView svMail = null;
	private boolean isRefreshContacts = false;
	private ImageView ivPhotoDark = null;
	ViewGroup vgState;
	static DepartmentInfo currentinfo;
	public static IndividualSetting.IndividualState state;

	public static String serviceJid;
	public static String ownjid;
	public static String ownjidFCall;
	public static String pwd;
	public static String sign;
	public static String name;
	public static String mailUrl;
	public static String mailUrl2;
	public static String basemailUrl;
	public static String bindUrl;
	public static String globalUrl;
	public static String bindId;
	public static String bindIdBackup;
	public static String sessionKey;
	public static String sessionKeyBackup;
	public static String conferenceUrl;
	
	
	public static String balanceUrl;
	public static String detailUrl;
	public static String chargeUrl;
	public static String acctQueryUrl;

	public static RelativeLayout rlTop;
	public static RelativeLayout rlNav;

	public static Handler uiHandler;
	public static Handler handler;

	ProgressDialog progressDialog;
	Dialog logoffDialog;
	Dialog loadingDialog;

	List<HashMap<String, Object>> sessionBackup = new ArrayList<HashMap<String, Object>>();

	boolean ischangingstate = false;
	boolean conflict = false;
	public static boolean isselimage = false;
	public static boolean isEditing = false;
	public String SMSCODE;

	long vibrateTime;
	long ringTime;
	GestureDetector mGestureDetector;

	WindowManager mWindowManager;
	LayoutInflater mInflater;

	WindowManager.LayoutParams mLayoutParams;
	TextView tvFriendDialog;
	TextView tvMsg;
	View vMsg;

	ViewGroup vgAcctManager;
	ViewGroup vgAddressList;

	public PendingIntent alarmpi;
	private CALLSTATE callState;
	private ChatHistoryDao chatHistoryDao;
	private String downLoadAttachUrl;
	private GroupDao groupDao;
	private SessionDao sessionDao;
	int screenWidth;
	private RelativeLayout m_contactsearch;
	private FrameLayout m_frame;
	private FrameLayout m_tabCall;
	private ScrollView m_tabMail;
	private RelativeLayout m_tabMore;
	private RelativeLayout m_tabSession;
	private RelativeLayout m_tabcontact;
	HandleMessageThread msgThread;
	private boolean isLogoffAction = false;
	

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One intent to EmMoreItemActivity is built on every click, but only the web-page
			// branches (balance, recharge, bind, global number) use it. Each of those fills in
			// url, title and type.
			final Intent intent = new Intent(EmMainActivity.this, 
					EmMoreItemActivity.class);
			switch (v.getId()) {
			case R.id.accountmanage:
				Intent intent2 = new Intent(EmMainActivity.this,PersonalAcctManagerActivity.class);			
				// Request code 28 must match the handling in onActivityResult. The other codes
				// used here are 0, 26 and 27.
				startActivityForResult(intent2, 28);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.userstate:
				
				Intent intentState = new Intent(EmMainActivity.this,EmStateActivity.class);
				// The state is passed as its ordinal, so state must be set before this click.
				// Reordering IndividualState would change the meaning of values that
				// EmStateActivity returns or stores.
				intentState.putExtra("state", 
						state.ordinal());
				// Request code 0 is used for the state screen; its result is told apart from the
				// others by this value.
				startActivityForResult(intentState, 0);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.automatchcontacts:
				Intent intent1=new Intent(EmMainActivity.this,
						EmAutoMatchActivity.class);
				startActivityForResult(intent1, 26);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.balance:
				// URLs are fetched from IndividualSetting only while the static field is empty.
				// After that, the cached value is reused for the rest of the process, even if the
				// setting changes.
				if (TextUtils.isEmpty(balanceUrl)) {
					balanceUrl = IndividualSetting.getInstance().GetBalanceUrl();
				}
				if(TextUtils.isEmpty(detailUrl)){
					detailUrl = IndividualSetting.getInstance().GetDetailUrl();
				}
				intent.putExtra("url", balanceUrl);
				intent.putExtra("title",
						getResources().getString(R.string.balance));
				intent.putExtra("detailurl", detailUrl);
				intent.putExtra("type", "PCLOUD_BALANCE");
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.recharge:
				if (TextUtils.isEmpty(chargeUrl)) {
					chargeUrl = IndividualSetting.getInstance().GetChargeUrl();
				}
				intent.putExtra("url", chargeUrl);
				intent.putExtra("title", getResources().getString(R.string.recharge));
				intent.putExtra("type", "PHONE-CHARGE");
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.yuntongxunhaoma:
				if (TextUtils.isEmpty(bindUrl)) {
					bindUrl = IndividualSetting.getInstance().GetBindUrl();
				}
				intent.putExtra("url", bindUrl);
				intent.putExtra("title",
						getResources().getString(R.string.yuntongxunhaoma));
				intent.putExtra("type", "BIND95");
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.duanxinhaoma:
				Intent intent3 = new Intent(EmMainActivity.this, EmSmsActivity.class);
				startActivity(intent3);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.guojihaoma:
				if (TextUtils.isEmpty(globalUrl)) {
					globalUrl = IndividualSetting.getInstance().GetGlobalUrl();
				}
				intent.putExtra("url", globalUrl);
				intent.putExtra("title",
						getResources().getString(R.string.guojihaoma));
				intent.putExtra("type", "APP_BUYNUMBER");
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				break;
			case R.id.call_forward:
				// Without a network, the user is prompted to log in again instead of opening call
				// forwarding.
				if (!NetUtils.enableNetwork(EmMainActivity.this)) {
					promptToReLogin(EmMainActivity.this);
				} else {
					Intent intent4 = new Intent(EmMainActivity.this,
							EmCallForwardActivity.class);
					startActivityForResult(intent4, 27);
					overridePendingTransition(R.anim.enter, R.anim.exit);
				}
				break;
			}
		}
	};
	ViewGroup duanxinhaoma;
	ViewGroup guojihaoma;
	ViewGroup yuntongxunhaoma;
	ViewGroup userstate;
	ViewGroup callforward;
	ViewGroup automatchcontacts;
	ViewGroup balance;
	ViewGroup recharge;
	ViewGroup accountManage;

	/**
	 * Whether this app's process is currently in the foreground.
	 */
	static boolean isAppOnForeground() {
		// "activity" is the value of Context.ACTIVITY_SERVICE. This method needs instance to be
		// non-null, so it must not be called before the activity has set it.
		ActivityManager activityManager = (ActivityManager) instance.getSystemService("activity");
		String packageName = instance.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null; that case counts as not in the foreground.
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process whose name equals the package name counts, so only the main process
			// is checked. Its importance must be exactly IMPORTANCE_FOREGROUND; visible or service
			// levels return false.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public void Set_IM_SMS_jid(String im_sms_jid) {
		IM_SMS_jid = im_sms_jid;
	}

	public String getIM_SMS_jid() {
		return IM_SMS_jid;
	}

}
