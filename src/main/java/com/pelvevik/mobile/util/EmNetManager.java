/*
 * Keeps one shared Smack XMPP connection for the app and routes all traffic over it. The login
 * methods build or reuse an XMPPConnection and register this object as its connection, roster,
 * chat, invitation and packet listener. Callers then send custom IQs, presences and messages.
 * Replies come back in one of two ways: a PacketCollector waits on the request's packet id, or an
 * IQ provider registered in ProviderManager for an element and namespace hands parsed results to a
 * listener object. Per-peer chats live in mapChatinfos and group-chat rooms in mapMultChat and its
 * companion maps, and processMessage dispatches each incoming message by subject and sender.
 * Static helpers upload and download pictures over HTTP and rotate image bytes between a 5-digit
 * offset header and a 10-byte type tail.
 */
package com.pelvevik.mobile.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.inter.Call95040AccountListener;
import com.pelvevik.mobile.bean.EmUser;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardCache;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.call.TextSearchUtil;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.dao.EmRosterStorage;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmAccountInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmCompanyNameInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmMailInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.inter.EmUserInterface;
import com.pelvevik.mobile.inter.EmVCardInterface;
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.packet.EmAccountBindIQ;
import com.pelvevik.mobile.packet.EmBindCodeIQ;
import com.pelvevik.mobile.packet.EmCallForwardIQ;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.packet.EmFeedBack;
import com.pelvevik.mobile.packet.EmGroupMsg;
import com.pelvevik.mobile.packet.EmMail;
import com.pelvevik.mobile.packet.EmPing;
import com.pelvevik.mobile.packet.EmPresenceIQ;
import com.pelvevik.mobile.packet.EmRecvMsgSet;
import com.pelvevik.mobile.packet.EmSendMobileListIQ;
import com.pelvevik.mobile.packet.EmSession;
import com.pelvevik.mobile.packet.EmSetCallForwardIQ;
import com.pelvevik.mobile.packet.EmUserIQ;
import com.pelvevik.mobile.packet.GetBalance;
import com.pelvevik.mobile.packet.GetSMSCode;
import com.pelvevik.mobile.packet.GetSMSCodeListener;
import com.pelvevik.mobile.packet.GetSMSCodeParser;
import com.pelvevik.mobile.packet.GetUserBalanceListener;
import com.pelvevik.mobile.packet.GetUserBalanceParser;
import com.pelvevik.mobile.packet.GetUsersPresenceIQ;
import com.pelvevik.mobile.packet.PictureMesage;
import com.pelvevik.mobile.packet.RefreshRosterIQ;
import com.pelvevik.mobile.packet.RefreshRosterParser;
import com.pelvevik.mobile.packet.RosterRefreshPacketListener;
import com.pelvevik.mobile.packet.SMSMessage;
import com.pelvevik.mobile.packet.Send263SMSListener;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.sip263.sip.Account95040;
import com.pelvevik.sip263.sip.Call95040Dao;
import com.pelvevik.sip263.sip.GetCall95040AuthIQ;
import com.pelvevik.sip263.sip.GetCall95040BalanceIQ;
import com.pelvevik.sip263.sip.GetCall95040IQ;
import com.pelvevik.sip263.sip.GetCall95040Listener;
import com.pelvevik.sip263.sip.GetCall95040SmsIQ;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipProfile;
import com.alnedex.api.SipProfileState;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Connection.ListenerWrapper;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.Roster.LoginConflict;
import org.jivesoftware.smack.Roster.RosterPacketListener;
import org.jivesoftware.smack.Roster.SaveRosterDataInterface;
import org.jivesoftware.smack.Roster.SubscriptionMode;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance implements every listener interface the connection needs, so connection events,
 * login conflicts, roster saves, invitations, roster changes, chat messages, new chats and
 * filtered packets all arrive at the same object. That object also holds the shared connection
 * state.
 */
public class EmNetManager implements ConnectionListener,LoginConflict, SaveRosterDataInterface, InvitationListener, RosterListener, MessageListener,ChatManagerListener, PacketListener{
	public static boolean			connecting				= false;
	private static final String	TAG						= EmNetManager.class.getSimpleName();

	/**
	 * Created lazily by getInstance and never replaced afterwards, so every caller shares the same
	 * maps and connection.
	 */
	private static EmNetManager		instance				= null;
	/**
	 * Static context read by processMessage to fetch the audio service when push mail arrives; it
	 * must be set before such a message comes in.
	 */
	public static Context				context					= null;
	/**
	 * Avatar cache keyed by string, rebuilt empty in the constructor; since the constructor runs
	 * only once through getInstance, the map lives for the process.
	 */
	public static Map<String, SoftReference<VCardCache>> mImageCache;
	/**
	 * Bare jid of the logged-in user, with the resource cut off; Login and LoginBackground assign
	 * it after a successful login.
	 */
	public static String				jid						= "";
	/**
	 * Observer registered by getCall95040ForAuth on the SIP account-status URI; it unregisters
	 * itself once it has placed a call.
	 */
	public static AccountStatusContentObserver statusObserver = null;
	private Context					ctx						= null;

	private String						servaddr;
	private long							servport;
	private String						username;
	private String						userpwd;
	private String						resource;
	private String						serverce;
	/**
	 * Receives HandleLogin codes: 0 on login success, -1 on connect or login failure, -2 on a SASL
	 * authentication failure, 1 on reconnection success and -4 on reconnection failure.
	 */
	private EmLoginResultInterface		logininterface;
	/**
	 * Null until a login method creates it. Login failures, LogOffAndDestroyConn and
	 * recyleConnection set it back to null, and most senders below dereference it without a check.
	 */
	public XMPPConnection				connection				= null;
	/**
	 * True only while Login runs; every return path out of Login resets it, and the reconnection
	 * callbacks reset it as well.
	 */
	public boolean						logining				= false;
	public boolean						conflict				= false;
	/**
	 * Roster cached from the connection after login and refreshed in entriesAdded and
	 * entriesUpdated; refreshRoster needs it non-null to build its RosterPacketListener.
	 */
	private Roster						roster;
	private EmRosterInterface			rosterinterface;
	private EmVCardInterface			vcardinterface;
	private EmMultChatInterface			defaultMultChatStatusInterface;
	private EmChatInterface				defaultChatInterface;
	/**
	 * groupinterface receives group-list replies; groupinterfaceconfig receives replies that carry
	 * public text, which are the answers to getGroupConfig.
	 */
	private EMGroupInterface			groupinterface;
	private EMGroupInterface			groupinterfaceconfig;
	private EmCompanyNameInterface		companyinterface;
	private EmMailInterface				mailinterface;
	/**
	 * Fallback receiver for session replies whose packet id is not found in sessionAskers; every
	 * session request overwrites it.
	 */
	private EmSessionInterface			sessioninterface;
	/** Who asked for each web-session IQ, by packet id, so that overlapping requests get their own replies. */
	private final Map<String, EmSessionInterface> sessionAskers = java.util.Collections.synchronizedMap(new HashMap<String, EmSessionInterface>());
	/**
	 * Room jid to the MultiUserChat joined for it; filled only after a successful join in
	 * invitationReceived.
	 */
	private HashMap<String, MultiUserChat>		mapMultChat				= new HashMap<String, MultiUserChat>();
	private ArrayList<EmPresenceInterface> presenceinterfacelist 		= new 	ArrayList<EmPresenceInterface>();
	/**
	 * Keyed by peer bare jid, or by the full group jid for group chats; each CHATINFO lists the
	 * interfaces that processMessage calls for that peer.
	 */
	private HashMap<String, CHATINFO>		mapChatinfos			= new HashMap<String, CHATINFO>();
	/**
	 * Room jid to the interfaces that MultRosterStatus tells about members joining and leaving.
	 */
	private HashMap<String, List<EmMultChatInterface>> 	mapMultChatInterfaces	= new HashMap<String, List<EmMultChatInterface>>();
	public HashMap<String,List <EmVCardInterface>>		mapVardInterface		= new HashMap<String,List <EmVCardInterface>>();
	private EmNetStatusInterface	 	netinterface;
	private EmGroupStateInterface defaultgroupstateinterface;
	/**
	 * Group id, meaning the local part of the group jid, mapped to its screen's state interface;
	 * group events fall back to defaultgroupstateinterface when a group has no entry.
	 */
	private Map<String, EmGroupStateInterface>	mapTicked  				= new HashMap<String, EmGroupStateInterface>();
	/**
	 * Room jid to the participant listener added in invitationReceived, kept so the leave methods
	 * can remove that same listener.
	 */
	private Map<String, ParticipantStatusListener>	mapStatus  				= new HashMap<String, ParticipantStatusListener>();
	/**
	 * Starts at NONELOGIN. It is volatile because connection callbacks on Smack threads set it to
	 * OFFLINE while UI code reads it.
	 */
	volatile IndividualSetting.IndividualState	onlinestate				= IndividualState.NONELOGIN;
	/**
	 * Only one SMS send is pending at a time. The next sendEM263SMS replaces the listener, and
	 * processMessage clears it once an IM/SMS completion or an IM/SMSREPORT arrives.
	 */
	private Send263SMSListener    send263SMSListener = null;
	
	/**
	 * Conversation jid that incoming IM/SMS messages are routed to, in place of their real sender.
	 */
	private String                IM_SMS_jid = null;
	
	public Map<String, Boolean>  recordVCardMap = null;
	
	private String                tempVCardJid = null;
	private String                tempVCardJid2 = null;
	/**
	 * Monitor for the gate formed by lock, unLock and isVCardDone; isAllow is the gate's open
	 * flag.
	 */
	private Object lock = new Object();
	private volatile boolean      isAllow = true;

	/**
	 * Manual subscription mode is a static Roster setting, so subscription requests are left to
	 * the application instead of being accepted automatically, for every connection made later.
	 */
	private EmNetManager() {
		Roster.setDefaultSubscriptionMode(SubscriptionMode.manual);
		recordVCardMap = new HashMap<String, Boolean>();
		EmNetManager.mImageCache = new HashMap<String, SoftReference<VCardCache>>();
	}

	/**
	 * Not synchronized: the first call creates the instance and later calls return it.
	 */
	public static EmNetManager getInstance() {
		if (instance == null) {
			instance = new EmNetManager();
		}
		return instance;
	}
	
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public void setGroupInterface(EMGroupInterface groupinterface) {
		this.groupinterface = groupinterface;
	}
	
	public XMPPConnection getConnection(){
		return connection;
	}
	
	/**
	 * Only drops the reference without disconnecting; the next Login then builds a fresh
	 * connection instead of reconfiguring this one.
	 */
	public void recyleConnection(){
		connection = null;
	}

	/**
	 * Duplicates are ignored, so a listener added twice still receives each presence change only
	 * once.
	 */
	public void addPresenceList(EmPresenceInterface item) {
		if (presenceinterfacelist.contains(item) == false )
			presenceinterfacelist.add(item);
	}
	
	public void removePresenceList(EmPresenceInterface item) {
		presenceinterfacelist.remove(item);
	}

	public void setNetStatusInterface(EmNetStatusInterface netinterface) {
		this.netinterface = netinterface;
	}
	
	public void Set_IM_SMS_jid(String im_sms_jid) {
		this.IM_SMS_jid = im_sms_jid;
	}
	
	public EmNetStatusInterface getNetStatusInterface() {
		return netinterface;
	}

	/**
	 * gid is the group id without the domain, the same key processMessage and GroupResultListener
	 * derive by splitting the sender on '@'.
	 */
	public void setGroupStateInterface(String gid,EmGroupStateInterface groupinterface){
		mapTicked.put(gid, groupinterface);
	}
	
	public void delGroupStateInterface(String gid){
		mapTicked.remove(gid);
	}
	
	public void setDefaultGroupStateInterface(EmGroupStateInterface groupinterface){
		defaultgroupstateinterface = groupinterface;
	}

	public void setCompanyInterface(EmCompanyNameInterface companyinterface) {
		this.companyinterface = companyinterface;
	}
	
	/**
	 * Registered with EmFilter in the login methods, so mail-count, session and company-name
	 * replies land here and are dispatched by packet class.
	 */
	public void processPacket(Packet packet) {
		LogTool.out(TAG, "processPacket()");
		if (packet instanceof EmMail) {
			LogTool.d(TAG, "processPacket EmMail");
			EmMail result = (EmMail) packet;
			// mailinterface is set by getUnReadMailCount, which must run before a mail reply can
			// arrive.
			mailinterface.HandleUnReadMailCount(result.getUnReadNum());
		} else if (packet instanceof EmSession) {
			EmSession result = (EmSession) packet;
			// Removing the entry routes the reply to the caller that sent this packet id and keeps
			// the map from holding answered ids. Unknown ids fall back to the last registered
			// sessioninterface.
			EmSessionInterface asker = sessionAskers.remove(result.getPacketID());
			(asker != null ? asker : sessioninterface).HandleSessionResult(result.getSessionKey(), result.getBindId());
			LogTool.d(TAG, "processPacket EmSession result.getSessionKey()=" + result.getSessionKey()
					+ ",result.getBindId()=" + result.getBindId());
		} else if (packet instanceof EmCompanyName) {
			LogTool.d(TAG, "processPacket EmCompanyName");
			EmCompanyName result = (EmCompanyName) packet;
			// companyinterface stays null when only the blocking getCompanyName has been used, so
			// the reply is then consumed only by that method's collector.
			if (companyinterface != null) {
				companyinterface.getCompanyName(result.getCompanyName());
			}
		} else if(packet instanceof  RosterPacket){
			LogTool.d(TAG, "processPacket RosterPacket");
			RosterPacket rosterPacket = (RosterPacket) packet;
			rosterPacket.getVersion();
		}
	}

	// async method
	public void getCompanyNameAsync(EmCompanyNameInterface companyinterface) {
		this.companyinterface = companyinterface;
		// Registers the parser for this element and namespace; a later registration for the same
		// pair replaces it.
		ProviderManager.getInstance().addIQProvider("query", "net263:saas:para", new SaasParser());
		EmCompanyName company = new EmCompanyName("chatserver.example");
		connection.sendPacket(company);
	}

	/**
	 * Blocking variant: waits up to Smack's default reply timeout and returns null on timeout or
	 * on an error reply.
	 */
	public EmCompanyName getCompanyName() {
		ProviderManager.getInstance().addIQProvider("query", "net263:saas:para", new SaasParser());
		EmCompanyName company = new EmCompanyName("chatserver.example");
		// The collector is created before the packet is sent so that a fast reply cannot arrive
		// before anything is listening for it.
		PacketCollector collector = connection.createPacketCollector(new SaasFilter());
		connection.sendPacket(company);
		EmCompanyName company1 = (EmCompanyName) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());
		// Cancelling unregisters the collector from the connection; without it, every later
		// matching packet would keep queueing in it.
		collector.cancel();
		if (company1 == null) {
			return null;
		} else if (company1.getType() == IQ.Type.ERROR) {
			return null;
		}
		return company1;
	}
	
	/**
	 * The reply is parsed by MailParser and delivered through processPacket to
	 * HandleUnReadMailCount; when not connected nothing is sent and the interface is never called.
	 */
	public void getUnReadMailCount(EmMailInterface mailinterface) {
		this.mailinterface = mailinterface;
		ProviderManager.getInstance().addIQProvider("query", "net263im:mail:para", new MailParser());
		if (connection != null) {
			EmMail mail = new EmMail(connection);
			if (connection != null && connection.isConnected()) {
				connection.sendPacket(mail);
			}
		}
	}
	
	public void setAllGroupMsgRecv(boolean recv){
		EmGroupMsg groupmsgrecv = new EmGroupMsg(recv);
		connection.sendPacket(groupmsgrecv);
	}
	
	/**
	 * The asker is recorded under the request's packet id before sending, so overlapping session
	 * requests each get their own reply in processPacket.
	 */
	public void getMailSession(EmSessionInterface sessioninterface) {
		this.sessioninterface = sessioninterface;
		ProviderManager.getInstance().addIQProvider("query", "net263im:session:para", new SessionParser());
		EmSession session = new EmSession(connection);
		sessionAskers.put(session.getPacketID(), sessioninterface);
		if (connection != null && connection.isConnected()) {
			connection.sendPacket(session);
		}
	}
	
	/**
	 * Same as getMailSession but sets a session type on the request.
	 */
	public void getSession(EmSessionInterface sessioninterface,String type) {
		this.sessioninterface = sessioninterface;
		ProviderManager.getInstance().addIQProvider("query", "net263im:session:para", new SessionParser());
		EmSession session = new EmSession(connection);
		session.setsType(type);
		sessionAskers.put(session.getPacketID(), sessioninterface);
		if (connection != null && connection.isConnected()) {
			connection.sendPacket(session);
		}
	}
	
	public void setMsgRecvSet(EmRecvMsgSet set){
		connection.sendPacket(set);
	}

	/**
	 * Reads the SessionKey and BindId texts inside the query and stops at its closing tag; other
	 * elements are skipped, and a missing child leaves that field unset.
	 */
	private class SessionParser implements IQProvider {
		public SessionParser() {
			super();
		}

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmSession sessionPacket = new EmSession(connection);

			boolean done = false;
			int eventType;
			String elementName;
			String namespace;
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					elementName = parser.getName();
					namespace = parser.getNamespace();
					if (elementName.equals("SessionKey")) {
						sessionPacket.setSessionKey(parser.nextText());
					} else if (elementName.equals("BindId")) {
						sessionPacket.setBindId(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return sessionPacket;
		}
	}
	
	class EmFilter implements PacketFilter {
		public boolean accept(Packet packet) 
		{
			return EmMail.class.isInstance(packet) 
					|| EmSession.class.isInstance(packet) 
					|| EmCompanyName.class.isInstance(packet);
		}
	}
	
	/**
	 * Classifies each EMGroup by content. A packet with public text goes to the config interface,
	 * a non-empty group list goes to the list interface, and a removal of the user goes to the
	 * group's state interface or to the default one.
	 */
	class GroupResultListener implements PacketListener {
		public GroupResultListener() {
		}
		public void processPacket(Packet packet) {
			if (packet instanceof EMGroup) {//群资料查询
				EMGroup result = (EMGroup) packet;
				if(result.ifGetPublicText()){
					groupinterfaceconfig.GetGroupListInfo(result);
				}else if (result.GroupInfoList.size() > 0){
					groupinterface.GetGroupListInfo(result);
				}else if (result.getTick()){
					String [] gids = result.getFrom().split("@");
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						stateinterface.DoTicked(gids[0]);
					else
						defaultgroupstateinterface.DoTicked(gids[0]);
				}
			} 
		}
	}
	
	class GroupFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return EMGroup.class.isInstance(packet);
		}
	}
	
	/**
	 * The query's action attribute picks the parse. "remove" checks whether the removed jid is the
	 * user's own, while "list" and "configuration" walk the group, item and field children into
	 * one EMGroup.
	 */
	private class GroupInfoParser implements IQProvider{
		public GroupInfoParser(){
			super();
		}
		
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EMGroup packet = new EMGroup();
			EMGroup.GROUPINFO info = null;
			EMGroup.Item item  = null;
			boolean done = false;
			int eventType;
			String elementName;
			String nameSpace;
			String action = parser.getAttributeValue("", "action");
			// The first event after the query start is taken to be the element carrying the
			// removed jid; the packet is flagged as a tick only when that jid equals the user's
			// own bare jid.
			if (action != null && action.equals("remove")){
				eventType = parser.next();
				elementName = parser.getName();
				String jid = parser.getAttributeValue("", "jid");
				if (jid.equals(getUserJid()))
					packet.setTick(true);
				return packet;
			}else if (action.equals("list") || action.equals("configuration")){
				while (!done) {
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG){
						elementName = parser.getName();
						nameSpace = parser.getNamespace();
						// Each group element starts a new GROUPINFO, and the item elements that
						// follow are attached to the most recent one.
						if (elementName.equals("group")){
							info = new EMGroup.GROUPINFO();
							info.setName(parser.getAttributeValue("", "name"));
							info.setGid(parser.getAttributeValue("", "groupid"));
							packet.GroupInfoList.add(info);
						}else if (elementName.equals("item")){
							item = new EMGroup.Item();
							item.setJid(parser.getAttributeValue("", "jid"));
							item.setNick(parser.getAttributeValue("", "nick"));
							item.setRole(parser.getAttributeValue("", "role"));
							info.addItem(item);
						}else if (elementName.equals("field")){
							// The field's var attribute decides what the following value fills:
							// the group's public text, the group name, or the receive setting of
							// the most recently parsed item.
							String strAttribute = parser.getAttributeValue("", "var");
							if (strAttribute.equals("group#public")){
								// The value element is expected as the very next parser event
								// after the field start tag.
								eventType = parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")){
									String publictext = parser.nextText();
									packet.setPublicText(publictext);
								}
							}else if (strAttribute.equals("group#name")){
								eventType = parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")){
									String name = parser.nextText();
									packet.setGroupName(name);
								}
							}else if (strAttribute.equals("groupuser#recvset")){
								eventType = parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")){
									String recv = parser.nextText();
									if (item != null)
										item.setMsgSet(recv);
								}
							}
						}else if (elementName.equals("x") && nameSpace.equals("net263:im:user")){
							if (packet.ifGetPublicText() != true){
								packet.setPublicText("");
							}
							return packet;
						}
					}else if (eventType == XmlPullParser.END_TAG){
						if (parser.getName().equals("query"))
							done = true;
					}
				}
			}
			return packet;
		}
	}
	
	/**
	 * Each call adds another GroupResultListener to the connection, so after two calls every group
	 * reply is handled twice.
	 */
	public void getGroupList(){
		GroupFilter packetFilter = new GroupFilter();
		connection.addPacketListener(new GroupResultListener(), packetFilter);
		ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		EMGroup group = new EMGroup(connection);
		connection.sendPacket(group);
	}
	
	/**
	 * Asks the server for the presence of each listed jid with a GET IQ; the packet id is set
	 * explicitly from GetUsersPresenceIQ.nextID.
	 */
	public void getUsersPresence(List<String> userList){
		GetUsersPresenceIQ getUsersPresence = new GetUsersPresenceIQ();
		getUsersPresence.setType(Type.GET);
		String user=getUserJid();
		getUsersPresence.setFrom(user);
		getUsersPresence.setTo("chatserver.example");
		getUsersPresence.setPacketID(GetUsersPresenceIQ.nextID());
		getUsersPresence.setPresenceUsers(userList);
		PacketFilter packetFilter = new GetUsersPresenceFilter();
		PacketListener packetListener = new PacketListener(){
			public void processPacket(Packet packet) {
				if (packet instanceof Presence){
					System.out.print("");
				}
			}
		};
		if(connection!=null){
			connection.addPacketListener(packetListener, packetFilter);
			connection.sendPacket(getUsersPresence);
		}
	}
	
	/**
	 * Single-jid form of getUsersPresence; nothing is sent when there is no connection.
	 */
	public void getUserPresence(String jid){
		EmPresenceIQ emPresenceIQ = new EmPresenceIQ();
		String user=getUserJid();
		emPresenceIQ.setType(Type.GET);
		emPresenceIQ.setFrom(user);
		emPresenceIQ.setTo("chatserver.example");
		emPresenceIQ.setUserPresence(jid);
		PacketFilter packetFilter = new GetUserPresenceFilter();
		PacketListener packetListener = new PacketListener(){
			public void processPacket(Packet packet) {
				if (packet instanceof Presence){
				}
			}
		};
		if(connection!=null){
			connection.addPacketListener(packetListener, packetFilter);
			connection.sendPacket(emPresenceIQ);
		}
	}
	
	class EmBindCodeIQFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return EmBindCodeIQ.class.isInstance(packet);
		}
	}
	
	class GetUserPresenceFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return EmPresenceIQ.class.isInstance(packet);
		}
	}
	
	class GetUsersPresenceFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return GetUsersPresenceIQ.class.isInstance(packet);
		}
	}
	
	/**
	 * A fire-and-forget ping; no reply is awaited, and the connection must exist.
	 */
	public  void keepConnectionAlive(){
		EmPing emPing = new EmPing("chatserver.example");
			connection.sendPacket(emPing);
	}
	
	/**
	 * The outcome comes back later as chat messages: processMessage calls onSendCompleted(true)
	 * for an IM/SMS with an empty body and onSendCompleted(false) for an IM/SMSREPORT.
	 */
	public void sendEM263SMS(String body, ArrayList<String> destinationMobileList, String sourceMobile, Send263SMSListener send263SMSListener) {
			this.send263SMSListener = send263SMSListener;
			SMSMessage smsMessage = new SMSMessage(destinationMobileList, sourceMobile, body);
			String user=getUserJid();
			smsMessage.setFrom(user);
			smsMessage.setTo("chatserver.example");
			smsMessage.toXML();
			connection.sendPacket(smsMessage);
	}

	
	class EM263SMSFilter implements PacketFilter {
		public boolean accept(Packet packet){
			return SMSMessage.class.isInstance(packet);
		}
	}
	
	class GetBalanceFilter implements PacketFilter{
		public boolean accept(Packet paramPacket){
			return GetBalance.class.isInstance(paramPacket);
		}
	}
	
	public void getUserBalance(GetUserBalanceListener listener){
		String user=getUserJid();
		if(user!=null){
			// Expects the jid to contain "@chatserver.example"; indexOf returns -1 otherwise and
			// substring throws.
			user=user.substring(0, user.indexOf("@chatserver.example"));
			user=user.replace("#", "@");
			GetBalance getBalance=new GetBalance(user);
			getBalance.setType(IQ.Type.GET);
			getBalance.setFrom(user);
			getBalance.setTo("chatserver.example");
			getBalance.toXML();
			PacketFilter packetFilter=new GetBalanceFilter();
			PacketListener packetListener=new PacketListener(){
				public void processPacket(Packet packet){
					if(packet instanceof IQ){
					}
				}
			};
			// Only one parser per element and namespace exists, so the listener passed in the
			// latest call receives every later balance reply.
			ProviderManager.getInstance().addIQProvider("query", "net263:im:sms", new GetUserBalanceParser(listener) );
			connection.addPacketListener(packetListener, packetFilter);
			connection.sendPacket(getBalance);
		}
	}
	
	class GetSMSCodeFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return GetSMSCode.class.isInstance(packet);
		}
	}
	
	/**
	 * Builds the request from the account name, converted from the jid in the same way as
	 * getUserBalance, and leaves the answer to GetSMSCodeParser's listener.
	 */
	public void getSMSCode(GetSMSCodeListener getSMSCodeListener) {
		GetSMSCode getSMSCode = new GetSMSCode();
		String user=getUserJid();
		user=user.substring(0, user.indexOf("@chatserver.example"));
		user=user.replace("#", "@");
		getSMSCode.setFrom(user);
		getSMSCode.setTo("chatserver.example");
		getSMSCode.SetUserId(user);
		LogTool.out(TAG, "Request packet XML="+getSMSCode.toXML());
		PacketFilter packetFilter = new GetBalanceFilter();
		PacketListener packetListener = new PacketListener() {
			public void processPacket(Packet responsePacket) {
				LogTool.out(TAG, "Responsed by server="+responsePacket.toXML());
				if ((responsePacket instanceof IQ)){
				}
			}
		};
		// Several methods below register parsers for "net263:im:95040". The most recent
		// registration wins, so its listener handles every later reply in that namespace.
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", new GetSMSCodeParser(getSMSCodeListener));
		connection.addPacketListener(packetListener, packetFilter);
		connection.sendPacket(getSMSCode);
	}
	
	
	/**
	 * Blocking: only non-empty nick, password and yid are sent. The interface gets "error" with no
	 * connection, on timeout or on an error reply, and "result" otherwise.
	 */
	public void updateUserInfo(EmUser emUser,EmUserInterface inter){
		EmUserIQ userIQ = new EmUserIQ();
		String user=getUserJid();
		userIQ.setType(Type.SET);
		userIQ.setFrom(user);
		userIQ.setTo("chatserver.example");
		if(!TextUtils.isEmpty(emUser.getNick()))userIQ.setNick(emUser.getNick());
		if(!TextUtils.isEmpty(emUser.getPasswd()))userIQ.setPasswd(emUser.getPasswd());
		if(!TextUtils.isEmpty(emUser.getYid()))userIQ.setYid(emUser.getYid());
		// Checked before the collector is created because createPacketCollector needs a live
		// connection object.
		if(connection==null){
			inter.isUpdateUserSuccess("error");
			return;
		}
		PacketCollector collector= connection.createPacketCollector(new PacketIDFilter(userIQ.getPacketID()));
		if(connection != null && connection.isConnected())
			connection.sendPacket(userIQ);
		// When not connected nothing is sent, so this waits the full reply timeout and then
		// reports "error".
		IQ iq=(IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if(iq==null)inter.isUpdateUserSuccess("error");//Server throws timeout
		else if (iq.getType() == Type.ERROR)inter.isUpdateUserSuccess("error");//Server throws error
		else inter.isUpdateUserSuccess("result");//Success
	}
	
	
	class EmAccountBindIQFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return EmAccountBindIQ.class.isInstance(packet);
		}
	}
	

	
	/**
	 * strs[0] is the account type. For type 1, strs[1] is a code and strs[2] the account value;
	 * for type 0, strs[1] is a password and strs[2] the value; for any other type, strs[1] is the
	 * value.
	 */
	public void bindAccount(EmAccountInterface inter,int type,boolean isBind,String ... strs){
		EmAccountBindIQ accountBindIQ = new EmAccountBindIQ();
		String user=getUserJid();
		accountBindIQ.setType(Type.SET);
		accountBindIQ.setFrom(user);
		accountBindIQ.setTo("chatserver.example");
		accountBindIQ.setAccountType(strs[0]);
		accountBindIQ.setBind(isBind);
		if(type==1){
			accountBindIQ.setCode(strs[1]);
		}else if(type==0){
			accountBindIQ.setPasswd(strs[1]);
		}
		if(type==1||type==0)accountBindIQ.setAccountValue(strs[2]);
		else accountBindIQ.setAccountValue(strs[1]);
		if(connection==null){
			inter.isBindSuccess("error");
			return;
		}
		PacketCollector collector= connection.createPacketCollector(new PacketIDFilter(accountBindIQ.getPacketID()));
		if(connection.isConnected())
			connection.sendPacket(accountBindIQ);
		// Waits a fixed 30000 ms instead of the Smack default used by the other blocking requests.
		IQ iq=(IQ) collector.nextResult(30000);
		collector.cancel();
		if(iq==null)inter.isBindSuccess("error");//Server throws timeout
		else if (iq.getType() == Type.ERROR)inter.isBindSuccess("error");//Server throws error
		else inter.isBindSuccess("result");//Success
	}
	
	
	/**
	 * Requests a bind code for a mobile number; the listener added here only logs the EmBindCodeIQ
	 * reply.
	 */
	public void getBindCode(String mobileNo){
		 EmBindCodeIQ iq= new EmBindCodeIQ();
		 iq.setMobileNo(mobileNo);
		 String user=getUserJid();
		 iq.setType(Type.GET);
		 iq.setFrom(user);
		 iq.setTo("chatserver.example");
		 PacketFilter packetFilter=new EmBindCodeIQFilter();
		 PacketListener packetListener =new PacketListener(){
			public void processPacket(Packet packet) {
				if(packet instanceof EmBindCodeIQ)
				LogTool.out("bindbind",packet.toXML());
			}
		 };
		if(connection!=null){
			connection.addPacketListener(packetListener,packetFilter);
			if(connection.isConnected())
				connection.sendPacket(iq);
		}
	}

	public void refreshRoster(String version) {
		LogTool.d(TAG, "refreshRoster");
		RefreshRosterIQ refreshRoster = new RefreshRosterIQ(version);
		refreshRoster.setType(Type.GET);
		String user = getUserJid();
		refreshRoster.setFrom(user);
		PacketFilter packetFilter = new RefreshRosterFilter();
		PacketListener packetListener = new RosterRefreshPacketListener();
		ProviderManager.getInstance().addIQProvider("query", "jabber:iq:roster",
				new RefreshRosterParser());
		connection.addPacketListener(packetListener, packetFilter);
		// A RosterPacketListener owned by the cached roster receives the parsed reply next to
		// RosterRefreshPacketListener.
		connection.addPacketListener(roster.new RosterPacketListener(), packetFilter);
		connection.sendPacket(refreshRoster);
	}

	class RefreshRosterFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return RosterPacket.class.isInstance(packet);
		}
	}


	/**
	 * Asynchronous: the reply is parsed and dispatched only once getGroupList has registered
	 * GroupInfoParser and GroupResultListener. Failures here are only logged, and the interface is
	 * not called.
	 */
	public void getGroupConfig(String gid,EMGroupInterface groupinterface){
		groupinterfaceconfig = groupinterface;
		try
		{
			EMGroup group = new EMGroup(connection,gid);
			connection.sendPacket(group);
		}
		catch(Exception e){
			Log.i("getGroupConfig", e.toString());
		}
	}

	class SaasFilter implements PacketFilter {
		public SaasFilter() {
		}

		public boolean accept(Packet packet) {
			return EmCompanyName.class.isInstance(packet);
		}
	}

	/**
	 * An empty or missing UnReadMailNum text is stored as "0", so processPacket always passes a
	 * number string when the element is present.
	 */
	private class MailParser implements IQProvider {
		public MailParser() {
			super();
		}

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmMail mailPacket = new EmMail(connection);
			boolean done = false;
			int eventType;
			String elementName;
			String namespace;
			while (!done) {
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					elementName = parser.getName();
					namespace = parser.getNamespace();
					if (elementName.equals("User")) {
						mailPacket.setUser(parser.nextText());
					} else if (elementName.equals("UnReadMailNum")) {
						String strNum = parser.nextText();
						if (strNum != null && strNum.length() > 0) {
							mailPacket.setUnReadNum(strNum);
						} else {
							mailPacket.setUnReadNum("0");
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}

			return mailPacket;
		}
	}

	/**
	 * Fills an EmCompanyName from company, Domaintype and Item elements. Each Item's apptype
	 * selects which URL setter receives its url attribute, and Items without a name attribute or
	 * with an unlisted apptype are ignored.
	 */
	private class SaasParser implements IQProvider {
		public SaasParser() {
			super();
		}

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmCompanyName companyPacket = new EmCompanyName();

			int eventType = parser.getEventType();
			boolean done = false;
			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("company")) {
						companyPacket.setCompanyName(parser.nextText());
					} else if (elementName.equals("Domaintype")) {
						// Integer.parseInt throws on non-numeric text, which aborts the whole
						// parse.
						companyPacket.setDomaintype(Integer.parseInt(parser.nextText()));
					} else if (elementName.equals("Item")) {
						String attribute = parser.getAttributeValue("", "name");
						String apptype = parser.getAttributeValue("", "apptype");						
						if ((attribute != null) && (apptype.equals("wm") || apptype.equals("ema"))) {
							companyPacket.setMailUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("PCLOUD_BALANCE"))){
							companyPacket.setBalanceUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("APP_PACKET"))){
							companyPacket.setAcctQueryUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("BIND95"))){
							companyPacket.setBindUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("PHONE-CHARGE"))){
							companyPacket.setChargeUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("APP_BUYNUMBER"))){
							companyPacket.setGlobalUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("95040-DETAIL"))){
							companyPacket.setDetailUrl(parser.getAttributeValue("", "url"));
						}else if((attribute != null) && (apptype.equals("APP_PHONEMEETING"))){
							companyPacket.setConferenceUrl(parser.getAttributeValue("", "url"));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return companyPacket;
		}
	}

	/**
	 * Only records the state; nothing is sent to the server.
	 */
	public void setOnlineState(IndividualSetting.IndividualState onlinestate) {
		this.onlinestate = onlinestate;
	}

	public IndividualSetting.IndividualState getOnlineState() {
		return this.onlinestate;
	}

	/**
	 * Acts only when the state changes. ONLINE, BUSY and HIDE map to an available presence with
	 * mode available, dnd or away. Any other state, such as OFFLINE, is stored but neither
	 * persisted nor sent.
	 */
	public void changeOnlineState(IndividualSetting.IndividualState onlinestate) {
		LogTool.d(TAG,"changeOnlineState");
		if (this.onlinestate != onlinestate) {
			setOnlineState(onlinestate);
			Presence presence = null;
			switch (onlinestate) {
			case ONLINE:
				presence = new Presence(
						org.jivesoftware.smack.packet.Presence.Type.available, "Online", 0,
						org.jivesoftware.smack.packet.Presence.Mode.available);
				break;
			case BUSY:
				presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
						"Busy", 0, org.jivesoftware.smack.packet.Presence.Mode.dnd);
				break;
			case HIDE:
				presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
						"Appear offline", 0, org.jivesoftware.smack.packet.Presence.Mode.away);
				break;
			}
			// Persisting through IndividualSetting happens only when a presence was built, keeping
			// the stored state in line with what the server was told.
			if (presence != null) {
				IndividualSetting.getInstance().setState(onlinestate,getUserJid());
				connection.sendPacket(presence);
			}
		}
	}
	/**
	 * Re-sends a presence matching the current state with a signature attached; states without a
	 * case fall back to plain available.
	 */
	public void setUserSign(String sign){
		Presence presence = null;
		switch (onlinestate) {
		case ONLINE:
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available);
			break;
		case BUSY:
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Busy", 0, org.jivesoftware.smack.packet.Presence.Mode.dnd);
			break;
		case HIDE:
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Appear offline", 0, org.jivesoftware.smack.packet.Presence.Mode.away);
			break;
		}
		if (presence==null) {
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available);
		}
		// A null signature is sent as an empty string.
		presence.setSign(sign== null? "" : sign);
		if (presence != null) {
			connection.sendPacket(presence);
		}
	}
	
	public void setServSetting(String servaddr, long servport) {
		this.servaddr = servaddr;
		this.servport = servport;
	}

	/**
	 * The resource argument is not used; the resource is always "android", which
	 * SendPictureMessage also relies on when it builds its from address.
	 */
	public void setLoginInfo(String username, String userpwd, String resource) {
		this.username = username;
		this.userpwd = userpwd;
		this.resource = "android";
	}
	
	public void setServerce(String serverce) {
		LogTool.d(TAG, "serverce="+serverce);
		this.serverce = serverce;
	}

	public void setLoginInterface(EmLoginResultInterface logininterface) {
		this.logininterface = logininterface;
	}
	
	public void setRosterInterface(EmRosterInterface rosterinterface) {
		this.rosterinterface = rosterinterface;
	}

	public void setVCardInterface(EmVCardInterface vcardinterface) {
		this.vcardinterface = vcardinterface;
	}

	/**
	 * Loads the card synchronously. With no connection, the interface gets the empty VCard created
	 * here and no error.
	 */
	public void getVCard(String jid) {
		VCard card = new VCard();
		if (connection != null) {
			try {
				card = card.load(connection, jid);
			} catch (XMPPException e) {
				vcardinterface.HandleVCardInfo(null, e.getMessage());
			}
		}
		vcardinterface.HandleVCardInfo(card, null);
	}

	/**
	 * Copies the app's card fields into a Smack VCard and sends it as SET; returns true only for a
	 * non-error reply within the default timeout.
	 */
	public boolean setUserVCard(PersonInfo.EMVCARD vcard) {
		boolean success = false;
		VCard card = new VCard();
		card.setNickName(vcard.name);
		card.setEmailWork(vcard.email);
		card.setOrganizationUnit(vcard.unit);
		card.setDescription(vcard.desc);
		card.setPhoneWork("VOICE", vcard.voice);
		card.setPhoneWork("CELL", vcard.cell);
		card.setAvatar(vcard.imagebytes);
		card.setType(IQ.Type.SET);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(card
				.getPacketID()));
		connection.sendPacket(card);
		IQ vip = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if ((vip != null) && (vip.getType() != Type.ERROR)) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Same wait and result rule as the overload above, but it sends the caller's VCard object,
	 * which this method changes.
	 */
	public boolean setUserVCard(VCard vcard) {
		boolean success = false;
		vcard.setType(IQ.Type.SET);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(vcard
				.getPacketID()));
		// An empty description is replaced with EmMainActivity.sign before the card is sent.
		if (TextUtils.isEmpty(vcard.getDescription())){
			vcard.setDescription(EmMainActivity.sign);
		}
		connection.sendPacket(vcard);
		IQ vip = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if ((vip != null) && (vip.getType() != Type.ERROR)) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Removes one vCard listener for a jid; a null listener or an unknown jid changes nothing in
	 * the map.
	 */
	public void removeVCardInterface(EmVCardInterface vcardinterface,String jid) {
		
		this.tempVCardJid2 = jid;
		
		List<EmVCardInterface> vardlist=mapVardInterface.get(jid);
		if (vardlist!=null&&vcardinterface!=null) {
			vardlist.remove(vcardinterface);
		}
	}
	
	/**
	 * lock closes the gate and unLock opens it; threads blocked in isVCardDone wait until unLock
	 * runs.
	 */
	public void lock(){
		isAllow = false;
	}
	
	/**
	 * The flag is set before notifyAll, so woken waiters see it open when they recheck the loop
	 * condition.
	 */
	public void unLock(){
		isAllow = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
	
	/**
	 * The flag is checked inside the monitor, so an unLock cannot land between the check and
	 * wait().
	 */
	public void isVCardDone(){
		synchronized (lock) {
			while(!isAllow){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupt returns at once, even while the gate is still closed.
					return;
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as the packet is handed to the connection; no reply is awaited.
	 */
	public boolean sendFeedBack(String content) {
		boolean success = false;
		EmFeedBack feedback = new EmFeedBack(content);
		feedback.setType(Type.SET);		
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(feedback
				.getPacketID()));
		connection.sendPacket(feedback);
		success = true;
		return success;
	}
	
	/**
	 * Disconnects but keeps the object, so the next Login reconfigures and reuses it.
	 */
	public void LogOff() {
		if (connection != null) {
			connection.disconnect();
		}
	}
	/**
	 * Disconnects unless the state is already OFFLINE. It then always drops the connection, the
	 * roster and all chat state, so the next Login starts from a new connection.
	 */
	public void LogOffAndDestroyConn(){
		if(getInstance().getOnlineState() != IndividualState.OFFLINE){
			if (connection != null) {
				connection.disconnect();
			}
		}
		connection = null;
		roster = null;
		mapChatinfos.clear();
	}

	/**
	 * Roster callback that stores the roster XML; LoginBackground and LoginOffline rely on the
	 * stored copy to skip or replace loading it from the server.
	 */
	public void saveRosterData(String xmlRoster) {
		IndividualSetting.getInstance().setRoseter(xmlRoster);
	}

	/**
	 * Only connects an existing connection, with no login; the argument is not used. Requires
	 * connection to be non-null.
	 */
	public void LoginWithOutGetRoster(boolean onlyconnect) {
		try {
			connection.connect();
		} catch (XMPPException exp) {
			if (logininterface != null) {
				logininterface.HandleLogin(-1, exp.getMessage());
			}
			return;
		}
		if (logininterface != null) {
			logininterface.HandleLogin(0, null);
		}
	}
	
	/**
	 * The steps run in a fixed order: reset flags, build or reconfigure the connection, connect,
	 * log in, derive the bare jid, update the own vCard, register listeners, report success and
	 * finally cache the roster. Each failure nulls or keeps the connection as shown and reports
	 * through logininterface.
	 */
	public synchronized void Login() {
		conflict = false;
		logining = true;
		// Registers this object statically on Roster, so the roster can call back into this
		// instance.
		Roster.rosterinterface = this;
		if (logininterface == null) {
			logining = false;
			return;
		}
		// A new connection has compression and SASL enabled, sends no presence on login and loads
		// the roster at login; the presence is sent later by sendUserPresence or
		// changeOnlineState.
		if (connection == null) {
			EmRosterStorage storage = new EmRosterStorage();
			ConnectionConfiguration config = new ConnectionConfiguration(servaddr, (int) servport, serverce);
			config.setCompressionEnabled(true);
			config.setSASLAuthenticationEnabled(true);
			config.setSendPresence(false);
			config.setRosterLoadedAtLogin(true);
			config.setDebuggerEnabled(false);
			XMPPConnection.DEBUG_ENABLED = false;
			connection = new XMPPConnection(config);
			connection.addConnectionListener((ConnectionListener) this);
			connection.setRosterListener((RosterListener) this);
			connection.setRosterStorage(storage);
			roster = null;
		} else {
			ConnectionConfiguration config = connection.getConfiguration();
			config.setHost(servaddr);
			config.setPort((int) servport);
			config.setRosterLoadedAtLogin(true);
			connection.roster = null;
			connection.setConfiguration(config);
		}
		try {
			connection.connect();
			EmMainActivity.isConnecting = false;
		}catch (XMPPException exp){
			EmMainActivity.isConnecting = false;
			connection=null;
			logining = false;
			PersonalLoginActivity.isLogoff = true;
			logininterface.HandleLogin(-1, exp.getMessage());
			return;
		} catch (IllegalStateException ex) {
			logining = false;
			PersonalLoginActivity.isLogoff = true;
			logininterface.HandleLogin(-1, ex.getMessage());
			return;
		}
		// A connection that is already authenticated returns here without calling logininterface.
		if (connection != null && connection.isConnected()
				&& connection.isAuthenticated()) {
			logining = false;
			return;
		} else if ((connection != null) && (connection.isConnected() == false)) {
			connection = null;
			logining = false;
			PersonalLoginActivity.isLogoff = true;
			logininterface.HandleLogin(-1, "unconnected");
			return;
		}

		try {
			String loginname;
			String username = this.username;
			if (NumberUtils.isMobileNO(this.username))
				loginname = this.username + "@chatserver.example";
			else
				loginname = this.username.replace('@', '#') + "@chatserver.example";
			if (connection == null)
				return;
			connection.login(loginname, userpwd, resource);
			jid = connection.getUser();
			if (!TextUtils.isEmpty(jid)) {
				int index = jid.indexOf("/");
				if (index != -1) {
					jid = jid.substring(0, index);
				}
			}

			EmMainActivity.ownjid = jid;
			// Runs before the listeners below are registered and before HandleLogin(0), and it may
			// block while it loads the vCard from the server.
			updatePersonalVCard(jid, username);
		} catch (XMPPException exp) {
			String errormsg = exp.getMessage();
			connection = null;
			logining = false;
			// An empty message is reported as -1 "loginfailed", a message starting with "SASL
			// authentication" as -2 with the message text, and anything else as -1 "loginfailed".
			if (errormsg == null || errormsg.length() == 0) {
				PersonalLoginActivity.isLogoff = true;
				logininterface.HandleLogin(-1, "loginfailed");
				return;
			}
			if (errormsg.startsWith("SASL authentication") == true) {
				PersonalLoginActivity.isLogoff = true;
				logininterface.HandleLogin(-2, exp.getMessage());
			} else {
				PersonalLoginActivity.isLogoff = true;
				logininterface.HandleLogin(-1, "loginfailed");
			}
			return;

		}
		// Stores the mapping from login key to real jid, which getUserJid reads when there is no
		// network.
		IndividualSetting.getInstance().setUniqueJid(
				this.username.replace('@', '#') + "@chatserver.example", getUserJid());
		// Chat, invitation and packet listeners are added only after a successful login, so
		// nothing is dispatched from the connection earlier.
		this.connection.getChatManager().addChatListener((ChatManagerListener) this);
		ProviderManager.getInstance().addExtensionProvider("x","http://jabber.org/protocol/muc#user",new MultUserProvider());
		MultiUserChat.addInvitationListener(connection, (InvitationListener) this);
		EmFilter packetFilter= new EmFilter();
		connection.addPacketListener((PacketListener) this, 				packetFilter);
		logining = false;
		if (logininterface != null) {
			logininterface.HandleLogin(0, null);
		}

		roster = connection.getRoster();

	}

	/**
	 * Silent reconnect with no login interface calls. An authenticated connection is torn down and
	 * rebuilt, and on success the state becomes ONLINE and a connected notification is shown for
	 * about one second.
	 */
	public void LoginBackground() {
		Roster.rosterinterface = this;
		IndividualSetting setting = IndividualSetting.getInstance();
		if(connection!=null&&connection.isAuthenticated()){
			connection.disconnect();
			connection=null;
		}
		if (connection == null) {
			EmRosterStorage storage = new EmRosterStorage();
			ConnectionConfiguration config = new ConnectionConfiguration(servaddr, (int) servport, serverce);
			config.setCompressionEnabled(true);
			config.setSASLAuthenticationEnabled(true);
			config.setSendPresence(false);

			// When a roster is cached for this account and no update is pending, the server roster
			// is not loaded at login.
			if(setting.getRoster(username.replace('@', '#')+"@chatserver.example") != null && !setting.getUpdate(getUserJid()) ){
				config.setRosterLoadedAtLogin(false);
			}else{
				config.setRosterLoadedAtLogin(true);
			}
			config.setDebuggerEnabled(false);
			XMPPConnection.DEBUG_ENABLED = false;
			connection = new XMPPConnection(config);
			connection.addConnectionListener((ConnectionListener) this);
			connection.setRosterListener((RosterListener) this);
			connection.setRosterStorage(storage);
			roster = null;
		} else {
			ConnectionConfiguration config = connection.getConfiguration();
			config.setHost(servaddr);
			config.setPort((int) servport);
			
			// On a reused connection the roster is reloaded only when an update is flagged for the
			// user's jid.
			if(setting.getUpdate(getUserJid())){
				config.setRosterLoadedAtLogin(true);
				connection.roster = null;
			}else{
				config.setRosterLoadedAtLogin(false);
			}
			connection.setConfiguration(config);
		}
		try {
			connection.connect();
			EmMainActivity.isConnecting = false;
		}catch (XMPPException exp){
			EmMainActivity.isConnecting = false;
			// Connect failures end the attempt silently; the connection is kept for the next try.
			return;
		}
		if (connection == null || (connection.isConnected()
				&& connection.isAuthenticated())) {
			return;
		} else if ((connection != null) && (connection.isConnected() == false)) {
			return;
		}
		
		try {
			String loginname;
			if (NumberUtils.isMobileNO(username))
				loginname = username + "@chatserver.example";
			else
				loginname = username.replace('@', '#') + "@chatserver.example";
			connection.login(loginname, userpwd, resource);
		} catch (XMPPException exp) {
			// A failed login drops the connection without notifying anyone.
			connection = null;
			return;
		}
		jid = getInstance().getUserJid();
		IndividualSetting.getInstance().setUniqueJid(
				username.replace('@', '#') + "@chatserver.example", jid);		
		// The notification is cleared by ClearNetNotifyTask, which the Timer runs after 1000 ms.
		NotificationUtils.getInstance().addNetNotification(EmMainActivity.instance, R.string.netconnected, EmMainActivity.netConnCode);
		ClearNetNotifyTask task = new ClearNetNotifyTask();
		Timer timer = new Timer();
		timer.schedule(task, 1000);
		setOnlineState(IndividualSetting.IndividualState.ONLINE);
		setting.setState(IndividualSetting.IndividualState.ONLINE,jid);
		this.connection.getChatManager().addChatListener((ChatManagerListener) this);
		ProviderManager.getInstance().addExtensionProvider("x","http://jabber.org/protocol/muc#user",new MultUserProvider());
		MultiUserChat.addInvitationListener(connection, (InvitationListener) this);
		EmFilter packetFilter= new EmFilter();
		connection.addPacketListener((PacketListener) this, 				packetFilter);
		// When EmMainActivity.offlineToLine is set, the update flag is cleared first, so the test
		// below always sees no pending update.
		if(EmMainActivity.offlineToLine){
			setting.setUpdate(false,jid);
		}
		// With no pending update and a cached roster object, the flag is only set again when
		// coming from offline; otherwise the stored roster is replayed.
		if (!setting.getUpdate(jid) && (roster != null)) {
			if(EmMainActivity.offlineToLine){
				setting.setUpdate(true,jid);
			}
		}else if(setting.getRoster(username.replace('@', '#')+"@chatserver.example") != null && !setting.getUpdate(jid)){
			// replay the cached roster through the first roster listener on a separate thread
			Map<PacketListener, ListenerWrapper> listeners = connection.getPacketListeners();
			Iterator<PacketListener> its = listeners.keySet().iterator();
			while(its.hasNext()){
				Class<RosterPacketListener> c= RosterPacketListener.class;
				Object t = its.next();
				if(c.isInstance(t)){
					RosterPacketListener rpl = (RosterPacketListener) t;
					// null is passed as the packet, and the listener runs on its own thread so
					// this method returns without waiting for it.
					Runnable runnable = new LoadingRosterThread(rpl,null);
					Thread rosterLoadingThread = new Thread(runnable);
					rosterLoadingThread.start();
					break;
				}
			}
		}
	}

	/**
	 * Wraps a RosterPacketListener call so it can run on a separate thread; it delivers whatever
	 * IQ it was given, including null.
	 */
	class LoadingRosterThread implements Runnable{
		Roster.RosterPacketListener listener ;
		IQ iq;
		public LoadingRosterThread(Roster.RosterPacketListener listener,IQ iq){
			this.iq=iq;
			this.listener=listener;
		}
		@Override
		public void run() {
			listener.processPacket(iq);
		}
	
	}
	/**
	 * Builds a connection that is never connected, so the user can browse the stored roster while
	 * OFFLINE. The stored roster is loaded synchronously on the calling thread.
	 */
	public void LoginOffline() {
		EmMainActivity.isConnecting = false;
		ConnectionConfiguration config = new ConnectionConfiguration(servaddr, (int) servport, serverce);
		config.setCompressionEnabled(true);
		config.setSASLAuthenticationEnabled(true);
		config.setSendPresence(false);
		// The roster is not loaded from the server at login, since the data comes from
		// EmRosterStorage instead.
		config.setRosterLoadedAtLogin(false);
		config.setDebuggerEnabled(false);
		XMPPConnection.DEBUG_ENABLED = false;
		EmRosterStorage storage = new EmRosterStorage();
		connection = new XMPPConnection(config);
		connection.addConnectionListener((ConnectionListener) this);
		EmFilter packetFilter= new EmFilter();
		connection.addPacketListener((PacketListener) this, 				packetFilter);
		// The roster is created before the scan below, which looks for its RosterPacketListener
		// among the connection's packet listeners.
		connection.roster = new Roster(connection, storage);
		connection.roster.addRosterListener(this);
		connection.setRosterListener((RosterListener) this);
		setOnlineState(IndividualSetting.IndividualState.OFFLINE);
		// load the locally stored roster through the first roster listener
		Map<PacketListener, ListenerWrapper> listeners = connection.getPacketListeners();
		Iterator<PacketListener> its = listeners.keySet().iterator();
		while(its.hasNext()){
			Class<RosterPacketListener> c= RosterPacketListener.class;
			Object t = its.next();
			if(c.isInstance(t)){
				RosterPacketListener rpl = (RosterPacketListener) t;
				// Only the first matching listener is called, with null in place of a roster
				// packet.
				rpl.processPacket(null);
				break;
			}
		}
		
		roster = connection.getRoster();
		
	}

	/**
	 * Sends the presence for the current state only when connected; OFFLINE and NONELOGIN send
	 * nothing.
	 */
	public void sendUserPresence() {
		Presence presence = null;

		if (onlinestate == IndividualState.ONLINE)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Online", 0, org.jivesoftware.smack.packet.Presence.Mode.available,null,"1.4.5");
		else if (onlinestate == IndividualState.HIDE)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Appear offline", 0, org.jivesoftware.smack.packet.Presence.Mode.away);
		else if (onlinestate == IndividualState.BUSY)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Busy", 0, org.jivesoftware.smack.packet.Presence.Mode.dnd);

		// Unlike the signed variant below, this one checks the connection before sending.
		if (presence != null && connection != null && connection.isConnected())
			connection.sendPacket(presence);
	}
	/**
	 * Same mapping as sendUserPresence but with a signature added; there is no connection check.
	 */
	public void sendUserPresence(String sing) {
		LogTool.d(TAG, "sendUserPresence  sing="+sing);
		Presence presence = null;

		if (onlinestate == IndividualState.ONLINE)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Online", 0, org.jivesoftware.smack.packet.Presence.Mode.available,sing);
		else if (onlinestate == IndividualState.HIDE)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Appear offline", 0, org.jivesoftware.smack.packet.Presence.Mode.away,sing);
		else if (onlinestate == IndividualState.BUSY)
			presence = new Presence(org.jivesoftware.smack.packet.Presence.Type.available,
					"Busy", 0, org.jivesoftware.smack.packet.Presence.Mode.dnd,sing);
		if (presence != null)
			connection.sendPacket(presence);
	}

	
	/**
	 * The changed addresses are ignored: the interface always receives the whole roster and all
	 * its entries.
	 */
	public void entriesAdded(Collection<String> addresses) {
		if (connection != null) {
			roster = connection.getRoster();
			Collection<RosterEntry> rosterEntries = connection.getRoster().getEntries();
			if (roster != null && rosterinterface != null) {
				rosterinterface.HandleRosterInfo(roster,rosterEntries);
			}
		} else {
			return;
		}
	}

	/**
	 * Deletions are only logged; rosterinterface is not told about them.
	 */
	public void entriesDeleted(Collection<String> addresses) {
		LogTool.d(TAG, "entriesDeleted()");
	}

	/**
	 * Like entriesAdded, it passes the full roster, but it assumes the connection exists.
	 */
	public void entriesUpdated(Collection<String> addresses) {
		LogTool.d(TAG, "entriesUpdated()");
		Collection<RosterEntry> roster_items = null;
		roster = connection.getRoster();
		if(roster!=null)
			roster_items = roster.getEntries();
		else
			roster_items =connection.getRoster().getEntries();
		if (rosterinterface != null) {
			rosterinterface.HandleRosterInfo(roster,roster_items);
		}
	}

	/**
	 * Every registered presence listener is called in the order it was added.
	 */
	public void presenceChanged(Presence presence) {
		for (EmPresenceInterface one : presenceinterfacelist){
			one.HandlePresenceChanged(presence);
		}
	}

	public void setDefaultChatInterface(EmChatInterface defaultChatInterface) {
		this.defaultChatInterface = defaultChatInterface;
	}

	public void setDefaultMultChatInterface(EmMultChatInterface defaultMultChatStatusInterface) {
		this.defaultMultChatStatusInterface = defaultMultChatStatusInterface;
	}
	
	/**
	 * A null interface removes the default chat interface instead; the CHATINFO itself stays in
	 * the map.
	 */
	public void removeUserChat(String jid,EmChatInterface chatinterface){
		CHATINFO info = mapChatinfos.get(jid);
		if (info != null){
			if (chatinterface != null)
				info.ChatInterfaceList.remove(chatinterface);
			else
				info.ChatInterfaceList.remove(defaultChatInterface);
		}
	}
	
	public void clearexistchats(){
		mapChatinfos.clear();
	}
	
	/**
	 * Returns the peer's CHATINFO, creating one on first use. A given interface becomes the
	 * primary receiver and is added to the dispatch list if absent. Returns null when there is
	 * neither an existing entry nor a usable connection.
	 */
	public CHATINFO createUserChat(String jid,EmChatInterface chatinterface) {
		LogTool.d(TAG, "createUserChat");
		CHATINFO info = mapChatinfos.get(jid);
		// An existing chat keeps its Smack Chat; only the primary interface and the list change,
		// and a null argument selects the default interface.
		if (info != null){
			if (chatinterface != null){
				info.chatinterface = chatinterface;
				if (info.ChatInterfaceList.contains(chatinterface) == false)
					info.ChatInterfaceList.add(chatinterface);
			}else{
				info.chatinterface = defaultChatInterface;
				if (info.ChatInterfaceList.contains(defaultChatInterface) == false)
					info.ChatInterfaceList.add(defaultChatInterface);
			}
		}else{
			// A new chat registers this object as its MessageListener, so incoming messages reach
			// processMessage.
			if (connection != null) {
				if (connection.getChatManager()== null)
					return info;
				Chat newChat = connection.getChatManager().createChat(jid, (MessageListener) this,
						null);
				info = new CHATINFO();
				info.chat = newChat;
				info.chatinterface = chatinterface;
				if (chatinterface != null){
					if (info.ChatInterfaceList.contains(chatinterface) == false)
						info.ChatInterfaceList.add(chatinterface);
					if(info.ChatInterfaceList.contains(defaultChatInterface) == false)
						info.ChatInterfaceList.add(defaultChatInterface);
				}
				else{
					if (info.ChatInterfaceList.contains(defaultChatInterface) == false )
						info.ChatInterfaceList.add(defaultChatInterface);
				}
				// Each new CHATINFO ends its list with a new ChatHistoryDao, so every message
				// dispatched to the peer is also handed to it.
				info.ChatInterfaceList.add(new ChatHistoryDao());
				mapChatinfos.put(jid, info);
			}
		}
		return info;
	}

	/**
	 * Creates the chat on demand and sends a chat-type message; returns false on any exception,
	 * including when no chat could be created.
	 */
	public boolean sendMessageToPeer(String peerjid, String msg,EmChatInterface chatinterface) {
		LogTool.d(TAG, "sendMessageToPeer()");
		boolean success = false;
		CHATINFO info = mapChatinfos.get(peerjid);
		if (info == null) {
			info = createUserChat(peerjid,chatinterface);
		}

		Message newMessage = new Message();
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.chat);
		try {
			info.chat.sendMessage(newMessage);
			success = true;
		} catch (Exception exp) {
			success = false;
		}
		return success;
	}
	
	/**
	 * The body carries the picture's UUID string, and the from address is the user's bare jid with
	 * "/android" added.
	 */
	public boolean SendPictureMessage(String jid, EmChatInterface chatinterface, UUID picUUID){
		CHATINFO info = mapChatinfos.get(jid);
		if (info == null) {
			info = createUserChat(jid,chatinterface);
		}
		PictureMesage newMessage = new PictureMesage();
		newMessage.SetPictureServer("pic.chatserver.example");
		newMessage.setBody(picUUID.toString());
		newMessage.setFrom(getUserJid()+"/android");
		newMessage.setTo(jid);
		newMessage.setType(Message.Type.chat);
		boolean success = false;
		try
		{
			info.chat.sendMessage(newMessage);
			success = true;
		}catch(Exception exp){
			
		}
		return success;
	}
	
	public boolean SendGroupPictureMessage(String gid, EmChatInterface chatinterface, UUID picUUID){
		boolean success = false;
		String groupname = gid + "@group.chatserver.example";
		CHATINFO info = mapChatinfos.get(gid);
		if (info == null) {
			info = createUserChat(groupname,chatinterface);
		}

		PictureMesage newMessage = new PictureMesage();
		newMessage.SetPictureServer("pic.chatserver.example");
		newMessage.setBody(picUUID.toString());
		String peerjid=getInstance().getUserJid();
		String[] jids = peerjid.split("@");
		String user = EmMainActivity.getPersonName(peerjid);
		// jids[0] is the local part of the user's jid, so receivers see both the display name and
		// the account.
		newMessage.setFrom(String.format("%s/%s::%s", groupname,user,jids[0]));
		newMessage.setTo(gid + "@group.chatserver.example");
		newMessage.setType(Message.Type.groupchat);

		try {
			info.chat.sendMessage(newMessage);
			success = true;
		} catch (Exception exp) {
			success = false;
		}
		return success;
	}

	/**
	 * Group chats are stored under the full group jid; the message uses the same
	 * "group/Name::localpart" from format as SendGroupPictureMessage.
	 */
	public boolean sendMessageToGroup(String gid, String msg,EmChatInterface chatinterface) {
		LogTool.d(TAG, "sendMessageToGroup");
		boolean success;
		String groupname = gid + "@group.chatserver.example";
		CHATINFO info = mapChatinfos.get(groupname);
		if (info == null) {
			info = createUserChat(groupname,chatinterface);
		}

		String peerjid=getInstance().getUserJid();
		String[] jids = peerjid.split("@");
		String user = EmMainActivity.getPersonName(peerjid);

		Message newMessage = new Message(groupname, Message.Type.groupchat);
		newMessage.setBody(msg);
		newMessage.setFrom(String.format("%s/%s::%s", groupname,user,jids[0]));
		try {
			info.chat.sendMessage(newMessage);
			success = true;
		} catch (XMPPException exp) {
			success = false;
		}
		return success;
	}
	
	/**
	 * Sends to an existing or newly created chat with message type groupchat and no extra from
	 * address.
	 */
	public boolean sendMessageToMult(String peerjid, String msg,EmChatInterface chatinterface) {
		LogTool.d(TAG, "sendMessageToMult");
		boolean success = false;
		CHATINFO info = mapChatinfos.get(peerjid);
		if (info == null) {
			info = createUserChat(peerjid,chatinterface);
		}

		Message newMessage = new Message();
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.groupchat);
		try {
			info.chat.sendMessage(newMessage);
			success = true;
		} catch (XMPPException exp) {
			success = false;
		}

		return success;
	}
	
	
	/**
	 * Time of the last accepted message from EmMainActivity.serviceJid, used to throttle that
	 * sender.
	 */
	long tempTime;
	/**
	 * Runs the following checks in order. Empty server messages are dropped, and the service jid
	 * is throttled. Subject-specific events are handled for bare senders or non-empty subjects,
	 * custom-picture bodies are dropped, and plain, SMS, group-forward and push messages reach the
	 * peer's chat interfaces.
	 */
	public void processMessage(Chat chat, Message message) {
		String userid = message.getFrom();
		String body = message.getBody();
		String subject = message.getSubject();
		int index = userid.indexOf("/");
		// A message from exactly "chatserver.example" with a null, empty or whitespace-only body
		// is ignored.
		if( (TextUtils.isEmpty(body)&&!TextUtils.isEmpty(userid)&&userid.equals("chatserver.example"))||(body!=null&&TextUtils.isEmpty(body.trim())&&!TextUtils.isEmpty(userid)&&userid.equals("chatserver.example"))){
				return;
			}
		// Accepts at most one message per 3 s from this sender. With one at t=10000 ms, t=12000 is
		// dropped (2000 ≤ 3000) and t=13500 is kept (3500), since only accepted messages move
		// tempTime.
		if(userid.equals(EmMainActivity.serviceJid)){
			if(System.currentTimeMillis()-tempTime<=3*1000){
				return;
			}else{
				tempTime = System.currentTimeMillis();
			}
			
		}
		// A sender without '/' has no resource, for example a group or the server, so
		// subject-based events are checked for it as well as for any non-empty subject.
		if ((index == -1) || (subject != null && !subject.equals(""))) {
			// Group info events cover the group ending, being renamed and getting new public text,
			// with the group id taken from the sender's local part.
			if (subject != null && subject.equals("GROUP/INFO")) {
				if (message.getGroupEnd() == true){
					String[] gids = message.getFrom().split("@");
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						stateinterface.DoEnd(gids[0]);
					else
						defaultgroupstateinterface.DoEnd(gids[0]);
				}
				else if (message.getGroupHasNewName() == true){
					String[] gids = message.getFrom().split("@");
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						stateinterface.ChangeGroupName(gids[0], message.getGroupNewName());
					// For a rename the default interface is always called, so a group with its own
					// interface is notified twice.
					defaultgroupstateinterface.ChangeGroupName(gids[0], message.getGroupNewName());
				}
				else if (message.getGroupHasNewPublic() == true){
					String[] gids = message.getFrom().split("@");
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						stateinterface.ChangeGroupPublic(gids[0], message.getGroupNewPublic());
					else
						defaultgroupstateinterface.ChangeGroupPublic(gids[0], message.getGroupNewPublic());
				}
			} else if (subject != null && subject.equals("GROUP/USER")) {
				// Nickname changes go only to the default interface, keyed by the group id from
				// the sender.
				if (message.getNickJid() != null && message.getNickName() != null){
					String[] gids = userid.split("@");
					defaultgroupstateinterface.ChangeNickName(gids[0], message.getNickJid(), message.getNickName());
				}
			} else if (subject != null && subject.equals("GROUP/JOIN")) {
				String[] gids = message.getFrom().split("@");
				// The default interface hears every join and leave; a group's own interface is
				// also called only when it is a different object, which avoids a duplicate call.
				if (message.getGroupAction().equals("subscribed") == true){
					defaultgroupstateinterface.NewMemberJoinGroup(gids[0], message.getNickJid(), message.getNickName(), message.getMemberRole());
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						if (stateinterface != defaultgroupstateinterface)
							stateinterface.NewMemberJoinGroup(gids[0], message.getNickJid(), message.getNickName(), message.getMemberRole());
				}else if (message.getGroupAction().equals("unsubscribed") == true){
					defaultgroupstateinterface.MemberLeaveGroup(gids[0], message.getNickJid());
					EmGroupStateInterface stateinterface = mapTicked.get(gids[0]);
					if (stateinterface != null)
						if (stateinterface != defaultgroupstateinterface)
							stateinterface.MemberLeaveGroup(gids[0], message.getNickJid());
				}
			} else if (subject != null && subject.equals("GLOOX2008/IM/HAVECUSTOMPIC/")){
				// The picture's guid is recorded for ChatContentUtil; the message itself is
				// dropped at the body check further down.
				ChatContentUtil.guids.add(message.getBody());
			} else if (message.getPushMail() == true){
				String mailfrom = message.getMailFrom();
				if (mailinterface != null)
					mailinterface.HandlePushMail(subject, mailfrom);
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				int ringmode = am.getRingerMode();	
				if (IndividualSetting.getInstance().getShake() == true)
					EmSystemFunction.Vibrate();
				if (IndividualSetting.getInstance().getVoice() == true){
					if (ringmode != AudioManager.RINGER_MODE_SILENT)
					{
						EmSystemFunction.playMailVoice();
					}
				}
			} else if (subject != null && subject.equals("IM/SMS")) {
				// An IM/SMS with an empty or single-space body completes the pending send as
				// successful and stops. Other IM/SMS bodies go on to be shown under IM_SMS_jid.
				if(send263SMSListener != null){
					if (TextUtils.isEmpty(body) || body.equals(" ")) {
						try{
							send263SMSListener.onSendCompleted(true);
							send263SMSListener =null;
						}catch(Exception e){
							send263SMSListener = null;
						}
						return;
					}	
				}
							
			} else if (subject != null && subject.equals("IM/SMSREPORT")) {
				// Any IM/SMSREPORT completes the pending send as failed. The listener is cleared
				// even when its callback throws.
				if(send263SMSListener != null){
					try {
						send263SMSListener.onSendCompleted(false);
						send263SMSListener = null;
					}catch(Exception e){
						send263SMSListener = null;
					}
					return;
				}
			}
		}
		
		// Bodies starting with this marker are control data and never reach chat interfaces.
		if (body != null && body.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")) {
			return;
		}
		
		String peerjid;
		if (index >= 0)
			peerjid = userid.substring(0, index);
		else
			peerjid = userid;
		
		// IM/SMS messages are shown in the conversation set by Set_IM_SMS_jid and not under their
		// sender.
		if (subject != null && subject.equals("IM/SMS")) {
			peerjid = IM_SMS_jid; 
		}
		
		// Group events and other subjects handled above are not forwarded to chat interfaces.
		if (subject == null || subject.equals("") || subject.equals("IM/SMS") || subject.equals("GLOOX2008/GROUP/FORGROUP/") || subject.equals("IM/PUSHMSG")) {
			if (mapChatinfos.get(peerjid) != null){
				ArrayList<EmChatInterface> ChatInterfaceList = mapChatinfos.get(peerjid).ChatInterfaceList;
				// Interfaces are called in list order, so the ChatHistoryDao added last by
				// createUserChat runs after the UI receivers; null entries are skipped.
				int size = ChatInterfaceList.size();
				if (size > 0){
					for (int item = 0;item < size;item++){
						EmChatInterface chatinterface = ChatInterfaceList.get(item);
						if (chatinterface != null)
							chatinterface.HandleChatMessage(message);
					}
				}
			}
		} 
	}

	/**
	 * Remote-started chats get this object as message listener and a CHATINFO with the default
	 * interface, so their first message already has receivers.
	 */
	public void chatCreated(Chat chat, boolean createdLocally, Message message) {
		if (createdLocally == false) {
			String body = message.getBody();
			chat.addMessageListener((MessageListener)this);
			String peerjid = message.getFrom();
			int index = peerjid.indexOf("/");
			// The resource is cut off so the key matches the bare jid used by createUserChat.
			if (index > 0) {
				peerjid= peerjid.substring(0, index);
			}
			CHATINFO info = mapChatinfos.get(peerjid);
			if (info == null) {// 第一次进入此方法时被调用
				info = createUserChat(peerjid,null);
			}
		}
	}

	/**
	 * Removing from an unknown room does nothing.
	 */
	public void removeMultChatInterface(String room,EmMultChatInterface multChatStatusInterface){
		LogTool.out(TAG, "removeMultChatInterface()");
		List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces.get(room);
		if (multinterfaces != null)
			multinterfaces.remove(multChatStatusInterface);
		return;
	}
	
	/**
	 * Creates the room's list on first use and ignores an interface that is already listed.
	 */
	public void createMultChatInterface(String room,EmMultChatInterface multChatStatusInterface) {
		LogTool.out(TAG, "createMultChatInterface()");
		List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces.get(room);
		if (multinterfaces == null) {
			multinterfaces = new ArrayList<EmMultChatInterface>();
			mapMultChatInterfaces.put(room, multinterfaces);
		}
		if (multinterfaces.contains(multChatStatusInterface) == false)
			multinterfaces.add(multChatStatusInterface);
	}
	
	/**
	 * Requires the room to be in mapMultChat; it keeps the room's interface list, unlike
	 * DestroyMultChat.
	 */
	public void leaveMultChat(String room) {
		mapMultChat.get(room).leave();
		ParticipantStatusListener status = mapStatus.get(room);
		mapMultChat.get(room).removeParticipantStatusListener(status);
		mapStatus.remove(room);
		mapMultChat.remove(room);
	}
	/**
	 * Does nothing for rooms that were never joined; otherwise it leaves, detaches the status
	 * listener and forgets the room's interfaces too.
	 */
	public void DestroyMultChat(String room) {
		if (mapMultChat.get(room)!=null) {
			mapMultChat.get(room).leave();
			ParticipantStatusListener status = mapStatus.get(room);
			mapMultChat.get(room).removeParticipantStatusListener(status);
			mapStatus.remove(room);
			mapMultChat.remove(room);
			mapMultChatInterfaces.remove(room);
		}
	}

	/**
	 * Every invitation is accepted: the room is joined at once and recorded, and its interface
	 * list is seeded with the default interface when the room has none.
	 */
	public void invitationReceived(Connection conn, String room, String inviter, String reason,
			String password, Message message) {
		LogTool.d(TAG, "invitationReceived  message= "+message);
		MultiUserChat multchat = new MultiUserChat(connection, room);
		// The status listener is attached before joining so that member events during the join are
		// reported.
		ParticipantStatusListener status = new MultRosterStatus(room,multchat);
		multchat.addParticipantStatusListener(status);
		mapStatus.put(room, status);
		try {
			String id = conn.getUser();
			int index = id.indexOf("/");
			// The connection user includes a resource, and the part before '/' is the bare jid
			// used for the nickname.
			String peerjid = id.substring(0, index);
			String[] nickjids = peerjid.split("@");
			String user = EmMainActivity.getPersonName(peerjid) + "::"+nickjids[0];
			// The nickname is "Name::localpart", the same pattern the group senders use in their
			// from address.
			multchat.join(user);
			mapMultChat.put(room, multchat);
			// If the join throws, this is skipped and the exception is swallowed, leaving a
			// mapStatus entry with no mapMultChat entry.
			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces.get(room);
			if(multinterfaces == null){
				multinterfaces = new ArrayList<EmMultChatInterface>();
				multinterfaces.add(defaultMultChatStatusInterface);
				mapMultChatInterfaces.put(room, multinterfaces);
			}
		}catch (Exception exp) {
		}
		return;
	}

	/**
	 * When the network is up and the connection has a user, the bare jid comes from the live
	 * connection. It is null if the user has no resource. Otherwise (no network, or an offline
	 * login), it comes from the mapping stored at login. It is null when neither is available.
	 */
	public String getUserJid() {
		String usertaget = null;
		boolean isNetWorkAvaliable = NetUtils.enableNetwork(EmApplication.mContext);
		if(isNetWorkAvaliable && connection != null && connection.getUser() != null){
			String user = connection.getUser();
			if (user != null) 
			{
				int index = user.indexOf("/");
				if (index != -1) {
					usertaget = user.substring(0, index);
				}
			}
		}else{
			if(username != null){
				usertaget = IndividualSetting.getInstance().getUniqueJid(username.replace('@', '#') + "@chatserver.example");
			}
		}
		return usertaget;		
	}

	public String getUserJidWithoutDomain()
	{
		String jid = getUserJid();
		if (jid != null)
			jid = jid.replace("@chatserver.example", "").replace('#', '@');
		return jid;
	}

	/**
	 * Per-peer chat state: the Smack chat, the primary interface and the ordered list that
	 * processMessage calls for each incoming message.
	 */
	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();

		CHATINFO() {
		}
	}

	/**
	 * Roster-side conflict callback, forwarded to the network status interface when one is set.
	 */
	public void HandleLoginConflict() {
		if (netinterface != null) {
			netinterface.HandleLoginConflict();
		}
	}
	
	public void connectionClosed() {
		LogTool.d(TAG, "connectionClosed()");
		setOnlineState(IndividualSetting.IndividualState.OFFLINE);
	}

	/**
	 * Both close callbacks mark the user OFFLINE first; a "stream:error (conflict)" is reported as
	 * a login conflict and any other message as a closed connection.
	 */
	public void connectionClosedOnError(Exception error) {
		LogTool.d(TAG, "connectionClosedOnError()");
		setOnlineState(IndividualSetting.IndividualState.OFFLINE);
		String msg = error.getMessage();
		if ((msg != null) && msg.equals("stream:error (conflict)")) {
			if (msg.equals("stream:error (conflict)") == true) {
				if (netinterface != null)
					netinterface.HandleLoginConflict();
			}
		} else {
			if (netinterface != null)
				netinterface.HandleConnectionClosed();
		}
	}

	public void reconnectingIn(int seconds) {
		LogTool.d(TAG, "reconnectingIn()");
	}

	/**
	 * Reconnection results go through logininterface as -4 for failure and 1 for success.
	 */
	public void reconnectionFailed(Exception error) {
		logining = false;
		if (logininterface != null) {
			logininterface.HandleLogin(-4, null);
		}
	}

	public void reconnectionSuccessful() {
		logining = false;
		if (logininterface != null) {
			logininterface.HandleLogin(1, null);
		}
	}

	/**
	 * Fetches a picture by GET with URL-encoded parameters and 60 s timeouts. type 1 decodes the
	 * bytes directly and type 0 decodes them through decode. Any other type, a non-200 status or
	 * an exception returns null.
	 */
	public static Bitmap downloadPic(String url, String picName, String upLoader, String downLoader, int type) {
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.connection.timeout", 60000);
		client.getParams().setParameter("http.socket.timeout", 60000);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("picname", picName));
		params.add(new BasicNameValuePair("uploader", upLoader));
		params.add(new BasicNameValuePair("downloader", downLoader));
		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		String param = URLEncodedUtils.format(params, "UTF-8");
		String requestUrl = url + "?" + param;
		LogTool.out(TAG, "requestUrl=" + requestUrl);
		Bitmap bitmap = null;
		try {
			// Building a URI checks the URL syntax; a malformed URL throws here and the method
			// returns null.
			new URI(requestUrl);
			HttpGet httpget = new HttpGet(requestUrl);
			HttpResponse response = client.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				if (outStream.toByteArray().length > 0) {
					byte[] buf = outStream.toByteArray();
					LogTool.out(TAG, "type=" + type);
					// An empty response body leaves bitmap null whatever the type.
					if (1 == type) {
						bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
					} else if (type == 0) {
						bitmap = decode(buf, picName);
					}
				}
				outStream.close();
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Runs on ThreadPoolManager's pool and returns at once. The picture is posted as a multipart
	 * "file" part named by its GUID, the response body is read and discarded, and a MobclickAgent
	 * event is recorded on status 200.
	 */
	public static void uploadPic(final String serverUrl, final String picGUID, final String uploader, final int downloadnum,
			final String code, final String Md5Key, final byte[] picbuffer) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					client.getParams().setParameter("http.connection.timeout", 60000);
					client.getParams().setParameter("http.socket.timeout", 60000);
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("picname", picGUID));
					params.add(new BasicNameValuePair("uploader", uploader));
					params.add(new BasicNameValuePair("downloadnum", String.valueOf(downloadnum)));
					params.add(new BasicNameValuePair("code", code));
					params.add(new BasicNameValuePair("key", Md5Key));
					String param = URLEncodedUtils.format(params, "UTF-8");
					String requestUrl = serverUrl + "?" + param;
					HttpPost httpPost = new HttpPost(requestUrl);
					// Browser-compatible multipart mode is used for the single file part.
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					reqEntity.addPart("file", new ByteArrayBody(picbuffer, picGUID));
					httpPost.setEntity(reqEntity);
					HttpResponse response = client.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						InputStream inputStream = entity.getContent();
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
						while ((len = inputStream.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
						outStream.close();
						inputStream.close();
						MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		ThreadPoolManager.getInstance().addTask(task);
	}

	// layout: 5-digit offset header, rotated image bytes, 10-byte type tail padded with '#'
	public static Bitmap decode(byte[] bytes, String saveFileName) {
		// Inputs shorter than the 15 bytes of header and tail hold no image and give null.
		int length = bytes.length;
		if (length < 5 + 10) {
			return null;
		}
		byte[] offsetBytes = new byte[5];
		System.arraycopy(bytes, 0, offsetBytes, 0, 5);
		int offset = getIntFromByte(offsetBytes);
		// A header outside 0 to the body length gives null; an unparsable header reads as 0, which
		// means no rotation.
		if (offset < 0 || offset > length - 5 - 10) {
			return null;
		}
		byte[] imageTypeBytes = new byte[10];
		// The type tail is read with its '#' padding dropped.
		System.arraycopy(bytes, length - 10, imageTypeBytes, 0, 10);
		StringBuffer typeBuffer = new StringBuffer();
		for (int item = 0; item <= 9; item++) {
			if (imageTypeBytes[item] != '#') {
				typeBuffer.append((char) imageTypeBytes[item]);
			}
		}
		byte[] bitmapBuf = new byte[length - 5 - 10];
		// Example: "ABCDEFG" encoded with offset 3 is "00003" + "DEFGABC" + tail, 22 bytes. This
		// copies bytes 9 to 11, "ABC", to the front of the buffer.
		System.arraycopy(bytes, length - 10 - offset, bitmapBuf, 0, offset);
		// It then appends bytes 5 to 8, "DEFG", giving back "ABCDEFG".
		System.arraycopy(bytes, 5, bitmapBuf, offset, length - 5 - 10 - offset);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBuf, 0, length - 5 - 10);
		System.gc();
		return bitmap;
	}

	/**
	 * Parses the bytes as ASCII decimal text, for example "00042" gives 42; empty or unparsable
	 * input gives 0.
	 */
	public static int getIntFromByte(byte[] array) {
		int length = 0;
		if (array.length > 0) {
			String str = new String(array);
			try {
				length = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return length;
	}

	// inverse of decode: rotates the source at a random offset and adds header and type tail
	public byte[] encode(byte[] sourceBytes, String picType) {
		// Null or empty input gives null, so the output always holds at least one image byte.
		if (sourceBytes == null) {
			return null;
		}
		int length = sourceBytes.length;
		if (length == 0) {
			return null;
		}
		byte[] encodedBuf = new byte[length + 5 + 10];
		Random random = new Random();
		// The offset stays below 100000 so that it fits the 5-digit header.
		int offset = random.nextInt(Math.min(length, 100000));
		byte[] headSourceBytes = new byte[5];
		for (int item = 0; item < 5; item++) {
			headSourceBytes[item] = '0';
		}
		// The offset is zero-padded to five characters: 42 becomes "00042".
		byte[] headBytes = Integer.toString(offset).getBytes();
		int headLength = headBytes.length;
		System.arraycopy(headBytes, 0, headSourceBytes, 5 - headLength, headLength);
		System.arraycopy(headSourceBytes, 0, encodedBuf, 0, 5);
		// Example: "ABCDEFG" with offset 3 places "DEFG" right after the header, at index 5.
		System.arraycopy(sourceBytes, offset, encodedBuf, 5, length - offset);
		// "ABC" follows at index 9 (7 + 5 - 3), so the body is "DEFGABC".
		System.arraycopy(sourceBytes, 0, encodedBuf, length + 5 - offset, offset);
		byte[] tailBytes = new byte[10];
		for (int item = 0; item < 10; item++) {
			tailBytes[item] = '#';
		}
		byte[] tailSourceBytes = picType.getBytes();
		int tailLength = tailSourceBytes.length;
		// The type is right-aligned in the '#' tail, for example "jpg" gives "#######jpg". A type
		// longer than 10 bytes makes the start index negative and the copy throws.
		System.arraycopy(tailSourceBytes, 0, tailBytes, 10 - tailLength, tailLength);
		System.arraycopy(tailBytes, 0, encodedBuf, encodedBuf.length - 10, 10);
		byte last = encodedBuf[encodedBuf.length - 1];
		return encodedBuf;
	}

	// returns {MD5 of the base64 of a random byte range, code holding the range bounds around a random filler}
	public static String[] ontainMd5AndCode(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		int length = bytes.length;
		if (length == 0) {
			return null;
		}
		String[] Md5AndCodeStrs = new String[2];
		Random random = new Random();
		// Callers must pass at least two bytes, since with one byte every draw is 0 and the loop
		// below keeps drawing.
		int N1 = random.nextInt(length);
		int N2 = random.nextInt(length);
		while (N1 == N2) {
			N2 = random.nextInt(length);
		}
		if (N1 > N2) {
			int N = N2;
			N2 = N1;
			N1 = N;
		}
		// The range is inclusive: N1 = 7 and N2 = 120 cover 114 bytes.
		int base64BufLength = N2 - N1 + 1;
		byte[] base64Buf = new byte[base64BufLength];
		System.arraycopy(bytes, N1, base64Buf, 0, base64BufLength);
		String encodedStr = Base64.encode(base64Buf);
		encodedStr = encodedStr.replaceAll("\r", "");
		String MD5KeyStr = MD5.encryptStr(encodedStr.replaceAll("\n", "")).toUpperCase();
		MD5.encryptStr("abcde").toUpperCase();
		Md5AndCodeStrs[0] = MD5KeyStr;
		// size is the number of digits in the length, for example 3 for 250 bytes; both indices
		// are zero-padded to this width.
		int size = Integer.toString(length).getBytes().length;
		Random random1 = new Random();
		int disturbNum = random1.nextInt(Integer.MAX_VALUE);
		// The code is N1, then the filler digits, then N2, for example "007" + "4711" + "120" =
		// "0074711120". A reader takes the first and last size characters as the range.
		byte[] codeBytes = new byte[size * 2 + Integer.toString(disturbNum).getBytes().length];
		byte[] N1Bytes = new byte[size];
		byte[] N2Bytes = new byte[size];
		for (int item = 0; item < size; item++) {
			N1Bytes[item] = '0';
			N2Bytes[item] = '0';
		}
		byte[] N1SourceBytes = Integer.toString(N1).getBytes();
		System.arraycopy(N1SourceBytes, 0, N1Bytes, size - N1SourceBytes.length, N1SourceBytes.length);
		byte[] N2SourceBytes = Integer.toString(N2).getBytes();
		System.arraycopy(N2SourceBytes, 0, N2Bytes, size - N2SourceBytes.length, N2SourceBytes.length);
		byte[] disturbBytes = Integer.toString(disturbNum).getBytes();
		System.arraycopy(N1Bytes, 0, codeBytes, 0, size);
		System.arraycopy(N2Bytes, 0, codeBytes, codeBytes.length - size, size);
		// The filler is written after N1 and the N2 copy above is not overwritten, because the
		// array is sized exactly to hold all three parts.
		System.arraycopy(disturbBytes, 0, codeBytes, size, disturbBytes.length);
		Md5AndCodeStrs[1] = new String(codeBytes);
		System.gc();
		return Md5AndCodeStrs;
	}

	/**
	 * Asks for the user's call account. A reply with a non-empty name and password is stored once
	 * per jid, posted to mHandler as msg.obj and sets CALL_95040_TYPE to 1; any other reply sets
	 * it to 0.
	 */
	public void getCall95040(String userName, final Handler mHandler) {
		GetCall95040Listener listener = new GetCall95040Listener() {
			@Override
			public void onGetCall95040Listener(String jid, String accountName, String password, String displayName,
					String smsCode) {
				if (accountName != null && !"".equalsIgnoreCase(accountName) && password != null
						&& !"".equalsIgnoreCase(password)) {
					Account95040 account = new Account95040();
					account.setJid(jid);
					account.setAccountName(accountName);
					account.setPassword(password);
					account.setDisplayName(displayName);
					account.setSmsCode(smsCode);
					// An account already stored for the jid is left as it is, and only new jids
					// are added.
					Call95040Dao dao = new Call95040Dao(EmChatContent.context);
					if (dao.getItemByJid(jid) == null) {
						dao.add(account);
					}
					android.os.Message msg = new android.os.Message();
					msg.obj = account;
					mHandler.sendMessage(msg);
					EmCallManager.CALL_95040_TYPE = 1;
				} else {
					EmCallManager.CALL_95040_TYPE = 0;
				}
			}
		};
		GetCall95040IQ iq = new GetCall95040IQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		iq.setUserName(userName);
		GetCall95040IQ.Call95040Parser parser = new GetCall95040IQ.Call95040Parser();
		parser.setListener(listener);
		// Replaces any parser registered earlier for this namespace, so this listener also
		// receives replies meant for other requests still in flight.
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
		}
	}

	/**
	 * Same flow, but it also reports validity and the SMS code to the account listener, which the
	 * parser receives as well.
	 */
	public void getCall95040(String userName, final Handler mHandler, final Call95040AccountListener l) {
		GetCall95040Listener listener = new GetCall95040Listener() {
			@Override
			public void onGetCall95040Listener(String jid, String accountName, String password, String displayName,
					String smsCode) {
				if (accountName != null && !"".equalsIgnoreCase(accountName) && password != null
						&& !"".equalsIgnoreCase(password)) {
					Account95040 account = new Account95040();
					account.setJid(jid);
					account.setAccountName(accountName);
					account.setPassword(password);
					account.setDisplayName(displayName);
					account.setSmsCode(smsCode);
					Call95040Dao dao = new Call95040Dao(EmChatContent.context);
					if (dao.getItemByJid(jid) == null) {
						dao.add(account);
					}
					android.os.Message msg = new android.os.Message();
					msg.obj = account;
					mHandler.sendMessage(msg);
					EmCallManager.CALL_95040_TYPE = 1;
					l.on95040AccountVaild(true);
					l.on95040AccountSmsCode(account.getSmsCode());
				} else {
					// An invalid account still passes on the SMS code from the reply.
					l.on95040AccountVaild(false);
					l.on95040AccountSmsCode(smsCode);
					EmCallManager.CALL_95040_TYPE = 0;
				}
			}
		};
		GetCall95040IQ iq = new GetCall95040IQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		iq.setUserName(userName);
		GetCall95040IQ.Call95040Parser parser = new GetCall95040IQ.Call95040Parser();
		parser.setListener(listener);
		parser.setAccountStateListener(l);
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
		}
	}

	/**
	 * When a valid account comes back and the calling setting is on, registers an observer on the
	 * SIP account status and initialises the SIP account. The observer dials number once a profile
	 * can call.
	 */
	public void getCall95040ForAuth(String userName, final String number, final Handler h) {
		GetCall95040Listener listener = new GetCall95040Listener() {
			@Override
			public void onGetCall95040Listener(String jid, String accountName, String password, String displayName,
					String smsCode) {
				if (accountName != null && !"".equalsIgnoreCase(accountName) && password != null
						&& !"".equalsIgnoreCase(password)) {
					Account95040 account = new Account95040();
					account.setJid(jid);
					account.setAccountName(accountName);
					account.setPassword(password);
					account.setDisplayName(displayName);
					account.setSmsCode(smsCode);
					if (IndividualSetting.getInstance().getCalling()) {
						EmNetManager.statusObserver = new AccountStatusContentObserver(h, number);
						EmApplication.mContext.getContentResolver().registerContentObserver(
								SipProfile.ACCOUNT_STATUS_URI, true, EmNetManager.statusObserver);
						Me95040.getInstance(EmApplication.mContext).init(displayName, accountName, password);
					}
				} else {
					LogTool.out(TAG, "\u65e0\u6548\u8d26\u53f7");
				}
			}
		};
		GetCall95040AuthIQ iq = new GetCall95040AuthIQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		// The request uses the user's own account name; the userName argument is only logged.
		iq.setUserName(getUserJidWithoutDomain());
		LogTool.out(TAG, "user=" + user + ",userName=" + userName);
		GetCall95040AuthIQ.Call95040Parser parser = new GetCall95040AuthIQ.Call95040Parser();
		parser.setListener(listener);
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			LogTool.out(TAG, "\u901a\u8fc7xmpp\u83b7\u53d6\u7528\u6237\u8d26\u53f7\u5931\u8d25");
		}
	}

	/**
	 * Only replies with a non-empty balance reach the UI listener; others are only logged.
	 */
	public void queryBalance(final GetCall95040BalanceIQ.GetCall95040BalanceUIListener l) {
		GetCall95040BalanceIQ.GetCall95040BalanceListener listener = new GetCall95040BalanceIQ.GetCall95040BalanceListener() {
			@Override
			public void onGetCall95040BalanceListener(String type, String balance, String other) {
				if (balance != null && !"".equalsIgnoreCase(balance)) {
					l.onGetCall95040BalanceUIListener(type, balance, other);
					LogTool.out(TAG, "\u6709\u6548\u4f59\u989d");
				} else {
					LogTool.out(TAG, "\u65e0\u6548\u4f59\u989d");
				}
			}
		};
		GetCall95040BalanceIQ iq = new GetCall95040BalanceIQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		iq.setUserid(getUserJidWithoutDomain());
		GetCall95040BalanceIQ.Call95040Parser parser = new GetCall95040BalanceIQ.Call95040Parser();
		parser.setListener(listener);
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			LogTool.out(TAG, "\u901a\u8fc7xmpp\u83b7\u53d6\u7528\u6237\u8d26\u53f7\u4f59\u989d\u5931\u8d25");
		}
	}

	/**
	 * Requests the user's SMS number; the caller's listener goes straight to the parser, with no
	 * filtering here.
	 */
	public void getSmsHaoma(GetCall95040SmsIQ.GetCall95040SmsListener listener) {
		GetCall95040SmsIQ iq = new GetCall95040SmsIQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		iq.setUserid(getUserJidWithoutDomain());
		GetCall95040SmsIQ.Call95040Parser parser = new GetCall95040SmsIQ.Call95040Parser();
		parser.setListener(listener);
		ProviderManager.getInstance().addIQProvider("query", "net263:im:95040", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			LogTool.out(TAG, "\u901a\u8fc7xmpp\u83b7\u53d6\u7528\u6237sms\u53f7\u7801\u5931\u8d25");
		}
	}

	/**
	 * onPreExecute runs before the contact list is built, so the caller's progress state starts
	 * even if building the list or sending fails.
	 */
	public void sendMolieList2Server(Context mContext, EmSendMobileListIQ.FinishSendMobileListListener listener) {
		LogTool.out(TAG, "sendMolieList2Server()");
		listener.onPreExecute();
		EmSendMobileListIQ iq = new EmSendMobileListIQ();
		iq.setMobileList(TextSearchUtil.makeList(mContext).toString());
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.SET);
		EmSendMobileListIQ.EmSendMobileListParser parser = new EmSendMobileListIQ.EmSendMobileListParser();
		parser.setListener(listener);
		// The parser carrying the finish listener handles the server's answer to this SET.
		ProviderManager.getInstance().addIQProvider("query", "net263:add:contact", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			LogTool.out(TAG, "\u901a\u8fc7xmpp\u83b7\u53d6\u7528\u6237sms\u53f7\u7801\u5931\u8d25");
		}
	}

	/**
	 * Reads the call-forward policy; the get and set methods share one namespace, so whichever
	 * registered last parses the next reply.
	 */
	public void getEmCallForwardType(EmCallForwardIQ.EmCallForwardListener l) {
		EmCallForwardIQ iq = new EmCallForwardIQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.GET);
		EmCallForwardIQ.EmCallForwardListParser parser = new EmCallForwardIQ.EmCallForwardListParser();
		parser.setGetEmCallForwardListener(l);
		ProviderManager.getInstance().addIQProvider("query", "net263:cloudpolicy:para", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends without progress callbacks.
	 */
	public void setEmCallForwardType(String callnumber, String callpolicy) {
		setEmCallForwardType(callnumber, callpolicy, null);
	}

	/**
	 * onPreExecute is called before sending. In this method onPostExecute is reached only when
	 * sending throws, with the connection error text.
	 */
	public void setEmCallForwardType(String callnumber, String callpolicy, AsynCallBack callBack) {
		EmSetCallForwardIQ iq = new EmSetCallForwardIQ();
		String user = getUserJid();
		iq.setFrom(user);
		iq.setTo("chatserver.example");
		iq.setType(IQ.Type.SET);
		iq.setCallnumber(callnumber);
		iq.setCallpolicy(callpolicy);
		EmSetCallForwardIQ.EmSetCallForwardListParser parser = new EmSetCallForwardIQ.EmSetCallForwardListParser();
		parser.setCallBack(callBack);
		if (callBack != null) {
			callBack.onPreExecute("\u6b63\u5728\u5411\u670d\u52a1\u5668\u63d0\u4ea4\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...");
		}
		ProviderManager.getInstance().addIQProvider("query", "net263:cloudpolicy:para", parser);
		try {
			connection.sendPacket(iq);
		} catch (Exception e) {
			if (callBack != null) {
				callBack.onPostExecute("\u8fde\u63a5\u5f02\u5e38");
			}
		}
	}

	/**
	 * Makes sure the user has a PersonInfo and refreshes it from the server vCard when needed. It
	 * then copies nick, pcloud, bound email and mobile into settings and the person, and falls
	 * back to stored settings when no card is at hand.
	 */
	public void updatePersonalVCard(String ownjid, String name) {
		IndividualSetting setting = IndividualSetting.getInstance();
		// A missing person is created in memory and also added to the database as a roster item.
		PersonInfo pInfo = EmDBOperator.getInstance().getPerson(ownjid);
		if (pInfo == null) {
			pInfo = new PersonInfo(ownjid, name, "", "", "", PersonInfo.STATETYPE.ONLINE, "");
			EmDBOperator.getInstance().addRosterItem(ownjid, name, "", "", "", "");
		}
		VCard card = pInfo.getSmackVCard();
		// The server is asked only when no card is cached or the head image is flagged as not
		// updated, and never while OFFLINE.
		if ((card == null || !pInfo.isHeadImageUpdated())
				&& getOnlineState() != IndividualState.OFFLINE) {
			try {
				String picVer;
				// The cached picture version is sent along, so the server card can be compared
				// with it.
				if (card != null) {
					picVer = card.getPicVer();
				} else {
					picVer = "";
				}
				card = new VCard();
				card.setPicVer(picVer);
				card = card.load(getConnection(), ownjid);
				String remotePicVer = card.getPicVer();
				// A matching non-empty version, for example "v3" on both sides, means nothing
				// changed: card becomes null and the stored settings are used. A different
				// version, such as "v4", is saved.
				if (picVer.equals(remotePicVer) && !TextUtils.isEmpty(remotePicVer)) {
					card = null;
				} else {
					EmDBOperator.getInstance().persistVCard(card);
					ImageUtils.saveVCardAvator(ownjid, card.getAvatar());
					String ownPhoto = card.getEncodedImage();
					if (!TextUtils.isEmpty(ownPhoto)) {
						IndividualSetting.getInstance().setAvatar(ownPhoto);
					}
					String tempSign = card.getDescription();
					if (!TextUtils.isEmpty(tempSign)) {
						IndividualSetting.getInstance().setSign(tempSign);
						pInfo.setSign(tempSign);
					}
					// The avatar data is cleared from the in-memory card after it has been written
					// to the database, the avatar file and settings.
					card.setAvatarWithoutEncode(null);
					card.setEncodedImage(null);
					pInfo.setSmackVCard(card);
				}
				// The head image is marked updated whether or not the server card differed.
				pInfo.UpdateHeadImage();
			} catch (Exception e) {
			}
		}
		if (card != null) {
			String nick = card.getNickName();
			if (!TextUtils.isEmpty(nick)) {
				setting.setIsAccountSet(ownjid);
				setting.setNick(ownjid, nick);
				pInfo.setName(nick);
			}
			String pcloud = card.getField("pcloud");
			if (!TextUtils.isEmpty(pcloud)) {
				setting.setPCloud(ownjid, pcloud);
			}
			String acctEmail = card.getField("acctEmail");
			if (!TextUtils.isEmpty(acctEmail)) {
				setting.setIsBindEmail(ownjid);
				acctEmail = acctEmail.replace("#", "@");
				setting.setAcctEmail(ownjid, acctEmail);
			} else if (!TextUtils.isEmpty(pcloud)) {
				setting.setRelieveBindEmail(ownjid);
				setting.setAcctEmail(ownjid, "");
			}
			String mobile = card.getField("mobile");
			if (!TextUtils.isEmpty(mobile)) {
				setting.setIsBindPhone(ownjid);
				setting.setMobile(ownjid, mobile);
				pInfo.setMobile(mobile);
			} else if (!TextUtils.isEmpty(pcloud)) {
				setting.setRelieveBindPhone(ownjid);
				setting.setMobile(ownjid, "");
				pInfo.setMobile("");
			}
		} else {
			// No card: a local VCard is built from the stored pcloud, mobile and email so later
			// readers still find these fields.
			String pcloud = setting.getPCloud(ownjid);
			String mobile = setting.getMobile(ownjid);
			String acctEmail = setting.getAcctEmail(ownjid);
			String nick = setting.getNick(ownjid);
			if (!TextUtils.isEmpty(nick)) {
				pInfo.setName(nick);
			}
			VCard localCard = new VCard();
			localCard.setPicVer("");
			localCard.setField("pcloud", pcloud);
			localCard.setPhoneWork("CELL", mobile);
			localCard.setField("acctEmail", acctEmail);
			pInfo.setSmackVCard(localCard);
			pInfo.setMobile(mobile);
		}
		// The own person is put into the shared roster map under the user's jid.
		EmMainActivity.mapRoster.put(ownjid, pInfo);
	}

	/**
	 * Waits for a SIP account that can place calls. Each change queries the account status, and
	 * the first time a valid profile appears it dials number and unregisters itself.
	 */
	public class AccountStatusContentObserver extends ContentObserver {
		String number;

		public AccountStatusContentObserver(Handler h, String number) {
			super(h);
			this.number = number;
		}

		@Override
		public void onChange(boolean selfChange) {
			ArrayList<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
			Cursor c = EmApplication.mContext.getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null,
					null, null);
			if (c != null) {
				try {
					// Every row is checked, an exception ends the scan with the profiles collected
					// so far, and the cursor is always closed.
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {
							SipProfileState ps = new SipProfileState(c);
							if (ps.isValidForCall()) {
								activeProfilesState.add(ps);
							}
						} while (c.moveToNext());
					}
				} catch (Exception e) {
				} finally {
					c.close();
				}
			}
			// With no valid profile yet, the observer stays registered for the next change.
			if (activeProfilesState.size() > 0) {
				Me95040.getInstance(EmMainActivity.instance).makeCall(number);
				EmApplication.mContext.getContentResolver().unregisterContentObserver(this);
			} else {
				LogTool.out(TAG, "activeProfilesState.size() < 0");
			}
		}
	}
	
	/**
	 * Plain holder for a room, nickname and jid.
	 */
	public static class GROUPONEITEM{
		public String room;
		public String nickname;
		public String jid;
		public GROUPONEITEM(){
			
		}
	}

	class MultChatMessageListener implements PacketListener {
		MultiUserChat user = null;

		public MultChatMessageListener(MultiUserChat userchat) {
			user = userchat;
		}

		public void processPacket(Packet packet) {
			Message msg = (Message) packet;
			msg.getBody();
			msg.getFrom();
			msg.getTo();
		}
	}
	
	
	/**
	 * Participant listener for one room. Joins and leaves go to every interface listed for the
	 * room, with the occupant's role on join and null on leave; all other events are ignored.
	 */
	class MultRosterStatus implements  ParticipantStatusListener{
		MultiUserChat multchat = null;
		String room;
		public MultRosterStatus(String room,MultiUserChat multchat){
			super();
			this.room = room;
			this.multchat = multchat;
		}
		/**
		 * The occupant is looked up for its role, and the room must already have an interface list
		 * in mapMultChatInterfaces.
		 */
		public synchronized void joined(String participant) {
			LogTool.out(TAG, "MultRosterStatus  joined");
			Occupant one = multchat.getOccupant(participant);
			String role = one.getRole();
			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces.get(room);
			for (EmMultChatInterface onestate : multinterfaces){
				onestate.memberStatus(room, participant,true,role);
			}
		}
		public void kicked(String participant, String actor, String reason) {
			
		}
		public void voiceGranted(String participant) {
			
		}
		public void voiceRevoked(String participant) {
			
		}
		public void banned(String participant, String actor, String reason) {
			
		}
		public void membershipGranted(String participant) {
			
		}
		public void membershipRevoked(String participant) {
			
		}
		public void moderatorGranted(String participant) {
			
		}
		public void moderatorRevoked(String participant) {
			
		}
		public void ownershipGranted(String participant) {
			
		}
		public void ownershipRevoked(String participant) {
			
		}
		public void adminGranted(String participant) {
			
		}
		public void adminRevoked(String participant) {
			
		}
		public void nicknameChanged(String participant, String newNickname) {
			
		}
		/**
		 * Reports the departure with a null role.
		 */
		public synchronized void left(String participant) {
			LogTool.out(TAG, "MultRosterStatus  left");
			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces.get(room);
			for (EmMultChatInterface onestate : multinterfaces){
				onestate.memberStatus(room, participant,false,null);
			}
		}
	}
	
	class EmUserIQFilter implements PacketFilter {
		public boolean accept(Packet packet) {
			return EmUserIQ.class.isInstance(packet);
		}
	}
	
	/**
	 * Parses the muc#user x extension into MUCUser. Registered in the login methods, it replaces
	 * the provider for that element and namespace.
	 */
	class MultUserProvider implements PacketExtensionProvider{
        public MultUserProvider(){
                super();
        }
        
        public PacketExtension parseExtension(XmlPullParser parser)throws Exception{
        	MUCUser mcu=new MUCUser();
        	boolean done = false;
    		int eventType;
    		String elementName;
    		String namespace;
    		MUCUser.Invite invite=null;
    		while (!done) {
    	        eventType = parser.next();
    			if (eventType == XmlPullParser.START_TAG) {
    				elementName = parser.getName();
    				namespace = parser.getNamespace();
    				if (elementName.equals("invite")) {
    					// The invite element's from and the reason text fill the same Invite, in
    					// whatever order they appear.
    					if(invite==null)invite=new MUCUser.Invite();
    					invite.setFrom(parser.getAttributeValue("", "from"));
    				} else if (elementName.equals("reason")) {
    					if(invite==null)invite=new MUCUser.Invite();
    					invite.setReason(parser.nextText());
    				}else if(elementName.equals("item")){
    					// Each item overwrites the previous one, so only the last item's
    					// affiliation, role and jid are kept.
    					MUCUser.Item item=new MUCUser.Item(parser.getAttributeValue("", "affiliation"),parser.getAttributeValue("", "role"));
    					item.setJid(parser.getAttributeValue("", "jid"));
    					mcu.setItem(item);
    				}
    			} else if (eventType == XmlPullParser.END_TAG) {
    				if (parser.getName().equals("x")) {
    					done = true;
    				}
    			}
    		}
    		// The invite is attached only when an invite or reason element was seen.
    		if(invite!=null)
    			mcu.setInvite(invite);
        	return mcu;
        }

	}
	

}
