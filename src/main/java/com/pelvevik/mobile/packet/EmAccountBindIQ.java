package com.pelvevik.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Request to bind or unbind an account. isBind selects the namespace, net263:bind:account or
 * net263:unbind:account.
 */
public class EmAccountBindIQ extends IQ {
	/**
	 * 账号类型
	 */
	private String accountType;
	/**
	 * 账号值
	 */
	private String accountValue;
	/**
	 * 密码
	 */
	private String passwd;
	/**
	 * 验证码
	 */
	private String code;
	/**
	 * 是否绑定
	 */
	private boolean isBind;

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountValue() {
		return accountValue;
	}

	public void setAccountValue(String accountValue) {
		this.accountValue = accountValue;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public boolean isBind() {
		return isBind;
	}

	public void setBind(boolean isBind) {
		this.isBind = isBind;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buffer = new StringBuilder();
		// The default is "bind". It becomes "unbind" only when isBind is false.
		String tempBind = "bind";
		if (!isBind) {
			tempBind = "unbind";
		}
		buffer.append("<query xmlns='net263:" + tempBind + ":account'>");
		// The opening tag is closed once, after the optional code and passwd attributes.
		buffer.append("<account type='");
		if (!TextUtils.isEmpty(this.accountType)) {
			// The value of type is written only when accountType is non-empty.
			buffer.append(StringUtils.escapeForXML(this.accountType));
		}
		buffer.append("'");
		if (!TextUtils.isEmpty(this.code)) {
			buffer.append(" code='" + StringUtils.escapeForXML(this.code) + "'");
		}
		if (!TextUtils.isEmpty(this.passwd)) {
			buffer.append(" passwd='" + StringUtils.escapeForXML(this.passwd) + "'");
		}
		// The tag is always closed here, in both bind and unbind mode.
		buffer.append(">");
		if (!TextUtils.isEmpty(this.accountValue)) {
			buffer.append(StringUtils.escapeForXML(this.accountValue));
		}
		buffer.append("</account>");
		buffer.append("</query>");
		return buffer.toString();
	}
}
