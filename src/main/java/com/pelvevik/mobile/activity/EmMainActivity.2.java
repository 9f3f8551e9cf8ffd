package com.pelvevik.mobile.activity;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.DBDepartment;
import com.pelvevik.mobile.bean.DBUnion;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.LatestRecord;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.PersonNode;
import com.pelvevik.mobile.dao.DepartmentDao;
import com.pelvevik.mobile.dao.DepartmentMainDao;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.dao.GroupDao;
import com.pelvevik.mobile.dao.LatestDao;
import com.pelvevik.mobile.dao.RosterDao;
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
import com.pelvevik.mobile.packet.EMGroup;
import com.pelvevik.mobile.util.DepartmentNameComparator;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NameComparator;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener, EmCompanyNameInterface, Runnable, EmGroupStateInterface,
		TextWatcher, EmLoginResultInterface, EmNetStatusInterface,
		EmSessionInterface, EmMailInterface, EmMultChatInterface,
		EmChatInterface, EMGroupInterface, AdapterView.OnItemClickListener,
		View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, RadioGroup.OnCheckedChangeListener,
		EmPresenceInterface, ISimpleDialogListener,
		ISimpleDialogCancelListener {

	private static final String TAG = EmMainActivity.class.getSimpleName();

	public static EmMainActivity instance = null;
	private static DepartmentMainDao departmentMainDao;
	private static LatestDao latestDao;
	private static UnionRosterDao unionRosterDao;
	public static DepartmentDao departmentDao;
	public static RosterDao rosterDao;

	public static HashMap<String, PersonNode> mapNode = new HashMap<String, PersonNode>();
	public static Node maintree;
	public static Node mainunion;

	public static List<String> friendJidList = new ArrayList<String>();
	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();
	public static HashMap<String, GroupInfo> mapGroup = new HashMap<String, GroupInfo>();

	private GroupDao groupDao;

	public static List<HashMap<String, Object>> items;
	public static EmContactAdapter listItemallAdapter;

	public static Handler uiHandler;
	/**
	 * 个人还是企业版本
	 */
	public static boolean isPersonalAccount;
	public static String name;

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
	
	static Node currentnode = EmMainActivity.maintree;
	int index = 1;
	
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
			String oldServiceName = instance
					.getString(R.string.personal_old_name);
			for (RosterEntry entry : rosters) {
				if (entry.getName() != null) {
					PersonNode personnode = new PersonNode();
					String tempUser = entry.getName();
					// An entry whose name equals the old service name is shown under the current
					// service name.
					if (!TextUtils.isEmpty(tempUser)
							&& tempUser.equals(oldServiceName)) {
						tempUser = instance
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
}
