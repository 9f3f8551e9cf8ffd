/*
 * Holds one conference participant: jid, name, phone number, type and photo. Its constants name
 * the columns of the conference person log.
 */
package com.pelvevik.mobile.comference;

import android.graphics.Bitmap;

public class ConferencePerson {
	public static final String ID = "_id";
	public static final String JID = "jid";
	public static final String PERSON_JID = "person_jid";
	public static final String PERSON_NAME = "person_name";
	public static final String PERSON_NUMBER = "person_number";
	public static final String TYPE = "type";
	public static final String TIME = "time";
	/**
	 * Has two placeholders, filled in order with the user's jid and the conference time.
	 */
	public static final String CALLLOG_SELECTION_BY_TIME =JID+"=? and "+TIME+"=?";
	//0表示组织内人员，通过jid进行判断
	public static final int TYPE_ORGANIZATION = 0 ;
	//1表示移动电话
	public static final int TYPE_MOBILE = 1;
	private String jid;
	private String name;
	private String phoneNumber;
	/**
	 * An Integer rather than an int, so it can stay null when no type was decided.
	 */
	private Integer type;
	private  Bitmap photp;
	
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Bitmap getPhotp() {
		return photp;
	}
	/**
	 * This is the setter for the photp field that getPhotp returns.
	 */
	public void setBitmap(Bitmap photp) {
		this.photp = photp;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getJid() {
		return jid;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	
	
	

	
}
