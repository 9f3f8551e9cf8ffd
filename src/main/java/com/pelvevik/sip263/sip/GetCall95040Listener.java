/*
 * Callback that account IQ parsers use to hand over the parsed credentials and SMS code.
 */
package com.pelvevik.sip263.sip;

public interface GetCall95040Listener {

	void onGetCall95040Listener(String customerJid,String accountName, String password, String displayName,String smsCode);
}
