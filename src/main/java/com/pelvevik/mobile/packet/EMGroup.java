/*
 * Builds group IQ requests and carries group data back. One constructor asks the group service for
 * the list of groups, and the other asks a named room for its configuration; the chosen mode
 * decides which query getChildElementXML emits. Results are held in mutable fields that are filled
 * through setters: a list of GROUPINFO entries, each owning its Item members, plus public text,
 * group name and a tick flag.
 */
package com.pelvevik.mobile.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

/**
 * 得到群列表，配置信息
 *
 */

public class EMGroup extends IQ {
	public enum GroupInfoType {
		GETLIST, GETCONFIG,
	}

	String publicText;
	String groupName;
	/**
	 * Becomes true once setPublicText runs, even with null, so ifGetPublicText tells "set to null"
	 * apart from "never set".
	 */
	boolean gettext = false;
	// xmpp连接
	private Connection myconn;
	// 类型，得到rooms，或得到别的消息
	private GroupInfoType mytype;

	private boolean tick=false;
	// 群列表类
	public ArrayList<GROUPINFO> GroupInfoList = new ArrayList<GROUPINFO>();

	public EMGroup() {

	}

	// 得到群列表
	public EMGroup(Connection conn) {
		this.myconn = conn;
		mytype = GroupInfoType.GETLIST;
		setType(Type.GET);
		// The list request is sent from the full JID, with the resource included.
		setFrom(myconn.getUser());
		setTo("group.chatserver.example");

	}

	// 得到配置信息
	public EMGroup(Connection conn, String roomname) {
		this.myconn = conn;
		mytype = GroupInfoType.GETCONFIG;
		setType(Type.GET);
		String to = roomname + "@group.chatserver.example";
		setTo(to);
		// The config request uses the bare JID: for a user "a@host/res", from becomes "a@host".
		int index = myconn.getUser().indexOf('/');
		setFrom(myconn.getUser().substring(0, index));
	}
	
	public boolean ifGetPublicText(){
		return gettext;
	}
	
	public void setPublicText(String publicText){
		this.publicText=publicText;
		gettext=true;
	}
	
	public String getPublicText(){
		return this.publicText;
	}
	public void setGroupName(String name){
		this.groupName=name;
	}			
	public String getGroupName(){
		return this.groupName;
	}
	
	public void setTick(boolean tick){
		this.tick=tick;
	}
	
	public boolean getTick(){
		return this.tick;
	}
	
	@Override
	public String getChildElementXML() {
		// With the no-argument constructor mytype stays null, so neither branch runs and null is
		// returned.
		String childcontent = null;
		if (mytype == GroupInfoType.GETLIST) {
			childcontent = "<query xmlns='net263:im:group' action='list'/>";
		} else if (mytype == GroupInfoType.GETCONFIG) {
			childcontent = "<query xmlns='net263:im:group' action='configuration' operate='get'/>";
		}
		return childcontent;
	}

	public static class GROUPINFO {
		String gid,name;
		ArrayList<Item> mylist = new ArrayList<Item>();

		public void setGid(String gid) {
			this.gid = gid;
		}

		public String getGid() {
			return gid;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void addItem(Item item) {
			mylist.add(item);
		}

		/**
		 * Linear search that returns the first Item whose jid equals the argument, matching null
		 * to null; returns null when none matches.
		 */
		public Item getItem(String jid) {
			Item myitem = null;
			for (Item item : mylist) {
				if (jid == null ? item.getJid() == null : jid.equals(item.getJid())) {
					myitem = item;
					break;
				}
			}
			return myitem;
		}

		public ArrayList<Item> getList() {
			return mylist;
		}
	}
	
	public static class Item {
		private String jid, role;
		private String nick;
		/**
		 * New items keep this receive setting until setMsgSet replaces it.
		 */
		private String rcvMsgSet = "OPT_RECV_AND_SHOW";

		public Item() {
		}

		public Item(String jid, String nick, String role) {
			this.jid = jid;
			this.nick = nick;
			this.role = role;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getMsgSet() {
			return rcvMsgSet;
		}

		public void setMsgSet(String rcvMsgSet) {
			this.rcvMsgSet = rcvMsgSet;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}
	}
}
