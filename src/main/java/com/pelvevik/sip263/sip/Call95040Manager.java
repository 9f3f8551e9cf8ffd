/*
 * Keeps one shared manager that gets an account and starts the phone service. An account either
 * comes from the local table or is requested from the server through EmNetManager, which is handed
 * mHandler. The handler gets the Account95040 in a message and passes its display name, account
 * name and password to Me95040.init. disconnect drops the shared instance, sends the unregister
 * broadcast and unbinds the service.
 */
package com.pelvevik.sip263.sip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.inter.Call95040AccountListener;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.util.EmChatContent;
import com.pelvevik.mobile.util.EmNetManager;
import com.alnedex.ui.SipHome;

/**
 * 
 * 95040管理器  无界面
 *
 */
public class Call95040Manager {

	/**
	 * Created lazily on the first getInstance call, with no locking.
	 */
	private static Call95040Manager instance;

	/**
	 * Sentinel meaning no account id has been set.
	 */
	public final static int INVAILD = -1;
	private int accountId = INVAILD;


	private Call95040Manager() {
	}

	public static Call95040Manager getInstance() {
		if (instance == null) {
			instance = new Call95040Manager();
		}
		return instance;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	/**
	 * 初始化 95040
	 * @param displayName
	 * @param memberJid
	 * @param cellPhoneNum
	 */
	public void initCall95040Service(String displayName,String memberJid ,final String cellPhoneNum) {
		// A cached account for the member jid skips the server request.
		Call95040Dao call95040Dao = new Call95040Dao(EmChatContent.context);		
		Account95040 account95040 = call95040Dao.getItemByJid(memberJid);
		if(null == account95040){ // 没有缓存  向服务器申请账号
			addAccount(call95040Dao,cellPhoneNum);
		}else{
			//初始化服务
			EmCallManager.CALL_95040_TYPE = 1;
			// The cached account goes through the same handler as a server reply, so both paths
			// start the service the same way.
			Message message = new Message();
			message.obj = account95040;
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Tells the listener at once that the international check is false; later results come through
	 * the listener passed to addAccount.
	 */
	public void initCall95040Service(String displayName,String memberJid ,final String cellPhoneNum,Call95040AccountListener l){
		l.on95040AccountVaild4Internal(false);
		Call95040Dao call95040Dao = new Call95040Dao(EmChatContent.context);		
		// 不使用缓存，总是向服务器申请账号
		Account95040 account95040 = null;
		if(null == account95040){
			addAccount(call95040Dao,cellPhoneNum,l);
			// Reports the account as not yet valid right after the request is sent, before any
			// reply arrives.
			l.on95040AccountVaild(false);
		}else{
			//初始化服务
			EmCallManager.CALL_95040_TYPE = 1;
			Message message = new Message();
			message.obj = account95040;
			mHandler.sendMessage(message);
			l.on95040AccountVaild(true);
			l.on95040AccountSmsCode(account95040.getSmsCode());
		}
		
	}

	/**
	 * requests a 95040 account by IQ
	 * @param call95040Dao 
	 * @param cellPhoneNum 
	 */
	private void addAccount(Call95040Dao call95040Dao,String cellPhoneNum) {
		
		EmNetManager.getInstance().getCall95040(cellPhoneNum, mHandler);
	}
	
	
	private void addAccount(Call95040Dao call95040Dao,String cellPhoneNum,Call95040AccountListener l) {
		
		EmNetManager.getInstance().getCall95040(cellPhoneNum, mHandler,l);
	}

	/**
	 * 断开 95040 服务
	 * @param ctx
	 */
	public void disconnect(Context ctx,boolean isLogout) {
		// Clearing the instance means the next getInstance builds a fresh manager with accountId
		// back at INVAILD.
		instance = null;
		//返回给SIP的广播
		Intent intent = new Intent("com.alnedex.service.ACTION_OUTGOING_UNREGISTER");
		// The broadcast carries the SipHome component as its outgoing activity extra.
		intent.putExtra("outgoing_activity", new ComponentName(ctx, SipHome.class));
		ctx.sendBroadcast(intent);
		
		Me95040.getInstance(ctx).unbindService();
	}

	/**
	 * The message object must be an Account95040; messages without an object are ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg != null && msg.obj != null) {
				Account95040 account = (Account95040) msg.obj;
				
				// Uses EmMainActivity.instance as the context for Me95040.
				Me95040.getInstance(EmMainActivity.instance).init(account.getDisplayName(),account.getAccountName(), account.getPassword());
			}
			super.handleMessage(msg);
		}
	};
	
	public void onAcitivityResultManage(
			int requestCode, int resultode,
			Intent data,Context ctx) {
	}
	
}
