package com.pelvevik.mobile.inter;

/**
 * Receives the outcome of a login attempt.
 */
public interface EmLoginResultInterface {
	/**
	 * 登录返回结果
	 * @param result 0 成功，1 失败
	 * @param promat 提示
	 */
	void HandleLogin(int result, String promat);
}
