/*
 * Links a contact to the contact-tree nodes that hold it and to the ids of the groups it belongs
 * to.
 */
package com.pelvevik.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人节点
 *
 */
public class PersonNode implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public List<Node> unionfathers = new ArrayList<Node>();//联系人相关的所有unionroot的根节点
	public String name;//联系人姓名
	public List<String> gids = new ArrayList<String>();//群ID列表
	public Node father = null;
	
}
