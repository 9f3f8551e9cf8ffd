/*
 * Static helpers for choosing conference participants. They read and change the shared static maps
 * on EmConferenceChooseUI: department selections keyed by node id, and chosen people keyed by
 * filtered phone number. The department helpers climb a Node's father chain, testing, clearing or
 * moving entries to the partly-selected map. The person helpers build ConferencePerson entries,
 * including the host taken from the current user's PersonInfo. Two builders turn a participant
 * list into request text by hand-joining strings.
 */
package com.pelvevik.mobile.comference;

import android.graphics.Bitmap;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NumberUtils;

import java.util.List;

public class ConferenceUtils {

	private final static String TAG = ConferenceUtils.class.getSimpleName();

	/**
	 * 判断节点或上层节点是否选中
	 * 
	 * @param node
	 * @return
	 */
	public static boolean hasNodeChecked(Node node) {
		String id;
		if (node == null) {
			return false;
		}
		id = String.valueOf(node.id);
		// Recursion climbs the father chain. It returns true at the first node whose id key is
		// present in conferenceDepartmentMember, and false once it passes the root. For example,
		// an unselected child whose father is selected gives true.
		if (EmConferenceChooseUI.conferenceDepartmentMember.get(id) == null) {
			return hasNodeChecked(node.father);
		}

		return true;

	}

	/**
	 * 移除当前节点及所有上层节点
	 * 
	 * @param node
	 */
	public static void removeDepartmentByFather(Node node) {
		if (node == null) {
			return;
		}
		String id = String.valueOf(node.id);
		// Removing a key that is absent changes nothing, so the climb runs to the root and clears
		// every ancestor it meets.
		EmConferenceChooseUI.conferenceDepartmentMember.remove(id);

		removeDepartmentByFather(node.father);

	}

	/**
	 * Starts at the node's father, not the node itself. Each ancestor found in
	 * conferenceDepartmentMember is moved, with its name, into conferenceNotAllDepartmentMember.
	 * The climb logs and stops when the node or its father is null.
	 */
	public static void putFature2NotAll(Node node) {
		if (node == null) {
			LogTool.out(TAG, "node==null");
			return;
		}
		Node father = node.father;
		if (father == null) {
			LogTool.out(TAG, "father==null");
			return;
		}

		if (EmConferenceChooseUI.conferenceDepartmentMember.get("" + father.id) != null) {
			LogTool.out(TAG, "remove id = " + father.id + ",father.name=" + father.name);
			EmConferenceChooseUI.conferenceDepartmentMember.remove(String.valueOf(father.id));
			EmConferenceChooseUI.conferenceNotAllDepartmentMember.put(String.valueOf(father.id), father.getName());
		}

		putFature2NotAll(father);
	}

	public static void putFature2NotAll2(Node node) {

		Node temp = node;
		// Does the same move as putFature2NotAll, but in a loop that starts at the node itself, so
		// the node is moved too. A null node does nothing.
		while (temp != null) {

			if (EmConferenceChooseUI.conferenceDepartmentMember.get("" + temp.id) != null) {
				LogTool.out(TAG, "remove id = " + temp.id + ",father.name=" + temp.name);
				EmConferenceChooseUI.conferenceDepartmentMember.remove(String.valueOf(temp.id));
				EmConferenceChooseUI.conferenceNotAllDepartmentMember.put(String.valueOf(temp.id), temp.getName());
			}
			temp = temp.father;
		}
	}

	/**
	 * 获取{hostPhone:"号码",contacts:["号码"]}的内容
	 * 
	 * @param list
	 * @return
	 */
	public static String produceContent4Conference(List<ConferencePerson> list) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");

		// The list must hold at least one person. An empty list reaches list.get(0) and throws.
		// With one person, the same number is both host and the only contact, for example
		// {hostPhone:"A",contacts:["A"]}. Keys here are not quoted.
		if (list.size() == 1) {
			sb.append("hostPhone:");
			sb.append('"');
			sb.append(list.get(0).getPhoneNumber());
			sb.append('"');
			sb.append(",");

			sb.append("contacts:[");
			sb.append('"');
			sb.append(list.get(0).getPhoneNumber());
			sb.append('"');
			sb.append("]}");
		} else {
			sb.append("hostPhone:");
			sb.append('"');
			sb.append(list.get(0).getPhoneNumber());
			sb.append('"');
			sb.append(",");

			// Runs only when the list has two or more entries, so the first and last indexes
			// differ. Index 0 opens the array, the last index closes it with "]}", and every other
			// entry is followed by a comma. For A, B, C this gives
			// {hostPhone:"A",contacts:["A","B","C"]}, with the host also listed first among the
			// contacts.
			for (int i = 0; i < list.size(); i++) {
				if (i == list.size() - 1) {
					sb.append('"');
					sb.append(list.get(i).getPhoneNumber());
					sb.append("\"");
					sb.append("]}");
				} else if (i == 0) {
					sb.append("contacts:[");
					sb.append('"');
					sb.append(list.get(i).getPhoneNumber());
					sb.append('"');
					sb.append(",");
				} else {
					sb.append('"');
					sb.append(list.get(i).getPhoneNumber());
					sb.append('"');
					sb.append(",");
				}
			}
		}

		return sb.toString();

	}

	/**
	 * 获取{"partition":[{"phoneNo":"号码","host":"0"},{"phoneNo":"号码","host":"0"}]}的内容
	 * 
	 * @param list
	 * @return
	 */
	public static String produceContent4ConferenceOutCall(
			List<ConferencePerson> list) {
		StringBuffer sb = new StringBuffer();

		sb.append("{");
		sb.append('"');
		sb.append("partition");
		sb.append('"');
		sb.append(":");
		sb.append("[");
		// Every entry gets host "0", and a comma is written before each entry except the first. An
		// empty list yields {"partition":[]}.
		for (int i = 0; i < list.size(); i++) {

			if (i == 0) {
				sb.append("{");
				sb.append('"');
				sb.append("phoneNo");
				sb.append('"');
				sb.append(":");
				sb.append('"');
				sb.append(list.get(i).getPhoneNumber());
				sb.append('"');
				sb.append(",");
				sb.append('"');
				sb.append("host");
				sb.append('"');
				sb.append(":");
				sb.append('"');
				sb.append("0");
				sb.append('"');
				sb.append("}");
			} else {

				sb.append(",");
				sb.append("{");
				sb.append('"');
				sb.append("phoneNo");
				sb.append('"');
				sb.append(":");
				sb.append('"');
				sb.append(list.get(i).getPhoneNumber());
				sb.append('"');
				sb.append(",");
				sb.append('"');
				sb.append("host");
				sb.append('"');
				sb.append(":");
				sb.append('"');
				sb.append("0");
				sb.append('"');
				sb.append("}");
			}
		}
		sb.append("]}");
		return sb.toString();

	}

	/**
	 * 获取设置为主持人的联系人
	 * 
	 * @return
	 */
	public static ConferencePerson initCompere() {
		// The phone number is the mobile number, falling back to the telephone number. The method
		// returns null if there is neither, or if the number fails NumberUtils.isMobileNO. When no
		// PersonInfo is found, it still returns an entry with the jid, a null name and a null
		// phone number. Type 0 marks this entry.
		String jid = EmNetManager.getInstance().getUserJid();
		PersonInfo person = EmMainActivity.getPerson(jid);
		ConferencePerson conferencePerson = new ConferencePerson();
		String phoneNumber = null;
		String name = null;
		if (person != null) {
			phoneNumber = person.getMobile();
			if (phoneNumber == null) {
				phoneNumber = person.getTelephone();
			}

			if (phoneNumber == null) {
				LogTool.out(TAG, "无电话号码");
				return null;
			}

			if (!NumberUtils.isMobileNO(phoneNumber)) {
				LogTool.out(TAG, "号码不符合规则 number=" + phoneNumber);
				return null;
			}

			name = person.getName();
		}

		conferencePerson.setJid(jid);
		conferencePerson.setName(name);
		conferencePerson.setType(0);
		conferencePerson.setPhoneNumber(phoneNumber);
		return conferencePerson;
	}

	/**
	 * 将选择的发送会议联系人添加进HashMap或从中移除，Key为过滤后的电话号码
	 * 
	 * @param tag
	 * @param jip
	 * @param type
	 * @param name
	 * @param btmap
	 * @param phoneNumber
	 */
	public static void setPerson2Map(boolean tag, String jip, Integer type,
			String name, Bitmap btmap, String phoneNumber) {

		// The map key is the filtered number, so adding and removing the same person only match if
		// both filter to the same key. A second put with the same key replaces the earlier entry.
		phoneNumber = NumberUtils.filterMobile(phoneNumber);
		LogTool.out(TAG, "setPerson2Map() phoneNumber=" + phoneNumber);
		if (tag) {
			ConferencePerson conferencePerson = new ConferencePerson();
			conferencePerson.setBitmap(btmap);
			conferencePerson.setJid(jip);
			conferencePerson.setName(name);
			conferencePerson.setPhoneNumber(phoneNumber);
			conferencePerson.setType(type);
			EmConferenceChooseUI.conferencePersonMember.put(phoneNumber,
					conferencePerson);
		} else {
			EmConferenceChooseUI.conferencePersonMember.remove(phoneNumber);
		}

	}

	/**
	 * 添加
	 * 
	 * @param jip
	 * @param type
	 * @param name
	 * @param btmap
	 * @param phoneNumber
	 */
	public static void addPerson2Map(String jip, Integer type, String name,
			Bitmap btmap, String phoneNumber) {
		setPerson2Map(true, jip, type, name, btmap, phoneNumber);
	}

	/**
	 * 添加
	 * 
	 * @param conferencePerson
	 */
	public static void addPerson2Map(ConferencePerson conferencePerson) {
		// The person's getPhotp value is passed as the bitmap.
		setPerson2Map(true, conferencePerson.getJid(),
				conferencePerson.getType(), conferencePerson.getName(),
				conferencePerson.getPhotp(), conferencePerson.getPhoneNumber());
	}

	public static void removePerson2Map(String phoneNumber) {
		// Removal looks only at the filtered phone number, so the other arguments are left null.
		setPerson2Map(false, null, null, null, null, phoneNumber);
	}

	/**
	 * 过滤如： 张三(视频)-部门-科室-会议室1，则显示 张三(视频)， 需过滤部门-科室-会议室1
	 * 
	 * @param name
	 * @return
	 */
	public static String filterName(String name) {

		// Cuts at the first hyphen, so "张三(视频)-部门-科室" becomes "张三(视频)". A name with no hyphen, or
		// null, is returned unchanged.
		if (name != null && name.contains("-")) {
			name = name.substring(0, name.indexOf("-"));
		}

		return name;
	}
}
