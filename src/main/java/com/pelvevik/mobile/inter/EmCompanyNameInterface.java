/*
 * Callback that receives a company name as a plain string.
 */
package com.pelvevik.mobile.inter;

public interface EmCompanyNameInterface {
	void getCompanyName(String companyname);
}
