/*
 * A mutable holder of nickname, password and yid, filled through setters. Every field starts null,
 * and no value is checked here.
 */
package com.pelvevik.mobile.bean;

/**
 * The account fields sent with EmNetManager.updateUserInfo; empty ones are left unchanged.
 */
public class EmUser {
	private String nick;
	private String passwd;
	private String yid;

	public EmUser() {
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getYid() {
		return yid;
	}

	public void setYid(String yid) {
		this.yid = yid;
	}
}
