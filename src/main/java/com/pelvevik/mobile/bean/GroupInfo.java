/*
 * Keeps a chat group's id, name, notice text, message setting and member list, with a nested
 * Member type holding each member's jid, nickname and role. Member counts come from the list
 * itself, while online counts look up each member's presence through EmMainActivity.getPerson. The
 * public sum, onlinesum and mapNickname fields are separate from the list, and none of these
 * methods update them.
 */
package com.pelvevik.mobile.bean;

import com.pelvevik.mobile.activity.EmMainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupInfo {
	public HashMap<String, String> mapNickname = new HashMap<String, String>();//群侧所有nickname列表
	public int sum = 0;//群侧联系人总数
	public int onlinesum = 0;//群侧在线联系人数量
	
	String groupid;//群ID
	String name;//群名
	String publicText;//公告
	ArrayList<Member> memberlist = new ArrayList<Member>();//群内联系人列表
	String rcvMsgSet;//是否接收群内消息或提示
	
	/**
	 * 群成员类
	 */
	public static class Member{
		String jid;//成员jid
		String nickname;//成员昵称
		RosterType type;//成员身份
		public void setJid(String jid){
			this.jid = jid;
		}
		public String getJid(){
			return this.jid;
		}
		public void setType(RosterType type){
			this.type = type;
		}
		public RosterType getType(){
			return this.type;
		}
		public void setNickName(String nickname){
			this.nickname = nickname;
		}
		public String getNickName(){
			return this.nickname;
		}
	}
	
	public GroupInfo(String groupid, String name){
		this.groupid = groupid;
		this.name = name;
	}
	
	public void setRcvMsgSet(String rcvMsgSet){
		this.rcvMsgSet = rcvMsgSet;
	}
	
	public String getRcvMsgSet(){
		return this.rcvMsgSet;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setPublicText(String name){
		this.publicText = name;
	}
	
	public ArrayList<Member> getMemberList(){
		return this.memberlist;
	}
	
	public void addMember(Member member){
		memberlist.add(member);
	}
	
	/**
	 * Removes only the first member whose jid equals the given one and then stops; a jid that is
	 * not in the list leaves it unchanged.
	 */
	public void delMember(String jid){
		for(int i=0; i<memberlist.size(); i++){
			Member member = memberlist.get(i);
			if(member.getJid().equals(jid)){
				memberlist.remove(i);
				break;
			}
		}
	}
	
	public String getName(){
		return name;
	}
	
	public String getPublicText(){
		return publicText;
	}
	
	public String getGroupId(){
		return groupid;
	}
	
	/**
	 * 获得群内在线联系人数量
	 * @return
	 */
	public int getOnlineSum(){
		// Counts only ONLINE members; AWAY, BUSY and the other states are not counted.
		int sum = 0;
		for(Member member : memberlist){
			PersonInfo pi = EmMainActivity.getPerson(member.getJid());
			if(pi.getState() == PersonInfo.STATETYPE.ONLINE){
				sum++;
			}
		}
		return sum;
	}
	
	public int getSum(){
		return memberlist.size();
	}
	
	public enum RosterType{
		MEMBER,ADMIN,OWNER
	}
}
