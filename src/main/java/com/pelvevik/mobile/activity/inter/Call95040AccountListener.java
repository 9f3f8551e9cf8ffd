/*
 * Callbacks reporting account validity checks and a received SMS code.
 */
package com.pelvevik.mobile.activity.inter;

public interface Call95040AccountListener {
	void on95040AccountVaild(boolean isVald);
	
	void on95040AccountVaild4Internal(boolean isVald);
	
	void on95040AccountSmsCode(String code);
}
