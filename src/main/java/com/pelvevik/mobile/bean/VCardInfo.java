/*
 * A holder for nine string fields of a member's card, all null until the matching setter runs. The
 * class defines setters only and does no checks on the values.
 */
package com.pelvevik.mobile.bean;

/**
 * A roster member's card as stored in the local roster table.
 */
public class VCardInfo {
	private String jid;
	private String name;
	private String picVer;
	private String sign;
	private String phoneNo;
	private String mobileNo;
	private String mail;
	private String role;
	private String department;

	public VCardInfo() {
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPicVer(String picVer) {
		this.picVer = picVer;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
