package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.dao.DepartmentDao;
import com.pelvevik.mobile.dao.DepartmentMainDao;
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
import com.pelvevik.mobile.service.RosterStatePollingService;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.widget.EmBreadUnionView;
import com.pelvevik.mobile.widget.EmBreadView;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jivesoftware.smack.packet.Presence;

public class EmMainActivity extends FragmentActivity  implements View.OnKeyListener, 
EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher, EmLoginResultInterface,
EmNetStatusInterface, EmSessionInterface, 
EmMailInterface, EmMultChatInterface, EmChatInterface, EMGroupInterface,
AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, 
View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener, EmPresenceInterface,
ISimpleDialogListener, ISimpleDialogCancelListener{

	private static int[] $SWITCH_TABLE$com$pelvevik$mobile$activity$EmMainActivity$PAGEMODE;
	private static int[] $SWITCH_TABLE$com$pelvevik$mobile$activity$EmMainActivity$TABMODE;

	/**
	 * 日志标记
	 */
	private final static String TAG = EmMainActivity.class.getSimpleName();
	
	/** 个人数据库管理 */
	private static UnionRosterDao unionRosterDao;

	private static DepartmentMainDao departmentMainDao;
	
	public static DepartmentDao departmentDao;
	
	/** 集团花名册主节点 */
	public static Node mainunion = null;
	
	/** 组织架构主节点 */
	public static Node maintree = null;
	
	
	/**
	 * 集团花名册头节点
	 */
	public static HashMap<String,PersonNode> mapNode= new HashMap<String, PersonNode>();
	
	/** 花名册人员信息，以jid为键 */
	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();
	
	/** 手机联系人列表 */
	public static List<MobileContacts> itemcontact;
	
	/**
	 * 发起会话，混杂的组织架构和单聊的搜索列表
	 */
	public static List<HashMap<String, Object>> itemssearch;
	
	/** 搜索适配器 */
	public static EmContactAdapter listItemsearchAdapter;
	
	/**
	 * 花名册是否已刷新完成
	 */
	public static boolean isRosterRefreshEnd = false;
	
	/**
	 * 是否要刷新会话列表
	 */
	public static boolean isSessionRL = true;

	/** 用户昵称 */
	public static String name;
	/** 用户个性签名 */
	public static String sign;
	
	public static boolean isPersonalAccount = false;
	
	public static Handler uiHandler;
	
	private TABMODE iTabMode = TABMODE.SESSION;
	
	private PAGEMODE ipage = PAGEMODE.FRIENDGROUP;
	
	int index = 1;
	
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
		switch ($SWITCH_TABLE$com$pelvevik$mobile$activity$EmMainActivity$TABMODE()[iTabMode.ordinal()]) {
		case 1:
			switch ($SWITCH_TABLE$com$pelvevik$mobile$activity$EmMainActivity$PAGEMODE()[ipage.ordinal()]) {
			case 1:
				msgwhat = 261;
				break;
			case 3:
				msgwhat = 263;
				break;
			case 5:
				msgwhat = 264;
				break;
			default:
				break;
			}
			break;
		case 2:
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
					unit = getString(R.string.department).toString();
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
	
}
