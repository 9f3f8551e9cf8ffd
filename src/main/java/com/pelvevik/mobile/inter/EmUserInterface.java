package com.pelvevik.mobile.inter;

/**
 * Reports whether a user update succeeded.
 */
public interface EmUserInterface {
	/**
	 * 是否成功注册
	 * @param xml
	 */
	public boolean isUpdateUserSuccess(String xml);
}
