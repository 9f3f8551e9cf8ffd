/*
 * Builds the contact roster either from the local database or from entries fetched from the
 * server. The database path is used only if quick loading is on and the stored roster version
 * matches. A personal account that allows contact matching always takes the server path. The UI
 * gets message 262 once the tree is built, then 320 after loading or persisting and the
 * service-account step. `isRosterRefreshEnd` is set last.
 */
package com.pelvevik.mobile.activity;

import android.os.Message;

import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

/**
 * 获取联系人列表信息
 */
class HandleRosterThread implements Runnable {

	/*
	 * 拉取联系人列表
	 */
	@Override
	public void run() {
		IndividualSetting set = IndividualSetting.getInstance(EmMainActivity.instance);
		String ownerjid = EmNetManager.getInstance().getUserJid();
		boolean usequick = set.getQuick(ownerjid);
		boolean loadDBRoster = false; //是否使用数据库数据
		boolean preMatch = set.getMatchContacts();
		// Forces the server path so contact matching runs against fresh entries.
		if (EmMainActivity.isPersonalAccount && preMatch) {
			//如果是个人号且允许匹配通讯录
			usequick = false;
		}
		if (usequick && set.getIsSameRosterVersion(ownerjid)) {
			//使用数据库数据
			EmMainActivity.buildRosterTree();
			loadDBRoster = true;
		} else {
			//使用服务端获取的数据
			EmMainActivity.refreshRoster(EmMainActivity.rosterEntries);
			// Records the version as current, so the next run with quick loading can use the
			// database copy.
			set.setIsSameRosterVersion(true, ownerjid);
		}
		set.setRosterUseTime();
		//通知界面刷新
		Message m = Message.obtain();
		// Sent before the slower fill or save step so the list can be drawn first.
		m.what = 262;
		EmMainActivity.uiHandler.sendMessage(m);
		if (loadDBRoster) {
			//填充数据
			EmMainActivity.loadMapRoster();
		} else {
			//存入数据库
			EmMainActivity.persistRosterTree();
		}
		//个人号设置服务号
		if (EmMainActivity.isPersonalAccount) {
			EmMainActivity.setServicePerson();
		}
		m = Message.obtain();
		// Sent after all roster work finishes, just before the global end flag is set.
		m.what = 320;
		EmMainActivity.uiHandler.sendMessage(m);
		//告诉全局：拉取联系人流程结束
		EmMainActivity.isRosterRefreshEnd = true;
	}
}
