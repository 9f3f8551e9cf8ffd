/*
 * Stand-in for the app-exchange (ad) SDK's ExchangeViewManager (com.umeng.newxp): shows the
 * promoted apps. There is no ad service, so adding the view shows nothing.
 */
package com.umeng.newxp.view;

import android.content.Context;
import android.view.View;

import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {

	public ExchangeViewManager(Context context, ExchangeDataService service) {
	}

	public void addView(int type, View view) {
	}
}
