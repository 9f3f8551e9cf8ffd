/*
 * Models a department as a tree in which each node keeps its sub-departments and the jids of its
 * direct members. Those jids are resolved through a roster map that the caller supplies for the
 * tree. The counting methods recurse through sub-departments, so their totals include every level
 * below.
 */
package com.pelvevik.mobile.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 部门信息
 *
 */
public class DepartmentInfo {
	String name;//名称	
	ArrayList<DepartmentInfo> memberlist = new ArrayList<DepartmentInfo>();//子部门数组
	ArrayList<String> personlist = new ArrayList<String>();//人员联系人数组
	boolean bsorted = false;//是否排序了
	HashMap<String, PersonInfo> mapRoster = null;
	
	public DepartmentInfo(String name, HashMap<String, PersonInfo> mapRoster){
		this.name = name;
		this.mapRoster = mapRoster;
	}
	
	public void setSort(boolean b){
	}
	
	public boolean getSort(){
		return bsorted;
	}
	
	public ArrayList<DepartmentInfo> getDepartmentList(){
		return memberlist;
	}
	
	public ArrayList<String> getPersonList(){
		return personlist;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;	
	}
	
	public void addSubMember(DepartmentInfo info){
		memberlist.add(info);
	}
	
	public void addPerson(String jid){
		personlist.add(jid);
	}
	
	/**
	 * Compares by reference first, so a null name finds a sub-department whose name is null;
	 * returns the first match, or null if none.
	 */
	public DepartmentInfo findMember(String name){
		for(DepartmentInfo info : memberlist){
			if(info.name == name || (info.name != null && info.name.equals(name)))
				return info;
		}
		return null;
	}
	
	//统计本部门及子部门中不处于离线状态的联系人数量
	public int getOnlineSum(){
		int sum = 0;
		for(DepartmentInfo info : memberlist){
			sum += info.getOnlineSum();
		}
		for(String jid : personlist){
			PersonInfo pi = mapRoster.get(jid);
			if(pi.state != PersonInfo.STATETYPE.OFFLINE){
				sum++;
			}
		}
		return sum;
	}
	
	//统计本部门及子部门中的联系人总数
	public int getSum(){
		// Example: two direct members plus sub-departments holding 3 and 0 gives 5.
		int sum = 0;
		for(DepartmentInfo info : memberlist){
			sum += info.getSum();
		}
		
		return personlist.size() + sum;
	}
	
}
