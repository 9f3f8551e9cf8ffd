package com.pelvevik.mobile.activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.adapter.EmFriendAdapter;
import com.pelvevik.mobile.adapter.EmPhoneContactAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.dao.GroupDao;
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
import com.pelvevik.mobile.service.DownloadService2;
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmToastUtil;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.mobile.widget.SideBarMobile;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.Base64;

/**
 * 
 * 
 * 
 * 系统有五个界面 1.会话界面，2.通讯录界面，3.邮箱界面，4.更多界面，5.拨号界面，此界面主要对前两个进行操作
 */
public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,
		EmCompanyNameInterface, Runnable, EmGroupStateInterface,
		TextWatcher, EmLoginResultInterface, EmNetStatusInterface,
		EmSessionInterface, EmMailInterface,
		EmMultChatInterface, EmChatInterface,
		EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface, ISimpleDialogListener,ISimpleDialogCancelListener {
	/**
	 * 消息类型
	 *
	 */
	public enum RECORDTYPE {
		PERSON, GROUP, MULT
	}
	/**
	 * item类型
	 *
	 */
	public enum ITEMTYPE {
		BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, SESSION
	}
	
	/**
	 * 
	 * 标签栏状态 
	 *
	 */
	public enum TABMODE {
		CONTACT, SESSION, MAIL, MORE, CALL
	}
	private String downLoadAttachUrl;//下载附件的地址

	/** loading的Dialog */
	Dialog loadingDialog;

	/**
	 * 正在退出Dialog
	 */
	Dialog logoffDialog;

	public static Handler uiHandler = null;

	/* 未读会话数目 */
	public static int newsession = 0;
	public static EmMainActivity instance = null;
	/**
	 * The session refresh message re-renders this node, so the list the user had open is kept
	 * across refreshes.
	 */
	static Node currentnode = maintree;
	public static List<String> friendJidList = new ArrayList<String>();
	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();
	// 登陆后获取的当前状态
	public static IndividualSetting.IndividualState state;

	public static boolean isLoginAction = false;
	private static final String TAG = EmMainActivity.class.getSimpleName();
	
	/**
	 * 点击返回键时 退出的标志，true：由于意外原因点击返回键，直接退出；false：用户自行选择对话框退出
	 */
	private boolean isLogoffAction = false;
	static View session_listview_header_container = null;

	// 邮件链接
	public static String mailUrl;
	// 未读邮件的数量
	private int mailnum = 0;
	// 当前标签
	private TABMODE iTabMode = TABMODE.SESSION;

	private GroupDao groupDao;
	private SessionDao sessionDao;
	// 记录登录人的jid
	public static String ownjid;
	public static String sign;
	

	//标签页面板
	private ScrollView m_tabMail;//信箱
	private FrameLayout m_tabCall;//拨号
	private RelativeLayout m_tabSession;//会话
	private RelativeLayout m_tabcontact;//通讯录
	private RelativeLayout m_tabMore;//更多

	private ScrollView svMail = null;

	ListView lvMobile = null;
	SideBarMobile sbMobile = null;
	public static List<MobileContacts> itemcontact;

	public static List<HashMap<String, Object>> itemslatest;
	public static List<HashMap<String, Object>> itemsseesion;

	public static List<HashMap<String, Object>> personInfoMap;

	public static List<HashMap<String, Object>> items;

	public static boolean isSessionRL = true;

	public static EmPhoneContactAdapter listItemPhoneAdapter;
	public static EmContactAdapter listItemallAdapter;
	public static EmFriendAdapter emFriendAdapter;
	public static EmContactAdapter listItemsessionAdapter;
	public static EmContactAdapter listItemlatestAdapter;

	public List<String> sessionJidList = new ArrayList<String>();

	static View session_lit_view_header_view = null;

	/**
	 * 替换登陆时的loading图标用的变量
	 */
	int index = 1;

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
								EmMainActivity.this, 0, intent, 0);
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
						sessionTextView4.setText(getString(R.string.session_not_connected).toString());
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
					sessionTextView5.setText(getString(R.string.session_loading).toString());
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

}
