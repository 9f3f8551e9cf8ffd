package com.pelvevik.mobile.activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.adapter.EmFriendAdapter;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.call.TextSearchUtil;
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
import com.pelvevik.mobile.util.DepartmentNameComparator;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmHZ2PY;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NameComparator;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.PinyinComparatorFriend;
import com.pelvevik.mobile.widget.EmBreadView;
import com.pelvevik.mobile.widget.SideBarFriend;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,
        EmCompanyNameInterface, Runnable, EmGroupStateInterface, TextWatcher,
        EmLoginResultInterface, EmNetStatusInterface, EmSessionInterface,
        EmMailInterface, EmMultChatInterface, EmChatInterface,
        EMGroupInterface, AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
        GestureDetector.OnGestureListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
        RadioGroup.OnCheckedChangeListener, EmPresenceInterface, ISimpleDialogListener,
        ISimpleDialogCancelListener {
    /**
     * Row kinds; each row map stores the ordinal under "type", so reordering these constants
     * changes the stored values.
     */
    public enum ITEMTYPE {
        BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, SESSION
    };

    /**
     * Static lists and adapters are shared by the static list builders below, which also use
     * instance for resources and views, so they run only after the activity has set them up.
     */
    public static EmMainActivity instance = null;
    public static boolean isPersonalAccount;
    static ListView lvFriend = null;
    static SideBarFriend sbFriend = null;
    public static EmFriendAdapter emFriendAdapter;

    public static List<HashMap<String, Object>> items;
    public static List<HashMap<String, Object>> itemsunion;
    public static List<HashMap<String, Object>> itemsgroup;
    public static List<HashMap<String, Object>> itemsseesion;
    public static List<HashMap<String, Object>> personInfoMap;

    // jid:PersonInfo
    public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();
    /**
     * Presence that can be applied to a PersonInfo later, keyed by jid; setCurrentNode reads it
     * for people still marked offline.
     */
    public static HashMap<String, PersonInfo.STATETYPE> mapPresence = new HashMap<String, PersonInfo.STATETYPE>();
    public static HashMap<String, GroupInfo> mapGroup = new HashMap<String, GroupInfo>();

    public static EmContactAdapter listItemallAdapter;
    public static EmContactAdapter listItemunionAdapter;
    public static EmContactAdapter listItemgroupAdapter;
    public static Node maintree;
    public static Node mainunion;
    public static String ownjid;
    public static String serviceJid;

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
                        .getString(R.string.frequentcontact).toString())) {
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
}
