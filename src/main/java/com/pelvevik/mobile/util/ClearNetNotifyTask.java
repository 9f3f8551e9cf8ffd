/*
 * Timer task that, when run, cancels the notification whose id is EmMainActivity.netConnCode,
 * using the NotificationManager obtained from EmApplication.mContext.
 */
package com.pelvevik.mobile.util;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvevik.mobile.activity.EmMainActivity;

import java.util.TimerTask;

class ClearNetNotifyTask extends TimerTask {

  @Override
  public void run() {
    NotificationManager noticationManager = (NotificationManager) EmApplication.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    noticationManager.cancel(EmMainActivity.netConnCode);
  }
}
