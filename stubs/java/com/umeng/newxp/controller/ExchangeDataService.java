/*
 * Stand-in for the app-exchange (ad) SDK's ExchangeDataService (com.umeng.newxp): the source of
 * the promoted apps. There is no ad service, so it has none.
 */
package com.umeng.newxp.controller;

public class ExchangeDataService {

	public ExchangeDataService() {
	}
}
