/*
 * Posts status-bar notifications for new mail, new chat messages, network state and the app's home
 * entry. Each is built from a bare Notification with setLatestEventInfo and handed to the system
 * NotificationManager. The mail and chat methods first add up the unread counts across every entry
 * of the caller's map to build the title. They then post under the item's notifycode, so a later
 * call with the same code replaces the earlier notification. Tapping opens the main screen or, for
 * chats, the matching contact, group or union chat screen, with the session's chat items passed as
 * extras.
 */
package com.pelvevik.mobile.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmMainActivity.RECORDTYPE;
import com.pelvevik.mobile.activity.EmUnionChatActivity;
import com.pelvevik.mobile.bean.ChatItem;
import com.pelvevik.mobile.bean.NotificationInfo;
import com.pelvevik.mobile.bean.NotificationMail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotificationUtils {
	private static NotificationUtils instance = null;

	private NotificationUtils() {

	}

	/**
	 * Creates the single instance on the first call; the class keeps no state of its own.
	 */
	public static NotificationUtils getInstance() {
		if (instance == null) {
			instance = new NotificationUtils();
		}
		return instance;
	}

	public void AddNotificationMail(Context context,
			Map<String, NotificationMail> mapMailNotify, NotificationMail info) {
		// The count is the sum of mailcount over all map entries, so the title reports the total
		// unread mail, not just this message's.
		Iterator<String> iterator = mapMailNotify.keySet().iterator();
		int msgnum = 0;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			NotificationMail notifyinfo = (NotificationMail) mapMailNotify.get(key);
			msgnum += notifyinfo.mailcount;
		}
		String notifycontent = context.getString(R.string.mailfromtitle)
				+ info.subject;
		// The title joins the receive string, the total, the unread-mail string and the sender
		// name; the body is the subject after the mail-from prefix.
		String from = context.getString(R.string.receive)
				+ String.valueOf(msgnum) + context.getString(R.string.unreadmail)
				+ info.fromname;

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(ns);
		int tmpIcon = R.drawable.icon_msg;
		CharSequence tickerText = notifycontent;
		long when = System.currentTimeMillis();

		Notification n = new Notification();
		n.icon = tmpIcon;
		n.tickerText = tickerText;
		n.when = when;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 3);
		intent.putExtras(bundle);
		intent.setClass(context, EmMainActivity.class);
		// Using notifycode as the request code gives each mail notification its own PendingIntent,
		// and FLAG_UPDATE_CURRENT swaps in the new extras when one with that code already exists.
		PendingIntent pi = PendingIntent.getActivity(context, info.notifycode,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, from, notifycontent, pi);
		nm.notify(info.notifycode, n);
	}

	public void addNetNotification(Context context, int msgId, int notifyCode) {
        // Does nothing while EmMainActivity.instance is null, because both the intent and the
        // PendingIntent are built from that activity.
        if(EmMainActivity.instance!=null){
			NotificationManager barManager = (NotificationManager) context
					.getSystemService(context.NOTIFICATION_SERVICE);
			Notification barMsg = new Notification(R.drawable.incomingmsg,
					context.getResources().getString(msgId),
					System.currentTimeMillis());
			// With FLAG_ONLY_ALERT_ONCE, posting again under the same notifyCode updates the entry
			// without sounding or vibrating a second time.
			barMsg.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			Intent intent = new Intent(EmMainActivity.instance,
					EmMainActivity.class);
			PendingIntent pi = PendingIntent.getActivity(
					EmMainActivity.instance, 0, intent, 0);
			barMsg.setLatestEventInfo(EmMainActivity.instance, null, null, pi);
			barManager.notify(notifyCode, barMsg);
			barManager.cancel(0);
		}
	}

	public void addHomeNotification(Context context) {
		String connTip = context.getString(R.string.app_home);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(ns);
		int tmpIcon = R.drawable.icon_msg;
		long when = System.currentTimeMillis();

		Notification n = new Notification();
		n.icon = tmpIcon;
		n.tickerText = connTip;
		Intent intent = new Intent(context, EmMainActivity.class);
		// The fixed id and request code of 1 mean only one home notification exists, and each call
		// refreshes it.
		PendingIntent pi = PendingIntent.getActivity(context, 1, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String jid = EmNetManager.getInstance().getUserJid();
		// The body shows the nickname stored for the logged-in user's JID.
		String user = IndividualSetting.getInstance().getNick(jid);
		n.setLatestEventInfo(context, connTip, user, pi);
		n.when = when;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(1, n);
	}

	public void AddNotification(Context context,
			Map<String, NotificationInfo> mapNotify, NotificationInfo info,
			List<HashMap<String, Object>> itemsseesion) {
		Iterator<String> iterator = mapNotify.keySet().iterator();
		int msgnum = 0;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			NotificationInfo notifyinfo = (NotificationInfo) mapNotify.get(key);
			// Sums msgnum over all pending chat notifications to build the "N unread" title.
			msgnum += notifyinfo.msgnum;
		}
		String jid = info.jid;
		String content = info.content;
		String chatcontent = ChatContentUtil.getChatContent(ChatContentUtil.convertXmlStr(content));
		// Content that holds a GUID after XML conversion is shown as a bracketed picture label
		// instead of the raw text.
		if (ChatContentUtil.ContainsGUID(chatcontent)) {
			content = "[" + context.getString(R.string.title_activity_show_pic)+"]";
		}
		String notifycontent = "";
		// Person chats show "name : content"; group and union chats also put the sending member in
		// parentheses after the name.
		if (info.chattype == EmMainActivity.RECORDTYPE.PERSON) {
			notifycontent = info.name + " : " + content;
		} else {
			notifycontent = info.name + "(" + info.member + ")"
					+ " : " + content;
		}
		// Keeps the first 29 characters and appends "...", so a 40-character line becomes 32
		// characters.
		if (notifycontent.length() > 30) {
			notifycontent = notifycontent.substring(0, 29) + "...";
		}

        SpannableString textSpanned = EmChatContent.CommonString2SpannableString(
				28.0F, notifycontent);
		String from = String.format("%d%s", msgnum, context.getString(R.string.unreadmsg));
		
				

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(ns);
		int tmpIcon = R.drawable.icon_msg;
		CharSequence tickerText = notifycontent;
		long when = System.currentTimeMillis();

		Notification n = new Notification();
		n.icon = tmpIcon;
		n.tickerText = tickerText;
		n.when = when;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// Locks the session list while scanning it, so other code that synchronizes on the same
		// list cannot change it mid-iteration.
		synchronized (itemsseesion) {
			for (HashMap<String, Object> mapSession : itemsseesion) {
				RECORDTYPE chattype = (RECORDTYPE) mapSession.get("chattype");
				// A session matches only when both its chat type and its JID equal the
				// notification's, and the first match ends the scan.
				if (chattype != info.chattype) {
					continue;
				}
				String jidsession = (String) mapSession.get("jid");
				if (jid.equals(jidsession)) {

					if (chattype == RECORDTYPE.PERSON) {
						bundle.putString("jid", jid);
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession
								.get("chatitems");
						intent.putExtras(bundle);
						intent.putExtra("tag", info.notifycode);
						intent.putParcelableArrayListExtra("CHATITEMLIST",
								chatitems);
						intent.setClass(context, EmContactChatActivity.class);
					} else if (chattype == RECORDTYPE.GROUP) {
						String gid = jidsession.split("@")[0];
						bundle.putString("gid", gid);
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession
								.get("chatitems");
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST",
								chatitems);
						intent.putExtra("tag", info.notifycode);
						intent.setClass(context, EmGroupChatActivity.class);
					} else if (chattype == RECORDTYPE.MULT) {
						bundle.putString("jid", jid);
						ArrayList<ChatItem> chatitems = (ArrayList<ChatItem>) mapSession
								.get("chatitems");
						intent.putExtras(bundle);
						intent.putParcelableArrayListExtra("CHATITEMLIST",
								chatitems);
						intent.putExtra("tag", info.notifycode);
						intent.setClass(context, EmUnionChatActivity.class);
					}

					break;
				}
			}
		}

		// If no session matched, the intent has no extras and no target class. The notifycode
		// request code with FLAG_UPDATE_CURRENT keeps one PendingIntent per conversation and
		// refreshes its extras on each call.
		PendingIntent pi = PendingIntent.getActivity(context, info.notifycode,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(context, from, textSpanned, pi);
		nm.notify(info.notifycode, n);

	}

}
