/*
 * Plain holder of one account's fields, filled and read through its setters and getters; nothing
 * is checked, converted or derived.
 */
package com.pelvevik.sip263.sip;

/**
 * 95040 帐号: the cloud-phone SIP account the server hands out (stored by Call95040Dao, used by
 * Me95040.init).
 */
public class Account95040 {

	private String jid;
	private String accountName;
	private String password;
	private String displayName;
	private String smsCode;

	/**
	 * Every field starts null until its setter runs, so readers must allow for unset values.
	 */
	public Account95040() {
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}
}
