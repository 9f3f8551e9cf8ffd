/*
 * Tree node for the contact list, linked by father, child and brother references, with pinyin
 * fields for sorting and a list of the contact jids held at the node.
 */
package com.pelvevik.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Node implements Serializable {
	public String pinyin;
	public String headerpinyin;
	public String name;
	public boolean balwayscontact = false;//是否一直属于联系人显示
	
	public Integer id;
	public String ids;
	public String jids;
	
	public Node father = null;
	public Node child = null;
	public Node brother = null;

	//Node代表的节点的类型,如果不为null则说明是根节点
	public DBDepartment dbdt = null;
	/**
	 * The sort, online and sum fields are plain state set from outside; nothing in this class
	 * computes them.
	 */
	public boolean sort = false;
	public int online = 0;
	public int sum = 0;
	
	public List<String> personlist = new ArrayList<String>();//节点下的联系人jid列表
	
	public void addPerson(String jid){
		personlist.add(jid);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinYin() {
		return pinyin;
	}

	public void setPinYin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getHeaderPinYin() {
		return headerpinyin;
	}

	public void setHeaderPinYin(String headerpinyin) {
		this.headerpinyin = headerpinyin;
	}

//	list
//	  -->my node
//	      -->child
//	         -->brother
//		  -->another my node
	
}
