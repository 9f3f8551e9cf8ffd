/*
 * A plain holder for the fields of one registration reply: the reply type, result code and
 * message, plus mobile number, password, pCloud and account id. Every field starts null and is
 * filled by setters as each part of the reply is read; msg has a setter only.
 */
package com.pelvevik.mobile.bean;

/**
 * The reply of the registration gateway, as parsed by XMLParserUtils.
 */
public class RegisterInfo {
	private String responseType;
	private String code;
	private String msg;
	private String mobileNo;
	private String password;
	private String pCloud;
	private String accountId;

	public RegisterInfo() {
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The accessors keep the lower-case p, getpCloud and setpCloud, and callers must use those
	 * exact names.
	 */
	public String getpCloud() {
		return pCloud;
	}

	public void setpCloud(String pCloud) {
		this.pCloud = pCloud;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
