package com.pelvevik.mobile.inter;

/**
 * Reports the result of an account bind or unbind request.
 */
public interface EmAccountInterface {
	/**
	 * 是否绑定成功，true 成功，false 失败。
	 * @param result 
	 */
	public boolean isBindSuccess(String result);
}
