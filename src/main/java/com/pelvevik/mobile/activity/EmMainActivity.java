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
import com.pelvevik.mobile.inter.EmNetMonitorInterface;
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
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;
import com.alnedex.api.SipProfile;
import com.alnedex.service.SipNotifications;
import com.pelvevik.mobile.activity.inter.Call95040AccountListener;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.DBDepartment;
import com.pelvevik.mobile.bean.DBUnion;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.call.TextSearchUtil;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.dao.EmWebViewOperator;
import com.pelvevik.mobile.inter.EmVCardInterface;
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.packet.EmPing;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.service.DownloadService2;
import com.pelvevik.mobile.service.DownloadService;
import com.pelvevik.mobile.service.EmPingManager;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.Constant;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.DepartmentNameComparator;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.EmToastUtil;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.util.NameComparator;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.NotificationUtils;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.util.PinyinComparator1;
import com.pelvevik.mobile.util.PinyinComparatorFriend;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;
import com.pelvevik.mobile.widget.EmCheckBox;
import com.pelvevik.sip263.sip.Call95040Manager;
import com.pelvevik.sip263.sip.GetCall95040BalanceIQ;
import com.pelvevik.sip263.sip.Me95040;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Main screen with the contact, session, mail, more and call tabs. Holds the
 * shared static state of the logged-in session and the UI fields.
 */
@SuppressWarnings("deprecation")
public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener, EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher, 
		EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface, EmMailInterface, 
		EmMultChatInterface, EmChatInterface, EMGroupInterface, 
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface, ISimpleDialogListener, ISimpleDialogCancelListener, EmNetMonitorInterface {

	/**
	 * 显示哪个页面
	 */
	/**
	 * DEPARTMENT：部门  LATEST：最近联系人  GROUP：群组  UNION：大会 （会议） FRIENDGROUP：朋友圈
	 */
	/**
	 * Enum that controls page mode of the EmMainActivity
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
	
	
	
    /**
     * Enum that controls the tab mode
     */
	/**
	 * 
	 * 标签栏状态 
	 *
	 */
	/**
	 * Tab mode like :contact list, session list and mail ....
	 */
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

	/**
	 * 个人还是企业版本
	 */
	public static boolean isPersonalAccount = false;

	/**
	 * 日志标记
	 */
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

	/**联系人个人信息Map*/
	public static List<HashMap<String, Object>> personInfoMap;

	static View session_listview_header_container = null;

	/** 联系人集合 */
	public static Collection<RosterEntry> rosterEntries = null;

	public static Collection<RosterGroup> rosterGroups = null;
	public static Collection<RosterEntry> rosteritems = null;
	/**
	 * mapNode, mapNotify, mapRoster, mapPresence and mapGroup are static. Their contents persist
	 * across activity recreation for as long as the process lives.
	 */
	/**
	 * 集团花名册头节点
	 */
	/** 联系人节点Map */
	public static HashMap<String, PersonNode> mapNode = new HashMap<String, PersonNode>();

	public static boolean offlineToLine = false;
	
	public static boolean offlineToLine_init = false;
	
	public static boolean isConnecting = false;
	
	/**
	 * true from onStop until the next onResume.
	 */
	public static boolean runInBackGround = false;
	
	// adapter
	/**
	 * These static lists also serve as the locks held while the breadcrumb stacks are popped on a
	 * right swipe.
	 */
	/**ListView列表item集合*/
	// all contacts collections,including company departments and personal
	// friends
	public static List<HashMap<String, Object>> items = null;
	/**提取数据适配器*/
	// the list adapter of all contacts,including company departments and
	// personal friends
	public static EmContactAdapter listItemallAdapter = null;
	public static EmContactAdapter listItemgroupAdapter = null;
	public static EmContactAdapter listItemunionAdapter = null;
	public static EmContactAdapter listItemlatestAdapter = null;
	/** 搜索适配器 */
	public static EmContactAdapter listItemsearchAdapter = null;
	public static EmContactAdapter listItemsessionAdapter = null;
	public static EmFriendAdapter emFriendAdapter;

	// the union collection,display at hall
	public static List<HashMap<String, Object>> itemsunion = null;
	public static List<HashMap<String, Object>> itemslatest = null;
	/**
	 * 发起会话，混杂的组织架构和单聊的搜索列表
	 */
	public static List<HashMap<String, Object>> itemssearch = null;
	public static List<HashMap<String, Object>> itemsgroup = null;
	public static List<HashMap<String, Object>> itemsseesion = null;

	/** 手机联系人列表 */
	public static List<MobileContacts> itemcontact = null;
	public static EmPhoneContactAdapter listItemPhoneAdapter = null;

	/**
	 * Keyed notification records, emptied whenever the activity resumes.
	 */
	public static Map<String, NotificationInfo> mapNotify = new HashMap<String, NotificationInfo>();
	public static Map<String, NotificationMail> mapMailNotify = new HashMap<String, NotificationMail>();

	/**
	 * The notification ID counters start 20000 or 10000 apart (10000, 30000, 40000, 50000, 60000).
	 * Each kind stays in its own range while it uses fewer IDs than the gap to the next base; for
	 * example, notifycode can advance 20000 times before reaching mailnotifycode.
	 */
	public static int notifycode = 10000;
	/**
	 * The highest mail notification id handed out. onNewIntent cancels every id from 30000 up to
	 * this value.
	 */
	public static int mailnotifycode = 30000;
	public static int missedcallcode = 40000;
	public static int netConnCode = 50000;
	public static int netConnectedCode = 60000;
	public static int missedcallnum = 0;

	/**
	 * 花名册是否已刷新完成
	 */
	/**
	 * Roster lookups in search and searchForRemote only run once this is true; until then they go
	 * straight to the phone's contacts.
	 */
	public static boolean isRosterRefreshEnd = false;
	public static boolean isSearching = false;
	public static boolean isLoginAction = false;
	/**
	 * 是否要刷新会话列表
	 */
	public static boolean isSessionRL = true;
	/**新的对话数量*/
	/**
	 * Count of sessions still marked "init". Each change is announced to the UI handler with
	 * message 273.
	 */
	/* 未读会话数目 */
	public static int newsession = 0;
    /**
     * Static lists and adapters are shared by the static list builders below, which also use
     * instance for resources and views, so they run only after the activity has set them up.
     */
	public static EmMainActivity instance = null;
	/** 组织架构主节点 */
	/** 联系人列表 */
	public static Node maintree;
	/** 集团花名册主节点 */
	public static Node mainunion;
	/**
	 * Static fields are initialised in textual order, so this copies maintree's value at class
	 * load. Later assignments to maintree do not change currentnode.
	 */
	/**
	 * The session refresh message re-renders this node, so the list the user had open is kept
	 * across refreshes.
	 */
	static Node currentnode = maintree;
	static DepartmentInfo currentunioninfo;

	static ListView lvFriend = null;
	static SideBarFriend sbFriend = null;
	static View groupView = null;

	public static List<String> friendJidList = new ArrayList<String>();

	/** 花名册人员信息，以jid为键 */
    // jid:PersonInfo
	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();

    /**
     * Presence that can be applied to a PersonInfo later, keyed by jid; setCurrentNode reads it
     * for people still marked offline.
     */
	public static HashMap<String, PersonInfo.STATETYPE> mapPresence = new HashMap<String, PersonInfo.STATETYPE>();

	public static HashMap<String, GroupInfo> mapGroup = new HashMap<String, GroupInfo>();
	private static LatestDao latestDao;
	/** 个人数据库管理 */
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

	// if the vCard interface is shown 
	private boolean canBacktoVCard = false;
	private boolean canBacktoContactChat = false;

	private boolean isMailLoaded = false;
	// 未读邮件的数量
	private int mailnum = 0;
	/**
	 * The screen starts on the session tab, and the contact page starts in friend-group mode.
	 */
	// 当前标签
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
	/**
	 * Not read by any method in this class.
	 */
	/**
	 * 替换登陆时的loading图标用的变量
	 */
	int index = 1;
	private ScrollView svMore = null;
	private ScrollView svMail = null;
	private boolean isRefreshContacts = false;
	private ImageView ivPhotoDark = null;
	ViewGroup vgState;
	static DepartmentInfo currentinfo;
	/**个人在线状态*/
	// 登陆后获取的当前状态
	public static IndividualSetting.IndividualState state;

	public static String serviceJid;
	// jid of the account holder
	// 记录登录人的jid
	public static String ownjid;
	public static String ownjidFCall;
	/** 登陆密码 */
	public static String pwd;
	/** 用户个性签名 */
	/**个人个性签名*/
	public static String sign;
	/** 用户昵称 */
	/** 登陆帐号 */
	public static String name;
	// 邮件链接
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

    //自定义进度条（无限）
	ProgressDialog progressDialog;
	/**
	 * 正在退出Dialog
	 */
	Dialog logoffDialog;
	/** loading的Dialog */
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
    /* 搜索按钮 */
	private RelativeLayout m_contactsearch;
	private FrameLayout m_frame;
	private FrameLayout m_tabCall;
	//标签页面板
	private ScrollView m_tabMail;
	private RelativeLayout m_tabMore;
	private RelativeLayout m_tabSession;
	private RelativeLayout m_tabcontact;
    //线程
  /**
   * 接收消息队列
   */
	HandleMessageThread msgThread;
	/**
	 * 点击返回键时 退出的标志，true：由于意外原因点击返回键，直接退出；false：用户自行选择对话框退出
	 */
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

	@Override
	public void GetGroupListInfo(EMGroup info) {
		long starteTime = System.currentTimeMillis();
		// Two kinds of result share this callback: a full group list, or only the public text of
		// one group.
		if (!info.ifGetPublicText()) {
			// A full list replaces every cached group, so groups missing from it are dropped.
			mapGroup.clear();
			for (EMGroup.GROUPINFO oneinfo : info.GroupInfoList) {
				GroupInfo item = new GroupInfo(oneinfo.getGid(),
						oneinfo.getName());
				if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
					groupDao.addGroupInfo(oneinfo);
				}
				for (EMGroup.Item oneitem : oneinfo.getList()) {
					GroupInfo.Member member = new GroupInfo.Member();
					member.setJid(oneitem.getJid());
					// Only the current user's own membership entry sets the group's
					// receive-message setting.
					if (oneitem.getJid().equals(
							EmNetManager.getInstance().getUserJid())) {
						item.setRcvMsgSet(oneitem.getMsgSet());
					}
					item.mapNickname.put(oneitem.getJid(), oneitem.getNick());
					member.setNickName(oneitem.getNick());
					if (oneitem.getRole().equals("member")) {
						member.setType(GroupInfo.RosterType.MEMBER);
					} else if (oneitem.getRole().equals("admin"))
						member.setType(GroupInfo.RosterType.ADMIN);
					else if (oneitem.getRole().equals("owner"))
						member.setType(GroupInfo.RosterType.OWNER);
					item.addMember(member);
					// sum counts every listed member, including members whose role is not one of
					// the three known values.
					item.sum++;
				}
				mapGroup.put(oneinfo.getGid(), item);

			}

			// Group config requests and the recent-session refresh only run when not offline.
			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				Iterator it = mapGroup.keySet().iterator();
				while (it.hasNext()) {
					EmNetManager.getInstance().getGroupConfig(
							(String) it.next(), this);
				}
			}

			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				// 更新最近会话
				Collection<LatestRecord> dblatestitems = latestDao
						.getDBLatestItems(EmNetManager.getInstance()
								.getUserJid());
				for (LatestRecord record : dblatestitems) {
					AddLatestRecord(record, false);
				}

			}
		} else {
			synchronized (mapGroup) {
				String from = info.getFrom();
				// The group id is the part of the sender address before "@"; the group must
				// already be in mapGroup.
				String gid = from.substring(0, from.indexOf("@"));
				GroupInfo gi = mapGroup.get(gid);
				gi.setPublicText(info.getPublicText());
			}

		}
		// The UI is notified after either branch.
		android.os.Message message = new android.os.Message();
		message.what = 260;
		uiHandler.sendMessage(message);
		LogTool.out(TAG, "GetGroupListInfo consume time = " + (System.currentTimeMillis() - starteTime));
	}
	
	void refreshDepartmentList() {
		// Holds the items lock for the whole rebuild, because items is cleared and refilled in
		// place.
		synchronized (items) {
			List<HashMap<String, Object>> itemall = null;
			List<HashMap<String, Object>> itemPersons = null;
			int iIndex = 0;
			boolean bHasDapartment = false;
			itemall = new ArrayList<HashMap<String, Object>>();
			itemall.addAll(items);
			items.clear();
			for (HashMap<String, Object> item : itemall) {
				if (((Integer) item.get("type")) == 0) {
					item.put("refresh", false);// 刷新选择状态
					iIndex++;
				} else if (((Integer) item.get("type")) == 1) {
					bHasDapartment = true;
					Node info = (Node) item.get("nodeinfo");
					item.put("deparmentnum", String.format("%d/%d", info.online,
							info.sum));
					iIndex++;
				} else if (((Integer) item.get("type")) == 2) {
					// Assumes the list is ordered with type 0 and type 1 rows first, then persons
					// (type 2). Everything from the first type 2 row onward is treated as the
					// person section.
					itemPersons = itemall.subList(iIndex, itemall.size());
					break;
				}
			}

			// The header and department rows keep their original order. Only the person rows below
			// them are regrouped.
			items.addAll(itemall.subList(0, iIndex));

			if (itemPersons != null) {
				String jid;
				PersonInfo pinfo;

				List<HashMap<String, Object>> itemgroups = new ArrayList<HashMap<String, Object>>();

				List<HashMap<String, Object>> itemLeaders = new ArrayList<HashMap<String, Object>>();
				List<HashMap<String, Object>> itemOnlines = new ArrayList<HashMap<String, Object>>();
				List<HashMap<String, Object>> itemOfflines = new ArrayList<HashMap<String, Object>>();
				// Rows whose jid has no PersonInfo in memory or the database are dropped from the
				// list.
				for (HashMap<String, Object> item : itemPersons) {

					jid = (String) item.get("personjid");
					pinfo = getPerson(jid);
					if (pinfo != null) {

						item.put("deparmentname", pinfo.getName());
						item.put("first", false);
					} else
						continue;

					// A positive itemtop puts the person in the leader group whatever their
					// presence state. Away, busy and SMS-online count as online when ordering.
					if (Integer.parseInt(pinfo.getItemtop()) > 0) {
						if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE)
							item.put("departmentstateImage", R.drawable.offline);
						else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
							item.put("departmentstateImage", R.drawable.online);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
							item.put("departmentstateImage", R.drawable.away);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
							item.put("departmentstateImage", R.drawable.busy);
						} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
							item.put("departmentstateImage", R.drawable.smsonline);
						}

						itemLeaders.add(item);
					} else if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
						item.put("departmentstateImage", R.drawable.offline);
						itemOfflines.add(item);
					} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {

						item.put("departmentstateImage", R.drawable.online);
						itemOnlines.add(item);
					} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {

						item.put("departmentstateImage", R.drawable.away);
						itemOnlines.add(item);
					} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {

						item.put("departmentstateImage", R.drawable.busy);
						itemOnlines.add(item);
					} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
						item.put("departmentstateImage", R.drawable.smsonline);
						itemOnlines.add(item);
					}
				}
				NameComparator comp = new NameComparator();

				DepartmentNameComparator lcomp = new DepartmentNameComparator();
				Collections.sort(itemLeaders, lcomp);

				Collections.sort(itemOnlines, comp);
				Collections.sort(itemOfflines, comp);

				// Final order is leaders, then online, then offline. Each group is sorted
				// separately.
				itemgroups.addAll(itemLeaders);
				itemgroups.addAll(itemOnlines);
				itemgroups.addAll(itemOfflines);

				// The first person row is flagged only when department rows are above it.
				if (itemgroups.size() > 0 && bHasDapartment == true) {
					HashMap<String, Object> one = itemgroups.get(0);
					one.put("first", true);
				}
				items.addAll(itemgroups);
			}

			listItemallAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the enterprise tree and the "Friends" node from roster entries, and clears the
	 * stored department and union tables first. Entries with a null name are skipped entirely.
	 */
	public static void refreshRoster(Collection<RosterEntry> rosters) {
		resetRosterTree();
		Integer id = 0;
		departmentMainDao.delPrimaryDepartment();
		departmentDao.delDepartment();
		unionRosterDao.delUnionRoster();
		synchronized (mapNode) {
			maintree = new Node();
			mainunion = new Node();
			mainunion.child = new Node();
			mainunion.child.id = 0;
			mainunion.child.name = "Friends";
			mapNode.clear();
			String oldServiceName = EmNetManager.context
					.getString(R.string.personal_old_name);
			for (RosterEntry entry : rosters) {
				if (entry.getName() != null) {
					PersonNode personnode = new PersonNode();
					String tempUser = entry.getName();
					// An entry whose name equals the old service name is shown under the current
					// service name.
					if (!TextUtils.isEmpty(tempUser)
							&& tempUser.equals(oldServiceName)) {
						tempUser = EmNetManager.context
								.getString(R.string.personal_service_name);
					}
					personnode.name = tempUser;
					mapNode.put(entry.getUser(), personnode);
					if (IndividualSetting.getInstance().getNeedSeriary()) {
						// Only adds PersonInfo for jids not already cached, so existing entries
						// keep their state.
						if (mapRoster.get(entry.getUser()) == null) {
							PersonInfo personinfo = new PersonInfo(
									entry.getUser(), tempUser,
									entry.getMobile(), entry.getTelephone(),
									null, PersonInfo.STATETYPE.OFFLINE, entry.getItemtop());

							personinfo
									.setUnitFromCollection(entry.getGroups());
							personinfo.setHeaderPinYin(EmHZ2PY
									.getPinYinHeadChar(entry.getName()));
							personinfo
									.setPinYin(EmHZ2PY.getPinYin(tempUser));
							mapRoster.put(entry.getUser(), personinfo);
						}
					}

					Collection<RosterGroup> groups = entry.getGroups();
					String name = null;
					for (RosterGroup group : groups) {
						name = group.getName();
						if (name
								.startsWith("Enterprise Address List(Reserve)")) {
							String parts[] = name.split("::");
							Node node = maintree.child;
							Node parentnode = maintree;
							// Walks the "::"-separated path one level at a time, starting after
							// the prefix segment. For "Enterprise Address
							// List(Reserve)::Sales::East" it finds or creates "Sales" under
							// maintree, then "East" under "Sales", and the person is attached to
							// the last node reached.
							for (int index = 1; index < parts.length; index++) {
								while (node != null
										&& !node.name.equals(parts[index]))
									node = node.brother;
								// No sibling matched this path segment, so a new node is created
								// and pushed onto the front of the parent's child chain. Ids come
								// from one running counter shared by the whole tree.
								if (node == null) {
									node = new Node();
									node.id = id;
									node.brother = parentnode.child;
									parentnode.child = node;
									node.father = parentnode;
									node.name = parts[index];
									String nametmp;
									// Only the part before the first "$" is used to build the
									// pinyin keys. The full segment stays as the node name so
									// later segments still match against it exactly.
									int indextmp = node.name.indexOf("$");
									if (indextmp != -1) {
										nametmp = node.name.substring(0,
												indextmp);
									} else {
										nametmp = node.name;
									}
									node.setPinYin(EmHZ2PY.getPinYin(nametmp));

									node.setHeaderPinYin(EmHZ2PY
											.getPinYinHeadChar(nametmp));
									id++;
								}
								// Every node on the path is counted once per roster entry. A
								// department's sum therefore includes all members of its
								// sub-departments.
								node.sum++;
								parentnode = node;
								// Steps down a level: the next segment is searched among the
								// children of the node just matched or created.
								node = parentnode.child;
							}

							personnode.name = tempUser;
							personnode.father = parentnode;
							String user = entry.getUser();

							parentnode.addPerson(user);

						} else {
							mainunion.child.personlist.add(entry.getUser());
							friendJidList.add(entry.getUser());
						}
					}
					// Entries with no groups go to the "Friends" node through addPerson. Entries
					// that have groups outside the enterprise prefix are appended to personlist
					// directly instead.
					if (groups == null || groups.size() == 0) {
						mainunion.child.addPerson(entry.getUser());
						friendJidList.add(entry.getUser());
					}
				}
			}

			currentnode = maintree;
			sortList(maintree);

			// The tree is sorted after all entries are inserted, because insertion puts new
			// siblings at the front.
			SortTraverse(maintree.child);

			if (IndividualSetting.getInstance(EmNetManager.context)
					.getRosterRefresh(EmNetManager.getInstance().getUserJid()) == true) {
				IndividualSetting.getInstance(EmNetManager.context)
						.setRosterRefresh(false,
								EmNetManager.getInstance().getUserJid());
			}
			IndividualSetting.getInstance(EmNetManager.context).setQuick(true,
					EmNetManager.getInstance().getUserJid());
		}

	}

	public static void loadMapRoster() {
		String ownerjid = EmNetManager.getInstance().getUserJid();

		// Replaces the roster map with the database copy for the current user.
		mapRoster = EmDBOperator.getInstance().getDBMapRoster(
				ownerjid);

		List<DBUnion> dbUnions = unionRosterDao.getAllDBUnions();
		PersonInfo pinfo;
		for (DBUnion dbUnion : dbUnions) {
			if (dbUnion.jids != null && dbUnion.jids.length > 0) {
				// Only union jids that have a roster entry are added to the friend list. Nothing
				// is removed first, so repeated calls can add duplicates.
				for (String jid : dbUnion.jids) {
					pinfo = mapRoster.get(jid);
					if (pinfo != null) {
						friendJidList.add(jid);
					}
				}
			}
		}

	}

	/**
	 * 从mapGroup或数据库获取到GroupInfo
	 */
	public static GroupInfo getGroup(String gid) {
		GroupInfo gInfo = mapGroup.get(gid);
		if (gInfo == null) {
			gInfo = EmDBOperator.getInstance().getGroup(gid);
		}
		return gInfo;
	}

	public static String getGroupName(String gid) {
		String groupName;
		GroupInfo gInfo = mapGroup.get(gid);
		if (gInfo != null) {
			groupName = gInfo.getName();
		} else {
			groupName = EmDBOperator.getInstance().getGroupName(gid);
		}
		return groupName;
	}

	/**
	 * 从mapRoster或数据库获取到PersonInfo
	 */
	public static PersonInfo getPerson(String jid) {
		PersonInfo pInfo = mapRoster.get(jid);
		if (pInfo == null) {
			pInfo = EmDBOperator.getInstance().getPerson(jid);
		}
		return pInfo;
	}

	public static boolean hasPerson(String jid) {
		return getPerson(jid) != null;
	}

	public static String getPersonName(String jid) {
		String personName = "";
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			personName = pInfo.getName();
		}
		return personName;
	}

	public static String  getPersonUnit(String jid) {
		String  personUnit = "";
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			personUnit = pInfo.getUnit();
		}
		// An empty unit is refreshed from the roster table and cached back on the PersonInfo when
		// it exists.
		if(personUnit == null || personUnit.length() == 0){
			personUnit = EmDBOperator.getInstance().getRosterItemUnit(jid);
			if (pInfo != null) {
				pInfo.setUnit(personUnit);
			}
		}
		return personUnit;
	}

	/**
	 * Returns false both for unknown jids and for persons without a cached card.
	 */
	public static boolean hasPersonVCard(String jid) {
		boolean result = false;
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			if (pInfo.getSmackVCard() != null) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * 通过picVer判断是否需要更新VCard，更新后加入PersonInfo，并更新数据库
	 */
	public static VCard updatePersonVCard(String jid) {
		VCard card = null;
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			card = pInfo.getSmackVCard();
			try {
				String picVer;
				if (card != null) {
					picVer = card.getPicVer();
				} else {
					picVer = "";
				}
				// The known picture version is sent with the load request; an empty version is
				// used when no card is cached.
				card = new VCard();
				card.setPicVer(picVer);
				card = card.load(EmNetManager.getInstance().getConnection(),
						jid);

				String remotePicVer = card.getPicVer();
				if (!picVer.equals(remotePicVer)
						|| TextUtils.isEmpty(remotePicVer)) {
					if (isPersonalAccount) {
						String mobile = card.getField("mobile");
						if (TextUtils.isEmpty(mobile)) {
							mobile = card.getPhoneWork("CELL");
						}
						pInfo.setMobile(mobile);
						String acctEmail = card.getField("acctEmail");
						if (acctEmail != null && acctEmail.length() > 0) {
							// The account email is stored with "#" in place of "@" and is
							// converted back here.
							card.setEmailWork(acctEmail.replace("#", "@"));
						} else {

							card.setEmailWork("");
						}
					}

					EmDBOperator.getInstance().persistVCard(card);
					ImageUtils.saveVCardAvator(jid, card.getAvatar());
					// The avatar is written to a file first, then dropped from the in-memory card
					// to keep the cached card small.
					card.setAvatarWithoutEncode(null);
					card.setEncodedImage(null);

					pInfo.setSmackVCard(card);

				} else {
					card = null;
				}
				pInfo.UpdateHeadImage();
			} catch (Exception e) {
				LogTool.out("updatePersonVCard", jid + " " + e.toString());
			}
		}

		return card;
	}

	/**
	 * 更新个人信息中的email
	 */
	public static void updatePersonEmail(String jid, String email) {
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			VCard card = pInfo.getSmackVCard();
			if (card != null) {
				card.setEmailWork(email);
				EmDBOperator.getInstance().persistVCard(card);
			}
		}
	}

	/**
	 * The mobile on PersonInfo is always updated, but the card is only persisted when one is
	 * cached.
	 */
	public static void updatePersonPhone(String jid, String phone) {
		PersonInfo pInfo = getPerson(jid);
		if (pInfo != null) {
			pInfo.setMobile(phone);
			VCard card = pInfo.getSmackVCard();
			if (card != null) {
				card.setPhoneWork("CELL", phone);
				card.setField("mobile", phone);
				EmDBOperator.getInstance().persistVCard(card);
			}
		}
	}

	/**
	 * Builds only the top level from stored data: index 0 holds the "|"-separated department ids
	 * and index 1 the person jids.
	 */
	public static void buildRosterTree() {
		String ownerjid = EmNetManager.getInstance().getUserJid();
		resetRosterTree();
		maintree = new Node();
		mapNode.clear();

		String[] primaryItems = departmentMainDao
				.getPrimaryDepartmentItems(ownerjid);
		maintree.ids = primaryItems[0];
		maintree.jids = primaryItems[1];

		loadChildNodes(maintree);

		currentnode = maintree;
	}

	private static void loadChildNodes(Node parentNode) {
		// Loads only one level: the direct child departments and the persons of parentNode. Deeper
		// levels have to be loaded by further calls.
		if (parentNode == null || parentNode.sort)
			return;

		String ownerjid = EmNetManager.getInstance().getUserJid();

		synchronized (mapNode) {
			String[] departments;
			if (parentNode.ids != null && parentNode.ids.length() > 0) {
				departments = parentNode.ids.split("\\|");
				List<DBDepartment> dbDepartments = departmentDao
						.getDBDepartments(ownerjid, parentNode.ids);
				Node brotherNode = null;
				// The outer loop follows the order of the "|"-separated ids string, so children
				// are linked in that order regardless of the order the DAO returns rows. Ids with
				// no matching row are skipped.
				for (String department : departments) {
					for (DBDepartment dbDepartment : dbDepartments) {
						if (department.equals(dbDepartment.id)) {
							Node node = new Node();
							node.father = parentNode;
							node.name = dbDepartment.name;
							node.sum = dbDepartment.sum;
							node.ids = dbDepartment.idsValue;
							node.jids = dbDepartment.jidsValue;

							node.setPinYin(EmHZ2PY.getPinYin(node.name));
							node.setHeaderPinYin(EmHZ2PY
									.getPinYinHeadChar(node.name));

							// The first match becomes parentNode.child and each later match is
							// chained as the brother of the one before it.
							if (brotherNode != null) {
								brotherNode.brother = node;
							} else {
								parentNode.child = node;
							}

							brotherNode = node;
							break;
						}
					}
				}
			}

			if (parentNode.jids != null && parentNode.jids.length() > 0) {
				String[] persons = parentNode.jids.split("\\|");
				List<RosterPacket.Item> dbPersons = rosterDao
						.getRosterItemsByIds(ownerjid, parentNode.jids);
				for (String person : persons) {
					// Every jid in the string is added to the node, but a PersonNode is only
					// created when the roster table has a row for it.
					parentNode.addPerson(person);
					for (RosterPacket.Item dbPerson : dbPersons) {
						if (person.equals(dbPerson.getUser())) {
							PersonNode personnode = new PersonNode();
							personnode.name = dbPerson.getName();
							personnode.father = parentNode;

							mapNode.put(person, personnode);
							break;
						}
					}
				}
			}
			// Marks the node as loaded. The early return at the top relies on this flag, so a
			// second call on the same node does nothing.
			parentNode.sort = true;
		}

	}
	
	private static void resetRosterTree(){
		if(EmBreadView.namelist == null){
			EmBreadView.namelist= new ArrayList<>();
		} else {
			EmBreadView.namelist.clear();
		}
		if(EmBreadUnionView.namelist == null){
			EmBreadUnionView.namelist= new ArrayList<>();
		} else {
			EmBreadUnionView.namelist.clear();
		}
		if(mapRoster == null){
			mapRoster = new HashMap<String, PersonInfo>();
		}
		if(mapNode == null){
			mapNode = new HashMap<String, PersonNode>();
		}
	}
	/**
	 * 按在线状态累加各上级节点的在线人数
	 */
	public void updatePresenceByManual(){
		synchronized (mapNode) {
			Set<String> keys = mapNode.keySet();
			Iterator<String> it = keys.iterator();
			String key = null;
			while(it.hasNext()){
				key = it.next();
				PersonNode person = mapNode.get(key);
				PersonInfo pInfo = mapRoster.get(key);
				// Every key in mapNode must also be in mapRoster, since pInfo is used without a
				// null check.
				if(pInfo.getState() != PersonInfo.STATETYPE.OFFLINE){
					for(Node unionnode : person.unionfathers){
						unionnode.online ++;
					}
					Node tempnode = person.father;
					if(tempnode!= null){
						// Climbs the department chain and stops at the organisation root, so the
						// root itself is never counted. Each online person adds 1 to every
						// ancestor below the root and to every group node it belongs to. The
						// counts only go up, so they must be zero before this runs or they count
						// twice.
						while(tempnode != maintree){
							tempnode.online ++;
							tempnode = tempnode.father;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void HandlePresenceChanged(Presence presence) {
		LogTool.out(TAG, "HandlePresenceChanged");
		if(mapRoster == null){
			return;
		}
		String from = presence.getFrom();
		String key = null;
		String loginDevice = null;
		// A full JID such as "user@host/device" is split at the first "/" into the roster key
		// "user@host" and the login device "device". A bare JID leaves the device null.
		if (from.contains("/")){
			int onepos = from.indexOf("/");
			key = from.substring(0, onepos);
			loginDevice = from.substring(onepos + 1);
		} else {
			key = from;
		}
		String status = presence.getStatus();
		Presence.Type type = presence.getType();
		String signature = presence.getSign();
		PersonInfo pinfo = mapRoster.get(key);
		if (signature != null) {
			pinfo.setSign(signature);
		}
		if(type == Presence.Type.unavailable){
			pinfo.setState(PersonInfo.STATETYPE.OFFLINE);
			pinfo.setLoginDevice(null);
		} else {
			pinfo.setLoginDevice(loginDevice);
			// A presence that is not unavailable must carry a status, or this throws. Unknown
			// status texts count as online, and the "SmsOnline" and "Appear offline" states carry
			// no login device.
			if(status.equals("Online")){
				pinfo.setState(PersonInfo.STATETYPE.ONLINE);
			} else if(status.equals("Away")){
				pinfo.setState(PersonInfo.STATETYPE.AWAY);
			} else if(status.equals("Busy")){
				pinfo.setState(PersonInfo.STATETYPE.BUSY);
			} else if (status.equals("SmsOnline")) {
				pinfo.setState(PersonInfo.STATETYPE.SMSONLINE);
				pinfo.setLoginDevice(null);
			} else if (status.equals("Appear offline")) {
				pinfo.setState(PersonInfo.STATETYPE.OFFLINE);
				pinfo.setLoginDevice(null);
			} else {
				pinfo.setState(PersonInfo.STATETYPE.ONLINE);
			}
		}
		// 按当前标签页和页面选择要通知刷新的消息
        int msgwhat = -1;
		// The UI refresh message depends on the visible tab and page. Message 311 on the second
		// tab comes after the session states are refreshed, and no message is sent when msgwhat
		// stays -1.
		switch (iTabMode) {
		case CONTACT:
			switch (ipage) {
			case DEPARTMENT:
				msgwhat = 261;
				break;
			case GROUP:
				msgwhat = 263;
				break;
			case FRIENDGROUP:
				msgwhat = 264;
				break;
			default:
				break;
			}
			break;
		case SESSION:
			refreshSessionState();
			msgwhat = 311;
			break;
		default:
			break;
		}
		if (msgwhat > -1) {
			android.os.Message msg = new android.os.Message();
			msg.what = msgwhat;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * 持久化组织架构数据
	 */
	public static void persistRosterTree(){
		// Saves each top-level group node with its member JIDs joined by "|", for example "a|b|c".
		// A node with no members is saved with null.
		Node relationnode = mainunion.child;
		String one = null;
		while (relationnode != null) {
			one = null;
			for (String son : relationnode.personlist) {
				if (one == null)
					one = String.format("%s", son);
				else
					one += String.format("|%s", son);
			}
			unionRosterDao.addUnionRosterItemAtOnce(relationnode.id, relationnode.name, 
					relationnode.sum, one);
			relationnode = relationnode.brother;
		}
		one = null;
		String ones = null;
		// The root is saved as two "|"-joined lists: first-level department ids, for example
		// "3|7|12", and its own member JIDs. SaveTraverse then stores every department below it.
		relationnode = maintree.child;
		while (relationnode != null) {
			if (ones == null) {
				ones = String.format("%d", relationnode.id);
			} else {
				ones += String.format("|%d", relationnode.id);
			}
			relationnode = relationnode.brother;
		}
		for (String son : maintree.personlist) {
			if (one == null) {
				one = String.format("%s", son);
			} else {
				one += String.format("|%s", son);
			}
		}
		departmentMainDao.addPrimaryDepartmentItem(ones, one);
		SaveTraverse(maintree.child);
	}
	
	/**
	 * 递归存储组织架构
	 * @param node 当前组织架构节点
	 */
	static void SaveTraverse(Node node) {
		// Goes along the brothers here and recurses into each child, so every node in the subtree
		// is saved once, each with its child ids and member JIDs.
		while (node != null) {
			String ones = null;
			String one= null;
			Node child = node.child;
			while (child != null) {
				if (ones == null) {
					ones = String.format("%d", child.id);
				} else {
					ones += String.format("|%d", child.id);
				}
				child = child.brother;
			}
			for (String son : node.personlist) {
				if (one == null) {
					one = String.format("%s", son);
				} else {
					one += String.format("|%s", son);
				}
			}
			departmentDao.addDepartmentItemAtOnce(node.id, node.name, node.sum, ones, one);
			SaveTraverse(node.child);
			node = node.brother;
		}
	}
	
	/**
	 * 对当前组织架构进行排序
	 */
	static void SortTraverse(Node node){
		while (node != null) {
			sortList(node);
			SortTraverse(node.child);
			node = node.brother;
		}
	}
	/**
	 * 对当前组织架构的Child进行排序
	 * @param department 部门节点
	 */
	static void sortList(Node department) {
		if(department == null) return;
		if(department.child == null) return;
		// The sort flag makes this run once per department, because the first run strips the "$"
		// order suffix from the child names.
		if(department.sort) return;
		HashMap<Integer, List<Node>> maps = new HashMap<Integer, List<Node>>();
		Node nodeinf = department.child;
		List<Node> childnodes = null;
		int order, length;
		int i = 0;
		int min = 0,max = 0;
		while(nodeinf != null){
			String name = nodeinf.getName();
			length = name.length();
			int pos = name.indexOf("$");
			// A child name without "$" stops the sort, leaving the child chain as it was and sort
			// unset, so the sort is tried again on the next pass.
			if(pos == -1) return;
			order = 0;
			// The text after "$" is the sort order; if it is not a number the order stays 0 and
			// the node is still placed. Only the part before "$" is kept as the display name, so a
			// second sort must not run on the same nodes, which the sort flag prevents.
			try {
			    order = Integer.parseInt(name.substring(pos + 1,length));
			}
			catch(Exception e) {
				LogTool.out("nodeinf",name);  
			} 
			// The first child seeds min; max starts at 0, so a list whose orders are all negative
			// keeps max at 0 and the rebuild loop still ends.
			if(i == 0){
				min = order;
			}
			if(order > max){
				max = order;
			} else if(order < min){
				min = order;
			}
			nodeinf.setName(name.substring(0, pos));
			childnodes = maps.get(order);
			if(childnodes == null){
				childnodes = new ArrayList<Node>();
				childnodes.add(nodeinf);
			} else {
				childnodes.add(nodeinf);
			}
			maps.put(order, childnodes);
			nodeinf = nodeinf.brother;
			i ++;
		}
		//遍历重设Child
		int start = min;
		// The first node of the lowest order becomes the new head and is removed from its bucket,
		// so the loop below links only the nodes after it.
		childnodes = maps.get(start);
		department.child = childnodes.get(0);
		Node nodeindex = department.child;
		childnodes.remove(0);
		// Walks order values from min up to max; orders with no bucket come back null and are
		// skipped, so each bucket is appended once and in ascending order. Example: orders 2, 5, 2
		// give the chain 2, 2, 5.
		while(childnodes != null || start < max){
			if(childnodes != null){
				for (Node nodetemp : childnodes) {
					nodeindex.brother = nodetemp;
					nodeindex = nodeindex.brother;
				}
			}
			start ++;
			childnodes = maps.get(start);
		}
		// Ends the rebuilt chain so the old tail's brother link does not survive the reordering.
		nodeindex.brother = null;
		department.sort = true;
	}

	
	void refreshSearchList(){
	    synchronized (itemssearch) {
	    	for(HashMap<String, Object> one : itemssearch){
				// Type 8 rows are people, refreshed from mapRoster. All other rows must carry a
				// Node under "nodeinfo" and show "online/sum", for example "3/10".
				if((Integer)one.get("type") == 8){
					String jid = (String) one.get("personjid");
					PersonInfo pinfo = mapRoster.get(jid);
					if(pinfo != null){
						if(pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
							one.put("departmentstateImage", R.drawable.offline);
						} else if(pinfo.getState() == PersonInfo.STATETYPE.ONLINE){
							one.put("departmentstateImage", R.drawable.online);
						}else if(pinfo.getState() == PersonInfo.STATETYPE.AWAY){
							one.put("departmentstateImage", R.drawable.away);
						}else if(pinfo.getState() == PersonInfo.STATETYPE.BUSY){
							one.put("departmentstateImage", R.drawable.busy);
						}else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
							one.put("departmentstateImage", R.drawable.smsonline);
						}
						if (pinfo.getVCard() == null) {
							one.put("departmentphotoImage", null);
						} else {
							one.put("departmentphotoImage", pinfo.getVCard().imagebytes);
						}
					}
				} else{
					Node node = (Node) one.get("nodeinfo");
					one.put("deparmentnum", String.format("%d/%d", node.online,node.sum));
				}
			}
			listItemsearchAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * 开始搜索匹配
	 * @param searchtext 搜索文本
	 */
	void beginSearch(String searchtext) {
		// The search runs only once the roster refresh has ended, because it reads mapRoster while
		// it is filled.
		if (!isRosterRefreshEnd) {
			Toast.makeText(EmMainActivity.this, R.string.searchRosterTip,
					Toast.LENGTH_SHORT).show();
			return;
		}
	    synchronized (itemssearch) {
	    	itemssearch.clear();
			List<String> searchJidList = new ArrayList<String>();
			if (mapRoster != null) {
				String ownerid = EmNetManager.getInstance().getUserJid();
				PersonInfo pinfoOwner = mapRoster.get(ownerid);
				if (pinfoOwner != null) {
					if (TextUtils.isEmpty(pinfoOwner.getPinYin())) {
						pinfoOwner.setPinYin(EmHZ2PY.getPinYin(pinfoOwner
								.getName()));
						pinfoOwner.setHeaderPinYin(EmHZ2PY
								.getPinYinHeadChar(pinfoOwner.getName()));
					}
				}
				HashMap<String, Object> mapSearch = null;
				PersonInfo pinfo = null;
				try {
					// The results are capped at 50 rows across roster, phone contacts and
					// departments; each later source runs only while the cap is not reached.
					for (String jid : mapRoster.keySet()) {
						String searchMail = jid.split("#")[0];
						pinfo = mapRoster.get(jid);
						// Only the part of the JID before "#" is matched, after lower-casing. A
						// mobile number matches only as a prefix and only for search text of 3 or
						// more characters.
						if (searchMail.toLowerCase().contains(searchtext)
								|| pinfo.getName().contains(searchtext)
								|| pinfo.getPinYin().contains(searchtext)
								|| pinfo.getHeaderPinYin()
										.contains(searchtext)
								|| (searchtext.length() >= 3 
								&& pinfo.getMobile() != null
								&& pinfo.getMobile().indexOf(searchtext) == 0)) {
							mapSearch = new HashMap<String, Object>();
							mapSearch.put("type", 8);
							mapSearch.put("personname", pinfo.getName());
							String tempJid = pinfo.getJid();
							mapSearch.put("personjid", tempJid);
							searchJidList.add(tempJid);
							mapSearch.put("contactId", null);
							if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
								mapSearch.put("departmentstateImage",
										R.drawable.offline);
							} else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
								mapSearch.put("departmentstateImage",
										R.drawable.online);
							} else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
								mapSearch.put("departmentstateImage",
										R.drawable.away);
							} else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
								mapSearch.put("departmentstateImage",
										R.drawable.busy);
							} else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
								mapSearch.put("departmentstateImage",
										R.drawable.smsonline);
							}
							String unit = pinfo.getUnit();
							if (unit == null || unit.length() == 0) {
								if (!isPersonalAccount) {
									unit = getString(R.string.department);
								} else {
									unit = getString(R.string.friend);
								}
							}
							mapSearch.put("deparmentname", unit);
							itemssearch.add(mapSearch);
							if (itemssearch.size() >= 50) {
								break;
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					Toast.makeText(EmMainActivity.this, R.string.searchRosterTip,
							Toast.LENGTH_SHORT).show();
					return;
				}
				isSessionRL = false;
				Intent rosterStateIntent = new Intent(EmMainActivity.this,
						RosterStatePollingService.class);
				// Only the matched roster JIDs are handed to the polling service, so states are
				// polled just for the people shown.
				RosterStatePollingService.jidList = searchJidList;
				startService(rosterStateIntent);
				if (itemssearch.size() < 50) {
					beginSearchMobile(searchtext);
				}
				
				if (itemssearch.size() < 50) {
					beginSearchTraverse(maintree.child, searchtext);
				}
				listItemsearchAdapter.notifyDataSetChanged();
			}
		}
	}

	void beginSearchMobile(String searchtext) {
		// The contact pinyin is compared against the upper-cased text, while the name and initials
		// use the text as typed.
		String upperCaseText = searchtext.toUpperCase();
		for (MobileContacts mobileContact : itemcontact) {
			if (mobileContact.getName().contains(searchtext) 
					|| mobileContact.getPinYin().contains(upperCaseText) 
					|| EmHZ2PY.getPinYinHeadChar(mobileContact.getName()).contains(searchtext)) {
				HashMap<String, Object> mapSearch = new HashMap<String, Object>();
				mapSearch.put("type", 8);
				mapSearch.put("personjid", null);
				mapSearch.put("contactId", mobileContact.getId());
				mapSearch.put("personname", mobileContact.getName());
				mapSearch.put("deparmentname", getResources().getString(R.string.mobile_contact));
				itemssearch.add(mapSearch);
				if (itemssearch.size() >= 50) {
					break;
				}
			}
		}
	}
	
	void beginSearchTraverse(Node node, String searchtext) {
		if (!isRosterRefreshEnd) {
			Toast.makeText(EmMainActivity.this, R.string.searchRosterTip,
					Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> mapSearch = null;
		while (node != null && itemssearch.size() < 50) {
			if (node.getName().toLowerCase().contains(searchtext)
					|| node.getPinYin().contains(searchtext)
					|| node.getHeaderPinYin().contains(searchtext)) {
				mapSearch = new HashMap<String, Object>();
				mapSearch.put("type", 9);
				mapSearch.put("deparmentnum", String.format("%d", node.sum));
				mapSearch.put("deparmentname", node.name);
				// A matched department must have a father, since its name is read without a null
				// check. An empty father name falls back to the generic department label.
				String unit = node.father.name; 
				if (unit == null || unit.length() == 0) {
					unit = getString(R.string.department);
				} 
				mapSearch.put("deparmentfathername", unit);
				mapSearch.put("nodeinfo", node);
				itemssearch.add(mapSearch);
				if (itemssearch.size() >= 50) {
					break;
				}
			}
			if (itemssearch.size() < 50) {
				beginSearchTraverse(node.child, searchtext);
			}
			node = node.brother;
		}
	}

	/**
	 * PERSON：个人对话  GROUP：群组对话 MULT：大会
	 */
	/**
	 * Kind of a session entry, stored under "chattype": one-to-one, group, or multi-user chat.
	 */
	/**
	 * 消息类型
	 *
	 */
    public enum RECORDTYPE {
        PERSON, GROUP, MULT
    }


    /**
     * 根据选择进行刷新屏幕
     */
    void refresh() {
        setContentView(R.layout.main);

        rlNav = (RelativeLayout) findViewById(R.id.rl_contact);
        rlNav.setOnClickListener(this);
        rlNav.setOnTouchListener(this);
        rlTop = (RelativeLayout) findViewById(R.id.top);
        rlTop.setOnClickListener(this);
        rlTop.setOnTouchListener(this);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        m_contactsearch = (RelativeLayout) findViewById(R.id.contactsearch);
        m_tabcontact = (RelativeLayout) findViewById(R.id.tabcontact);
        m_tabSession = (RelativeLayout) findViewById(R.id.tabsession);
        m_tabMail = (ScrollView) findViewById(R.id.sv_mail);
        m_tabMore = (RelativeLayout) findViewById(R.id.tabmore);
        m_tabCall = (FrameLayout) findViewById(R.id.tabcall);

        // 计算搜索框的大小
        int[] screen = DensityUtil.getScreen(this);
        int width = screen[0];
        int height = (width * 2) / 15;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.addRule(RelativeLayout.BELOW, R.id.rl_contact);
        m_contactsearch.setLayoutParams(params);
        // 设置搜索框点击事件
        m_contactsearch.setOnTouchListener(this);
        m_contactsearch.setOnClickListener(this);

        svMail = (ScrollView) findViewById(R.id.sv_mail);

        // 初始化按钮点击事件
        RelativeLayout btnrl = (RelativeLayout) findViewById(R.id.aboutbtn);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.isave);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.inotify);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.more_intro);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnTouchListener(this);
            btnrl.setOnClickListener(this);
        }

        btnrl = (RelativeLayout) findViewById(R.id.imoreback);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.ilanguage);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.iapprecom);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.acctquery);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        btnrl = (RelativeLayout) findViewById(R.id.userstate);
        if (isPersonalAccount)
            btnrl.setBackgroundResource(R.drawable.more_option_up);
        btnrl.setClickable(true);
        btnrl.setOnTouchListener(this);
        btnrl.setOnClickListener(this);

        ImageButton imbtn = (ImageButton) findViewById(R.id.myediticon);
        imbtn.setOnTouchListener(this);
        imbtn.setOnClickListener(this);

        imbtn = (ImageButton) findViewById(R.id.myeditphoto);
        imbtn.setOnTouchListener(this);
        imbtn.setOnClickListener(this);

        ivPhotoDark = (ImageView) findViewById(R.id.iv_photo_dark);

        btnrl = (RelativeLayout) findViewById(R.id.tabsessiontitle);
        if (btnrl != null) {
            btnrl.setClickable(true);
            btnrl.setOnClickListener(this);
        }

        TextView tvSign = (TextView) findViewById(R.id.mysign);
        tvSign.setOnTouchListener(this);
        tvSign.setClickable(true);
        tvSign.setOnClickListener(this);

        m_frame = (FrameLayout) findViewById(R.id.frameLayout);


        // 隐藏消息图标
        if (!IndividualSetting.getInstance().getAlone(ownjid)) {
            TextView tvMailNum = (TextView) findViewById(R.id.mailtextnum);
            tvMailNum.setVisibility(View.INVISIBLE);
        }

        // 初始化通讯录
        ListView lv = (ListView) findViewById(R.id.listall);
        final LinearLayout emptyAll = (LinearLayout) findViewById(R.id.empty);
        lv.setOnTouchListener(this);
        if (isPersonalAccount) {
            lv.setVisibility(View.GONE);
            emptyAll.setVisibility(View.GONE);
            emptyAll.getChildAt(0).setVisibility(View.GONE);
            emptyAll.getChildAt(1).setVisibility(View.GONE);
            findViewById(R.id.rb_org).setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            RadioButton rbFriend = (RadioButton) findViewById(R.id.rb_friend);
            rbFriend.setChecked(true);
            rbFriend.setBackgroundResource(R.drawable.tab_org_selector);
            ListView lvFriend = (ListView) findViewById(R.id.lv_friend);
            lvFriend.setOnTouchListener(this);
            lvFriend.setLongClickable(true);
            lvFriend.setVisibility(View.VISIBLE);
            ((FrameLayout) m_frame.getChildAt(2)).setVisibility(View.VISIBLE);
        } else {
            lv.setEmptyView(emptyAll);
            lv.setVisibility(View.VISIBLE);
            ((FrameLayout) m_frame.getChildAt(2)).setVisibility(View.INVISIBLE);
        }
        LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
        ll.setOnTouchListener(this);
        ll.setVisibility(View.INVISIBLE);

        ListView lvunion = (ListView) findViewById(R.id.listunion);
        lvunion.setOnTouchListener(this);
        lvunion.setVisibility(View.INVISIBLE);

        ListView lvlatest = (ListView) findViewById(R.id.listlatest);
        TextView tv = (TextView) findViewById(R.id.nonelatest);
        lvlatest.setEmptyView(tv);
        lvlatest.setOnTouchListener(this);

        ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setOnItemLongClickListener(this);
        groupView = LayoutInflater.from(this).inflate(R.layout.list_group, null);
        session_lit_view_header_view = LayoutInflater.from(this).inflate(R.layout.session_header_layout, null);
        lvsession.addHeaderView(session_lit_view_header_view, null, true);
        session_listview_header_container = session_lit_view_header_view.findViewById(R.id.session_message_info_item_container);
        ImageButton refreshButton = (ImageButton) session_lit_view_header_view.findViewById(R.id.session_message_info_refrsh_imagebutton);
        session_listview_header_container.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        session_listview_header_container.setVisibility(View.GONE);
        lvsession.setSelection(0);
        lvsession.invalidate();
        session_listview_header_container.invalidate();

        // 通讯录大分组
        FrameLayout flContact = (FrameLayout) findViewById(R.id.frameLayout);
        flContact.setOnTouchListener(this);

        state = EmNetManager.getInstance().getOnlineState();
        TextView tvState = (TextView) findViewById(R.id.ifonline);

        switch (state.ordinal()) {
            case 0:
            case 2:
                tvState.setText(R.string.online);
                break;
            case 1:
                tvState.setText(R.string.hide);
                break;
            case 3:
                tvState.setText(R.string.offline);
                break;
            default:
                break;
        }

        RadioGroup rgContact = (RadioGroup) findViewById(R.id.rg_contact);
        if (rgContact != null)
            rgContact.setOnCheckedChangeListener(this);

        // 初始化底部按钮
        ImageButton ib = (ImageButton) findViewById(R.id.tagall);
        ib.setImageResource(R.drawable.tagall_down);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.ib_add_contact);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.taggroup);
        ib.setImageResource(R.drawable.taggroup_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.tagunion);
        ib.setImageResource(R.drawable.tagunion_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        findViewById(R.id.taglatest).setOnTouchListener(this);

        ib = (ImageButton) findViewById(R.id.menucontact);
        ib.setBackgroundResource(R.drawable.menucontact_up);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.menucall);
        ib.setOnTouchListener(this);
        ib.setOnClickListener(this);

        ib = (ImageButton) findViewById(R.id.menusession);
        if (ib != null) {
            ib.setBackgroundResource(R.drawable.menusession_down);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);
        }

        if (!IndividualSetting.getInstance().getAlone(ownjid)) {
            ib = (ImageButton) findViewById(R.id.menumail);
            if (ib != null) {
                ib.setBackgroundResource(R.drawable.menumail_up);
                ib.setOnTouchListener(this);
                ib.setOnClickListener(this);
            }
        }


        ib = (ImageButton) findViewById(R.id.menumore);
        if (ib != null) {
            ib.setBackgroundResource(R.drawable.menumore_up);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);
        }

        Button ibphoto = (Button) findViewById(R.id.selectallesession_btn);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }
        ibphoto = (Button) findViewById(R.id.delete_session_btn);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }

        ibphoto = (Button) findViewById(R.id.btn_more_exit);
        if (ibphoto != null) {
            ibphoto.setOnClickListener(this);
            ibphoto.setOnTouchListener(this);
        }
        ibphoto = (Button) findViewById(R.id.btncancel);
        ibphoto.setOnClickListener(this);

        EditText et = (EditText) findViewById(R.id.editsearch);
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(this);
        et.setOnKeyListener(this);

        sbFriend = (SideBarFriend) findViewById(R.id.sb_friend);
        tvFriendDialog = (TextView) LayoutInflater.from(this).inflate(R.layout.list_friend_position, null);
        tvFriendDialog.setVisibility(View.INVISIBLE);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        try {
            mWindowManager.addView(tvFriendDialog, lp);
        } catch (Exception ignored) {
        }

        sbFriend.setTextView(tvFriendDialog);

        // find init the mobile view
        lvMobile = (ListView) findViewById(R.id.lv_mobile);
        lvMobile.setOnTouchListener(this);
        lvMobile.setLongClickable(true);
        sbMobile = (SideBarMobile) findViewById(R.id.sb_mobile);

        LinearLayout llMobileEmpty = (LinearLayout) findViewById(R.id.ll_mobile_empty);
        llMobileEmpty.setOnTouchListener(this);
        llMobileEmpty.setLongClickable(true);
        lvMobile.setEmptyView(llMobileEmpty);

        lvMobile.setOnItemClickListener(this);

        RelativeLayout btnrl10 = (RelativeLayout) findViewById(R.id.rl_more_title);
        btnrl10.setClickable(true);
        btnrl10.setOnClickListener(this);

        tvMobileDialog = (TextView) LayoutInflater.from(this).inflate(R.layout.list_mobile_position, null);
        tvMobileDialog.setVisibility(View.INVISIBLE);

        mWindowManager.addView(tvMobileDialog, lp);

        sbMobile.setTextView(tvMobileDialog);

        vMsg = this.getLayoutInflater().inflate(R.layout.newmsg, null);
        tvMsg = (TextView) vMsg.findViewById(R.id.tv_msg);


        FrameLayout flCallLog = (FrameLayout) findViewById(R.id.list_call_log_fl);
        flCallLog.setOnTouchListener(this);
        flCallLog.setLongClickable(true);

        // 初始化邮箱
        WebView wv = (WebView) findViewById(R.id.emmail);
        WebSettings web = wv.getSettings();
        web.setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                svMail.scrollTo(0, 0);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                iv.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                params.width = 0;
                iv.setLayoutParams(params);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                iv.setVisibility(View.GONE);

                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(EmMainActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                cookieSyncManager.sync();
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                ImageView iv = (ImageView) findViewById(R.id.iv_load_bar);
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                int showlength = (screenWidth * newProgress) / 100;
                params.width = showlength;
                iv.setLayoutParams(params);
            }
        });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        EditText et = (EditText) findViewById(R.id.editsearch);
        if (v.equals(et)) {
            int action = event.getKeyCode();
            if (action == KeyEvent.KEYCODE_BACK) {
                String content = et.getText().toString();
                if (content == null || content.trim().equals("")) {
                    et.setText("");
                }
                et.clearFocus();
            }
        }

        return false;
    }

    @Override
    public void run() {
        android.os.Message message = new android.os.Message();
        message.what = 292;
        uiHandler.sendMessage(message);
        if (reconnecthandler != null) {
            reconnecthandler.postDelayed(this, 100);
        }
    }

    /**
     * 删除会话记录
     *
     * @param deljid
     */
    void deletesession(String deljid) {
        synchronized (itemsseesion) {
            int i = 0;
            for (HashMap<String, Object> mapOne : itemsseesion) {
                String tempjid = (String) mapOne
                        .get("jid");
                if (tempjid.split("@")[0].equals(deljid)) {
                    Boolean init = (Boolean) mapOne.get("init");
                    if (init) {
                        newsession--;
                        android.os.Message sendmsg = new android.os.Message();
                        sendmsg.what = 273;
                        uiHandler.sendMessage(sendmsg);
                    }
                    itemsseesion.remove(i);
                    listItemsessionAdapter.notifyDataSetChanged();
                    showEditButton();
                    break;
                }
                i++;
            }
        }
    }

    /**
     * 取消会话新消息状态
     *
     * @param jid
     * @param type
     */
    void restoresession(String jid, int type) {
        synchronized (itemsseesion) {
            for (HashMap<String, Object> mapSession : itemsseesion) {
                RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
                String exampleJid = (String) mapSession.get("jid");
                if (chattype.ordinal() == type) {
                    if (jid.equals(exampleJid)) {
                        Boolean init = (Boolean) mapSession
                                .get("init");
                        if (init) {
                            newsession--;
                            android.os.Message sendmsg = new android.os.Message();
                            sendmsg.what = 273;
                            uiHandler.sendMessage(sendmsg);
                        }
                        mapSession.put("init", false);
                        mapSession.put("msgnum", 0);
                        sessionDao.alterMsgnum((String) mapSession
                                        .get("jid"),
                                (String) mapSession.get("ownerid"));

                        listItemsessionAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity only runs in personal-account mode: a stored false is flipped to true and
        // written back, so every later isPersonalAccount check here sees true.
        isPersonalAccount = IndividualSetting.getInstance(this).isPersonalAccount();
        if(!isPersonalAccount){
            isPersonalAccount = true;
            IndividualSetting.getInstance().setPersonalAccount(true);
        }
        serviceJid = getString(R.string.personal_service_jid);

        // initHandle runs before super.onCreate and before the rest of the setup. uiHandler is
        // first used further down (messages 276 and 277 and the account callbacks), so it has to
        // exist by then.
        initHandle();
        fitScreen();

        screenWidth = DensityUtil.getScreen(this)[0];
        // On screens wider than 600 px the shared fling threshold is raised to 330. The value is
        // static in Constant, so it stays changed for every later reader in the process.
        if (screenWidth > 600) {
            Constant.EmMainActivityConstant.FLING_MIN_DISTANCE = 330;
        }

        progressDialog = new ProgressDialog(this);

        // requestWindowFeature(FEATURE_NO_TITLE) must come before any content view is set, or the
        // platform throws; setTheme likewise only takes effect before views are inflated.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.CustomLightTheme);
        handler = new Handler();

        mWindowManager = (WindowManager) this.getSystemService("window");
        mActivityManager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        mInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.alpha = 0.99f;
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.x = 20;
        mLayoutParams.y = 0;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The float_msg view is prepared with TYPE_PHONE and FLAG_NOT_FOCUSABLE so it can sit
        // above other windows without taking key focus. It starts GONE, and this activity handles
        // its touches.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        mView = (ViewGroup) mInflater.inflate(R.layout.float_msg, null);
        mView.setOnTouchListener(this);
        mView.setVisibility(View.GONE);

        svMore = (ScrollView) findViewById(R.id.sv_more);

        //此代码用来自动更新提示
        UmengUpdateAgent.update(this);

        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);


        UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
            @Override
            public void OnDownloadEnd(int result) {
                Toast.makeText(EmMainActivity.this, "APK更新 : " + result, Toast.LENGTH_SHORT).show();
            }
        });

        // name and pwd are static and only overwritten when the launching intent carries extras.
        // Without extras, values from an earlier launch remain.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("name");
            pwd = bundle.getString("pwd");
        }
        ownjid = EmNetManager.getInstance().getUserJid();
        // ownjidFCall starts as a copy of ownjid, so later changes to one do not follow the other.
        ownjidFCall = ownjid;
        latestDao = new LatestDao(this);
        groupDao = new GroupDao(this);
        rosterDao = new RosterDao(this);
        sessionDao = new SessionDao(this);
        chatHistoryDao = new ChatHistoryDao(this);
        departmentDao = new DepartmentDao(this);
        departmentMainDao = new DepartmentMainDao(this);
        unionRosterDao = new UnionRosterDao(this);

        // A null rosterEntries means the roster was never loaded in this process. The user is sent
        // to PersonalMobileActivity and this activity finishes without building any UI. The else
        // branch relies on the roster being present.
        if (rosterEntries == null) {
            Intent pIntent = new Intent();
            if (isPersonalAccount) {
                pIntent.setClass(this, PersonalMobileActivity.class);
            }
            startActivity(pIntent);
            this.finish();
        } else {
            // refresh is expected to assign the tab containers; they are used right after it and
            // would be null otherwise.
            refresh();
            m_tabSession.setVisibility(RelativeLayout.VISIBLE);//显示会话界面
            m_tabcontact.setVisibility(RelativeLayout.INVISIBLE);
            m_tabMail.setVisibility(RelativeLayout.INVISIBLE);
            m_tabMore.setVisibility(RelativeLayout.INVISIBLE);
            m_tabCall.setVisibility(FrameLayout.INVISIBLE);

            TextView tvsessionnum = (TextView) findViewById(R.id.sessiontextnum);
            tvsessionnum.setVisibility(TextView.INVISIBLE);

            LinearLayout lbk = (LinearLayout) findViewById(R.id.menubk);
            lbk.setVisibility(TextView.VISIBLE);

            RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.contactsearch);
            rlbk.setVisibility(TextView.VISIBLE);

            // These two buttons may be absent in some layouts, hence the null checks. The views
            // used below are dereferenced without checks and must exist in the layout.
            RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.title_edit_btnRL);
            if (rlbk1 != null) {
                rlbk1.setOnClickListener(this);
                rlbk1.setOnTouchListener(this);
            }
            RelativeLayout rlbk2 = (RelativeLayout) findViewById(R.id.back_btnRL);
            if (rlbk2 != null) {
                rlbk2.setOnClickListener(this);
                rlbk2.setOnTouchListener(this);
            }


            LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
            ll.setVisibility(TextView.INVISIBLE);

            ListView lvsearch = (ListView) findViewById(R.id.listsearch);
            TextView tv = (TextView) findViewById(R.id.nonesearch);
            lvsearch.setEmptyView(tv);

            ImageButton ib = (ImageButton) findViewById(R.id.deletesearch);
            ib.setOnTouchListener(this);
            ib.setOnClickListener(this);

            //根据各种界面分辨率动态调整搜索界面删除按钮的位置
            int[] density = DensityUtil.getScreen(this);
            if (density[0] == 540) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(35, 35);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-60, 18, 410, 0);
                ib.setLayoutParams(lp);
            } else if (density[0] == 800 && density[1] == 1205) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, 40);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-97, 32, 410, 0);
                ib.setLayoutParams(lp);
                RelativeLayout rl_topsearch = (RelativeLayout) findViewById(R.id.topsearch);
                // The search bar height is 2/16 of the width; for example, 800 * 2 / 16 = 100 px.
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(density[0], density[0] * 2 / 16);
                lp2.setMargins(0, 0, 0, 0);
                rl_topsearch.setLayoutParams(lp2);
                RelativeLayout rl_search = (RelativeLayout) findViewById(R.id.rl_search);
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(460, 100);
                lp3.setMargins(90, 30, 0, 0);
                rl_search.setLayoutParams(lp3);
                EditText et = (EditText) findViewById(R.id.editsearch);
                et.setTextSize(23);
                Button bt = (Button) findViewById(R.id.btncancel);
                RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(90, 70);
                lp4.setMargins(700, 17, 20, 0);
                bt.setLayoutParams(lp4);
                bt.setTextSize(22);
            } else if (density[0] > 700) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40, 40);
                lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.btncancel);
                lp.setMargins(-80, 25, 410, 0);
                ib.setLayoutParams(lp);
            }

            EmSystemFunction.init(this);

            newsession = 0;
            mGestureDetector = new GestureDetector(this);
            EmNetManager.getInstance().setDefaultChatInterface(this);
            EmNetManager.getInstance().setDefaultMultChatInterface(this);
            EmNetManager.getInstance().addPresenceList(this);

            EmNetManager.getInstance().setNetStatusInterface(this);
            NetMonitorReceiver.AddNetMonitorInterface(this);

            ChatContentUtil.context = this;

            matchContacts();

            boolean isMatchContacts = IndividualSetting
                    .getInstance(getApplicationContext()).getMatchContacts();
            // Matching against phone contacts needs network access. In that case sendMobileList
            // runs on its own thread; otherwise roster handling is queued on the shared pool.
            if (isPersonalAccount && isMatchContacts
                    && NetUtils.enableNetwork(this)) {
                new Thread(sendMobileList).start();
            } else {
                ThreadPoolManager.getInstance().addTask(
                        new HandleRosterThread());
            }

            // instance is published before the item lists and adapters below are created, so code
            // reaching the static lists through it can run while they are still null.
            instance = this;
            items = new ArrayList<HashMap<String, Object>>();
            itemslatest = new ArrayList<HashMap<String, Object>>();
            itemsgroup = new ArrayList<HashMap<String, Object>>();
            itemsunion = new ArrayList<HashMap<String, Object>>();
            itemsseesion = new ArrayList<HashMap<String, Object>>();
            itemssearch = new ArrayList<HashMap<String, Object>>();
            personInfoMap = new ArrayList<HashMap<String, Object>>();

            ListView lv = (ListView) findViewById(R.id.listall);
            ListView lvunion = (ListView) findViewById(R.id.listunion);
            ListView lvlatest = (ListView) findViewById(R.id.listlatest);
            ListView lvgroup = (ListView) findViewById(R.id.listgroup);
            ListView lvsession = (ListView) findViewById(R.id.listsession);
            ListView lvsearch1 = (ListView) findViewById(R.id.listsearch);
            lvFriend = (ListView) findViewById(R.id.lv_friend);

            RelativeLayout viewTip = (RelativeLayout) findViewById(R.id.ll_friend_empty);
            viewTip.setOnTouchListener(this);
            viewTip.setLongClickable(true);
            lvFriend.setEmptyView(viewTip);

            // Each list view gets its own adapter over its own static list. Code that changes
            // these lists must notify the matching adapter.
            listItemsessionAdapter = new EmContactAdapter(this, itemsseesion, lvsession);
            lvsession.setAdapter(listItemsessionAdapter);
            lvsession.setSelection(0);
            lvsession.invalidate();

            listItemallAdapter = new EmContactAdapter(this, items, lv);
            lv.setAdapter(listItemallAdapter);
            listItemlatestAdapter = new EmContactAdapter(this, itemslatest, lvlatest);
            lvlatest.setAdapter(listItemlatestAdapter);
            listItemgroupAdapter = new EmContactAdapter(this, itemsgroup, lvgroup);
            lvgroup.setAdapter(listItemgroupAdapter);
            listItemunionAdapter = new EmContactAdapter(this, itemsunion, lvunion);
            lvunion.setAdapter(listItemunionAdapter);
            listItemsearchAdapter = new EmContactAdapter(this, itemssearch, lvsearch1);
            lvsearch1.setAdapter(listItemsearchAdapter);

            emFriendAdapter = new EmFriendAdapter(this, personInfoMap);
            lvFriend.setAdapter(emFriendAdapter);

            lvsearch1.setOnItemClickListener(this);

            lvgroup.setOnItemClickListener(this);
            lvunion.setOnItemClickListener(this);
            lvlatest.setOnItemClickListener(this);
            lv.setOnItemClickListener(this);

            lvsession.setOnItemClickListener(this);
            lvFriend.setOnItemClickListener(this);

            // The message thread is started only when online. Offline, the branch at 410 loads the
            // mail URL and posts message 277, but only if getAlone(ownjid) is false.
            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                msgThread = new HandleMessageThread();
                new Thread(msgThread).start();
            }


            // 获取群组状态
            EmNetManager.getInstance().setDefaultGroupStateInterface(this);
            if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE
                    && !IndividualSetting.getInstance().getAlone(ownjid)) {
                // 获取邮箱登录页面url
                mailUrl = IndividualSetting.getInstance().getBaseMailUrl();
                // 更新邮箱信息
                android.os.Message sendmsg = new android.os.Message();
                sendmsg.what = 277;
                uiHandler.sendMessage(sendmsg);
            }
            setCurrentFriends(null);

            updateMobileContacts();


            if (EmApplication.showusable) {
                showDialog(4);
                EmApplication.showusable = false;
            }

            if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                EmNetManager.getInstance().sendUserPresence();
                if (!IndividualSetting.getInstance().getAlone(ownjid)) {
                    EmNetManager.getInstance().getUnReadMailCount(this);
                    EmNetManager.getInstance().getMailSession(this);
                }
            } else {
                // Offline, the recent list is filled from the local database instead of the
                // server. The false argument is passed on to AddLatestRecord.
                List<LatestRecord> latests = latestDao
                        .getDBLatestItems(ownjid);
                for (LatestRecord one : latests) {
                    AddLatestRecord(one, false);
                }
            }

            new Thread(new ReadSession()).start();

            if (state == IndividualSetting.IndividualState.OFFLINE) {
                ChangeMessageInfo();
            }

            if (isFistInstall) {
                ImageButton imageButton = (ImageButton) findViewById(R.id.menusession);
                if (imageButton != null)
                    imageButton.setBackgroundResource(R.drawable.menusession_down);
            }

            mailnum = IndividualSetting.getInstance().getMailnum();

            // Message 276 is posted only after mailnum is read from settings, so its handler sees
            // the stored mail count.
            android.os.Message sendmsg = new android.os.Message();
            sendmsg.what = 276;
            uiHandler.sendMessage(sendmsg);

            //获取国际号码

            ContentValues values = new ContentValues();
            // The current user jid is inserted into the provider before EmCallManager.init, so the
            // call layer can find it.
            values.put("jid", EmNetManager.getInstance().getUserJid());
            getContentResolver().insert(DBProvider.CALL95040JID_URI, values);
            EmCallManager.getInstance(this).init();

            String zaiXianName = ownjid;
            // A '#' at index 0 is ignored, because only an index greater than 0 counts. For
            // example, "abc#x" gives "abc".
            if (ownjid.indexOf("#") > 0) {
                zaiXianName = ownjid.substring(0, ownjid.indexOf("#"));
            }

            // This local name hides the static EmMainActivity.name. Both are logged, and the local
            // display name is what goes to the call service.
            String name = getPersonName(ownjid);

            LogTool.out(TAG, "displayName=" + name + ",ownjid=" + ownjid + ",name=" + EmMainActivity.name);
            // initMore must run before the account callbacks fire: they dereference guojihaoma,
            // yuntongxunhaoma and duanxinhaoma, which are assigned elsewhere and not in this
            // method.
            initMore();

            // 国际
            Call95040Manager.getInstance().initCall95040Service(name, ownjid, EmNetManager.getInstance().getUserJidWithoutDomain(),
                    new Call95040AccountListener() {

                        @Override
                        public void on95040AccountVaild4Internal(final boolean isvaild) {
                            // These callbacks can come from outside the UI thread, so view updates
                            // are posted to uiHandler.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView ifStartGj = (TextView) guojihaoma.findViewById(R.id.ifstart);
                                    if (isvaild) {
                                        ifStartGj.setText(getResources().getString(R.string.is_open));
                                    } else {
                                        ifStartGj.setText(getResources().getString(R.string.no_open));
                                    }
                                }
                            });

                        }

                        @Override
                        public void on95040AccountVaild(final boolean isvaild) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView ifStartGj = (TextView) yuntongxunhaoma.findViewById(R.id.ifstart);
                                    if (isvaild) {
                                        ifStartGj.setText(getResources().getString(R.string.is_open));
                                    } else {
                                        ifStartGj.setText(getResources().getString(R.string.no_open));
                                    }
                                }
                            });

                        }

                        @Override
                        public void on95040AccountSmsCode(final String smsCode) {

                            // SMS code results are dropped while offline.
                            if (state != IndividualSetting.IndividualState.OFFLINE) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更新码号管理状态栏的状态，反映是否已开通
                                        TextView ifStart = (TextView) duanxinhaoma.findViewById(R.id.ifstart);

                                        // A null code means the service is not open. An empty code
                                        // still counts as open and falls back to the locally saved
                                        // number.
                                        if (smsCode == null) {
                                            ifStart.setText(getResources().getString(R.string.no_open));
                                        } else {
                                            IndividualSetting set = IndividualSetting.getInstance();
                                            ifStart.setText(getResources().getString(R.string.is_open));

                                            if (!TextUtils.isEmpty(smsCode)) {
                                                set.set263SmsNumber(smsCode);
                                                SMSCODE = smsCode;
                                            } else {
                                                //从本地获取码号
                                                SMSCODE = set.get263SmsNumber();
                                            }
                                            // EmNetManager.jid is replaced by the user jid when
                                            // its first character is a letter. The mobile lookup
                                            // below uses the possibly updated value.
                                            Pattern pattern = Pattern.compile("[a-zA-Z]+");
                                            if (!TextUtils.isEmpty(EmNetManager.jid)) {
                                                Matcher match = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
                                                if (match.matches()) {
                                                    EmNetManager.jid = EmNetManager.getInstance().getUserJid();
                                                }
                                            }

                                            String mobile = set.getMobile(EmNetManager.jid);

                                            /******针对码号中包含手机号的情况进行解析******/
                                            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(SMSCODE) &&
                                                    SMSCODE.contains(mobile)) {
                                                // When the code contains the user's mobile number,
                                                // it is rebuilt as the fixed prefix plus that mobile
                                                // and saved. For example, mobile 13800000000 gives
                                                // "1069026313800000000".
                                                SMSCODE = "10690263" + mobile;
                                                // 保存码号
                                                set.set263SmsNumber(SMSCODE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

            updateOwnVCard();

            // Always true here, because isPersonalAccount was forced on at the top; ipage was
            // already FRIENDGROUP by its initializer.
            if (isPersonalAccount) {
                ipage = PAGEMODE.FRIENDGROUP;
            }

            // InitThread is started last, after listeners, adapters and the call service are set
            // up.
            InitThread initThread = new InitThread();
            new Thread(initThread).start();
        }
    }
    /**
     * Row kinds; each row map stores the ordinal under "type", so reordering these constants
     * changes the stored values.
     */
	/**
	 * DEPARTMENT：部门   CONTACT：联系人  SESSION：会话
	 */
	/**
	 * item类型
	 *
	 */
    public enum ITEMTYPE {
        BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, SESSION
    };

    void refreshSessionState() {

        synchronized (itemsseesion) {
            for (HashMap<String, Object> mapOne : itemsseesion) {
                String jid = (String) mapOne.get("jid");
                // Group sessions and entries without a jid have no presence icon, so they are
                // skipped; an unrecognised state leaves the old icon in place.
                if (jid == null || jid.contains("@group")) {
                    continue;
                }
                PersonInfo pinfo = EmMainActivity.getPerson(jid);
                if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
                    mapOne.put("sessionstateImage", R.drawable.offline);
                } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                    mapOne.put("sessionstateImage", R.drawable.online);
                } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                    mapOne.put("sessionstateImage", R.drawable.away);
                } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                    mapOne.put("sessionstateImage", R.drawable.busy);
                } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                    mapOne.put("sessionstateImage", R.drawable.smsonline);
                }
            }
        }
    }

    /**
     * Rebuilds every group row from mapGroup; row order follows HashMap iteration order.
     */
    void setGroupInfo() {
        synchronized (itemsgroup) {
            itemsgroup.clear();

            Iterator<String> iter = mapGroup.keySet().iterator();
            while (iter.hasNext()) {
                String gid = iter.next();
                HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
                GroupInfo group = mapGroup.get(gid);
                String rcvMsgSet = group.getRcvMsgSet();
                mapDeparment.put("type", ITEMTYPE.GROUP.ordinal());
                mapDeparment.put("number",
                        String.format("(%d)", group.sum));
                mapDeparment.put("name", group.getName());
                mapDeparment.put("sign", group.getPublicText());
                mapDeparment.put("groupinfo", group);
                mapDeparment.put("gid", group.getGroupId());
                // "isblock" is only written while online; offline, new group rows have no
                // "isblock" key at all.
                if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
                    // A group counts as blocked when its receive setting hides messages, or when
                    // group messages are turned off globally, whatever the group setting.
                    if (rcvMsgSet != null && (rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW") || rcvMsgSet.equals("OPT_RECV_NO_SHOW")
                            || !IndividualSetting.getInstance().getGroupMsg())) {
                        mapDeparment.put("isblock", true);
                    } else
                        mapDeparment.put("isblock", false);
                }
                itemsgroup.add(mapDeparment);
            }
            listItemgroupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates existing rows in place; groups no longer in mapGroup keep their old row, and new
     * groups get no row.
     */
    void refreshGroupInfo() {
        synchronized (itemsgroup) {
            for (HashMap<String, Object> item : itemsgroup) {
                String gid = (String) item.get("gid");
                GroupInfo group = mapGroup.get(gid);
                if (group != null) {
                    item.put(
                            "number",
                            String.format("(%d)", group.sum)
                    );
                    item.put("name", group.getName());

                    String rcvMsgSet = group.getRcvMsgSet();
                    // Unlike setGroupInfo, a null receive setting leaves the old "isblock" value
                    // untouched here.
                    if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                            && rcvMsgSet != null) {
                        if (rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW") || rcvMsgSet.equals("OPT_RECV_NO_SHOW")
                                || !IndividualSetting.getInstance().getGroupMsg()) {
                            item.put("isblock", true);
                        } else
                            item.put("isblock", false);
                    }
                }
            }

            listItemgroupAdapter.notifyDataSetChanged();
        }
    }

    void refreshFriendInfo() {
        // Rebuilds the list in place from a copy, dropping any entry without "friendJid", then
        // re-sorts, because the adapter holds this same list object.
        synchronized (personInfoMap) {
            List<HashMap<String, Object>> itemAll = new ArrayList<HashMap<String, Object>>();
            itemAll.addAll(personInfoMap);
            personInfoMap.clear();
            for (HashMap<String, Object> item : itemAll) {
                if (null != item.get("friendJid")){
                    String jid = (String) item.get("friendJid");
                    PersonInfo pinfo = EmMainActivity.getPerson(jid);
                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
                        item.put("friendStateImage", R.drawable.offline);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                        item.put("friendStateImage", R.drawable.online);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                        item.put("friendStateImage", R.drawable.away);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                        item.put("friendStateImage", R.drawable.busy);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        item.put("friendStateImage", R.drawable.smsonline);
                    }
                    personInfoMap.add(item);
                }
            }
            Collections.sort(personInfoMap, new PinyinComparatorFriend());
            emFriendAdapter.notifyDataSetChanged();

        }
    }

    /**
     * A null node means the root; any node other than the root gets a breadcrumb row on top. Rows
     * are built into the shared itemsunion list the adapter shows.
     */
    public static void setCurrentUnionNode(Node info) {
        itemsunion.clear();
        if (info == null) {
            info = mainunion;
        } else if (info == mainunion) {

        } else {
            HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
            mapDeparment.put("type", ITEMTYPE.BREADUNION.ordinal());
            itemsunion.add(mapDeparment);
        }
        if (info != null) {
            Node node = info.child;
            java.util.List<HashMap<String, Object>> tempitemsunion = new ArrayList<HashMap<String, Object>>();

            while (node != null) {
                HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
                mapDeparment.put("type", ITEMTYPE.DEPARTMENT.ordinal());
                mapDeparment.put("deparmentnum",
                        String.format("%d/%d", node.online, node.sum));
                mapDeparment.put("deparmentname", node.name);
                mapDeparment.put("nodeinfo", node);
                // The frequent-contacts department is moved ahead of the other departments, which
                // otherwise keep their sibling order.
                if (node.name.equals(instance
                        .getString(R.string.frequentcontact))) {
                    itemsunion.add(mapDeparment);
                } else {
                    tempitemsunion.add(mapDeparment);
                }
                node = node.brother;
            }
            itemsunion.addAll(tempitemsunion);

            java.util.List<HashMap<String, Object>> itemLeader = new ArrayList<HashMap<String, Object>>();
            java.util.List<HashMap<String, Object>> itemOnlines = new ArrayList<HashMap<String, Object>>();
            java.util.List<HashMap<String, Object>> itemOfflines = new ArrayList<HashMap<String, Object>>();

            Iterator<String> iterator = info.personlist.iterator();
            while (iterator.hasNext()) {
                String jid = iterator.next();

                // Read straight from mapRoster with no null check, unlike setCurrentNode, so every
                // jid in personlist must be in the roster here.
                PersonInfo pinfo = mapRoster.get(jid);

                HashMap<String, Object> mapDeparment = new HashMap<String, Object>();

                mapDeparment.put("type", ITEMTYPE.CONTACT.ordinal());
                mapDeparment.put("deparmentname", pinfo.getName());
                if (pinfo.getSign() != null) {
                    mapDeparment.put("deparmentnum", pinfo.getSign());
                }
                mapDeparment.put("personjid", pinfo.getJid());
                // A positive itemtop puts the contact in the leader block, which is sorted on its
                // own and always shown first, whatever its presence; getItemtop must be a numeric
                // string or parseInt throws.
                if (Integer.parseInt(pinfo.getItemtop()) > 0) {

                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.offline);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.online);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.away);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.busy);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.smsonline);
                    }
                    itemLeader.add(mapDeparment);

                } else {
                    // Contacts whose state matches none of these branches are added to no list and
                    // so do not appear.
                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {

                        mapDeparment.put("departmentstateImage",
                                R.drawable.offline);
                        itemOfflines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.online);
                        itemOnlines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                        mapDeparment
                                .put("departmentstateImage", R.drawable.away);
                        itemOnlines.add(mapDeparment);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                        mapDeparment.put("departmentstateImage", R.drawable.busy);
                        itemOnlines.add(mapDeparment);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.smsonline);
                        itemOnlines.add(mapDeparment);
                    }

                }

            }

            NameComparator comp = new NameComparator();
            DepartmentNameComparator lcomp = new DepartmentNameComparator();

            // Leaders, online and offline contacts are sorted separately and appended in that
            // order, so online people always come before offline ones.
            Collections.sort(itemLeader, lcomp);
            Collections.sort(itemOnlines, comp);
            Collections.sort(itemOfflines, comp);

            itemsunion.addAll(itemLeader);
            itemsunion.addAll(itemOnlines);
            itemsunion.addAll(itemOfflines);
            listItemunionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 当前用户的好友列表
     */
    public static void setCurrentFriends(List<String> currentFriends) {
        if (null != personInfoMap){
            personInfoMap.clear();
        }
        if (null != currentFriends && !currentFriends.isEmpty()){
            for (String tempJid : currentFriends) {
                // The account's own jid and the service jid never get a friend row.
                if (!tempJid.equals(EmMainActivity.ownjid)
                        && !tempJid.equals(EmMainActivity.serviceJid)) {

                    PersonInfo tempPerson = getPerson(tempJid);

                    boolean bDuplicated = false;
                    // Linear scan per friend, so building the list is quadratic in the number of
                    // friends; it keeps one row per jid even when currentFriends repeats one.
                    for (HashMap map : personInfoMap){
                        if (map.get("friendJid").toString().equals(tempPerson.getJid())){
                            bDuplicated = true;
                            break;
                        }
                    }
                    if (!bDuplicated){
                        HashMap<String, Object> tempMap = new HashMap<String, Object>();
                        tempMap.put("friendJid", tempPerson.getJid());
                        String friendName = tempPerson.getNick();
                        // The display name falls back from nick to name to mobile number.
                        if (TextUtils.isEmpty(friendName)){
                            friendName = tempPerson.getName();
                            if (TextUtils.isEmpty(friendName)){
                                friendName = tempPerson.getMobile();
                            }
                        }

                        tempMap.put("friendName", friendName);

                        String pinYin = tempPerson.getPinYin();
                        // For personal accounts, a matching entry in the phone's address book
                        // replaces the shown name and is written back into the PersonInfo, with
                        // the old display name kept as nick and pinyin recomputed from the new
                        // name.
                        if (EmMainActivity.isPersonalAccount){
                            if (!TextUtils.isEmpty(tempPerson.getMobile())){
                                String searchName = TextSearchUtil.searchNameFromMobileContact(EmApplication.mContext, tempPerson.getMobile());
                                if (!TextUtils.isEmpty(searchName)){

                                    tempMap.put("friendName", searchName);
                                    pinYin = EmHZ2PY.getPinYin(searchName);
                                    tempPerson.setNick(friendName);
                                    tempPerson.setName(searchName);
                                    tempPerson.setPinYin(pinYin);
                                    tempPerson.setHeaderPinYin(EmHZ2PY.getPinYinHeadChar(searchName));
                                }
                            }
                        }
                        // A null pinyin becomes "" so toUpperCase cannot throw; it then sorts
                        // under '['.
                        if (TextUtils.isEmpty(pinYin)){
                            pinYin = "";
                        }
                        // The pinyin is upper-cased before the letter test, so "zhang" gives
                        // firstLetter "Z", and an empty pinyin gives '#' and '['.
                        setFriendOrderLetter(tempMap, pinYin.toUpperCase());
                        personInfoMap.add(tempMap);
                    }
                }
            }
            Collections.sort(personInfoMap, new PinyinComparatorFriend());
        }

        // for 群 sidebar
        if (!EmMainActivity.isPersonalAccount) {
            HashMap<String, Object> blankMap = new HashMap<String, Object>();
            blankMap.put("group", "群");
            personInfoMap.add(0,blankMap);
        }

        emFriendAdapter.notifyDataSetChanged();
        sbFriend.setListView(lvFriend);
    }

    private static void setFriendOrderLetter(HashMap<String, Object> friendMap, String py){
        friendMap.put("py", py);
        char firstLetter = '#';
        // '[' is the character right after 'Z', so entries without an A–Z initial sort after every
        // lettered entry while still showing '#'.
        char orderLetter = '[';
        if (!TextUtils.isEmpty(py)){
            firstLetter = py.charAt(0);
            orderLetter = firstLetter;
            // Only ASCII capitals count as an index letter; a digit or a non-Latin first character
            // falls back to '#' and '['.
            if (!((firstLetter >= 'A') && (firstLetter <= 'Z'))){
                firstLetter = '#';
                orderLetter = '[';
            }
        }
        friendMap.put("firstLetter", String.valueOf(firstLetter));
        friendMap.put("orderLetter", String.valueOf(orderLetter));
    }
    /**
     * 判断是否获取头像
     */
    public static boolean isGetVCardImg(){
        // Avatars are fetched only when not offline, and either the refresh setting is 0, or it is
        // 1 and the device is on Wi-Fi; any other value disables it.
        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                && (IndividualSetting.getInstance().getContactRefresh() == 0 ||(IndividualSetting.getInstance().getContactRefresh() == 1 && NetMonitorReceiver.isWIFIConnection(EmMainActivity.instance)))
                ){
            return true;
        }
        return false;
    }
    /**
     * Same layout as setCurrentUnionNode for the organisation tree: breadcrumb, departments, then
     * leaders, online and offline contacts.
     */
    public static void setCurrentNode(Node info) {
        items.clear();
        if (info == null) {
            info = maintree;
        } else if (info == maintree) {

        } else {
            HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
            mapDeparment.put("type", ITEMTYPE.BREAD.ordinal());
            mapDeparment.put("refresh", true);
            items.add(mapDeparment);
        }
        if (info != null) {
            Node node = info.child;
            boolean bHasDapartment = false;
            while (node != null) {
                HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
                mapDeparment.put("type", ITEMTYPE.DEPARTMENT.ordinal());
                mapDeparment.put("deparmentnum",
                        String.format("%d/%d", node.online, node.sum));
                mapDeparment.put("deparmentname", node.name);
                mapDeparment.put("nodeinfo", node);

                items.add(mapDeparment);
                bHasDapartment = true;
                node = node.brother;
            }

            java.util.List<HashMap<String, Object>> itemLeader = new ArrayList<HashMap<String, Object>>();
            java.util.List<HashMap<String, Object>> itemOnlines = new ArrayList<HashMap<String, Object>>();
            java.util.List<HashMap<String, Object>> itemOfflines = new ArrayList<HashMap<String, Object>>();
            java.util.List<HashMap<String, Object>> itemTemp = new ArrayList<HashMap<String, Object>>();

            Iterator<String> iterator = info.personlist.iterator();
            while (iterator.hasNext()) {
                String jid = iterator.next();

                PersonInfo pinfo = EmMainActivity.getPerson(jid);
                // Jids with no known person are skipped instead of failing the whole list.
                if (pinfo == null) {
                    continue;
                }
                HashMap<String, Object> mapDeparment = new HashMap<String, Object>();

                mapDeparment.put("type", ITEMTYPE.CONTACT.ordinal());
                mapDeparment.put("deparmentname", pinfo.getName());
                mapDeparment.put("personjid", pinfo.getJid());
                mapDeparment.put("first", false);

                // A person still marked offline takes a cached presence from mapPresence, if any,
                // before being placed, so presence that arrived before the roster is not lost; the
                // PersonInfo itself is updated.
                if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {

                    PersonInfo.STATETYPE presencetype = mapPresence.get(pinfo
                            .getJid());
                    if (presencetype != null) {
                        pinfo.setState(presencetype);
                    }
                }

                if (Integer.parseInt(pinfo.getItemtop()) > 0) {

                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.offline);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.online);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.away);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.busy);
                    } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.smsonline);
                    }

                    itemLeader.add(mapDeparment);
                } else {

                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {

                        mapDeparment.put("departmentstateImage",
                                R.drawable.offline);
                        itemOfflines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.online);
                        itemOnlines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY) {
                        mapDeparment
                                .put("departmentstateImage", R.drawable.away);
                        itemOnlines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY) {
                        mapDeparment
                                .put("departmentstateImage", R.drawable.busy);
                        itemOnlines.add(mapDeparment);

                    } else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        mapDeparment.put("departmentstateImage",
                                R.drawable.smsonline);
                        itemOnlines.add(mapDeparment);
                    }
                }

            }

            NameComparator comp = new NameComparator();
            DepartmentNameComparator lcomp = new DepartmentNameComparator();

            Collections.sort(itemLeader, lcomp);
            Collections.sort(itemOnlines, comp);
            Collections.sort(itemOfflines, comp);

            itemTemp.addAll(itemLeader);
            itemTemp.addAll(itemOnlines);
            itemTemp.addAll(itemOfflines);

            // mark the first contact that follows the department rows
            if (itemTemp.size() > 0 && bHasDapartment) {
                HashMap<String, Object> one = itemTemp.get(0);
                one.put("first", true);
            }

            items.addAll(itemTemp);
            listItemallAdapter.notifyDataSetChanged();
            ListView listAllListView = (ListView) instance
                    .findViewById(R.id.listall);
            // Scrolls back to the top so a newly opened department starts at its first row.
            listAllListView.setSelectionFromTop(0, 0);

            // Once the breadcrumb has entries, the one-time breadcrumb tip flag is cleared for
            // this account.
            if (IndividualSetting.getInstance().getUpBreadTip(ownjid)
                    && !EmBreadView.namelist.isEmpty()) {
                IndividualSetting.getInstance().setUpBreadTip(false, ownjid);
            }
        }
    }

    void refreshNodeList() {
        listItemallAdapter.notifyDataSetChanged();
        ListView lv = (ListView) instance.findViewById(R.id.listall);
        lv.setSelectionFromTop(0, 0);
    }
	void refreshLatestList(){
		// Locks on the shared list so the loop and the adapter refresh see one consistent
		// snapshot; a null itemslatest throws here.
		synchronized (itemslatest) {
			for (HashMap<String, Object> mapitem : itemslatest) {
				// Unboxes the stored type, so every row must carry an Integer under "type" or this
				// throws.
				int type=(Integer) mapitem.get("type");
				// Any row that is not a CONTACT falls to the else branch and is treated as a group
				// keyed by "gid".
				if(type==EmMainActivity.ITEMTYPE.CONTACT.ordinal()){
					PersonInfo pinfo =EmMainActivity.getPerson((String) mapitem.get("personjid"));
					if(pinfo.getVCard()==null){
						mapitem.put("departmentphotoImage", null);
					}else{
						mapitem.put("departmentphotoImage", pinfo.getVCard().imagebytes);
					}
					mapitem.put("deparmentname",pinfo.getName());
					// A null sign leaves the previous "deparmentnum" value in place rather than
					// clearing it.
					if(pinfo.getSign()!=null){
						mapitem.put("deparmentnum",pinfo.getSign());
					}
					// A state outside these five keeps whatever status image the row already had.
					if (pinfo.getState()==PersonInfo.STATETYPE.OFFLINE) {
						mapitem.put("departmentstateImage", R.drawable.offline);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.ONLINE){
						mapitem.put("departmentstateImage", R.drawable.online);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.AWAY){
						mapitem.put("departmentstateImage", R.drawable.away);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.BUSY){
						mapitem.put("departmentstateImage", R.drawable.busy);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.SMSONLINE){
						mapitem.put("departmentstateImage", R.drawable.smsonline);
					}
				}else{
					String gid=(String) mapitem.get("gid");
					GroupInfo groupInfo=mapGroup.get(gid);
					// Groups missing from mapGroup leave their row unchanged.
					if (groupInfo!=null) {
						// Shows the member count in brackets, e.g. sum 5 gives "(5)".
						mapitem.put("number",String.format("(%d)", groupInfo.sum));
						mapitem.put("name",groupInfo.getName());
						String rcvMsgSet=groupInfo.getRcvMsgSet();
						// The final OR stands alone, so switching off group messages in
						// IndividualSetting marks every group blocked, whatever its rcvMsgSet.
						if (rcvMsgSet!=null&&(rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW")||rcvMsgSet.equals("OPT_RECV_NO_SHOW"))||(!IndividualSetting.getInstance().getGroupMsg())) {
							mapitem.put("isblock", true);
						}else {
							mapitem.put("isblock", false);
						}

					}
				}
			}
			// Notifies inside the lock so the adapter redraws only after every row is updated.
			listItemlatestAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final LinearLayout llSearch = (LinearLayout) findViewById(R.id.layoutsearch);
		if (parent.getId() == R.id.listall) { // 联系人Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			// The department list is walked under its own lock because other threads can rebuild
			// it; the position must still be valid for the list as it is now, or get() throws.
			synchronized (items) {
				final HashMap<String, Object> mapDeparment = items.get(position);
				final Integer type = (Integer) mapDeparment.get("type");
				if (type == ITEMTYPE.DEPARTMENT.ordinal()) {
					final Node info = (Node) mapDeparment.get("nodeinfo");
					
					this.loadChildNodes(info);

					EmMainActivity.isSessionRL = false;
					final Intent rosterStateIntent = new Intent(EmMainActivity.this,
							RosterStatePollingService.class);
					RosterStatePollingService.jidList = info.personlist;
					startService(rosterStateIntent);

					EmBreadView.namelist.add(info);
					this.setCurrentNode(info);
					
				} //end if(type == ITEMTYPE.DEPARTMENT.ordinal()) 
				else if(type == ITEMTYPE.CONTACT.ordinal()) {
					String jid = (String) mapDeparment.get("personjid");
					if(!jid.equals(EmNetManager.getInstance().getUserJid())){
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						bundle.putString("jid", jid);
						String temp = (String) mapDeparment.get("contextjid");
						bundle.putString("contextjid", temp);
						intent.putExtras(bundle);
						intent.setClass(EmMainActivity.this, EmVCardActivity.class);
						startActivity(intent);
						
					}
				}// if(type == ITEMTYPE.CONTACT.ordinal()) 
			}
		} else if (parent.getId() == R.id.listlatest) {// 最近联系人Tab

			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			final HashMap<String, Object> mapDeparment = itemslatest.get(position);

			if (((Integer) mapDeparment.get("type")) == ITEMTYPE.CONTACT.ordinal()) {
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapDeparment.get("personjid");
				bundle.putString("jid", jid);
				// Looks for an existing one-to-one session with this contact so its cached chat
				// items go to the chat screen; with no match the chat opens with only the jid.
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.PERSON) {
							String jidsession = ((String) mapSession.get("jid"));
							Log.i("OnItemClick","jid="+jid+" jidsession="+jidsession);
							if (jid.equals(jidsession)) {
								bundle.putString("jid", jid);
								// A session still flagged "init" counts as unread in newsession;
								// it is decremented exactly once here, and the flag is cleared
								// below so a second click does not decrement again.
								if((Boolean)mapSession.get("init")== true){
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									// Message code 273 tells the UI handler to refresh the
									// new-session indicator after the count changes; every branch
									// that decrements newsession sends it.
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
								// Request code 4 is shared by every chat screen opened from this
								// activity, so the result handler cannot tell by the code which
								// kind of chat returned.
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
				startActivityForResult(intent, 4);
			} else {
				LogTool.out(EmMainActivity.TAG, "会话");
				final String gid = (String) mapDeparment.get("gid");
				// The group is looked up by gid in the shared group map; a gid missing from the
				// map leaves info null and the next line throws.
				final GroupInfo info = EmMainActivity.mapGroup.get(gid);
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				bundle.putString("gid", info.getGroupId());
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.GROUP) {
							String jid = ((String) mapSession.get("jid"));
							// A group session jid holds the group id before the '@', e.g.
							// "1024@host" gives "1024"; it is compared with the group id of the
							// clicked row.
							String[] gids = jid.split("@");
							if (info.getGroupId().equals(gids[0])) {
								if((Boolean)mapSession.get("init")== true){
									LogTool.d(EmMainActivity.TAG, "newsession--");
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}else{
									LogTool.d(EmMainActivity.TAG, "newsession no --");
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
				startActivityForResult(intent, 4);
			}
		} else if (parent.getId() == R.id.listgroup) { // 群组Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			// This local name hides the static mapGroup field for the rest of the branch.
			final HashMap<String, Object> mapGroup = itemsgroup.get(position);
			final GroupInfo info = (GroupInfo) mapGroup.get("groupinfo");
			final Intent intent = new Intent();
			final Bundle bundle = new Bundle();
			bundle.putString("gid", info.getGroupId());
			synchronized (itemsseesion) {
				for (HashMap<String, Object> mapSession : itemsseesion) {
					RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
					ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
					if (chattype == RECORDTYPE.GROUP) {
						String jid = ((String) mapSession.get("jid"));
						String[] gids = jid.split("@");
						if (info.getGroupId().equals(gids[0])) {
							if((Boolean)mapSession.get("init")== true){
								EmMainActivity.newsession--;
								android.os.Message sendmsg = new android.os.Message();
								sendmsg.what = 273;
								uiHandler.sendMessage(sendmsg);
							}
							mapSession.put("init", false);
							intent.putExtras(bundle);
							intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
							intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
							startActivityForResult(intent, 4);
							return;
						}
					}
				}
			}
			intent.putExtras(bundle);
			intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
			startActivityForResult(intent, 4);
		} else if (parent.getId() == R.id.listunion) {// 会议Tab
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}

			final HashMap<String, Object> mapDeparment = itemsunion.get(position);
			final Integer type = (Integer) mapDeparment.get("type");
			// Union department rows push the node onto the union breadcrumb and descend into it,
			// in the same way as the department tab.
			if (type == ITEMTYPE.DEPARTMENT.ordinal()) {
				synchronized (itemsunion) {
					final Node info = (Node) mapDeparment.get("nodeinfo");

					EmMainActivity.isSessionRL = false;
					final Intent rosterStateIntent = new Intent(EmMainActivity.this,
							RosterStatePollingService.class);
					// The polling service reads the jid list from a static field, so the list must
					// be set before startService for the service to see this node's members.
					RosterStatePollingService.jidList = info.personlist;
					startService(rosterStateIntent);
					EmBreadUnionView.namelist.add(info);
					this.setCurrentUnionNode(info);
				}

			} else if (type == ITEMTYPE.CONTACT.ordinal()) {
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapDeparment.get("personjid");
				bundle.putString("jid", jid);
				synchronized (itemsseesion) {
					for (HashMap<String, Object> mapSession : itemsseesion) {
						RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
						if (chattype == RECORDTYPE.PERSON) {
							String jidsession = ((String) mapSession.get("jid"));
							if (jid.equals(jidsession)) {
								bundle.putString("jid", jid);
								if((Boolean)mapSession.get("init")== true){
									EmMainActivity.newsession--;
									android.os.Message sendmsg = new android.os.Message();
									sendmsg.what = 273;
									uiHandler.sendMessage(sendmsg);
								}
								mapSession.put("init", false);
								intent.putExtras(bundle);
								intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
								intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
								startActivityForResult(intent, 4);
								return;
							}
						}
					}
				}
				intent.putExtras(bundle);
				intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
				startActivityForResult(intent, 4);
			}
		} else if (parent.getId() == R.id.listsession) { // 会话列表，位置需减去列表头的个数
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			final ListView courseListView = (ListView) findViewById(R.id.listsession);
			int headerViewCounts = courseListView.getHeaderViewsCount();
			// The session list has header rows, so the adapter index is the click position minus
			// the header count; a click on a header gives a negative value, which is clamped to
			// the first session row.
			int i = position - headerViewCounts;
			if (i < 0) {
				i = 0;
			}

			// In edit mode a click only toggles the row's selection flag and never opens a chat.
			if (isEditing) { // 如果处于编辑状态，需要显示对话框多选按钮为可选状态
				EmCheckBox checkBox = (EmCheckBox) view.findViewById(R.id.session_checkbox);
				/*
				 * 对话记录列表与对话记录被选择标识列表相对应,对话记录被选择标识列表在默认条件下应与对话记录列表同时被初始化 
				 * 0 不可选择的记录或者没选中   1 选中的记录
				 */
				int isChoice = (Integer) EmMainActivity.itemsseesion.get(i).get("ischoice");
				Button deleteButton = (Button) findViewById(R.id.delete_session_btn);
				
				// A value of 0 means not selected, so the row is marked and the delete button is
				// shown; a value of 1 clears the mark, but the delete button is left as it was and
				// the same checkbox image is set.
				if (isChoice == 0) {// 为可选中状态
					checkBox.setImageResource(R.drawable.session_checkbox_select);
					itemsseesion.get(i).put("ischoice",1);
					
					deleteButton.setVisibility(View.VISIBLE);
				} else if (isChoice == 1) {
					checkBox.setImageResource(R.drawable.session_checkbox_select);
					itemsseesion.get(i).put("ischoice",0);
				}
				
				// The edit buttons are refreshed after each toggle and the adapter is told to
				// redraw, so the list matches the changed "ischoice" values.
				updateSessionEditButton();
				listItemsessionAdapter.notifyDataSetChanged();
			} else { // 正常状态
				synchronized(itemsseesion) {
					final HashMap<String, Object> mapSession = itemsseesion.get(i);
					RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
					ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession.get("chatitems");
					if((Boolean)mapSession.get("init")== true){
						EmMainActivity.newsession--;
						android.os.Message sendmsg = new android.os.Message();
						sendmsg.what = 273;
						uiHandler.sendMessage(sendmsg);
					}
					
					// Opening a session clears its unread message count and its new flag before
					// the chat screen starts.
					mapSession.put("msgnum",0);
					mapSession.put("init", false);
	
					if (chattype == RECORDTYPE.PERSON) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						bundle.putString("jid", jid);
						if(jid.contains("sms.chatserver.example")){
							bundle.putBoolean("send263SMSToContact", true);
							bundle.putString("number", jid.replace("@sms.chatserver.example", ""));
							bundle.putString("contact", (String) mapSession.get("sessionname"));
						}
						// Both the static flag and the extra are reset, so opening from the
						// session list never starts in send-SMS mode.
						EmContactChatActivity.is263Sms = false;
						bundle.putBoolean("isSend263SMS", false);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmContactChatActivity.class);
						startActivityForResult(intent, 4);
						overridePendingTransition(R.anim.enter, R.anim.exit);
						
					} else if (chattype == RECORDTYPE.GROUP) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						String[] gids = jid.split("@");
						bundle.putString("gid", gids[0]);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmGroupChatActivity.class);
						startActivityForResult(intent, 4);
					} else if (chattype == RECORDTYPE.MULT) {
						final Intent intent = new Intent();
						final Bundle bundle = new Bundle();
						String jid = (String) mapSession.get("jid");
						LogTool.out(EmMainActivity.TAG, "会议jid=" + jid);
						bundle.putString("jid", jid);
						// Union sessions also pass the member list and the moderator, so the union
						// chat can show its participants.
						ArrayList<UnionItem> jidslist = (ArrayList<UnionItem>) mapSession.get("unionjids");
						UnionItem moderator = (UnionItem) mapSession.get("moderator");
						bundle.putParcelable("moderator", moderator);
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
						intent.putParcelableArrayListExtra("CHATITEMLIST", chatitems);
						intent.setClass(EmMainActivity.this, EmUnionChatActivity.class);
						startActivityForResult(intent, 4);
					}
				}
			}
		} else if (parent.getId() == R.id.listsearch) {// 查询
			final HashMap<String, Object> mapSearch = itemssearch.get(position);
			final Integer type = (Integer) mapSearch.get("type");
			// In search results type 9 marks a department or union node and type 8 marks a person;
			// these numbers do not follow the ITEMTYPE ordinals.
			if (type == 9) {// 部门或大会节点
				// Choosing a node closes the search: the text is cleared, the normal header and
				// contact bar are shown again, and the search layer is hidden.
				EditText et = (EditText) findViewById(R.id.editsearch);
				et.setText("");
				et.clearFocus();
				ImageButton button = (ImageButton) findViewById(R.id.deletesearch);
				LinearLayout lbk = (LinearLayout) findViewById(R.id.menubk);
				lbk.setVisibility(View.VISIBLE);
				RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.contactsearch);
				rlbk.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
				ll.setVisibility(View.INVISIBLE);

				final Node info = (Node) mapSearch.get("nodeinfo");
				EmMainActivity.isSessionRL = false;
				final Intent rosterStateIntent = new Intent(EmMainActivity.this,
						RosterStatePollingService.class);
				RosterStatePollingService.jidList = info.personlist;
				startService(rosterStateIntent);

				// A node whose parent is the union root belongs to the union tree; any other node
				// is handled as a department.
				if (info.father != mainunion) { // 部门
					RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.tabcontact);
					rlbk1.setVisibility(View.VISIBLE);
					ImageButton ib = (ImageButton) findViewById(R.id.tagall);
					ipage = PAGEMODE.DEPARTMENT;
					ib.setImageResource(R.drawable.tagall_down);
					ImageButton ib1 = (ImageButton) findViewById(R.id.taglatest);
					ib1.setBackgroundResource(R.drawable.taglatest_up);
					ImageButton ib2 = (ImageButton) findViewById(R.id.taggroup);
					ib2.setImageResource(R.drawable.taggroup_up);
					ImageButton ib3 = (ImageButton) findViewById(R.id.tagunion);
					ib3.setImageResource(R.drawable.tagunion_up);
					ListView lv = (ListView) findViewById(R.id.listall);
					lv.setVisibility(View.VISIBLE);
					// Frame children 1 to 3 are the other tab panes; they are hidden so only the
					// department list is visible.
					LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(1);
					ll1.setVisibility(View.INVISIBLE);
					FrameLayout flFriend = (FrameLayout) m_frame.getChildAt(2);
					flFriend.setVisibility(View.INVISIBLE);
					FrameLayout flUnion = (FrameLayout) m_frame.getChildAt(3);
					flUnion.setVisibility(View.INVISIBLE);
					final List<Node> tmplist = new ArrayList<>();
					Node beginnode = info;
					// The path is climbed from the node up to the department root; the root is not
					// included, and a node that is not under maintree would never reach it and
					// would end in a null parent.
					while (beginnode != EmMainActivity.maintree) {
						tmplist.add(beginnode);
						beginnode = beginnode.father;
					}
					
					synchronized (items) {
						EmBreadView.namelist.clear();
						// The parents were collected child first, so they are added in reverse to
						// build the breadcrumb from the top level down.
						for (int index = tmplist.size() - 1; index >= 0; index--) {
							EmBreadView.namelist.add(tmplist.get(index));
						}
						this.setCurrentNode(info);
					}
				} else {// 大会
					RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.tabcontact);
					rlbk1.setVisibility(View.VISIBLE);
					ImageButton ib = (ImageButton) findViewById(R.id.tagunion);
					ipage = PAGEMODE.UNION;
					ib.setImageResource(R.drawable.tagunion_down);
					ImageButton ib1 = (ImageButton) findViewById(R.id.tagall);
					ib1.setImageResource(R.drawable.tagall_up);
					ImageButton ib2 = (ImageButton) findViewById(R.id.taglatest);
					ib2.setBackgroundResource(R.drawable.taglatest_up);
					ImageButton ib3 = (ImageButton) findViewById(R.id.taggroup);
					ib3.setImageResource(R.drawable.taggroup_up);
					ListView lv = (ListView) findViewById(R.id.listall);
					lv.setVisibility(View.INVISIBLE);
					LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(1);
					ll1.setVisibility(View.INVISIBLE);
					FrameLayout flFriend = (FrameLayout) m_frame.getChildAt(2);
					flFriend.setVisibility(View.INVISIBLE);
					FrameLayout flUnion = (FrameLayout) m_frame.getChildAt(3);
					flUnion.setVisibility(View.VISIBLE);
					
					synchronized (itemsunion) {
						// Union breadcrumbs are reset to just the chosen node, without its
						// parents, unlike the department path above.
						EmBreadUnionView.namelist.clear();
						EmBreadUnionView.namelist.add(info);
						this.setCurrentUnionNode(info);
					}
				}
			} else if (type == 8) {// 个人联系人
				
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				String jid = (String) mapSearch.get("personjid");
				// A person without a jid is a local phone contact; it opens the contact item page
				// only when a contact id is present, and otherwise the click does nothing.
				if (jid == null) { // 没jid是本地联系人
					if (mapSearch.get("contactId") != null) {
						Intent mIntent = new Intent(EmMainActivity.this,EmContactItemActivity.class);
						mIntent.putExtra("contactId", (String) mapSearch.get("contactId"));
						mIntent.putExtra("contactName", (String) mapSearch.get("personname"));
						EmMainActivity.this.startActivityForResult(mIntent,29);
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}
				} else {
					// Clicking your own jid opens no card.
					if(!jid.equals(EmNetManager.getInstance().getUserJid())){
						bundle.putString("jid", jid);
						intent.putExtras(bundle);
						intent.setClass(EmMainActivity.this, EmVCardActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}

				}
			}

		} else if (parent.getId() == R.id.lv_mobile) { // 手机通讯录：关联了jid的显示名片，未关联的显示关联号码页面
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			} else{
			MobileContacts mobileContact = itemcontact.get(position);
			// A phone contact linked to a jid shows that person's card; an unlinked one opens the
			// page for linking a number, with request code 29.
			if (!TextUtils.isEmpty(mobileContact.getJid())) {// 关联jid，有关联关系，
				Intent mIntent = new Intent(EmMainActivity.this,EmVCardActivity.class);
				mIntent.putExtra("jid", mobileContact.getJid());
				EmMainActivity.this.startActivity(mIntent);
			} else {// 显示关联号码窗口
				Intent mIntent = new Intent(EmMainActivity.this,EmContactItemActivity.class);
				mIntent.putExtra("contactId", mobileContact.getId());
				mIntent.putExtra("contactName", mobileContact.getName());
				EmMainActivity.this.startActivityForResult(mIntent,29);
			}
			overridePendingTransition(R.anim.enter, R.anim.exit);
		}
		}else if (parent.getId() == R.id.lv_friend) { // 同事页面
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			// For a personal account every row is a person; otherwise row 0 is the colleague-group
			// entry and only later rows map to people by the same position.
			if(isPersonalAccount || position > 0){  // 个人账户或非首行：查看这个人的详情
				HashMap<String, Object>  tempMap = personInfoMap.get(position);
				final Intent mIntent = new Intent(EmMainActivity.this,EmVCardActivity.class);
				mIntent.putExtra("jid", (String)tempMap.get("friendJid"));
				EmMainActivity.this.startActivity(mIntent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			}else{ // 非个人账户点击首行：切换到同事群页面
				this.ipage = PAGEMODE.FRIENDGROUP;
				final ListView lv = (ListView) findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				final LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE); 
				final FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				final FrameLayout fl1 = (FrameLayout) m_frame.getChildAt(3);
				fl1.setVisibility(View.INVISIBLE);
				// Frame child 5 is the colleague-group pane; it is shown while the list and the
				// other panes are hidden.
				final LinearLayout ll1 = (LinearLayout) m_frame.getChildAt(5);
				ll1.setVisibility(View.VISIBLE);


				final RelativeLayout rl = (RelativeLayout) findViewById(R.id.contactsearch);
				rl.setVisibility(View.VISIBLE);
			}
		}
	}


  /**
   * A single click handler serves every clickable view. Request codes used with
   * startActivityForResult here are 30, 5, 6, 0, 19 and 12, and results are told apart by these
   * codes.
   */
  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.top:
        ListView lvCall = EmCallManager.getInstance(this).mListView;
        if (lvCall != null) {
          lvCall.setSelection(0);
        }
        break;
      case R.id.rl_contact:
        if (ipage == PAGEMODE.FRIENDGROUP) {

          ListView lvTemp = (ListView) findViewById(R.id.lv_friend);

          lvTemp.setSelection(0);
        } else if (ipage == PAGEMODE.MOBILE) {
          ListView lvTemp = (ListView) findViewById(R.id.lv_mobile);
          lvTemp.setSelection(0);
        }

        break;
      case R.id.deletesearch:
      case R.id.ib_friend_del:
      case R.id.ib_mobile_del:
        EditText et = (EditText) findViewById(R.id.editsearch);
        et.setText("");
        break;
      case R.id.ib_add_contact:

        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);


        startActivityForResult(intent, 30);


        break;

      case R.id.tabsessiontitle:
        ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setSelection(0);
        break;
      case R.id.selectallesession_btn:
        Button selectAllButton = (Button) findViewById(R.id.selectallesession_btn);

        // The button label doubles as the toggle state. When it reads "select all", every session
        // gets selected; otherwise all are cleared.
        if (selectAllButton.getText().equals(getString(R.string.select_all))) {
          selectAllSession(true);

        } else {
          selectAllSession(false);
        }
        updateSessionEditButton();
        break;
      case R.id.delete_session_btn:

        showDialog(6);

        break;

      case R.id.rl_more_title:
        svMore = (ScrollView) findViewById(R.id.sv_more);
        svMore.scrollTo(0, 0);
        break;
      case R.id.myeditphoto:
      case R.id.myediticon:


        if (!isselimage) {
          Intent intentImg = new Intent();
          intentImg.setClass(this, EmImageSelectorActivity.class);
          startActivityForResult(intentImg, 5);

        }

        break;
      case R.id.mysign:
        Intent intentSign = new Intent();
        intentSign.setClass(this, EmSignActivity.class);
        intentSign.putExtra("sign", sign);

        startActivityForResult(intentSign, 6);


        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;
      case R.id.userstate:

        // Changing state needs a connection. While offline, the user is asked to log in again and
        // the usable flag is set.
        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
          Intent intentState = new Intent();
          intentState.setClass(this, EmStateActivity.class);

          // The state passes by ordinal, so the enum order has to match on the receiving side.
          // state must be non-null here.
          intentState.putExtra("state", state.ordinal());

          startActivityForResult(intentState, 0);
          overridePendingTransition(R.anim.enter, R.anim.exit);
        } else {
          EmApplication.showusable=true;
          promptToReLogin(this);
        }
        break;
      case R.id.acctquery: {
        Intent intentQuery=new Intent(this,EmMoreItemActivity.class);
        LogTool.out(TAG, "acctQueryUrl=="+acctQueryUrl);
        intentQuery.putExtra("url", acctQueryUrl);
        intentQuery.putExtra("title",
                getResources().getString(R.string.more_acct_query));

        intentQuery.putExtra("type", "APP_PACKET");
        startActivity(intentQuery);
        break;
      }
      case R.id.isave:
        Intent intentSave = new Intent();
        intentSave.setClass(this, EmSaveActivity.class);
        startActivity(intentSave);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      case R.id.inotify:
        Intent intentNotify = new Intent();
        intentNotify.setClass(this, EmNotifyActivity.class);
        startActivity(intentNotify);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;


      case R.id.ilanguage:
        Intent intentLanguage = new Intent();
        intentLanguage.setClass(this, EmLanguageActivity.class);
        startActivityForResult(intentLanguage, 19);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      // 更多应用
      case R.id.iapprecom:

        if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
          ExchangeDataService service = new ExchangeDataService();
          ExchangeViewManager manager = new ExchangeViewManager(this, service);
          manager.addView(7, null);
          overridePendingTransition(R.anim.umeng_xp_slide_in_from_bottom,
                  R.anim.more_hold_anim);
        } else {
          EmApplication.showusable=true;
          promptToReLogin(this);
        }

        break;
      case R.id.imoreback:
        UMFeedbackService.setGoBackButtonVisible();
        UMFeedbackService.openUmengFeedbackSDK(this);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;

      case R.id.more_intro:
        Intent intentIntro = new Intent();
        intentIntro.setClass(this, EmMoreItemActivity.class);

        if (isPersonalAccount) {
          intentIntro.putExtra("url", "http://help.example/STP/more/intro.html");
        } else {
          intentIntro.putExtra("url", "http://help.example/STP/qymore/intro.html");
        }
        intentIntro.putExtra("title", getString(R.string.more_intro_text));
        intentIntro.putExtra("isZoomIn", true);
        
        
        startActivity(intentIntro);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        break;
      case R.id.aboutbtn:
        Intent intentAbout = new Intent();
        intentAbout.setClass(this, EmAboutActivity.class);

        startActivityForResult(intentAbout, 12);
        overridePendingTransition(R.anim.enter, R.anim.exit);

        break;
      case R.id.btn_more_exit:
        
        // Personal accounts confirm through a dialog with request code 0. Other accounts log off
        // at once.
        if(isPersonalAccount){
          SimpleDialogFragment.SimpleDialogBuilder builder = 
          (SimpleDialogFragment.SimpleDialogBuilder) ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
                  .createBuilder(this, getSupportFragmentManager())
                  .setTitle(R.string.prompt)
                  .setMessage(R.string.logoff_tip)
                  .setPositiveButtonText(R.string.ok)
                  .setNegativeButtonText(R.string.cancel)).setRequestCode(0);
          builder.show();
        }else{
          logoff();
        }
        

        break;
      case R.id.btncancel:
        cancelSearch();
        break;

      case R.id.session_message_info_item_container:
      case R.id.session_message_info_refrsh_imagebutton:
        relogin();
        break;


      case R.id.back_btnRL:
        cancelSessionEdit();
        break;

      // Enter edit mode: swap the edit button for back and show the edit bar. The adapter refresh
      // lets rows draw in their editing form.
      case R.id.title_edit_btnRL:
        isEditing = true;
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.title_edit_btnRL);
        rl.setVisibility(View.INVISIBLE);
        rl = (RelativeLayout) findViewById(R.id.back_btnRL);
        rl.setVisibility(View.VISIBLE);
        LinearLayout ll = (LinearLayout) findViewById(R.id.editsessionRL);
        ll.setVisibility(View.VISIBLE);


        listItemsessionAdapter.notifyDataSetChanged();



        showCloseButton();
        break;
      default:
        break;
    }
  }



  /**
   * Leave edit mode: clear all selections and update the buttons before refreshing the list, so no
   * selection is left over when the next edit starts.
   */
  private void cancelSessionEdit() {
    isEditing = false;
    RelativeLayout rl = (RelativeLayout) findViewById(R.id.back_btnRL);
    rl.setVisibility(View.INVISIBLE);
    LinearLayout ll = (LinearLayout) findViewById(R.id.editsessionRL);
    ll.setVisibility(View.INVISIBLE);
    showEditButton();

    selectAllSession(false);
    updateSessionEditButton();

    listItemsessionAdapter.notifyDataSetChanged();



  }

  /**
   * Ends the session and returns to PersonalLoginActivity. It stops background work, clears the
   * static contact state shared through this class, removes the overlay letter views and deletes
   * SIP accounts. Then it passes a login name for the next screen and finishes this activity. It
   * relies on listItemallAdapter, mWindowManager, name and both overlay TextViews being non-null.
   */
  private void logoff() {
    NetMonitorReceiver.removeNetMonitorInterface(this);
    PersonalLoginActivity.isLogoff = true;
    isLogoffAction = true;

    if (items != null) {
       items.clear();
    }

   
    

    if (isEditing) {
      cancelSessionEdit();
    }
    
    // Tells the message thread to leave its loop through its exit flag. The thread is not joined
    // here.
    if (msgThread != null) {
      msgThread.exit = true;
    }

    if (alarmpi != null) {
      AlarmManager am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
      am.cancel(alarmpi);
    }

    if (friendJidList != null && friendJidList.size() > 0) {
      friendJidList.clear();
    }


    // Polling would otherwise keep updating roster state after the connection is gone.
    Intent rosterPollingIntent =
        new Intent(EmMainActivity.this, RosterStatePollingService.class);

    stopService(rosterPollingIntent);


    IndividualSetting setting = IndividualSetting.getInstance();


    // Refresh the list while items is already empty so it stops showing the cleared contacts.
    listItemallAdapter.notifyDataSetChanged();

    setting.setLogOffFlag(true);


    NetMonitorReceiver.needprompt = false;

    PersonalLoginActivity.isLogoff = true;

    setting.setAutologin(false);

    EmNetManager.getInstance().LogOffAndDestroyConn();
    if (rosterEntries != null) {
      rosterEntries = null;
    }
    if (mGestureDetector != null) {
      mGestureDetector = null;
    }



    if (mapNode != null) {
      mapNode.clear();

    }

    if (mapRoster != null) {
      mapRoster.clear();
    }


    if (personInfoMap != null) {
      personInfoMap.clear();
    }



    if (friendJidList != null) {
      friendJidList.clear();
    }


    if (EmBreadUnionView.namelist != null) {
      EmBreadUnionView.namelist.clear();
    }

    if (EmBreadView.namelist != null) {
      EmBreadView.namelist.clear();
    }

    // The trees are replaced with empty nodes rather than set to null. Code that reads them as
    // static fields then finds an empty node, not null.
    if (maintree != null) {
      maintree = new Node();
    }


    if (mainunion != null) {
      mainunion = new Node();
    }

  

    if (items != null) {
      items.clear();
    }

    

    // Both views must still be attached. WindowManager.removeView throws if a view was never added
    // or was already removed, so a second logoff would fail here.
    this.mWindowManager.removeView(tvFriendDialog);
    this.mWindowManager.removeView(tvMobileDialog);


    // Removes every stored SIP account so none stays registered for the next user.
    getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);

    Me95040.getInstance(this).onDestory();

    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putString("action", "logoff");

    ownjid = EmNetManager.jid;


    // The pattern tests one character at a time, so a match means that character is an ASCII
    // letter.
    final Pattern letterPattern= Pattern.compile("[a-zA-Z]+");
    // If the saved jid starts with a letter, it is replaced by the jid the net manager reports,
    // and EmNetManager.jid is updated too. All the bind checks below use the result.
    if(!TextUtils.isEmpty(ownjid)){

      Matcher matcher= letterPattern.matcher(String.valueOf(ownjid.charAt(0)));

      if(matcher.matches()){
        ownjid=EmNetManager.getInstance().getUserJid();
        EmNetManager.jid=ownjid;
      }
    }
    
    // Choose the login name that the login screen is given, and that is saved as the default, from
    // the shape of name and from what is bound to ownjid. Throws if name is null; the else branch
    // also throws on an empty name because it reads charAt(0).
    if (name.contains("@")) {
      if (setting.isBindEmail(ownjid)) {

        bundle.putString("loginname", name.replace('@', '#'));
        setting.setDefaultUserName(name.replace('@', '#'));
      } else if (setting.isBindPhone(ownjid)) {

        bundle.putString("loginname", setting.getMobile(ownjid));
        setting.setDefaultUserName(setting.getMobile(ownjid));
      } else {

        bundle.putString("loginname", setting.getPCloud(ownjid));
        setting.setDefaultUserName(setting.getPCloud(ownjid));
      }
    } else {

      boolean isYID=false;


      // A name whose first character is an ASCII letter and which is not a mobile number counts as
      // an ID, and it is kept as typed.
      Matcher matcher= letterPattern.matcher(String.valueOf(name.charAt(0)));


      if(!NumberUtils.isMobileNO(name)&&matcher.matches()){
        isYID=true;
      }

      if(setting.isBindPhone(ownjid)||isYID){
        bundle.putString("loginname", name);
        setting.setDefaultUserName(name);
      }else if(setting.isBindEmail(ownjid)){
        // The bundle gets the email with '#' in place of '@', but the stored default keeps the
        // '@'. The two values differ.
        bundle.putString("loginname", setting.getAcctEmail(ownjid).replace('@', '#'));
        setting.setDefaultUserName(setting.getAcctEmail(ownjid));
      }else{
        bundle.putString("loginname", setting.getPCloud(ownjid));
        setting.setDefaultUserName(setting.getPCloud(ownjid));
      }


    }

    // Both jid forms get an empty default password: one built from the name with '#' in place of
    // '@', and ownjid as resolved above.
    IndividualSetting
    .getInstance()
    .setDefaultPassword(
        "",
        name.replace('@', '#') + "@chatserver.example");
    IndividualSetting
    .getInstance()
    .setDefaultPassword(
        "",
        ownjid);
    
    intent.putExtras(bundle);
    intent.setClass(EmMainActivity.this, PersonalLoginActivity.class);




    if (logoffDialog != null && logoffDialog.isShowing()) {
      logoffDialog.dismiss();
      logoffDialog = null;
    }


    // The flag is cleared before the login activity starts, so it is true only while the teardown
    // above runs.
    isLogoffAction = false;

    this.startActivity(intent);
    this.finish();



    // The statics are cleared after finish() so that later static callers see no live activity or
    // handler. Callers must check for null.
    uiHandler = null;

    instance = null;

  }
	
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
			String[] fromuserinfo = endindex > 0 ? fromuser_group.split("::") : new String[] { "" };
			chatitem.chatjid = fromuserinfo.length > 1 ? fromuserinfo[1] + "@chatserver.example" : "";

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
				notificationInfo.notifycode = notifycode++;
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
	                	if(jidparts.length > 1 && jidparts[1].equals("sms.chatserver.example")){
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
	                            String title5 = getResources().getString(R.string.conference);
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
			throw thrown;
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


	/**
	 * Touch listener for the control elements of the activity
	 *
	 * @param v view on which the touch event has happened
	 * @param event event that happened
	 *
	 * @return true if the event is processed completely by onTouch
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageButton tabCallBtn = (ImageButton) this.findViewById(R.id.menucall);
		if(event.getAction() == MotionEvent.ACTION_DOWN){		//clear focus of the search text
			EditText searchtext = (EditText) findViewById(R.id.editsearch);
			searchtext.clearFocus();
		} 
		
		switch (v.getId()) {
		//click the contact search box to go to search page
		case R.id.contactsearch:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isSearching = true;
				LinearLayout layoutsearch = (LinearLayout) this
						.findViewById(R.id.layoutsearch);
				layoutsearch.setVisibility(View.VISIBLE);
				ListView lvsearch = (ListView) this.findViewById(R.id.listsearch);
				lvsearch.setVisibility(View.VISIBLE);
				RelativeLayout rltop = (RelativeLayout) this.findViewById(R.id.topsearch);
				rltop.setVisibility(View.VISIBLE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				uiHandler.sendEmptyMessageDelayed(4881,
						500);
				itemssearch.clear();
				listItemsearchAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.deletesearch:
		case R.id.ib_mobile_del:
		case R.id.ib_friend_del: {
			ImageButton ib = (ImageButton) this.findViewById(R.id.deletesearch);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		case R.id.listunion:
		case R.id.listall:
			return mGestureDetector.onTouchEvent(event);
		case R.id.departmentphotoframeImage: {
			ImageView iv_dark = (ImageView) v.getTag();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv_dark.setVisibility(View.INVISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv_dark.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.tagall: {
			ImageButton tagall = (ImageButton) this.findViewById(R.id.tagall);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.DEPARTMENT;
				tagall.setImageResource(R.drawable.tagall_down);
				ImageButton taggroup = (ImageButton) this.findViewById(R.id.taggroup);
				taggroup.setImageResource(R.drawable.taggroup_up);
				ImageButton tagunion = (ImageButton) this.findViewById(R.id.tagunion);
				tagunion.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.VISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.taglatest: {
			ImageButton tagall2 = (ImageButton) this.findViewById(R.id.taglatest);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.LATEST;
				tagall2.setBackgroundResource(R.drawable.taglatest_down);
				ImageButton taggroup = (ImageButton) this.findViewById(R.id.tagall);
				taggroup.setImageResource(R.drawable.tagall_up);
				ImageButton tagunion = (ImageButton) this.findViewById(R.id.taggroup);
				tagunion.setImageResource(R.drawable.taggroup_up);
				ImageButton tagunion2 = (ImageButton) this.findViewById(R.id.tagunion);
				tagunion2.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.VISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.taggroup: {
			ImageButton taggroup = (ImageButton) this
					.findViewById(R.id.taggroup);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.GROUP;
				taggroup.setImageResource(R.drawable.taggroup_down);
				ImageButton tagall = (ImageButton) this
						.findViewById(R.id.tagall);
				tagall.setImageResource(R.drawable.tagall_up);
				ImageButton tagunion = (ImageButton) this
						.findViewById(R.id.tagunion);
				tagunion.setImageResource(R.drawable.tagunion_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
				LinearLayout llgroup = (LinearLayout) m_frame.getChildAt(5);
				llgroup.setVisibility(View.VISIBLE);
				ListView lvunion = (ListView) this.findViewById(R.id.listunion);
				lvunion.setVisibility(View.INVISIBLE);
			}
			break;
		}
		case R.id.tagunion: {
			ImageButton tagunion = (ImageButton) this
					.findViewById(R.id.tagunion);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ipage = PAGEMODE.UNION;
				tagunion.setImageResource(R.drawable.tagunion_down);
				ImageButton tagall = (ImageButton) this.findViewById(R.id.tagall);
				tagall.setImageResource(R.drawable.tagall_up);
				ImageButton taggroup2 = (ImageButton) this.findViewById(R.id.taggroup);
				taggroup2.setImageResource(R.drawable.taggroup_up);
				ListView lv = (ListView) this.findViewById(R.id.listall);
				lv.setVisibility(View.INVISIBLE);
				LinearLayout ll = (LinearLayout) m_frame.getChildAt(1);
				ll.setVisibility(View.INVISIBLE);
				FrameLayout fl = (FrameLayout) m_frame.getChildAt(2);
				fl.setVisibility(View.INVISIBLE);
				FrameLayout fl2 = (FrameLayout) m_frame.getChildAt(3);
				fl2.setVisibility(View.INVISIBLE);
				LinearLayout llgroup = (LinearLayout) m_frame.getChildAt(5);
				llgroup.setVisibility(View.INVISIBLE);
				ListView lvunion = (ListView) this.findViewById(R.id.listunion);
				lvunion.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.back_btnRL: {
			ImageView back_btn = (ImageView) this.findViewById(R.id.back_btn);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				back_btn.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				back_btn.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		//session small tab delete button
		case R.id.delete_session_btn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.edit_operate_btn_down);
			}
			break;
			
		//session small tab select button
		case R.id.selectallesession_btn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.edit_operate_choice_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.edit_operate_btn_down);
			}
			break;
			
		case R.id.title_edit_btnRL: {
			ImageView title_edit_btn = (ImageView) this.findViewById(R.id.title_edit_btn);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				title_edit_btn.setBackgroundResource(R.drawable.title_edit_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				title_edit_btn.setBackgroundResource(R.drawable.title_edit_btn_down);
			}
			break;
		}
		case R.id.btn_more_exit:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btnexit_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btnexit_down);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.btnexit_up);
			}
			break;
		case R.id.mysign: {
			RelativeLayout rlbg = (RelativeLayout) this.findViewById(R.id.signlayout);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rlbg.setBackgroundResource(R.drawable.namebg);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rlbg.setBackgroundResource(R.drawable.namebg_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				rlbg.setBackgroundResource(R.drawable.namebg);
			}
			break;
		}
		case R.id.myediticon:
		case R.id.myeditphoto:
			if(ivPhotoDark == null) {
				ivPhotoDark = (ImageView) this.findViewById(R.id.iv_photo_dark);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
				ivPhotoDark.bringToFront();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivPhotoDark.setVisibility(View.VISIBLE);
				ivPhotoDark.bringToFront();
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
				ivPhotoDark.bringToFront();
			}
			break;
		case R.id.rl_more_title:

			svMore = (ScrollView) this.findViewById(R.id.sv_more);
			svMore.scrollTo(0, 0);
			break;
		case R.id.menucall: {
			android.os.Message msg = new android.os.Message();
			msg.what = 352;
			if(uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
			ImageButton callbtn = (ImageButton) this.findViewById(R.id.menucall);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (iTabMode != TABMODE.CALL) {
					callState = CALLSTATE.NO_EXPEND;
				} else if (callState == CALLSTATE.NO_EXPEND) {
					callState = CALLSTATE.EXPEND;
				} else {
					callState = CALLSTATE.NO_EXPEND;
				}

				iTabMode = TABMODE.CALL;
				if (callState == CALLSTATE.NO_EXPEND) {
					callbtn.setBackgroundResource(R.drawable.tab_unfold);
					this.findViewById(R.id.call_contact).setVisibility(
							View.INVISIBLE);
					this.findViewById(R.id.call_dialpad).setVisibility(
							View.VISIBLE);
				} else if (callState == CALLSTATE.EXPEND) {
					callbtn.setBackgroundResource(R.drawable.tab_fold);
					this.findViewById(R.id.call_dialpad).setVisibility(
							View.INVISIBLE);
					this.findViewById(R.id.call_contact).setVisibility(
							View.VISIBLE);
				}

				ImageButton contactsbtn = (ImageButton) this.findViewById(R.id.menucontact);
				if (contactsbtn != null) {
					contactsbtn.setBackgroundResource(R.drawable.menucontact_up);
				}

				ImageButton sessionbtn = (ImageButton) this.findViewById(R.id.menusession);
				if (sessionbtn != null) {
					sessionbtn.setBackgroundResource(R.drawable.menusession_up);
				}

				if(!IndividualSetting.getInstance().getAlone(ownjid)) {
					ImageButton mailbtn = (ImageButton) this.findViewById(R.id.menumail);
					mailbtn.setBackgroundResource(R.drawable.menumail_up);
				}

				ImageButton morebtn = (ImageButton) this.findViewById(R.id.menumore);
				morebtn.setBackgroundResource(R.drawable.menumore_up);
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.GONE);
				m_tabMore.setVisibility(View.GONE);
				m_tabCall.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.menumail: {
			android.os.Message msg = new android.os.Message();
			msg.what = 353;
			if(uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			
			ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (m_tabMail.getVisibility() == View.VISIBLE
						|| !isMailLoaded) {
					try {
						RefreshMain();
					} catch (Exception e) {
					}
				}

				iTabMode = TABMODE.MAIL;
				tabMailBtn.setBackgroundResource(R.drawable.menumail_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				tabSessionBtn.setBackgroundResource(R.drawable.menusession_up);
				
				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);
					
				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);

				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.VISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				
				RelativeLayout RL_ContactPhoto = (RelativeLayout) this.findViewById(R.id.rl_contact);
				RL_ContactPhoto.setVisibility(View.GONE);
				
				mailnum = 0;
				
				// cancel every mail notification posted so far
		        NotificationManager nm = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
		        for(int i = 30000; i <=  mailnotifycode; i ++){
		        	nm.cancel(i);
		        }
		        mailnotifycode = 30000;
		        android.os.Message sendmsg = new android.os.Message();
		        sendmsg.what = 276;
		        uiHandler.sendMessage(sendmsg);
			}
			break;
		}
		case R.id.menucontact: {
			ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				canBacktoContactChat = false;
				iTabMode = TABMODE.CONTACT;
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				if (tabSessionBtn != null) {
					tabSessionBtn
							.setBackgroundResource(R.drawable.menusession_up);
				}
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				if(!IndividualSetting.getInstance().getAlone(ownjid)) {
					ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}
				
				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);
				
				android.os.Message sendmsg = new android.os.Message();
				sendmsg.what = 258;
				uiHandler.sendMessage(sendmsg);
				
				m_contactsearch.setVisibility(View.VISIBLE);
				m_tabcontact.setVisibility(View.VISIBLE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				

				RelativeLayout RL_ContactPhoto = (RelativeLayout) this.findViewById(R.id.rl_contact);
				if (RL_ContactPhoto != null) {
					RL_ContactPhoto.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		case R.id.menusession: {
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if(!isSessionRL){
		    	sessionJidList = sessionDao.getSessionJidList();
		    	if(sessionJidList.size() > 0){
		    		RosterStatePollingService.jidList = sessionJidList;
		    		Intent rosterStateIntent = new Intent(this,RosterStatePollingService.class);
		    		startService(rosterStateIntent);
		    	}
		    	isSessionRL = true;
			}
			ImageButton whatsup = (ImageButton) this.findViewById(R.id.menusession);
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				iTabMode = TABMODE.SESSION;

				whatsup.setBackgroundResource(R.drawable.menusession_down);
				
				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);

				ImageButton tabMailBtn = null;
				if(!IndividualSetting.getInstance().getAlone(ownjid) && tabContactBtn != null) {
					tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}
					

				ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_up);
				
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.VISIBLE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.INVISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);
				
			}

			break;
		}
		case R.id.menumore: {
			ImageButton tabMoreBtn = (ImageButton) this.findViewById(R.id.menumore);
			tabCallBtn.setBackgroundResource(R.drawable.tab_call);
			if (event.getAction() == MotionEvent.ACTION_UP) {

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				canBacktoVCard = false;
				iTabMode = TABMODE.MORE;
				tabMoreBtn.setBackgroundResource(R.drawable.menumore_down);
				
				ImageButton tabSessionBtn = (ImageButton) this.findViewById(R.id.menusession);
				tabSessionBtn
						.setBackgroundResource(R.drawable.menusession_up);

				if(!IndividualSetting.getInstance().getAlone(ownjid)){
					ImageButton tabMailBtn = (ImageButton) this.findViewById(R.id.menumail);
					tabMailBtn.setBackgroundResource(R.drawable.menumail_up);
				}

				ImageButton tabContactBtn = (ImageButton) this.findViewById(R.id.menucontact);
				tabContactBtn.setBackgroundResource(R.drawable.menucontact_up);
				
				ImageButton tabCallBtn2 = (ImageButton) this.findViewById(R.id.menucall);
				if (tabCallBtn2 != null) {
					tabCallBtn2.setBackgroundResource(R.drawable.tab_call);
				}
				
				m_contactsearch.setVisibility(View.GONE);
				m_tabcontact.setVisibility(View.GONE);
				m_tabSession.setVisibility(View.GONE);
				m_tabMail.setVisibility(View.INVISIBLE);
				
				m_tabMore.setVisibility(View.VISIBLE);
				m_tabCall.setVisibility(View.INVISIBLE);

				if(isPersonalAccount){
					queryBalance();
				}
			}
			break;
		}
		}
		return false;
	}
    
    
    /*
     * 刷新主界面
     */
    public void RefreshMain(){

        if (com.pelvevik.mobile.util.NetUtils.enableNetwork(getApplicationContext( ))){
            EmNetManager.getInstance().getMailSession(new EmSessionInterface() {
                @Override
                public void HandleSessionResult(String sessionKey, String bindId) {
                    // The jid is split at the first '@' only. A '#' in the user part is then
                    // turned back into '@' to form the mail user name.
                    String[] jids = EmNetManager.jid.split("@",2);
                    String jid = jids[0].replace("#", "@");  
                    if(isPersonalAccount){
                    	// Personal accounts fall back to the base URL from IndividualSetting when
                    	// none is set or when it still holds the default host.
                    	if(TextUtils.isEmpty(basemailUrl)||basemailUrl.equals("http://m0.mail.example/")){
                    		basemailUrl = IndividualSetting.getInstance().getBaseMailUrl();
                    	}
                       	mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s",basemailUrl,IndividualSetting.getInstance().getAcctEmail(EmNetManager.jid),sessionKey,bindId);
                    }else{
                    
                       	 mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl,jid,sessionKey,bindId);
                   }
                    // The key and bind id are stored in static fields only after mailUrl is built,
                    // so both hold values from the same session.
                    EmMainActivity.sessionKey = sessionKey;
                    EmMainActivity.bindId = bindId;
                    EmWebViewOperator.createIntance(EmMainActivity.this,name);
                    // The mail session result arrives through a callback, so all view work is
                    // posted to uiHandler to run on the main thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            showEmail();
                            WebView wv = (WebView) EmMainActivity.this.findViewById(R.id.emmail);
                            wv.requestFocus();
                            svMail.scrollTo(0, 0);
                            wv.loadUrl(mailUrl);
                            ImageView iv = (ImageView) EmMainActivity.this.findViewById(R.id.iv_load_bar);
                            iv.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                            params.width = 0 ;
                            iv.setLayoutParams(params);
                            wv.setWebChromeClient(new WebChromeClient() {
                                @Override
                                public void onProgressChanged(WebView view,
                                        int newProgress) {
                                    super.onProgressChanged(view, newProgress);
                                    ImageView iv = (ImageView) EmMainActivity.this.findViewById(R.id.iv_load_bar);
                                    ViewGroup.LayoutParams params = iv.getLayoutParams();
                                    // Bar width scales linearly with load progress. With a 720 px
                                    // screen and progress 40, the bar is 720 * 40 / 100 = 288 px.
                                    // Multiplying before dividing keeps integer division from
                                    // rounding every value below 100 down to zero.
                                    int showlength = screenWidth * newProgress / 100;
                                    params.width = showlength ;
                                    iv.setLayoutParams(params);
                                    // At 100 the bar is shrunk back to zero width and hidden, so
                                    // the next load starts from an empty bar.
                                    if (newProgress == 100)
                                    {
                                        params = iv.getLayoutParams();
                                        params.width = 0 ;
                                        iv.setLayoutParams(params);
                                        iv.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }
    /*
     * 通知群成员状态
     * @see com.pelvevik.mobile.inter.EmGroupStateInterface#memberStatus(java.lang.String, java.lang.String, boolean, java.lang.String)
     */
    public void memberStatus (String room,String member,boolean state,String role){
        // This may be called off the UI thread. The arguments travel in a Bundle to uiHandler,
        // which runs uimemberStatus with what 297.
        Bundle bundle = new Bundle();
        bundle.putString("room", room);
        bundle.putString("member", member);
        bundle.putBoolean("state", state);
        bundle.putString("role", role);
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 297;
        sendmsg.setData(bundle);
        uiHandler.sendMessage(sendmsg);
    }
    /**
     * The member string must look like "peer/nick::user". The text before '/' picks the conference
     * session. After '/', the part before "::" is the display name and the part after is the user
     * part of the member jid.
     */
    void uimemberStatus (String room,String member,boolean state,String role){
        LogTool.out("MULT", "uimemberStatus() :room="+ room+",member="+ member+
                ",state="+state+",role="+role);
        HashMap<String, Object> mapSession = null;
        // Every read and change of itemsseesion is made while holding its lock, because the
        // session list is shared through static fields.
        synchronized (itemsseesion)
        {
        	ChatItem item = new ChatItem();
        	int index=member.indexOf("/");
        	String peerjid = member.substring(0, index);
        	int length=member.length();
        	String chatfulljid=member.substring(index+1, length);
        	String[] jids = chatfulljid.split("::");
        	item.chatjid=String.format("%s@chatserver.example", jids[1]);
        	item.name=jids[0];

        	List<ChatItem> chatitems = null;
        	HashMap<String, Object> mapKey = null;
        	for (HashMap<String, Object> mapOne:itemsseesion)
        	{                                 
        		String jid = (String)mapOne.get("jid");
        		if (jid.equals(peerjid))
        		{
        			chatitems = (List<ChatItem>)mapOne.get("chatitems");
        			mapKey = mapOne;
        			break;
        		}
        	}
        	UnionItem jiditem = new UnionItem();
        	jiditem.jid=item.chatjid;
        	jiditem.role=role;
        	jiditem.nickname=jids[0];
        	List<UnionItem> jiditems;
        	// A conference seen for the first time gets a new session map. Its member list starts
        	// with this user's own entry, and the new-session counter goes up with a what 273
        	// message so the count shown can refresh.
        	if (mapKey == null)
        	{
        		mapSession = new HashMap<String, Object>();
        		mapSession.put("membernum", 0);
        		mapSession.put("init", true);
        		mapSession.put("new", false);
        		jiditems = new ArrayList<UnionItem>();
        		UnionItem ownitem = new UnionItem();
        		ownitem.jid = EmNetManager.getInstance().getUserJid();   
        		ownitem.nickname = getPersonName(ownitem.jid);    
        		jiditems.add(ownitem);
        		newsession++;
                android.os.Message sendmsg = new android.os.Message();
                sendmsg.what = 273;
                uiHandler.sendMessage(sendmsg);
        	}  else{
        		mapSession = mapKey;
        		jiditems=(List<UnionItem>)mapSession.get("unionjids");
        		// An existing session still flagged "new" is marked as started. It counts toward
        		// newsession only once, because "new" is cleared here.
        		if(mapSession.get("new")!=null&&(Boolean)mapSession.get("new"))
        		{
        			mapSession.put("init", true);
        			mapSession.put("new", false);
        			newsession++;
                    android.os.Message sendmsg = new android.os.Message();
                    sendmsg.what = 273;
                    uiHandler.sendMessage(sendmsg);
        		}

        	}
        	// Only a member whose role is exactly "moderator" replaces the stored moderator. Other
        	// roles leave it unchanged.
        	if(role!=null&&role.equals("moderator"))
        	{               
        		mapSession.put("moderator", jiditem);
        		
        	}
        	Calendar c = Calendar.getInstance();
        	String showtime = ChatContentUtil.getCurrentShowTime(null, c, true);
        	item.c = c;

        	// The member count defaults to 0 when absent. A leave always subtracts one, even if
        	// the member was not in the list.
        	int num = 0;
        	if(mapSession.get("membernum")!=null)
        		num= (Integer) mapSession.get("membernum");
        	
        	if(state){//join
        		num=num+1;
        		jiditems.add(jiditem);
        		item.promote=String.format("%s%s", item.name,getString(R.string.joinconference));
        	}else{
        		num=num-1;
        		int count=0;
        		// The member is matched by jid and only the first match is removed. The loop stops
        		// right after the removal, so the list is never changed while iteration goes on.
        		if(jiditems!=null){
	          		for(UnionItem oneitem:jiditems){
	          			if(oneitem.jid.equals(jiditem.jid)){
	          				jiditems.remove(count);
	          				break;
	          			}
	          			count++;
	          		}
        		}
        		item.promote=String.format("%s%s", item.name,getString(R.string.leaveconference));
        	}	
        	mapSession.put("membernum", num);  
        	mapSession.put("unionjids", jiditems);
        	item.jid = peerjid;
        	item.type = RECORDTYPE.MULT;
        	// Only a session map with no chat history yet gets the full set of keys and is
        	// inserted at the top, capped in size and saved. Later events just append a chat item
        	// to the existing list.
        	if (chatitems == null)
        	{
        		mapSession.put("date", showtime);
                item.type = RECORDTYPE.MULT;
                String str = getString(R.string.conference);
                mapSession.put("sessionname", str);           
                mapSession.put("type", ITEMTYPE.SESSION.ordinal());
                mapSession.put("jid", peerjid);
                mapSession.put("chattype", item.type);
                mapSession.put("msgnum", num);
                chatitems = new ArrayList<ChatItem>();
                mapSession.put("chatitems", chatitems);
                mapSession.put("ischoice", 0);
                mapSession.put("role",item.role);
                mapSession.put("chatjid",item.chatjid);
                itemsseesion.add(0,mapSession);
                showEditButton();
                keepItemsSession50();
                sessionDao.addSessionItem(mapSession, ownjid);
        	}        	
        	chatitems.add(item);
        	listItemsessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves a matching recent contact or group to the top, or creates a new entry for it. It runs
     * on the UI thread through uiHandler.
     */
    void uiAddLatestRecord(int chattype, String jid){
        synchronized (itemslatest)
        {
            for (HashMap<String, Object> mapItem : itemslatest)
            {
                int infotype = -1;
                // For a person, the status icon is refreshed on every item visited before the type
                // check, from the person's current state. If the person is unknown, the whole call
                // returns without any change.
                if (chattype == RECORDTYPE.PERSON.ordinal())
                {
                    infotype = ITEMTYPE.CONTACT.ordinal();
                    PersonInfo pinfo = getPerson(jid);
                    if (pinfo == null)
                        return;
                    if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
                        mapItem.put("sessionstateImage", R.drawable.offline);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE){
                        mapItem.put("sessionstateImage", R.drawable.online);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY){
                        mapItem.put("sessionstateImage", R.drawable.away);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY){
                        mapItem.put("sessionstateImage", R.drawable.busy);}
                    else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE){
                    	mapItem.put("sessionstateImage", R.drawable.smsonline);}
                }
                else
                    infotype = ITEMTYPE.GROUP.ordinal();
                int type = (Integer)mapItem.get("type");
                String id = null;
                if (type == ITEMTYPE.CONTACT.ordinal())
                    id = (String)mapItem.get("personjid");
                else if (ITEMTYPE.GROUP.ordinal() == type)
                {
                    String gid = (String)mapItem.get("gid");
                    GroupInfo group = mapGroup.get(gid);
                    if (group != null)
                        id = group.getGroupId();
                }
                if (infotype != type)
                    continue;
                if (jid.equals(id))
                {
                    // Removing and returning right away, without going on with the for-each loop,
                    // keeps the iterator from throwing on the changed list.
                    itemslatest.remove(mapItem);
                    itemslatest.add(0,mapItem);
                    listItemlatestAdapter.notifyDataSetChanged();
                    return;
                }
            }
            HashMap<String, Object> mapDeparment = new HashMap<String, Object>();
            if (chattype == RECORDTYPE.PERSON.ordinal())
            {
                PersonInfo pinfo = getPerson(jid);
                if (pinfo == null)
                    return;
                mapDeparment.put("type", ITEMTYPE.CONTACT.ordinal());
                mapDeparment.put("deparmentname", pinfo.getName());
                if(pinfo.getSign()!=null){
                	mapDeparment.put("deparmentnum", pinfo.getSign());
                }
                mapDeparment.put("personjid", pinfo.getJid());
                
                if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE){
                    mapDeparment.put("sessionstateImage", R.drawable.offline);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.ONLINE){
                    mapDeparment.put("sessionstateImage", R.drawable.online);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.AWAY){
                    mapDeparment.put("sessionstateImage", R.drawable.away);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.BUSY){
                    mapDeparment.put("sessionstateImage", R.drawable.busy);}
                else if (pinfo.getState() == PersonInfo.STATETYPE.SMSONLINE){
                	mapDeparment.put("sessionstateImage", R.drawable.smsonline);}
              
            }
            else if (chattype == RECORDTYPE.GROUP.ordinal())
            {
                GroupInfo group = mapGroup.get(jid);
                if (group == null)
                    return;
                mapDeparment.put("type", ITEMTYPE.GROUP.ordinal());
                mapDeparment.put("number", String.format("(%d)", group.sum));
                mapDeparment.put("name", group.getName());
                mapDeparment.put("sign", group.getPublicText());
                mapDeparment.put("gid", jid);
            }
            itemslatest.add(0,mapDeparment);
            // The list is cut back toward 20 entries after each insert at the front.
            if (itemslatest.size()>20)
            {
                int length = itemslatest.size();
                for (int i = 20;i < length; i++)
                    itemslatest.remove(i);
            }
            listItemlatestAdapter.notifyDataSetChanged();
        }
    }
    /*
     * 最近通信人列表新增或更新一条记录
     */
    public static void AddLatestRecord(LatestRecord info,boolean baddtohistory)
    {
        Bundle bundle =new Bundle();
        bundle.putInt("type", info.type.ordinal());
        bundle.putString("id", info.id);
        bundle.putBoolean("save", baddtohistory);

        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 306;
        sendmsg.setData(bundle);
        uiHandler.sendMessage(sendmsg);
    }

    /**
     * Clears the query, hides the soft keyboard and both search layouts, and resets isSearching.
     */
    private void cancelSearch(){
        ((EditText) findViewById(R.id.editsearch)).setText("");
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);    //总是隐藏软键盘

        isSearching = false;
        LinearLayout layoutsearch = (LinearLayout) findViewById(R.id.layoutsearch);
        layoutsearch.setVisibility(View.INVISIBLE);

        RelativeLayout rltop = (RelativeLayout) findViewById(R.id.topsearch);
        rltop.setVisibility(View.INVISIBLE);
    }

    /**
     * The item is removed only when the delete animation ends. Position is the index at the time
     * of the swipe and is read again under the lock.
     */
    private void removeListItem(View v, final int position) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.session_item_del);
        animation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation animation) {                                                                 
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                synchronized (itemsseesion)
                {
                	HashMap<String, Object> mapSessionhere=itemsseesion.get(position);
                	  HashMap<String, Object> mapSession=mapSessionhere;
                      RECORDTYPE chattype= (RECORDTYPE) mapSessionhere.get("chattype");
                      List<ChatItem> chatitems=(ArrayList<ChatItem>)mapSessionhere.get("chatitems");
                      // A session that was counted as started lowers newsession and posts what
                      // 273, so the counter stays matched to the sessions that raised it.
                      boolean init=(Boolean)mapSession.get("init");
                      if (init)
                      {
                          newsession--;
                          android.os.Message sendmsg = new android.os.Message();
                          sendmsg.what = 273;
                          uiHandler.sendMessage(sendmsg);
                      }
                      mapSession.put("init", false);  
                      // A conference is left on the network before its row is removed.
                      if(chattype== RECORDTYPE.MULT){
                    	  String  jid=(String)mapSessionhere.get("jid");
                    	  EmNetManager.getInstance().DestroyMultChat(jid);
                      }
                    itemsseesion.remove(position);
                    listItemsessionAdapter.notifyDataSetChanged();
                    showEditButton();
                    // Only person and group sessions are deleted from the store.
                    if(chattype!= RECORDTYPE.MULT){
                	  String  jid=(String)mapSession.get("jid");
                	  sessionDao.deleteSessionItem(jid, ownjid);
                    }
                    
                  }
                animation.cancel();
            }
        });
        v.startAnimation(animation);        
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }
	
	
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
	    // On the mail tab, or while the search layout is shown, a fling is reported as consumed
	    // and never switches pages.
	    if(iTabMode == TABMODE.MAIL || ll.getVisibility() == View.VISIBLE)
	    	return true;
	    
	    ListView lvsearch = (ListView) findViewById(R.id.listsearch);
	    EditText et = (EditText)findViewById(R.id.editsearch);
	    // A visible search result list is cleared on any fling, before the direction is checked,
	    // even when no page switch follows.
	    if(lvsearch.getVisibility() == View.VISIBLE){
	    	et.setText("");
	    }
	    
	    RadioGroup rgContact = (RadioGroup) findViewById(R.id.rg_contact);
	    
	    //左滑
		if(e1.getX() - e2.getX() > Constant.EmMainActivityConstant.FLING_MIN_DISTANCE && Math.abs(velocityX) > 0){
			// Only a left swipe with a vertical offset of more than 50 switches the page
			if (((e1.getY() - e2.getY()) > 50) || ((e2.getY() - e1.getY()) > 50)) {
            	// Each swipe on the contact tab checks the other radio button, so repeated swipes
            	// alternate between the two pages.
            	if(iTabMode == TABMODE.CONTACT){
            		if(ipage == PAGEMODE.FRIENDGROUP)
        				rgContact.check(R.id.rb_mobile);
        			else if(ipage == PAGEMODE.MOBILE)
        				rgContact.check(R.id.rb_friend);
            	}
            	else if(iTabMode == TABMODE.CALL){
            		// Only these two values swap to each other's button; any other value leaves
            		// the call page unchanged.
            		if(EmCallManager.nowPageMode == 17)
            			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.weijie);
            		else if(EmCallManager.nowPageMode == 18)
            			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.quanbu);
            	}
       		 }
		}
		//右滑
	    else if(e2.getX() - e1.getX() > Constant.EmMainActivityConstant.FLING_MIN_DISTANCE && Math.abs(velocityX) > 0){
			// A right swipe in a tree page walks one level up the breadcrumb instead of switching
			// pages.
			if(ipage == PAGEMODE.DEPARTMENT){
				// Popping and reading the new top happen under one lock, so the stack cannot
				// change between the two steps.
				synchronized (items) {
					int length = EmBreadView.namelist.size();
					if(length > 0){
						EmBreadView.namelist.remove(length - 1);
					}
					else
						return result;
					
					// For example, a stack of [A, B] becomes [A] and A is current; the next swipe
					// leaves it empty and the current node is null. A further swipe returns at
					// once with no change.
					if(EmBreadView.namelist.isEmpty()){
						setCurrentNode(null);
						result = false;
					}
					else{
						length = EmBreadView.namelist.size();
						Node info = EmBreadView.namelist.get(length-1);
						setCurrentNode(info);
						result = false;
					}
				}
				
				
			}
			else if(ipage == PAGEMODE.UNION){
				// Same one-level-up rule as the department breadcrumb, applied to the union stack.
				synchronized (itemsunion) {
					int length = 0;
					if(!EmBreadUnionView.namelist.isEmpty()){
						length = EmBreadUnionView.namelist.size();
						EmBreadUnionView.namelist.remove(length - 1 );
					}
					else
						return result;
					
					if(EmBreadUnionView.namelist.isEmpty()){
						setCurrentUnionNode(null);
						result = false;
					}
					else{
						length = EmBreadUnionView.namelist.size();
						Node info = EmBreadUnionView.namelist.get(length-1);
						setCurrentUnionNode(info);
						result = false;
					}
				}
			}
			else{
				// Outside the tree pages, a right swipe toggles exactly as a left swipe does.
				if(iTabMode == TABMODE.CONTACT){
					if(ipage == PAGEMODE.FRIENDGROUP)
	    				rgContact.check(R.id.rb_mobile);
	    			else if(ipage == PAGEMODE.MOBILE)
	    				rgContact.check(R.id.rb_friend);
	            }
	            else if(iTabMode == TABMODE.CALL){
		    		if(EmCallManager.nowPageMode == 17)
		    			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.weijie);
		    		else if(EmCallManager.nowPageMode == 18)
		    			EmCallManager.getInstance(EmMainActivity.this).mRadioGroup.check(R.id.quanbu);
		    	}
			}
	    }
		// Every path that reaches here returns false, so only the early exits report the fling as
		// consumed.
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, and its return value is
		// ignored, so child views still receive the same events.
		mGestureDetector.onTouchEvent(ev); 
        return super.dispatchTouchEvent(ev); 
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		EditText et = (EditText)findViewById(R.id.editsearch);
		// The else branch also runs when a different view loses focus. It toggles the keyboard
		// rather than showing it, so the result depends on whether the keyboard is already open.
		if(!hasFocus && v.equals(et)){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
		else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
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
					EmNetManager.getInstance().setServerce("chatserver.example");
					EmNetManager.getInstance().setLoginInfo(set.getDefaultUserName(), pwd, "gloox2008");
					EmNetManager.getInstance().setLoginInterface(EmMainActivity.instance);
					EmNetManager.getInstance().Login();
			}
		}
	}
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
				bundle.putString("title", getString(R.string.softupdate));
				// The update notes come from the "show" extra, trimmed. The user's answer comes
				// back as request 13.
				bundle.putString("content", show.trim());
				bundle.putString("left", getString(R.string.updatenow));
				bundle.putString("right", getString(R.string.nexttime));
				intent.putExtras(bundle);
				intent.setClass(this, EmPromptActivity.class);
				startActivityForResult(intent, 13);
			}
			else if (resultode < 0) {
				
				session_listview_header_container.setVisibility(View.VISIBLE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) findViewById(R.id.listsession);
				lvsession.setSelection(0);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				TextView message_textview = (TextView)session_listview_header_container.findViewById(R.id.session_message_info_textview);
				message_textview.setText(getString(R.string.connectfailwithoutprompt));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.connectfailwithoutprompt));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.loginfailreason));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
			tv.setText(getString(R.string.zhuangtai));
			TextView tv1 = (TextView) findViewById(R.id.tv_acct_query);
			tv1.setText(getString(R.string.more_acct_query));
			TextView tv2 = (TextView) findViewById(R.id.tv_call_forward);
			tv2.setText(getString(R.string.call_forward));
			TextView tv3 = (TextView) findViewById(R.id.textsave);
			tv3.setText(getString(R.string.savesetting));
			TextView tv4 = (TextView) findViewById(R.id.notifytext);
			tv4.setText(getString(R.string.more_dnd_set));
			TextView tv5 = (TextView) findViewById(R.id.sellanguagetext);
			tv5.setText(getString(R.string.more_add_function));
			TextView tv6 = (TextView) findViewById(R.id.checktext);
			tv6.setText(getString(R.string.more_intro_text));
			TextView tv7 = (TextView) findViewById(R.id.backtext);
			tv7.setText(getString(R.string.iback));
			TextView tv8 = (TextView) findViewById(R.id.abouttext);
			tv8.setText(getString(R.string.about));
			TextView tv9=(TextView) findViewById(R.id.idmore);
			tv9.setText(getString(R.string.main_more));
			
			ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
	        if(pbSessionLoading.getVisibility()==View.VISIBLE){
	        	pbSessionLoading.setVisibility(View.GONE);
	        }
			TextView tv10=(TextView) findViewById(R.id.idsession);
			tv10.setText(getString(R.string.main_session));
			
			TextView tv11=(TextView) findViewById(R.id.nonelatest);
			tv11.setText(getString(R.string.nonelatestcontact));
			
			if(mainunion != null){
				Node node = mainunion.child;
				while (node != null) {
					if(node.balwayscontact){
						node.setName(getString(R.string.frequentcontact));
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
				message_textview.setText(getString(R.string.connectfailwithoutprompt));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.loginfailreason));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.connectfailwithoutprompt));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.connectfailwithoutprompt));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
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
				message_textview.setText(getString(R.string.getdatafailed));
				ProgressBar pbSessionLoading=(ProgressBar)instance.findViewById(R.id.session_loading_progressbar);
		        if(pbSessionLoading.getVisibility()==View.VISIBLE){
		        	pbSessionLoading.setVisibility(View.GONE);
		        }
		        TextView sessionTextView=(TextView)findViewById(R.id.idsession);
				if(state==IndividualSetting.IndividualState.OFFLINE)
				{
					sessionTextView.setText(getString(R.string.session_not_connected));
				}else{
					sessionTextView.setText(getString(R.string.main_session));
				}
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.netinterrupt));
				bundle.putString("content", getString(R.string.getdatafailed));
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
	    	IndividualSetting.getInstance().setDefaultPassword("", name.replace('@', '#')+"@chatserver.example");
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

    void ChangeMessageInfo() {
        session_listview_header_container.setVisibility(View.VISIBLE);
        session_listview_header_container.invalidate();
        final ListView lvsession = (ListView) findViewById(R.id.listsession);
        lvsession.setSelection(0);
        lvsession.clearFocus();
        lvsession.post(new Runnable() {
            @Override
            public void run() {
                lvsession.setSelection(0);
            }
        });
        listItemsessionAdapter.notifyDataSetChanged();
        lvsession.invalidate();

        TextView message_textview = (TextView) session_listview_header_container.findViewById(R.id.session_message_info_textview);
        String info_text = getString(R.string.connectfailwithoutprompt);
        message_textview.setText(info_text);

        ProgressBar pbSessionLoading = (ProgressBar) instance.findViewById(R.id.session_loading_progressbar);
        if (pbSessionLoading.getVisibility() == View.VISIBLE)
            pbSessionLoading.setVisibility(View.GONE);

        TextView sessionTextView = (TextView) findViewById(R.id.idsession);
        sessionTextView.setText(getString(R.string.session_not_connected));
        sessionTextView.invalidate();
    }

    /**
     * 提示重新连接
     *
     */
    public static void promptToReLogin(FragmentActivity activity) {

        ConnectivityManager conManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isAvailable()) {// 网络已连接

            ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager()).setTitle(R.string.warnoffline)
                    .setMessage(R.string.account_out_error).setPositiveButtonText(R.string.relogin)
                    .setNegativeButtonText(R.string.returnremainlogoff)
                    .setRequestCode(263))
                    .show();
        } else {//网络未连接
            Toast.makeText(activity, R.string.connectfailwithoutprompt, Toast.LENGTH_SHORT).show();
        }
    }

    public static void relogin() {

        if (EmMainActivity.instance != null) {
            ConnectivityManager conManager = (ConnectivityManager) EmApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isAvailable()) {//网络已连接

                android.os.Message sendmsg = new android.os.Message();
                sendmsg.what = 4885;
                if (null != uiHandler) {
                    uiHandler.sendMessage(sendmsg);
                }

                ReloginThread rosterThread = new ReloginThread();
                Thread thread = new Thread(rosterThread);
                thread.start();

            } else {//网络未连接
                Toast.makeText(EmApplication.mContext, R.string.netinterrupttooffline, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void updateonlinstate() {
        state = (EmNetManager.getInstance()).getOnlineState();

        if ((EmNetManager.getInstance()).getOnlineState() != IndividualSetting.IndividualState.OFFLINE && msgThread == null) {// 循环接受消息
            msgThread = new HandleMessageThread();
            Thread t = new Thread(msgThread);
            t.start();
        }

        if (EmApplication.showusable) {
            EmApplication.showusable = false;
        }

        if (NetUtils.enableNetwork(this)) {// 网络

            (EmNetManager.getInstance()).sendUserPresence();

            if (TextUtils.isEmpty(basemailUrl)) {// 查询共用配置
                try {
                    EmCompanyName emsaas = (EmNetManager.getInstance())
                            .getCompanyName();
                    if (emsaas != null) {
                        basemailUrl = emsaas.getMailUrl();
                        balanceUrl = emsaas.getBalanceUrl();
                        bindUrl = emsaas.getBindUrl();
                        chargeUrl = emsaas.getChargeUrl();
                        globalUrl = emsaas.getGlobalUrl();
                        detailUrl = emsaas.getDetailUrl();
                        acctQueryUrl = emsaas.getAcctQueryUrl();
                        conferenceUrl = emsaas.getConferenceUrl();
                        String mailurl = basemailUrl;
                        String balanceurl = balanceUrl;
                        String acctqryurl = acctQueryUrl;
                        String binurl = bindUrl;
                        String chrgurl = chargeUrl;
                        String globalurl = globalUrl;
                        String detailurl = detailUrl;
                        IndividualSetting.getInstance().setBaseMailUrl(mailurl);
                        IndividualSetting.getInstance().setBalanceUrl(balanceurl);
                        IndividualSetting.getInstance().setAcctQueryUrl(
                                acctqryurl);
                        IndividualSetting.getInstance().setBindUrl(binurl);
                        IndividualSetting.getInstance().setChargeUrl(chrgurl);
                        IndividualSetting.getInstance().setGlobalUrl(
                                globalurl);
                        IndividualSetting.getInstance().setDetailUrl(
                                detailurl);
                        IndividualSetting.getInstance().setCompanyName(
                                emsaas.getCompanyName());
                    }
                } catch (Exception e) {
                }

            }

            if (!IndividualSetting.getInstance().getAlone(ownjid)) {// 不是独立版，请求连接门户
                (EmNetManager.getInstance()).getUnReadMailCount(this);
                (EmNetManager.getInstance()).getMailSession(this);
            }

        } else {// 无网络

            Collection<LatestRecord> dblatestitems = latestDao
                    .getDBLatestItems((EmNetManager.getInstance())
                            .getUserJid());

            for (LatestRecord one : dblatestitems) {// 如果无网络， 从数据库中拉取相应的最新消息到listItemSessionAdapter中
                AddLatestRecord(one, false);
            }
        }

        updateOwnVCard();

    }

    @Override
    public void HandleUnReadMailCount(int count) {
        LogTool.d(TAG, "HandleUnReadMailCount   count=" + count);
        mailnum = count;
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 276;
        uiHandler.sendMessage(sendmsg);
    }

    @Override
    public void HandlePushMail(String subject, String from) {
        // Called on the XMPP thread: the views are changed on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showPushMail(subject, from);
            }
        });
    }

    private void showPushMail(String subject, String from) {
        mailnum++;
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 276;
        uiHandler.sendMessage(sendmsg);

        showEmail();

        WebView wv = (WebView) findViewById(R.id.emmail);

        if (wv.getUrl() != null && wv.getUrl().contains("mailIndexAction_mobileMailList.do")) {// mailList
            android.os.Message sendmsg1 = new android.os.Message();
            sendmsg1.what = 289;
            uiHandler.sendMessage(sendmsg1);
        }

        if (!isAppOnForeground()) {// 应用不在前台

            NotificationMail mail = mapMailNotify.get(from);
            if (mail == null) {
                mail = new NotificationMail();

                PersonInfo pin = getPerson(from.replace('@','#') + "@chatserver.example");
                String fromname = pin != null ? pin.getName() : from;

                mail.fromname = fromname;
                mail.subject = subject;
                mail.mailcount = 1;
                mail.notifycode = mailnotifycode++;
            } else {//前面已经有邮件通知
                mail.subject = subject;
                mail.mailcount++;
            }

            mapMailNotify.put(from, mail);
            NotificationUtils.getInstance().AddNotificationMail(this, mapMailNotify, mail);
        }
    }

    @Override
    public void HandleSessionResult(String sessionKey, String bindId) {
        String[] jids = (EmNetManager.getInstance()).getUserJid().split("@");
        String jid = jids[0].replace("#", "@");

        if (isPersonalAccount) {// 普通版登录
            mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl,
                    IndividualSetting.getInstance().getAcctEmail((EmNetManager.getInstance()).getUserJid()),
                    sessionKey, bindId);
        } else {
            mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s", basemailUrl, jid, sessionKey, bindId);
        }

        EmMainActivity.sessionKey = sessionKey;
        EmMainActivity.bindId = bindId;
        EmWebViewOperator.createIntance(this, name);// 创建对象的实例
        android.os.Message sendmsg = new android.os.Message();
        sendmsg.what = 277;
        uiHandler.sendMessage(sendmsg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (iTabMode == TABMODE.CONTACT) {

            LinearLayout llSearch = (LinearLayout) findViewById(R.id.layoutsearch);
            if (llSearch.getVisibility() != View.VISIBLE) {
                Intent intent = new Intent();
                intent.setClass(EmMainActivity.this, EmContactMenuActivity.class);
                startActivityForResult(intent, 7);
            }
        } else if (iTabMode == TABMODE.SESSION) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmSessionMenuActivity.class);
            startActivityForResult(intent, 8);
        } else if (iTabMode == TABMODE.MAIL) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMailMenuActivity.class);
            startActivityForResult(intent, 9);
        } else if (iTabMode == TABMODE.MORE) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMoreMenuActivity.class);
            startActivityForResult(intent, 10);
        } else if (iTabMode == TABMODE.CALL) {
            Intent intent = new Intent();
            intent.setClass(EmMainActivity.this, EmMoreMenuActivity.class);
            startActivityForResult(intent, 10);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(EmMainActivity.this);
        switch (id) {
            case 1:// 已是最新版本
                builder.setMessage(getString(R.string.alreadylatest));
                builder.setTitle(R.string.softupdate);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);

                break;


            case 2: // 登录失败对话框
                builder.setMessage(getString(R.string.loginfailreason));
                builder.setTitle(R.string.loginfail);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 3:
                builder.setMessage(getString(R.string.netinterrupttooffline));
                builder.setTitle(R.string.netinterrupt);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 4:// 登录成功对话框
                builder.setMessage(getString(R.string.loginsuccessthen));
                builder.setTitle(R.string.loginsuccess);

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 5:// 冲突离线对话框
                builder.setMessage(getString(R.string.warnconflict));
                builder.setTitle(R.string.warnoffline);

                builder.setPositiveButton(R.string.relogin,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                relogin();
                            }
                        });

                builder.setNegativeButton(R.string.returnremainlogoff,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                state = IndividualSetting.IndividualState.OFFLINE;
                                (EmNetManager.getInstance()).setOnlineState(state);
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

            case 6:
                // 关闭所有信息

                ((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(EmMainActivity.this, getSupportFragmentManager()).setTitle(R.string.closeallsession)
                        .setMessage(R.string.warnsession).setPositiveButtonText(R.string.ok)
                        .setNegativeButtonText(R.string.cancel)
                        .setRequestCode(51))
                        .show();
                break;

            case 7://下载附件提示框

                builder.setMessage(getString(R.string.downloadattach));
                builder.setTitle(getString(R.string.confirmdownloadattach));

                builder.setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(EmMainActivity.this, DownloadService2.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("url", downLoadAttachUrl);
                                intent.putExtras(bundle);
                                startService(intent);
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {

            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView ada, View view, int index,
                                   long longIndex) {
        boolean bListItem = true;
        if (!EmMainActivity.isEditing) {// 没有编辑，长按显示菜单
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putLong("index", longIndex);
            intent.putExtras(bundle);
            intent.setClass(EmMainActivity.this, EmSessionOptionActivity.class);
            startActivityForResult(intent, 1);
            bListItem = false;
        }
        return bListItem;
    }
	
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
			EmNetManager.getInstance().setServerce("chatserver.example");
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
		String show = String.format("%s%s", showname,getString(R.string.groupticked));
		Bundle bundle2 = new Bundle();
		bundle2.putString("title", getString(R.string.groupprompt));	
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
		
		String show = String.format("%s%s", showname,getString(R.string.groupended));
		Bundle bundle2 = new Bundle();
		bundle2.putString("title", getString(R.string.groupprompt));	
		bundle2.putString("content", show);
		Intent mIntent = new Intent();
    	mIntent.putExtras(bundle2);
		mIntent.setClass(EmMainActivity.this, EmWarnActivity.class);
		startActivity(mIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * On each return to the foreground, all notifications are cancelled, the background flag is
	 * cleared, and the pending notification map is emptied before the session header is refreshed
	 * to show the current online state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		runInBackGround = false;
		mapNotify.clear();
		state = EmNetManager.getInstance().getOnlineState();
		// Online: the "not connected" header is hidden only if it is currently visible, and the
		// list is scrolled past it by selecting row 1.
		if (state != IndividualSetting.IndividualState.OFFLINE) {
			if (session_listview_header_container != null && session_listview_header_container.getVisibility() == View.VISIBLE) {
				session_listview_header_container.setVisibility(View.GONE);
				session_listview_header_container.invalidate();
				ListView lvsession = (ListView) this.findViewById(R.id.listsession);
				lvsession.setSelection(1);
				listItemsessionAdapter.notifyDataSetChanged();
				lvsession.invalidate();
				ProgressBar pbSessionLoading = (ProgressBar)instance
						.findViewById(R.id.session_loading_progressbar);
				if(pbSessionLoading.getVisibility() == View.VISIBLE){
					pbSessionLoading.setVisibility(View.GONE);
				}
				TextView sessionTextView = (TextView) findViewById(R.id.idsession);
				sessionTextView.setText(getString(R.string.main_session));
			}
		} else {
			session_listview_header_container.setVisibility(View.VISIBLE);
			session_listview_header_container.invalidate();
			ListView lvsession = (ListView) this
					.findViewById(R.id.listsession);
			lvsession.setSelection(0);
			listItemsessionAdapter.notifyDataSetChanged();
			lvsession.invalidate();

			TextView message_textview = (TextView) session_listview_header_container
					.findViewById(R.id.session_message_info_textview);
			message_textview.setText(getString(
					R.string.connectfailwithoutprompt).toString());
			ProgressBar pbSessionLoading = (ProgressBar)instance
					.findViewById(R.id.session_loading_progressbar);
			if(pbSessionLoading.getVisibility() == View.VISIBLE){
				pbSessionLoading.setVisibility(View.GONE);
			}
			
			TextView sessionTextView = (TextView) findViewById(R.id.idsession);
			sessionTextView.setText(getString(R.string.session_not_connected));
			sessionTextView.invalidate();

			if (NetUtils.enableNetwork(getApplicationContext())) {
				HandleCurrentNetAvailable(true);
			}
		}
		// Runs last so that a pending forward-to-mail request overrides whatever tab was visible
		// before.
		handleMailTab();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		runInBackGround = true;
	}

	private void handleMailTab() {
	// 接收到转发至Mail消息后处理Mail tab逻辑
		if (Constant.Gloab.EnContactChatActivity_isClickEmail) {
			// The global flag is consumed here, so a later resume does not switch to the mail tab
			// again.
			Constant.Gloab.EnContactChatActivity_isClickEmail = false;
			ImageButton ib = (ImageButton) findViewById(R.id.menumail);
			iTabMode = TABMODE.MAIL;
			ib.setBackgroundResource(R.drawable.menumail_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			m_contactsearch.setVisibility(View.GONE);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.GONE);
			m_tabMail.setVisibility(View.VISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
			RelativeLayout contactPhotoRL = (RelativeLayout) this
					.findViewById(R.id.rl_contact);
			contactPhotoRL.setVisibility(View.GONE);
		}
	}

	/**
	 * Reacts to the "tab" extra of a re-delivered intent. 3 switches to the mail tab, and 4
	 * switches to the call tab and resets the missed-call counter. An intent without extras is
	 * ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundleintent = intent.getExtras();
		if (null == bundleintent) {
			return;
		}
		if (bundleintent!= null && bundleintent.getInt("tab", 0) == 3)
		{
            iTabMode =TABMODE.MAIL;
            ChangeTabMode(iTabMode);  
		}
		else
		if(bundleintent!=null&& bundleintent.getInt("tab", 0) == 4){
		    iTabMode =TABMODE.CALL;
		     SipNotifications.missedcallnum=0;
		     ChangeTabMode(iTabMode); 
		}
		
		 // Runs after the tab switch above, so tab 3 both selects the mail tab and posts messages
		 // 307, 290 and 289. getInt returns 0 when the key is absent, so type is never null here.
		 Integer type = bundleintent.getInt("tab");
		if (type != null && type == 2) {
			EditText edit = (EditText) this.findViewById(R.id.editsearch);
			edit.setText("");
			String service = Context.NOTIFICATION_SERVICE;
			NotificationManager nm = (NotificationManager) instance.getSystemService(service);
			// Mail notifications use ids from 30000 up to mailnotifycode inclusive. When
			// mailnotifycode is still 30000, only id 30000 is cancelled.
			for (int i = 30000; i <= mailnotifycode; i++) {
				nm.cancel(i);
			}
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 290;
			uiHandler.sendMessage(sendmsg);
		} else if (type != null && type == 3) {
			EditText edit = (EditText) this.findViewById(R.id.editsearch);
			edit.setText("");
			// "fromWhere" 0 enables the return path to the contact chat, 1 the one to the vCard; a
			// missing one (a mail notification) enables neither.
			int fromWhere = bundleintent.getInt("fromWhere", -1);
			if (fromWhere == 0)
				canBacktoContactChat = true;
			else if (fromWhere == 1)
				canBacktoVCard = true;
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 307;
			uiHandler.sendMessage(sendmsg);
			android.os.Message sendmsg1 = new android.os.Message();
			sendmsg1.what = 290;
			uiHandler.sendMessage(sendmsg1);
			android.os.Message sendmsg2 = new android.os.Message();
			sendmsg2.what = 289;
			uiHandler.sendMessage(sendmsg2);
		}
	}

	@Override
	public void getCompanyName(String companyname) {
		IndividualSetting.getInstance().setCompanyName(companyname);
	}

	/*
	 * handle tab switch
	 */
	void ChangeTabMode(TABMODE mode) {
		if (mode != TABMODE.CONTACT)
			m_contactsearch.setVisibility(View.GONE);
		if (mode == TABMODE.CONTACT) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menucontact);
			iTabMode = TABMODE.CONTACT;
			imageButton.setBackgroundResource(R.drawable.menucontact_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 258;
			// The contact tab posts message 258 to the UI handler each time it is selected.
			uiHandler.sendMessage(sendmsg);
			m_tabcontact.setVisibility(View.VISIBLE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
		} else if (mode == TABMODE.SESSION) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menusession);
			iTabMode = TABMODE.SESSION;
			imageButton.setBackgroundResource(R.drawable.menusession_down);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.VISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabCall.setVisibility(View.INVISIBLE);
		} else if (mode == TABMODE.MORE) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menumore);
			iTabMode = TABMODE.MORE;
			imageButton.setBackgroundResource(R.drawable.menumore_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.VISIBLE);
			m_tabCall.setVisibility(View.VISIBLE);
		} else if (mode == TABMODE.CALL) {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menucall);
			// callState is forced to NO_EXPEND just above, so the collapsed layout (dial pad
			// visible, contact list hidden) is always the one shown.
			callState=CALLSTATE.NO_EXPEND;
			iTabMode = TABMODE.CALL;
			if(callState==CALLSTATE.NO_EXPEND)
			{
					imageButton.setBackgroundResource(R.drawable.tab_unfold);
					findViewById(R.id.call_contact).setVisibility(View.INVISIBLE);
					findViewById(R.id.call_dialpad).setVisibility(View.VISIBLE);
			}
		
			 ImageButton imageButton1 = (ImageButton) this
						.findViewById(R.id.menucontact);
				// The contact and session buttons are null-checked here, unlike in the other
				// branches.
				if(imageButton1!=null)
					imageButton1.setBackgroundResource(R.drawable.menucontact_up);
				
				 ImageButton imageButton2 = (ImageButton) this
							.findViewById(R.id.menusession);
				if(imageButton2!=null)
					 imageButton2.setBackgroundResource(R.drawable.menusession_up);
			
			if (!IndividualSetting.getInstance().getAlone(ownjid)) {
				((ImageButton) findViewById(R.id.menumail))
						.setBackgroundResource(R.drawable.menumail_up);
			}
			((ImageButton) findViewById(R.id.menumore))
					.setBackgroundResource(R.drawable.menumore_up);
			LinearLayout ll =(LinearLayout)findViewById(R.id.menubk);
			ll.setVisibility(View.VISIBLE);
			m_contactsearch.setVisibility(View.GONE);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.GONE);
			m_tabMail.setVisibility(View.GONE);
			m_tabMore.setVisibility(View.GONE);
			m_tabCall.setVisibility(View.VISIBLE);
		} else {
			ImageButton imageButton = (ImageButton) this
					.findViewById(R.id.menumail);
			iTabMode = TABMODE.MAIL;
			imageButton.setBackgroundResource(R.drawable.menumail_down);
			((ImageButton) findViewById(R.id.menusession))
					.setBackgroundResource(R.drawable.menusession_up);
			if (!IndividualSetting.getInstance().getAlone(ownjid))
				((ImageButton) findViewById(R.id.menumore))
						.setBackgroundResource(R.drawable.menumore_up);
			((ImageButton) findViewById(R.id.menucontact))
					.setBackgroundResource(R.drawable.menucontact_up);
			m_tabcontact.setVisibility(View.GONE);
			m_tabSession.setVisibility(View.INVISIBLE);
			m_tabMore.setVisibility(View.INVISIBLE);
			m_tabMail.setVisibility(View.VISIBLE);
			m_tabCall.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In edit mode both the edit button and the empty-list placeholder are hidden. Otherwise
	 * exactly one of them is shown, depending on whether any sessions exist.
	 */
	void showEditButton() {
		RelativeLayout edit_button_rl = (RelativeLayout) this.findViewById(R.id.title_edit_btnRL);
		LinearLayout no_session_layout = (LinearLayout) this.findViewById(R.id.no_session_layout);
		if (isEditing == false) {
			if (itemsseesion.size() > 0) {
				edit_button_rl.setVisibility(View.VISIBLE);
				no_session_layout.setVisibility(View.INVISIBLE);
			} else {
				edit_button_rl.setVisibility(View.INVISIBLE);
				no_session_layout.setVisibility(View.VISIBLE);
			}
		} else {
			edit_button_rl.setVisibility(View.INVISIBLE);
			no_session_layout.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * The select-all button is enabled only when there is at least one session to select.
	 */
	public void showCloseButton() {
		Button bt = (Button) this.findViewById(R.id.selectallesession_btn);
		if(itemsseesion.size() > 0)
		{
			bt.setEnabled(true);
		}else {
			bt.setEnabled(false);
		}
	}
	public void normalCloseButton(){
		Button bt = (Button) this.findViewById(R.id.selectallesession_btn);
		bt.setEnabled(true);
		bt.getBackground().setAlpha(255);
		bt.invalidate();
	}

	/**
	 * Caps the session list at 50 entries: every row from index 50 onward is dropped from the list
	 * and from the session store for ownjid. Example: 53 rows lose indices 50, 51 and 52, leaving
	 * 50.
	 */
	void keepItemsSession50() {
		if (itemsseesion.size() > 50) {
			int index = 50;
			for (int i = index; i < itemsseesion.size(); i++) {
				HashMap<String, Object> mapItem = itemsseesion.get(i);
				// Removing at i shifts the next row down into slot i, so the i-- below makes the
				// loop look at the same index again instead of skipping a row.
				itemsseesion.remove(i);
				sessionDao.deleteSessionItem((String) mapItem.get("jid"), ownjid);
				i--;
			}
		}
	}
	/**
	 * 如果有选中选项，则让全部删除按钮处于可用状态，否则删除按钮处于不可用状态
	 */
	public void updateSessionEditButton(){
		if (itemsseesion.size() > 0) {
			boolean isSelectAll = true;
			boolean isSelected = false;
			Button selectAllButton = (Button) this.findViewById(R.id.selectallesession_btn);
			Button deleteButton = (Button) this.findViewById(R.id.delete_session_btn);
			for (int index = 0; index < itemsseesion.size(); index++) {
				HashMap<String, Object> mapSession = itemsseesion.get(index);
				int isChoice = (Integer) mapSession.get("ischoice");
				if (isChoice == 0) {
					isSelectAll = false;
				}else {
					isSelected = true;
				}
			}
			if (isSelectAll) {
				selectAllButton.setText(R.string.unselect_all);
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				selectAllButton.setText(R.string.select_all);
				deleteButton.setVisibility(View.VISIBLE);
			}
			if (isSelected) {
				deleteButton.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
				deleteButton.setEnabled(true);
				deleteButton.setTextColor(Color.WHITE);		
			}else {
				deleteButton.setBackgroundResource(R.drawable.edit_operate_all_btn_up);
				deleteButton.setEnabled(false);
				deleteButton.setTextColor(Color.GRAY);		
			}
		}
	}	
	 /**
	  * Sets "ischoice" to 1 or 0 on every data row. Header views come before the data rows in the
	  * ListView, so the data index is the list position minus the header count.
	  */
	 void selectAllSession(boolean selectAll) {
			if (itemsseesion.size() > 0) {
				ListView lvsession = (ListView) EmMainActivity.this.findViewById(R.id.listsession);
				int count = 0;
				int tempHeaderViewCounts = lvsession.getHeaderViewsCount();
				if (itemsseesion != null && itemsseesion.size() > 0) {
					count = itemsseesion.size() + tempHeaderViewCounts;
				}
				if (count > 0) {
					for (int i = tempHeaderViewCounts; i < count; i++) {
						View view = lvsession.getChildAt(i);
						// rows scrolled out of sight have no child view
						if (view != null) {
							EmCheckBox chb = (EmCheckBox) view.findViewById(R.id.session_checkbox);
							chb.setImageResource(R.drawable.session_checkbox_select);
						}
							// The data flag is updated even when no visible view exists for the
							// row, so rows off screen still change state.
							if (selectAll) {
								itemsseesion.get(i - tempHeaderViewCounts).put("ischoice", 1);
							}else {
								itemsseesion.get(i - tempHeaderViewCounts).put("ischoice", 0);
							}
					}
				}
				listItemsessionAdapter.notifyDataSetChanged();
			}			
		}

	/**
	 * Empties all sessions at once. It holds the itemsseesion lock for the whole reset so the list
	 * is not cleared while it is being iterated, destroys every multi-user chat, zeroes
	 * newsession, and deletes all stored sessions for ownjid.
	 */
	void closeSession() {
		synchronized (itemsseesion) {
			newsession = 0;
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 273;
			uiHandler.sendMessage(sendmsg);
			Iterator<HashMap<String, Object>> iterator = itemsseesion.iterator();
			while (iterator.hasNext()) {
				HashMap<String, Object> mapSession = iterator.next();
				RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
				if (chattype == RECORDTYPE.MULT) {
					String jid = (String) mapSession.get("jid");
					EmNetManager.getInstance().DestroyMultChat(jid);
				}
			}
			// Must come after the iteration above, because clearing first would leave no MULT rows
			// whose chats need destroying.
			itemsseesion.clear();
			isEditing = false;
			RelativeLayout rl = (RelativeLayout) this
					.findViewById(R.id.back_btnRL);
			rl.setVisibility(View.INVISIBLE);
			LinearLayout ll = (LinearLayout) this
					.findViewById(R.id.editsessionRL);
			ll.setVisibility(View.INVISIBLE);
			showEditButton();
			listItemsessionAdapter.notifyDataSetChanged();
			sessionDao.deleteAllSessionItems(ownjid);

		}
	}

	/**
	 * Deletes every row whose "ischoice" is 1, then clears the choice flag on the rows that remain
	 * and leaves edit mode. Each row must carry an Integer "ischoice", a Boolean "init" and a
	 * RECORDTYPE "chattype", or the unboxing casts throw.
	 */
	void deleteSelectedSession() {
		for (int i = 0; i < itemsseesion.size(); i++) {
			HashMap<String, Object> mapSessionhere = itemsseesion.get(i);
			int ischoice = (Integer) mapSessionhere.get("ischoice");
			if (ischoice == 1) {
				HashMap<String, Object> mapSession = mapSessionhere;
				RECORDTYPE chattype = (RECORDTYPE) mapSessionhere.get("chattype");
				boolean init = (Boolean) mapSession.get("init");
				// A row still marked "init" is counted in newsession, so deleting it lowers that
				// count and posts message 273 to the UI handler.
				if (init) {
					newsession--;
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 273;
					uiHandler.sendMessage(sendmsg);
				}
				mapSession.put("init", false);
				// Multi-user chats are torn down through the net manager, while only the other
				// record types are deleted from the session store below.
				if (chattype == RECORDTYPE.MULT) {
					String jid = (String) mapSessionhere.get("jid");
					EmNetManager.getInstance().DestroyMultChat(jid);
				}
				// Same shift as in keepItemsSession50: after remove(i), the i-- keeps the row that
				// moves into slot i from being skipped.
				itemsseesion.remove(i);
				i--;
				if (chattype != RECORDTYPE.MULT) {
					String jid = (String) mapSession.get("jid");
					sessionDao.deleteSessionItem(jid, ownjid);
				}
			}
		}
		// Puts every surviving row back to unselected (0) so the next edit pass starts clean.
		for (int i = 0; i < itemsseesion.size(); i++) {
			HashMap<String, Object> mapSessionhere = itemsseesion.get(i);
			mapSessionhere.remove("ischoice");
			mapSessionhere.put("ischoice", 0);
		}
		isEditing = false;
		RelativeLayout rl = (RelativeLayout) this
				.findViewById(R.id.back_btnRL);
		rl.setVisibility(View.INVISIBLE);
		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.editsessionRL);
		ll.setVisibility(View.INVISIBLE);

		showEditButton();
		listItemsessionAdapter.notifyDataSetChanged();
	}
	@Override
	public void onCheckedChanged( RadioGroup rg , int checkedId)
	{
		// Whitespace-only search text is cleared before the page switches, so a page never opens
		// with a blank filter.
		EditText editsearch = (EditText)findViewById(R.id.editsearch);
		final String content = editsearch.getText().toString();
		if(TextUtils.isEmpty(content.trim()))
			editsearch.setText("");
		editsearch.clearFocus();
		ImageButton add_contact = (ImageButton)findViewById(R.id.ib_add_contact);
		RadioButton rb = (RadioButton)findViewById(checkedId);
		final String tag = rb.getText().toString();
		// Pages are chosen by comparing the radio button's label with string resources, so
		// renaming a label string changes which branch runs.
		if((getString(R.string.org).equals(tag)) == true){
			ipage=PAGEMODE.DEPARTMENT;
			m_contactsearch.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.VISIBLE);
			// m_frame's children are addressed by position (1, 2, 3, 5), and the casts assume
			// those exact layout types at those indexes. Reordering the layout breaks these casts.
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.INVISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.INVISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			add_contact.setVisibility(View.INVISIBLE);
		}else if((getString(R.string.friend).equals(tag)) == true){
			ipage=PAGEMODE.FRIENDGROUP;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			m_contactsearch.setVisibility(View.GONE);
			
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.VISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.INVISIBLE);
			add_contact.setVisibility(View.INVISIBLE);
		}else if((getString(R.string.mobile).equals(tag)) == true){
			ipage=PAGEMODE.MOBILE;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			m_contactsearch.setVisibility(View.VISIBLE);
			ListView listView = (ListView)findViewById(R.id.listall);
			listView.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout = (LinearLayout)m_frame.getChildAt(1);
			linearlayout.setVisibility(View.INVISIBLE);
			LinearLayout linearlayout1 = (LinearLayout)m_frame.getChildAt(5);
			linearlayout1.setVisibility(View.INVISIBLE);
			FrameLayout framelayout = (FrameLayout)m_frame.getChildAt(2);
			framelayout.setVisibility(View.INVISIBLE);
			RelativeLayout relativelayout = (RelativeLayout)findViewById(R.id.contactsearch);
			relativelayout.setVisibility(View.VISIBLE);
			FrameLayout framelayout1 = (FrameLayout)m_frame.getChildAt(3);
			framelayout1.setVisibility(View.VISIBLE);
			add_contact.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// The call manager is shut down before the superclass teardown so call resources are
		// released while the activity is still valid.
		EmCallManager.getInstance(this).onDestory();
		super.onDestroy();
	}
	/**
	 * 通过手机号返回人员名称
	 * @param mobile
	 */
	public SearchPerson search(String mobile){

		//手机号查找通讯录
		SearchPerson person=null;
		// Numbers shorter than 8 characters skip both the roster and the phone-contacts lookup and
		// fall through to the unknown-contact result.
		if(mobile!=null&&mobile.length()>=8){
			if(isRosterRefreshEnd && mapRoster!=null&& mapRoster.keySet().size()>0 )
			{
	            Iterator<String> iter = mapRoster.keySet().iterator();
	            while(iter.hasNext())
	            {
	                String key = iter.next();
	                PersonInfo info = mapRoster.get(key);
	                if(info.getMobile()==null)continue;
	                // Prefix match: the roster number must start with the given number. For
	                // example, "13800001111" matches a query of "1380000111" but not "38000011".
	                // The first match in map iteration order wins, and that order is unspecified.
	                if(info.getMobile().indexOf(mobile)==0)
	                {
	                    person=new SearchPerson();
	                    person.setJid(key);
	                    person.setMobile(info.getMobile());
	                    String name = info.getName();
	                	// For non-personal accounts the unit is appended, as in "Name-Unit". An
	                	// empty unit falls back to the department string.
	                	if(!isPersonalAccount) {
	                        String corganame=info.getUnit();
	                        if(corganame==null||corganame.length()==0)
	                        	corganame = getString(R.string.department);
	                        name+="-"+corganame;
	                	}
	                    person.setName(name);
	                    break;
	                }
	            }
	        }
			if(person==null){
				person= TextSearchUtil.searchPersonFromMobileContact(this, mobile);
			}
		}
		// Never returns null. For a null mobile the result is an empty SearchPerson; otherwise it
		// is named "<mobile>-<unknown contact>".
		if(person==null){
			person=new SearchPerson();
			if(mobile!=null){
				person.setMobile(mobile);
				person.setName(mobile+"-"+getString(R.string.unkown_contact));
			}
		}
		return person;
	}
	/**
	 * 通过手机号返回人员远程查询名称
	 * @param mobile
	 */
	public SearchPerson searchForRemote(String mobile){
		//手机号查找通讯录

		SearchPerson person=null;
		// Unlike search, there is no null check here, so a null mobile throws.
		if(mobile.length()>=8){
			if(isRosterRefreshEnd && mapRoster!=null&& mapRoster.keySet().size()>0 )
			{
	            Iterator<String> iter = mapRoster.keySet().iterator();
	            while(iter.hasNext())
	            {
	                String key = iter.next();
	                PersonInfo info = mapRoster.get(key);
	                if(info.getMobile()==null)continue;
	                if(info.getMobile().indexOf(mobile)==0)
	                {
	                    person=new SearchPerson();
	                    person.setJid(key);
	                    person.setMobile(info.getMobile());
	                    person.setName(info.getName());
	                    break;
	                }
	            }
	        }
			if(person==null){
				String personname= TextSearchUtil.searchFromMobileContact(this, mobile);
				if(!TextUtils.isEmpty(personname)){
					person=new SearchPerson();
					// Only the text before the first '-' is kept. "Name-Unit" becomes "Name", and
					// a leading '-' leaves an empty name.
					if(personname.contains("-"))
						{
						personname=personname.substring(0,personname.indexOf('-'));//去掉横杠后的部分
						}
					person.setName(personname);
					person.setMobile(mobile);
				}
			}
		}
		// The fallback uses the bare number as the name, with no unknown-contact suffix.
		if(person==null){
			person=new SearchPerson();
				person.setMobile(mobile);
				person.setName(mobile);
		}
		return person;
	}
	private void initMore()
	{
		
		balance = (ViewGroup)findViewById(R.id.balance);
		recharge = (ViewGroup)findViewById(R.id.recharge);
		yuntongxunhaoma = (ViewGroup)findViewById(R.id.yuntongxunhaoma);
		guojihaoma = (ViewGroup)findViewById(R.id.guojihaoma);
		duanxinhaoma = (ViewGroup)findViewById(R.id.duanxinhaoma);
		userstate = (ViewGroup)findViewById(R.id.userstate);
		accountManage = (ViewGroup)findViewById(R.id.accountmanage);
		automatchcontacts = (ViewGroup)findViewById(R.id.automatchcontacts);
		callforward = (ViewGroup)findViewById(R.id.call_forward);
		balance.setOnClickListener(mOnClickListener);
		recharge.setOnClickListener(mOnClickListener);
		yuntongxunhaoma.setOnClickListener(mOnClickListener);
		guojihaoma.setOnClickListener(mOnClickListener);
		duanxinhaoma.setOnClickListener(mOnClickListener);
		accountManage.setOnClickListener(mOnClickListener);
		automatchcontacts.setOnClickListener(mOnClickListener);
		callforward.setOnClickListener(mOnClickListener);
		// Shows the saved auto-match setting as open or not open.
		boolean ifAutomatchcontacts = IndividualSetting.getInstance(getApplicationContext()).getMatchContacts();
		if (ifAutomatchcontacts) {
			((TextView) automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.is_open));
		}
		else {
			((TextView) automatchcontacts.findViewById(R.id.ifstart)).setText(getResources().getString(R.string.no_open));
		}
		// Non-personal accounts hide the billing and account entries; user state and call
		// forwarding stay visible.
		if (!isPersonalAccount) {
			balance.setVisibility(View.GONE);
			recharge.setVisibility(View.GONE);
			yuntongxunhaoma.setVisibility(View.GONE);
			guojihaoma.setVisibility(View.GONE);
			duanxinhaoma.setVisibility(View.GONE);
			accountManage.setVisibility(View.GONE);
			automatchcontacts.setVisibility(View.GONE);
		}
	}

	private void queryBalance() {
		// No balance query is made while offline, so the displayed value is left unchanged.
		if(state!=IndividualSetting.IndividualState.OFFLINE){
			EmNetManager.getInstance().queryBalance(new GetCall95040BalanceIQ.GetCall95040BalanceUIListener(){
                public void onGetCall95040BalanceUIListener(String sortName,final String BLANCE,String MSG){
                	//返回余额
                	if (!TextUtils.isEmpty(BLANCE)) {
                		// The listener may run off the UI thread, so text updates are posted
                		// through uiHandler, which must already be set. An empty balance is shown
                		// as "0.00".
                		uiHandler.post(new Runnable() {
							public void run() {
								((TextView) balance.findViewById(R.id.balance_number)).setText(BLANCE);
							}
						});
					}
					else {
						uiHandler.post(new Runnable() {
							public void run() {
								((TextView) balance.findViewById(R.id.balance_number)).setText("0.00");
							}
						});
					}
                }
			});
		}
	}

	private void matchContacts() {
		// The consent dialog is shown only once, to personal, online accounts, until a choice has
		// been stored.
		if (isPersonalAccount && state!=IndividualSetting.IndividualState.OFFLINE){
			boolean pre = IndividualSetting.getInstance(getApplicationContext()).hasSetMatchContacts();
			if (!pre) {
				SimpleDialogFragment.SimpleDialogBuilder builder =
						(SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
								.setTitle(R.string.auto_match_contacts)
								.setMessage(R.string.auto_match_contacts_detail)
								.setPositiveButtonText(R.string.dialog_agree)
								.setNegativeButtonText(R.string.dialog_refuse)
								.setRequestCode(3);
				// The dialog cannot be cancelled, so the user must agree or refuse.
				builder.setCancelable(false).show();
			}
		}
	}

	private void refreshContacts() {
		// Refresh state is read from EmNetManager, not the static state field used by queryBalance
		// and matchContacts.
		if (EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE) {
			isRefreshContacts = true;
			// The friend list is emptied before reloading so the loading screen rebuilds it from
			// scratch.
			if(EmMainActivity.friendJidList!=null && EmMainActivity.friendJidList.size()>0)
				EmMainActivity.friendJidList.clear();
			IndividualSetting.getInstance(EmNetManager.context).setRosterRefresh(true,EmNetManager.getInstance().getUserJid());
			Bundle bundle = new Bundle();
			// type 1 and request code 11 tell EmLoginLoadingActivity, and the later result
			// handling, that this is a roster refresh.
			bundle.putInt("type",1);
			bundle.putBoolean("personal",isPersonalAccount);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			mIntent.setClass(this,EmLoginLoadingActivity.class);
			startActivityForResult(mIntent, 11);
		}else{
			// When offline, the flag is set before the relogin prompt appears.
			EmApplication.showusable=true;
			promptToReLogin(this);
		}
	}
	private void showWarnDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.call_forward_prompt_detail));
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Tapping outside the dialog dismisses it just as the confirm button does.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * 根据是否绑定邮箱切换邮箱页显示
	 */
	private void showEmail(){
		//是否绑定邮箱
		if(isPersonalAccount){
			// The email binding is looked up for the current jid. Without an address the "no mail"
			// view shows on a light grey background.
			String acct_email= IndividualSetting.getInstance().getAcctEmail(EmNetManager.jid);
			if(TextUtils.isEmpty(acct_email)){
				m_tabMail.setBackgroundColor(0xfff0f0f0);
				findViewById(R.id.no_mail).setVisibility(View.VISIBLE);
				findViewById(R.id.fl_email).setVisibility(View.GONE);
			}else
			{
				// With an address bound, the email frame shows on white and the "no mail" view is
				// removed from the layout.
				m_tabMail.setBackgroundColor(Color.WHITE);
				findViewById(R.id.no_mail).setVisibility(View.GONE);
				findViewById(R.id.fl_email).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 初始化对应UI接口
	 */
	private void initHandle() {
		// Every list and header update in this screen is posted to this handler, which runs on the
		// main thread, so the shared static lists it walks are only changed here or under their
		// own locks.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				IndividualSetting setting = IndividualSetting.getInstance();
				switch (msg.what) {
				// 个人信息
				case 258:
					ImageButton ib = (ImageButton) findViewById(R.id.myeditphoto);
					String avatar = setting.getAvatar(ownjid);
					if (!TextUtils.isEmpty(avatar)) {
						// The stored avatar is Base64 text; it is decoded to bytes and given
						// rounded corners before being used as the button background.
						byte[] imgBytes = Base64.decode(avatar);
						Bitmap bitmap = ImageUtils
								.effectRoundedCorner(BitmapFactory
										.decodeByteArray(imgBytes, 0,
												imgBytes.length));
						ib.setBackgroundDrawable(new BitmapDrawable(bitmap));
						// When a stored avatar exists the handler leaves here, so the photo frame
						// background below is cleared only on the cached-card path.
						break;
					} else {
						// The fallback placeholder differs by online state, so an offline user
						// sees the offline placeholder until a card image is cached.
						if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
							ImageUtils.loadVCardCacheToBackground(ownjid, ib,
									R.drawable.photo_main);
						} else {
							ImageUtils.loadVCardCacheToBackground(ownjid, ib,
									R.drawable.contact_list_item_offline);
						}
					}

					RelativeLayout myeditphoto_bgRL = (RelativeLayout) findViewById(R.id.myeditphoto_bg);
					if (myeditphoto_bgRL != null) {
						myeditphoto_bgRL.setBackgroundDrawable(null);
					}

					break;
				// ui返回根目录
				case 259:
					EmMainActivity.setCurrentUnionNode(null);
					break;
				// ui刷新组织结构
				case 260:
					setGroupInfo();
					break;
				// ui刷新部门列表
				case 261:
					refreshDepartmentList();
					break;
				// ui刷新会话列表
				case 262:
					isSessionRL = true;
					// 更新会话列表状态
					sessionJidList = sessionDao.getSessionJidList();
					// The polling service is started only when there is at least one session jid;
					// an empty list leaves the service alone.
					if (sessionJidList.size() > 0) {
						RosterStatePollingService.jidList = sessionJidList;
						Intent rosterStateIntent = new Intent(EmMainActivity.this,
								RosterStatePollingService.class);
						startService(rosterStateIntent);
					}
					setCurrentNode(currentnode);
					break;
				// ui刷新通讯录组织结构
				case 263:
					refreshGroupInfo();
					break;
				// ui刷新联系人列表
				case 264:
					refreshFriendInfo();
					break;
				// ui刷新会话列表
				case 265:
					Bundle bundle = msg.getData();
					refreshsessionlist(bundle);
					break;
				// uihandler刷新最近联系人
				case 275:
					refreshLatestList();
					break;
				// 刷新邮件个数标记
				case 276:
					TextView tvMail = (TextView) findViewById(R.id.mailtextnum);
					IndividualSetting.getInstance().setMailnum(mailnum);
					if (tvMail != null) {
						if (mailnum == 0) {
							tvMail.setVisibility(View.INVISIBLE);
						} else if (mailnum < 10) {
							tvMail.setText(String.valueOf(mailnum));
						} else if (mailnum < 100) {
							tvMail.setText(String.valueOf(mailnum));
						} else {
							tvMail.setText("99+");
						}
					}
					break;
				// 刷新邮件页面
				case 277:

					showEmail();
					if (mailUrl != null) {
						WebView wv = (WebView) findViewById(R.id.emmail);
						// This client is replaced by the one set a few lines below, because a
						// WebView holds only one WebViewClient; only the page-finished cookie sync
						// stays in effect.
						wv.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView v,
									String url) {
								svMail.scrollTo(0, 0);
								v.loadUrl(url);
								return true;
							}
						});

						wv.setDownloadListener(new DownloadListener() {

							@Override
							public void onDownloadStart(String url,
									String userAgent, String contentDisposition,
									String mimetype, long contentLength) {
								 // A download is offered only when no attachment is already being
								 // downloaded or opened, so a second tap during a transfer is
								 // ignored.
								 if(DownloadService2.URL_str == null&&!DownloadService2.openAttach ){
									 showDialog(7);
									 // The url is stored after the dialog is requested, and the
									 // dialog's confirm action reads it from this field.
									 downLoadAttachUrl = url;
								 }
																
							}
						});
						wv.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								CookieSyncManager cookieSyncManager = CookieSyncManager
										.createInstance(EmMainActivity.this);
								CookieManager cookieManager = CookieManager
										.getInstance();
								// Cookies are accepted and synced both here and before the first
								// load, so the mail session survives page changes inside the
								// WebView.
								cookieManager.setAcceptCookie(true);
								cookieSyncManager.sync();
							}
						});
						WebSettings webSettings = wv.getSettings();
						// 设置WebView属性,能够执行Javascript脚本
						webSettings.setJavaScriptEnabled(true);
						CookieSyncManager cookieSyncManager = CookieSyncManager
								.createInstance(EmMainActivity.this);
						CookieManager cookieManager = CookieManager
								.getInstance();
						cookieManager.setAcceptCookie(true);
						cookieSyncManager.sync();
						svMail.scrollTo(0, 0);
						// 加载需要显示的网页
						wv.loadUrl(mailUrl);
					}
					break;
				// 重新加载邮件页面
				case 289:
					showEmail();
					if (mailUrl != null) {
						WebView wvReload = (WebView) findViewById(R.id.emmail);
						svMail.scrollTo(0, 0);
						wvReload.reload();
						// The tab mode is set to mail only when a mail link exists; with no link
						// the current tab mode is left unchanged.
						iTabMode = TABMODE.MAIL;
					}
					break;
				// 加载邮件链接
				case 307:
					showEmail();
					WebView wvMail = (WebView) findViewById(R.id.emmail);
					svMail.scrollTo(0, 0);
					wvMail.loadUrl(mailUrl);
					break;
				// 设置个性签名
				case 278:
					TextView mysign = (TextView) findViewById(R.id.mysign);
					PersonInfo myself = getPerson(ownjid);
					// The signature is looked up in order: the roster entry first, then the stored
					// setting; if both are empty the edit prompt text is shown instead.
					if (myself != null && TextUtils.isEmpty(sign)) {
						sign = myself.getSign();
					}
					if (TextUtils.isEmpty(sign)) {
						sign = IndividualSetting.getInstance().getSign(ownjid);
					}
					if (sign != null && sign.length() > 0) {
						IndividualSetting.getInstance().setSign(sign);
						mysign.setTextColor(Color.GRAY);
						mysign.setText(sign);
					} else {
						mysign.setTextColor(Color.GRAY);
						mysign.setText(instance.getString(R.string.editsign));
					}
					// 绘制单行或多行，给滚动事件使用
					mysign.setMovementMethod(ScrollingMovementMethod
							.getInstance());
					break;
				case 279:
					// 设置自定义的layout
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast, null);

					TextView tv = (TextView) layout.findViewById(R.id.textview);
					TextView tv1 = (TextView) findViewById(R.id.ifonline);
					// The toast text and the status label are set together; busy still shows the
					// online label in the status line.
					switch (state) {
					case ONLINE:
						tv.setText(R.string.toonline);
						tv1.setText(R.string.online);
						break;
					case HIDE:
						tv.setText(R.string.tohide);
						tv1.setText(R.string.hide);
						break;
					case BUSY:
						tv.setText(R.string.tobusy);
						tv1.setText(R.string.online);
						break;
					case OFFLINE:
						tv.setText(R.string.tooffline);
						tv1.setText(R.string.offline);
						break;
					default:
						break;
					}
					
					Toast toast = new Toast(instance);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(layout);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;

				// 设置头像
				case 280:
					// The list is locked while cards are copied into it, so other threads holding
					// the same lock do not change it during the loop.
					synchronized (items) {
						for (HashMap<String, Object> mapOne : items) {
							String jidone = (String) mapOne.get("personjid");
							if (jidone != null) {
								PersonInfo pinfo = getPerson(jidone);
								if (pinfo != null) {
									if (pinfo.getVCard() == null) {
										mapOne.put(
												"departmentphotoImage",
												null);
									} else {
										mapOne.put(
												"departmentphotoImage",
												pinfo
														.getVCard().imagebytes);
										// The card description is also written back as the
										// person's signature, so the list and the roster entry
										// show the same text.
										mapOne.put(
												"deparmentnum",
												pinfo.getVCard().desc);
										pinfo.setSign(pinfo.getVCard().desc);
									}
								}
							}
						}
						listItemallAdapter.notifyDataSetChanged();
					}
					break;
				// 搜索
				case 288:
					refreshSearchList();
					break;
				// 设置头像
				case 305:
					synchronized (personInfoMap) {
						for (HashMap<String, Object> personMap : personInfoMap) {
							if (personMap.get("friendJid") != null) {
								String jid = (String) personMap
										.get("friendJid");
								// The roster map is expected to hold every jid shown in the friend
								// list; a jid missing from the map gives a null entry here.
								PersonInfo pinfo = mapRoster.get(jid);
								if (pinfo.getVCard() == null) {
									personMap.put(
											"friendPhotoImage",
											null);
								} else {
									personMap.put(
											"friendPhotoImage",
											pinfo.getVCard().imagebytes);
								}
							}
						}
						emFriendAdapter.notifyDataSetChanged();
					}
					break;
				// 设置会话列表头像
				case 304:
					LogTool.out(TAG, "REFRESHSESSIONIMG");
					synchronized (itemsseesion) {
						for (HashMap<String, Object> mapone : itemsseesion) {
							RECORDTYPE chattype = (RECORDTYPE) mapone
									.get("chattype");
							String jid = (String) mapone.get("jid");
							// Only person sessions carry a card image; group and multi-user
							// sessions are skipped.
							if (chattype.ordinal() == RECORDTYPE.PERSON
									.ordinal()) {
								PersonInfo pinfo = getPerson(jid);
								if (pinfo != null) {
									if (pinfo.getVCard() == null) {
										mapone.put("image",
												null);
									} else {
										mapone
												.put("image",
														pinfo
																.getVCard().imagebytes);
									}
									// The loop stops after the first person session with a known
									// roster entry, so one message updates at most one session
									// image.
									break;
								}
							}
						}
                        listItemsessionAdapter.notifyDataSetChanged();
					}

					break;
				// 增加最近联系人
				case 306:
					bundle = msg.getData();
					uiAddLatestRecord(bundle
							.getInt("type"), bundle
							.getString("id"));
					Boolean save = bundle
							.getBoolean("save");
					// The boolean is boxed, so the null check guards the auto-unboxing; it is
					// saved only when the sender asked for it.
					if(save != null && save)
						saveLatestContact();
					break;
				// 增加会话记录
				case 296:
					bundle = msg.getData();
					// A missing content type defaults to 0.
					int contentType = bundle.getInt("contentType", 0);
					AddMessageToSession(bundle.getString("jid"), bundle
							.getString("content"), bundle
							.getInt("type"), contentType);
					break;
				case 290:
					// Switching to the mail tab marks all mail as read: the count is set to 0 and
					// message 276 is sent to hide the badge.
					ChangeTabMode(iTabMode);
					// 显示邮箱标签，更换标签栏按钮图片
					ImageButton ib1 = (ImageButton) findViewById(R.id.menumail);
					ib1.setBackgroundResource(R.drawable.menumail_down);
					ImageButton ib2 = (ImageButton) findViewById(R.id.menusession);
					ib2.setBackgroundResource(R.drawable.menusession_up);
					ImageButton ib3 = (ImageButton) findViewById(R.id.menucontact);
					ib3.setBackgroundResource(R.drawable.menucontact_up);
					ImageButton ib4 = (ImageButton) findViewById(R.id.menumore);
					ib4.setBackgroundResource(R.drawable.menumore_up);

					m_tabcontact.setVisibility(View.GONE);
					m_tabSession.setVisibility(View.INVISIBLE);
					m_tabMail.setVisibility(View.VISIBLE);
					m_tabMore.setVisibility(View.INVISIBLE);
					m_tabCall.setVisibility(View.INVISIBLE);
					mailnum = 0;// 未读邮件设置为0
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 276;
					uiHandler.sendMessage(sendmsg);
					WebView wvEmail = (WebView) findViewById(R.id.emmail);
					wvEmail.requestFocus();
					break;
				case 311:
					listItemsessionAdapter
							.notifyDataSetChanged();
					break;
				case 297:
					bundle = msg.getData();
					uimemberStatus(bundle.getString("room"), bundle.getString("member"), bundle.getBoolean("state"), bundle.getString("role"));
					break;
				case 295:
					bundle = msg.getData();
					deletesession(bundle.getString("deljid"));
					break;
				case 294:
					bundle = msg.getData();
					restoresession(bundle.getString("jid"), bundle.getInt("chattype"));
					break;
				case 352:
					LinearLayout llBottomMenu = (LinearLayout) findViewById(R.id.menubk);
					IndividualSetting isetting = IndividualSetting
							.getInstance();
					// The first-use tip is shown once; the setting is marked right after, so later
					// calls do nothing.
					if (!isetting.isCallFirstTip()) {
						EmToastUtil.show(EmMainActivity.this, 
								"    " + getResources().getString(R.string.call_first_tip),
								0, llBottomMenu.getHeight());
						isetting.setCallFirstTip();
					}
					break;
				case 353:
					LinearLayout llBottomMenu1 = (LinearLayout) findViewById(R.id.menubk);
					// The tip is moved one fifth of the bottom bar's width to the right, matching
					// one of five tab buttons; with a 500 pixel bar it starts 100 pixels in.
					int xOffset = llBottomMenu1.getWidth() / 5;
					isetting = IndividualSetting.getInstance();
					if (!isetting.isMailFirstTip()) {
						EmToastUtil.show(EmMainActivity.this,
								"         " + getResources().getString(R.string.mail_first_tip),
								xOffset, llBottomMenu1.getHeight());
						isetting.setMailFirstTip();
					}
					break;
				case 4882:
					if (isAppOnForeground() && !isLoginAction) {
						NotificationManager barManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						Notification barMsg = new Notification(
								R.drawable.incomingmsg, getResources()
										.getString(R.string.netconnected),
								System.currentTimeMillis());
						// The notification is posted and then cancelled straight away, so only its
						// one-time alert plays and no entry stays in the bar.
						barMsg.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
						Intent intent = new Intent(EmMainActivity.this,
								EmMainActivity.class);

						PendingIntent pi = PendingIntent.getActivity(
								EmMainActivity.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
						barMsg.setLatestEventInfo(EmMainActivity.this, null,
								null, pi);
						barManager.notify(0, barMsg);

						barManager.cancel(0);
					}

					// Reconnect clears the login flag, so the next connect notice is shown only
					// after a login has finished.
					if (isLoginAction) {
						isLoginAction = false;
					}

					session_listview_header_container
							.setVisibility(View.GONE);

					// 移除错误提示的HeaderView
					synchronized (session_lit_view_header_view) {
						ListView lvsession = (ListView) instance
								.findViewById(R.id.listsession);
						if (lvsession.getHeaderViewsCount() != 0) {
							lvsession
									.removeHeaderView(session_lit_view_header_view);
						}
					}
					ProgressBar pbSessionLoading = (ProgressBar) instance
							.findViewById(R.id.session_loading_progressbar);
					pbSessionLoading.setVisibility(View.GONE);
					TextView tvLoading = (TextView) instance
							.findViewById(R.id.idsession);
					tvLoading.setText(R.string.main_session);
					tvLoading.setVisibility(View.VISIBLE);

					break;
				case 321:
					EMGroup emgroup = groupDao.getGroupInfo();

					GetGroupListInfo(emgroup);
					break;
				
				/* 退出登陆 */
				case 4880:
					logoffDialog = AlertUtils.getLoadingDialog(EmMainActivity.this, R.string.action_loginoff);
					logoffDialog.show();
					// When the logoff flag is set the dialog is closed at once and logoff is not
					// run again; otherwise logoff runs while the dialog stays up.
					if (isLogoffAction) {
						if (logoffDialog != null && logoffDialog.isShowing()) {
							logoffDialog.dismiss();
						}
					} else {
						logoff();
					}
					break;
				/* 搜索框获取焦点 */
				case 4881:
					EditText et = (EditText) findViewById(R.id.editsearch);
					et.requestFocus();
					break;
				/* 隐藏搜索栏 */
				case 4887:
					LinearLayout layoutsearch = (LinearLayout) findViewById(R.id.layoutsearch);
					layoutsearch.setVisibility(View.INVISIBLE);
					RelativeLayout rltop = (RelativeLayout) findViewById(R.id.topsearch);
					rltop.setVisibility(View.INVISIBLE);
					break;
				/* 侧滑栏搜索 */
				case 281:
					EditText et1 = (EditText) findViewById(R.id.editsearch);
					ImageButton ib5 = (ImageButton) findViewById(R.id.deletesearch);
					String text = et1.getText().toString().trim().toLowerCase();
					// A non-empty search hides the tabs and bottom menu and shows results;
					// clearing it restores them.
					if (text != null && text.length() != 0) {
						ib5.setVisibility(View.VISIBLE);
						LinearLayout rl = (LinearLayout) findViewById(R.id.menubk);
						rl.setVisibility(View.INVISIBLE);
						RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.tabcontact);
						rlbk.setVisibility(View.INVISIBLE);
						RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.contactsearch);
						rlbk1.setVisibility(View.VISIBLE);
						LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
						ll.setVisibility(View.VISIBLE);

						beginSearch(text.trim());

					} else {
						// The original hint is kept in the tag on the first empty pass, so later
						// passes can restore it after it has been changed.
						if (et1.getTag() == null) {
							String hint = et1.getHint().toString();
							et1.setTag(hint);
						}
						et1.setHint(et1.getTag().toString());

						LinearLayout rl = (LinearLayout) findViewById(R.id.menubk);
						rl.setVisibility(View.VISIBLE);
						RelativeLayout rlbk = (RelativeLayout) findViewById(R.id.tabcontact);
						rlbk.setVisibility(View.VISIBLE);
						RelativeLayout rlbk1 = (RelativeLayout) findViewById(R.id.contactsearch);
						rlbk1.setVisibility(View.VISIBLE);
						LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
						ll.setVisibility(View.INVISIBLE);
					}
					break;
				/* 转圈 */
				case 292:
					ImageView iv = (ImageView) findViewById(R.id.loginicon);
					switch (index) {
					case 1:
						iv.setImageResource(R.drawable.loading1);
						break;
					case 2:
						iv.setImageResource(R.drawable.loading2);
						break;
					case 3:
						iv.setImageResource(R.drawable.loading3);
						break;
					case 4:
						iv.setImageResource(R.drawable.loading4);
						break;
					case 5:
						iv.setImageResource(R.drawable.loading5);
						break;
					case 6:
						iv.setImageResource(R.drawable.loading6);
						break;
					case 7:
						iv.setImageResource(R.drawable.loading7);
						break;
					case 8:
						iv.setImageResource(R.drawable.loading8);
						break;
					default:
						break;
					}
					// The loading frame index cycles 1 to 8: after 8, (8+1)%8 gives 1, and after
					// 7, (7+1)%8 gives 0, which is set to 8.
					index = (index + 1) % 8;
					if (index == 0) {
						index = 8;
					}
					break;
				case 291:
				case 4883:
					TextView tvstate = (TextView) findViewById(R.id.ifonline);
					if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.ONLINE) {
						tvstate.setText(R.string.online);
					} else if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.HIDE) {
						tvstate.setText(getResources().getString(R.string.hide));
					} else {
						tvstate.setText(R.string.offline);
					}
					break;
				case 273:
					TextView tvsession = (TextView) findViewById(R.id.sessiontextnum);
					if (newsession == 0) {
						tvsession.setVisibility(
								View.INVISIBLE);
					} else if (newsession > 0) {
						tvsession.setVisibility(
								View.VISIBLE);
						// Counts under 100 are shown as numbers; 100 or more are shown as 99+.
						if (newsession < 10) {
							tvsession
									.setText(String.valueOf(newsession));
						} else if (newsession < 100) {
							tvsession
									.setText(String.valueOf(newsession));
						} else {
							tvsession
									.setText("99+");
						}
					}
					ProgressBar pbSessionLoading1 = (ProgressBar) instance
							.findViewById(R.id.session_loading_progressbar);
					if(pbSessionLoading1.getVisibility() == View.VISIBLE) {
						pbSessionLoading1.setVisibility(View.GONE);
					}
					
					// 刷新显示未读消息数目
					TextView sessionTextView = (TextView) findViewById(R.id.idsession);
					if (newsession == 0) {
						sessionTextView.setText(getString(
								R.string.main_session).toString());
					} else {
						sessionTextView.setText(getString(
								R.string.main_session).toString()
								+ "(" + newsession + ")");
					}
					break;
				case 4889:
					android.os.Message stateMsg = new android.os.Message();
					stateMsg.what = 4883;
					if (instance != null) {
						uiHandler.sendMessage(stateMsg);
					}

					if (isLoginAction) {
						isLoginAction = false;
					}
					ListView lv1 = (ListView) findViewById(R.id.listsession);
					session_listview_header_container
							.setVisibility(View.VISIBLE);
					TextView tv4 = (TextView) session_lit_view_header_view
							.findViewById(R.id.session_message_info_textview);
					tv4.setText(R.string.login_conflict);

					// 提示用户名冲突
					synchronized (session_lit_view_header_view) {
						// The adapter is removed before the header is added and set again after,
						// because a ListView takes headers added before its adapter is set.
						if (lv1.getHeaderViewsCount() == 0) {
							lv1.setAdapter(null);
							lv1.addHeaderView(session_lit_view_header_view);
							lv1.setAdapter(listItemsessionAdapter);
							listItemsessionAdapter.notifyDataSetChanged();
						}
					}

					// 设置最近联系人图标刷新为无法连接到对应的Textview
					TextView sessionTextView3 = (TextView) instance
							.findViewById(R.id.idsession);
					sessionTextView3.setText(R.string.session_not_connected);
					sessionTextView3.invalidate();
					ProgressBar pbSessionLoading3 = (ProgressBar) instance
							.findViewById(R.id.session_loading_progressbar);
					pbSessionLoading3.setVisibility(View.GONE);
					pbSessionLoading3.invalidate();
					break;
				case 4885:
					session_listview_header_container
							.setVisibility(View.GONE);

					// 移除错误提示的HeaderView
					synchronized (session_lit_view_header_view) {
						ListView lv3 = (ListView) instance.findViewById(R.id.listsession);
						if (lv3.getHeaderViewsCount() != 0) {
							lv3.removeHeaderView(session_lit_view_header_view);
						}
					}

					// 显示会话正在加载
					ProgressBar pbSessionLoading2 = (ProgressBar) instance
							.findViewById(R.id.session_loading_progressbar);
					pbSessionLoading2.setVisibility(View.VISIBLE);

					TextView sessionTextView2 = (TextView) instance
							.findViewById(R.id.idsession);
					sessionTextView2.setText(R.string.session_loading);
					sessionTextView2.setVisibility(View.VISIBLE);
					break;
				case 4888:
					showSessionCloseDialog();
					break;
				case 309:
					// 设置最近联系人图标刷新为已为最新状态
					TextView sessionTextView4 = (TextView) findViewById(R.id.idsession);
					
					// After a refresh the session title shows not connected when the stored state
					// is offline, otherwise the normal title.
					if(EmMainActivity.state == IndividualSetting.IndividualState.OFFLINE){
						sessionTextView4.setText(getString(R.string.session_not_connected));
					}else{
						sessionTextView4.setText(getString(R.string.main_session)
								.toString());	
					}
					
					// 用于记录最近联系人最后一次刷新时间
					IndividualSetting.getInstance(EmNetManager.context)
							.setSessionUseTime();
					ProgressBar pbSessionLoading4 = (ProgressBar) findViewById(R.id.session_loading_progressbar);
					if (pbSessionLoading4 != null) {
						pbSessionLoading4.setVisibility(View.GONE);
					}
					listItemsessionAdapter.notifyDataSetChanged();
					showEditButton();
					break;
				// 显示会话正在加载
				case 308:
					TextView sessionTextView5 = (TextView) findViewById(R.id.idsession);
					sessionTextView5.setText(getString(R.string.session_loading));
					sessionTextView5.invalidate();
					ProgressBar pbSessionLoading6 = (ProgressBar) findViewById(R.id.session_loading_progressbar);
					if (pbSessionLoading6 != null) {
						pbSessionLoading6.setVisibility(View.VISIBLE);
					}
					break;
				case 274:
					bundle = msg.getData();
					String groupname = bundle.getString("groupname");
					synchronized (itemslatest) {
						int i = 0;
						// The index is counted by hand; the loop leaves right after removing, so
						// the list is not changed while still being iterated.
						for (HashMap<String, Object> mapItem : itemslatest) {
							int type = (Integer) mapItem.get("type");
							// Only group entries carry a gid; contact entries are skipped.
							if (type != ITEMTYPE.CONTACT.ordinal()) {
								String gid = (String) mapItem.get("gid");
								if (gid.equals(groupname)) {
									itemslatest.remove(i);
									break;
								}
							}
							i++;
						}
                        listItemlatestAdapter.notifyDataSetChanged();
					}
					break;
				case 4884:
					android.os.Message message = new android.os.Message();
					message.what = 4883;
					if (instance != null) {
						uiHandler.sendMessage(message);
					}
					
					if (isLoginAction) {
						isLoginAction = false;
					}
					ListView lvsession = (ListView) findViewById(R.id.listsession);
					session_listview_header_container
							.setVisibility(View.VISIBLE);
					TextView tv5 = (TextView) session_lit_view_header_view
							.findViewById(R.id.session_message_info_textview);
					tv5.setText(R.string.connectfailwithoutprompt);
					synchronized (session_lit_view_header_view) {
						if (lvsession.getHeaderViewsCount() == 0) {
							lvsession.setAdapter(null);
							lvsession.addHeaderView(session_lit_view_header_view);
							lvsession.setAdapter(listItemsessionAdapter);
							listItemsessionAdapter.notifyDataSetChanged();
						}
					}
					TextView tvLoading1 = (TextView) instance
							.findViewById(R.id.idsession);
					tvLoading1.setText(R.string.session_not_connected);
					tvLoading1.invalidate();
					ProgressBar pbSessionLoading5 = (ProgressBar) instance
							.findViewById(R.id.session_loading_progressbar);
					pbSessionLoading5.setVisibility(View.GONE);
					pbSessionLoading5.invalidate();
					break;
				case 4886:
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
						if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
							// The roster is loaded again only when online and no friends are known
							// yet; offline the user is asked to log in again.
							if (friendJidList != null && friendJidList.size() < 1) {
								IndividualSetting.getInstance(
										EmNetManager.context).setRosterRefresh(true,
												EmNetManager.getInstance().getUserJid());
								ThreadPoolManager.getInstance().addTask(
										new HandleRosterThread());
							}
						} else {
							EmApplication.showusable = true;
							promptToReLogin(EmMainActivity.this);
						}
					}
					break;
				// 刷新节点列表
				case 272:
					synchronized (items) {
						refreshNodeList();
					}
					break;
				// 设置手机通讯录列表
				case 312:
					// A new adapter is built each time so the list and the side bar index follow
					// the current phone contact list.
					listItemPhoneAdapter = new EmPhoneContactAdapter(EmMainActivity.this,
							itemcontact);
					lvMobile.setAdapter(listItemPhoneAdapter);
					sbMobile.setListView(lvMobile);
					break;
				// 刷新好友列表
				case 320:
					setCurrentFriends(friendJidList);
					break;
				default:
					break;
				}
			}
			
		};
	}

	protected void updateOwnVCard() {
		// a jid that starts with a letter is replaced by the user jid
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(EmNetManager.jid)) {
			Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid
					.charAt(0)));
			if (matcher.matches()) {
				EmNetManager.jid = EmNetManager.getInstance().getUserJid();
			}
		}

		ownjid = EmNetManager.jid;
		PersonInfo pInfo = getPerson(EmNetManager.jid);

		// The head image message is sent in both branches. The online status message is sent only
		// when the person is known.
		if (pInfo == null)
		{
			android.os.Message message = new android.os.Message();
			message.what = Constant.EmMainActivityConstant.PHOTODATE;
			uiHandler.sendMessage(message);
		}
		else 
		{
			VCard card = pInfo.getSmackVCard();
			if (card == null || !pInfo.isHeadImageUpdated()) 
			{
				// A vCard refresh is requested only while the user is not OFFLINE. The head image
				// message still goes out with whatever image is cached.
				if(EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE)
				updatePersonVCard(ownjid);
			}
			android.os.Message message = new android.os.Message();
			message.what = Constant.EmMainActivityConstant.PHOTODATE;
			uiHandler.sendMessage(message);
			
			android.os.Message mMessage = new android.os.Message();
			mMessage.what = Constant.EmMainActivityConstant.CHANGESTATE;
			uiHandler.sendMessage(mMessage);
		}
	}

	protected void updateMobileContacts() {
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// Runs on the pool thread. The list is sorted before the UI is told, and an empty
				// or null result sends no message, so the previous list stays shown.
				itemcontact = MobileContactUtil
						.getPhoneContractNames(EmMainActivity.this);
				if (itemcontact != null && itemcontact.size() > 0) {
					Collections.sort(itemcontact, new PinyinComparator1());
					android.os.Message message = new android.os.Message();
					message.what = Constant.EmMainActivityConstant.MOBILECONTACTLOAD;
					uiHandler.sendMessage(message);
				}
			}
		});
	}

	private void fitScreen() {
		int width = DensityUtil.getScreen(EmMainActivity.this)[0];
		// Integer math with the multiply done first. For example, a width of 1080 gives 1080 * 5 /
		// 7 = 771.
		call_log_item_width = width * 5 / 7;
	}

	/**
	 * Adds the service entry to the roster map and the database only once. Later calls just reset
	 * its display name and clear its pinyin keys, so the entry has no pinyin to sort by.
	 */
	public static void setServicePerson() {
		Context context = EmApplication.mContext;
		PersonInfo pInfo = getPerson(serviceJid);
		String serviceName = context.getString(R.string.personal_service_name);
		if (pInfo == null) {
			pInfo = new PersonInfo(serviceJid, serviceName, "",
					PersonInfo.STATETYPE.ONLINE);
			pInfo.setPinYin("");
			pInfo.setHeaderPinYin("");
			mapRoster.put(serviceJid, pInfo);
			// insert it into database
			EmDBOperator.getInstance().addRosterItem(serviceJid, serviceName,
					"", "", "", "");
		} else {
			pInfo.setName(serviceName);
			pInfo.setPinYin("");
			pInfo.setHeaderPinYin("");
			mapRoster.put(serviceJid, pInfo);
		}
	}

	class InitThread implements Runnable {
		public InitThread() {
		}

		@Override
		public void run() {
			// With a network available, this arms the keepalive, starts the single message thread,
			// and announces presence. Otherwise it starts a login only when a connection is up,
			// the user is OFFLINE and no login is running.
			if (NetUtils.enableNetwork(EmApplication.mContext)) {

				if (alarmpi == null) {
					Intent intent = new Intent("keepalive", null,
							EmMainActivity.this, EmPingManager.class);
					alarmpi = PendingIntent.getBroadcast(EmMainActivity.this, 0,
							intent, PendingIntent.FLAG_IMMUTABLE);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							20000, 110000, alarmpi);

				}

				// At most one message thread is created per activity, because msgThread is never
				// reset here.
				if (msgThread == null) {
					msgThread = new HandleMessageThread();
					Thread t = new Thread(msgThread);
					t.start();
				}
				EmNetManager.getInstance().sendUserPresence();
				EmNetManager.getInstance().setGroupInterface(EmMainActivity.this);
				EmNetManager.getInstance().getGroupList();

				EmNetManager.getInstance().updatePersonalVCard(ownjid, name);

				// The mail count and mail session are fetched only when the account is not marked
				// alone.
				if (!IndividualSetting.getInstance().getAlone(ownjid)) {
					EmNetManager.getInstance().getUnReadMailCount(
							EmMainActivity.this);

					MobclickAgent.onEvent(EmMainActivity.this, "email");

					EmNetManager.getInstance().getMailSession(
							EmMainActivity.this);
				}

				android.os.Message sendmsg = new android.os.Message();
				sendmsg.what = 4882;
				// The UI message is posted only while a static instance exists.
				if (instance != null)
					uiHandler.sendMessage(sendmsg);

			} else {
				ConnectivityManager conManager = (ConnectivityManager) EmMainActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()
						&& EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE
						&& !EmNetManager.getInstance().logining) {
					EmNetManager.getInstance().setLoginInterface(
							EmMainActivity.this);
					EmNetManager.getInstance().Login();
				} else if (!EmNetManager.getInstance().logining) {
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 4884;
					if (EmMainActivity.instance != null)
						uiHandler.sendMessage(sendmsg);
				}

			}

		}
	}

	/**
	 * The isAlive argument is ignored. A ping is sent only while a connection exists and is
	 * connected.
	 */
	public void HandleKeepAlive(boolean isAlive) {
		if (EmNetManager.getInstance().getConnection() != null
				&& EmNetManager.getInstance().getConnection().isConnected()) {
			EmPing ping = new EmPing("chatserver.example");
			EmNetManager.getInstance().getConnection().sendPacket(ping);
		}
	}

	@Override
	public void HandleLogin(int msgtype, String failure) {
		// Cleared first so that a later ReloginThread or InitThread can start a new login whatever
		// branch runs below.
		EmNetManager.getInstance().logining = false;
		EmNetManager.getInstance().setNetStatusInterface(this);
		if (msgtype == 0 || msgtype == 1) {
			ownjid = EmNetManager.jid;

			// Only the first character is tested, so a jid that starts with a letter is replaced
			// by the user jid, and one that starts with a digit or symbol is kept. An empty jid is
			// left unchanged.
			Pattern pattern = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(ownjid)) {
				Matcher matcher = pattern.matcher(String.valueOf(ownjid
						.charAt(0)));
				if (matcher.matches()) {
					ownjid = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = ownjid;
				}
			}
			IndividualSetting.IndividualState state = IndividualSetting.getInstance().getState(
					ownjid);
			// A stored OFFLINE state is raised to ONLINE after a successful login and saved again.
			// Any other stored state, including null, is passed on as it is.
			if (state != null && state == IndividualSetting.IndividualState.OFFLINE) {
				EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
				IndividualSetting.getInstance().setState(
						IndividualSetting.IndividualState.ONLINE, ownjid);
			} else {
				EmNetManager.getInstance().setOnlineState(state);
			}
			
			// Both lists are cleared and their adapters notified before the roster thread starts,
			// so the roster is not loaded on top of stale entries. The flag is reset first, so
			// this reload runs once per request.
			if (isRefreshContacts) {
				isRefreshContacts = false;
				items.clear();
				listItemallAdapter.notifyDataSetChanged();
				itemsunion.clear();
				listItemunionAdapter.notifyDataSetChanged();
				new Thread(new HandleRosterThread()).start();
			}
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 4882;
			if (instance != null)
				uiHandler.sendMessage(sendmsg);

			android.os.Message message = new android.os.Message();
			message.what = 4883;
			if (instance != null)
				uiHandler.sendMessage(message);

			// Only code 0 pushes the vCard and arms the keepalive alarm. Code 1 skips both.
			if (msgtype == 0) {
				if (NetUtils.enableNetwork(this))
					EmNetManager.getInstance().updatePersonalVCard(ownjid, name);

				// The alarm is armed only while alarmpi is null, so InitThread and this method
				// never register it twice. The trigger time 20000 is elapsed time since boot, so
				// on a running device the first broadcast is already due. After that it repeats
				// every 110000 ms, which is 110 s.
				if (alarmpi == null) {
					Intent intent = new Intent("keepalive", null, this,
							EmPingManager.class);
					alarmpi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							20000, 110000, alarmpi);
				}
			}

			updateonlinstate();
			
		} else if (msgtype == -1 || msgtype == -3) {
			android.os.Message destmsg = new android.os.Message();
			destmsg.what = 4884;
			if (instance != null)
				uiHandler.sendMessage(destmsg);

			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 4883;
			if (instance != null)
				uiHandler.sendMessage(sendmsg);
		} else if (msgtype == -2) {
			// This runs on the login thread: the toast and the log-off (4880) go to the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(EmMainActivity.this, R.string.account_verify_failure,
							Toast.LENGTH_SHORT).show();
				}
			});
			uiHandler.sendEmptyMessage(4880);
		}
	}



	@Override
	public void onCancelled(int dialogCode) {
		
	}

	/**
	 * The UI is notified before the relogin thread starts. The thread itself does nothing if a
	 * login is already running.
	 */
	public static void reConnect() {
		android.os.Message sendmsg = new android.os.Message();
		sendmsg.what = 4885;
		if (uiHandler != null)
			uiHandler.sendMessage(sendmsg);

		ReloginThread rosterThread = new ReloginThread();
		Thread thread = new Thread(rosterThread);
		thread.start();
	}

	

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Dispatches on the request code given by each dialog builder. For example, 52 comes from
		// showSessionCloseDialog. Any code not listed falls through to the logoff path.
		if (requestCode == 263) {
			reConnect();
		} else if (requestCode == 7) {
			EmCallManager.getInstance(this).deleteRecord();
		} else if (requestCode == 60) {
			matchContacts();
		} else if (requestCode == 3) {
			// The label update is posted to the UI handler so the view is changed on the main
			// thread. The setting is saved and the upload thread is started right away, without
			// waiting for it.
			uiHandler.post(new Runnable() {
				public void run() {
					((TextView) automatchcontacts
							.findViewById(R.id.ifstart))
							.setText(getResources().getString(R.string.is_open));
				}
			});
			IndividualSetting.getInstance(getApplicationContext()).setMatchContacts(
					true);
			new Thread(sendMobileList).start();
		} else if (requestCode == 52) {
			// Code 52 closes the sessions and then deletes them, while code 51 only deletes. Both
			// refresh the edit button last.
			closeSession();
			deleteSelectedSession();
			updateSessionEditButton();
		} else if (requestCode == 51) {
			deleteSelectedSession();
			updateSessionEditButton();
		} else {
			IndividualSetting setting = IndividualSetting.getInstance();

			String username = EmNetManager.jid;
			Pattern pattern = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(username)) {
				Matcher matcher = pattern.matcher(String.valueOf(username
						.charAt(0)));
				if (matcher.matches()) {
					username = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = username;
				}
			}
			// Without a stored password, the password screen opens instead of logging off. Its
			// result comes back under request 29.
			String pwd = setting.getYIDPwd(username);
			if (TextUtils.isEmpty(pwd)) {
				Intent intent = new Intent(EmMainActivity.this,
						PersonalPwdSetActivity.class);
				intent.putExtra("action", 4880);
				intent.putExtra("who", 4873);
				startActivityForResult(intent, 29);
			} else {
				logoffDialog = AlertUtils.getLoadingDialog(this,
						R.string.action_loginoff);
				logoffDialog.show();
				if (isLogoffAction) {
					if (logoffDialog != null && logoffDialog.isShowing()) {
						logoffDialog.dismiss();
					}
				} else {
					logoff();
				}
			}
		}
	}



	@Override
	public void onNegativeButtonClicked(int requestCode) {
		if (requestCode == 3) {
			uiHandler.post(new Runnable() {
				public void run() {
					((TextView) automatchcontacts
							.findViewById(R.id.ifstart))
							.setText(getResources().getString(R.string.no_open));
				}
			});
			IndividualSetting.getInstance(getApplicationContext()).setMatchContacts(
					false);
		}
	}
	
	/**
	 * Drains listMessage on its own thread and passes each message to the UI handler as message
	 * 265. The exit flag is checked only between messages.
	 */
	class HandleMessageThread implements EmVCardInterface, Runnable {
		public boolean exit = false;

		public HandleMessageThread() {

		}

		public void HandleVCardInfo(VCard card, String failure) {
			// Holds the session list lock while updating, so it does not interleave with other
			// code that locks itemsseesion. Only the first session whose jid matches is handled.
			synchronized (itemsseesion) {
				String userid = card.getFrom();
				for (HashMap<String, Object> mapOne : itemsseesion) {
					String jid = (String) mapOne.get("jid");
					if (!jid.equals(userid)) {
						continue;
					}

					if (card != null) {
						String name = card.getNickName();
						String email = card.getEmailWork();
						String unit = card.getOrganizationUnit();
						String desc = card.getDescription();
						String voice = card.getPhoneWork("VOICE");
						String cell = card.getPhoneWork("CELL");
						PersonInfo info = getPerson(card.getFrom());
						PersonInfo.EMVCARD vcard = new PersonInfo.EMVCARD();
						vcard.name = name;
						vcard.email = email;
						vcard.unit = unit;
						vcard.desc = desc;
						vcard.voice = voice;
						vcard.cell = cell;
						vcard.imagebytes = card.getAvatar();
						info.setVCard(vcard);
						mapRoster.put(card.getFrom(), info);

						byte[] imagebytes = card.getAvatar();

						mapOne.put("image", imagebytes);

						// The UI is refreshed only when an avatar with bytes came back. The
						// session entry still stores a null or empty image.
						if (imagebytes != null && imagebytes.length > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("jid", jid);

							android.os.Message sendmsg = new android.os.Message();

							sendmsg.what = 304;

							uiHandler.sendMessage(sendmsg);

							android.os.Message message = new android.os.Message();
							message.what = Constant.EmMainActivityConstant.REFRESHSESSIONIMG;
							uiHandler.sendMessage(message);
						}
					}
					// The callback is unregistered after the matching session is handled. If no
					// session matches, it stays registered.
					EmNetManager.getInstance().removeVCardInterface(this,
							userid);

					break;
				}
			}
		}

		public void run() {
			while (!exit) {
				Message message = null;
				// Waits on the list monitor. Producers must add and notify while holding the same
				// lock.
				synchronized (listMessage) {
					if (listMessage.size() == 0) {
						try {
							listMessage.wait();
						} catch (Exception e) {

						}
					}
					message = listMessage.get(0);
					if (message != null)
						listMessage.remove(0);
				}

				if (message != null) {
					String userid = null;
					String msg = null;
					String subject = message.getSubject();
					String packetId = "";
					Bundle bundle = new Bundle();
					// A null or empty subject, or one of the two known subjects, is sent with the
					// sender as userid. IM/SMS uses IM_SMS_jid. Any other subject still sends a
					// 265 message, but with an empty bundle.
					if ((subject == null)
							|| subject.equals("")
							|| subject.equals("GLOOX2008/GROUP/FORGROUP/")
							|| subject.equals("IM/PUSHMSG")) {
						userid = message.getFrom();
						msg = message.getBody();
						
						// Messages without a body are dropped and never reach the UI.
						if (msg == null)
							continue;
						bundle.putString("from", message.getFrom());
						bundle.putString("userid", userid);
						bundle.putString("date", message.getDate());
						bundle.putInt("msgtype", message.getType().ordinal());
						bundle.putString("msgbody", message.getBody());
						bundle.putString("packetid", packetId);
					} else if (subject.equals("IM/SMS")) {
						userid = IM_SMS_jid;
						msg = message.getBody();
						if (msg == null)
							continue;
						bundle.putString("userid", userid);
						bundle.putString("date", message.getDate());
						bundle.putInt("msgtype", message.getType().ordinal());
						bundle.putString("msgbody", message.getBody());
						bundle.putString("packetid", packetId);
					}

					android.os.Message sendmsg = new android.os.Message();
					sendmsg.setData(bundle);
					sendmsg.what = 265;
					if (uiHandler != null)
						uiHandler.sendMessage(sendmsg);

				}
			}
		}
	}

	private void showSessionCloseDialog() {
		SimpleDialogFragment.SimpleDialogBuilder builder = (SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
				.createBuilder(EmMainActivity.this, getSupportFragmentManager())
				.setTitle(R.string.closeallsession)
				.setMessage(R.string.warnsession)
				.setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel)
				.setRequestCode(52);
		builder.show();
	}

	private LayoutAnimationController getListAnim() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		// Each row slides down from one row height above its final position while it fades in.
		// With a delay of 0.5, each row starts after half of the animation time of the row before
		// it.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(400);

		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		return controller;

	}
	
	class ReadSession implements Runnable {
		@Override
		public void run() {
			// Message 308 goes out before the database read, so the UI hears of the load before
			// any rows exist.
			android.os.Message message = new android.os.Message();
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
				android.os.Message message1 = new android.os.Message();
				message1.what = 309;
				uiHandler.sendMessageDelayed(message1, 1000);
				android.os.Message sendmsg = new android.os.Message();
				sendmsg.what = 273;
				uiHandler.sendMessage(sendmsg);
			} else {
				android.os.Message message1 = new android.os.Message();
				message1.what = 309;
				uiHandler.sendMessageDelayed(message1, 1000);
			}
		}
	}
}
