package com.pelvevik.mobile.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmCompanyNameInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmMailInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.inter.EmVCardInterface;
import com.pelvevik.mobile.packet.EmPing;
import com.pelvevik.mobile.service.EmPingManager;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.PinyinComparator1;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public class EmMainActivity extends FragmentActivity implements
		View.OnKeyListener, EmCompanyNameInterface, Runnable,
		EmGroupStateInterface, TextWatcher, EmLoginResultInterface,
		EmNetStatusInterface, EmSessionInterface, EmMailInterface,
		EmMultChatInterface, EmChatInterface, EMGroupInterface,
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
		RadioGroup.OnCheckedChangeListener, EmPresenceInterface,
		ISimpleDialogListener, ISimpleDialogCancelListener {

	public static EmMainActivity instance = null;

	public static HashMap<String, PersonInfo> mapRoster = new HashMap<String, PersonInfo>();

	public PendingIntent alarmpi;

	Dialog logoffDialog;

	ViewGroup automatchcontacts;

	public enum PAGEMODE {
		DEPARTMENT, LATEST, GROUP, UNION, FRIENDGROUP, MOBILE
	};

	public enum LISTMODE {
		ALL, LATEST, GROUP, UNION
	};
	
	public enum ITEMTYPE {
		BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, SESSION
	};

	public enum RECORDTYPE {
		PERSON, GROUP, MULT
	};

	public enum CALLSTATE {
		EXPEND, NO_EXPEND
	};

	private boolean isLogoffAction = false;

	private List<Message> listMessage = new ArrayList<Message>();

	HandleMessageThread msgThread;

	private String IM_SMS_jid = null;

	// all contacts collections,including company departments and personal
	// friends
	public static List<HashMap<String, Object>> items;

	public static List<HashMap<String, Object>> itemsseesion;
	// the union collection,display at hall
	public static List<HashMap<String, Object>> itemsunion;
	// the list adapter of all contacts,including company departments and
	// personal friends
	public static EmContactAdapter listItemallAdapter;

	public static EmContactAdapter listItemunionAdapter;

	public static List<MobileContacts> itemcontact;

	public static IndividualSetting.IndividualState state;

	public static String name;
	public static String serviceJid;
	public static String ownjid;

	private boolean isRefreshContacts = false;

	public static Handler uiHandler = null;

	public static int call_log_item_width;

	public static class ReloginThread implements Runnable {
		@Override
		public void run() {
			if (!EmNetManager.getInstance().logining) {
				IndividualSetting set = IndividualSetting.getInstance();
				EmNetManager.getInstance().setServSetting(set.getServAddr(),
						set.getServPort());
				EmNetManager.getInstance().setServerce("chat-host.example");
				EmNetManager.getInstance().setLoginInfo(
						set.getDefaultUserName(), pwd, "gloox2008");
				EmNetManager.getInstance().setLoginInterface(instance);
				EmNetManager.getInstance().Login();
			}
		}
	}

	protected void updateOwnVCard() {
		// a jid that starts with a letter is replaced by the user jid
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(EmNetManager.jid)) {
			Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid
					.charAt(0)));
			if (matcher.matches()) {
				EmNetManager.jid = EmNetManager.getInstance().getUserJid();
			}
		}

		ownjid = EmNetManager.jid;
		PersonInfo pInfo = getPerson(EmNetManager.jid);

		// The head image message is sent in both branches. The online status message is sent only
		// when the person is known.
		if (pInfo == null)
		{
			android.os.Message message = new android.os.Message();
			message.what = R.id.msg_headimage;
			uiHandler.sendMessage(message);
		}
		else 
		{
			VCard card = pInfo.getSmackVCard();
			if (card == null || !pInfo.isHeadImageUpdated()) 
			{
				// A vCard refresh is requested only while the user is not OFFLINE. The head image
				// message still goes out with whatever image is cached.
				if(EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE)
				updatePersonVCard(ownjid);
			}
			android.os.Message message = new android.os.Message();
			message.what = R.id.msg_headimage;
			uiHandler.sendMessage(message);
			
			android.os.Message mMessage = new android.os.Message();
			mMessage.what = R.id.msg_onlinestatus;
			uiHandler.sendMessage(mMessage);
		}
	}

	protected void updateMobileContacts() {
		ThreadPoolManager.getInstance().addTask(new Runnable() {
			@Override
			public void run() {
				// Runs on the pool thread. The list is sorted before the UI is told, and an empty
				// or null result sends no message, so the previous list stays shown.
				itemcontact = MobileContactUtil
						.getPhoneContractNames(EmMainActivity.this);
				if (itemcontact != null && itemcontact.size() > 0) {
					Collections.sort(itemcontact, new PinyinComparator1());
					android.os.Message message = new android.os.Message();
					message.what = R.id.msg_mobilecontacts;
					uiHandler.sendMessage(message);
				}
			}
		});
	}

	private void fitScreen() {
		int width = DensityUtil.getScreen(EmMainActivity.this)[0];
		// Integer math with the multiply done first. For example, a width of 1080 gives 1080 * 5 /
		// 7 = 771.
		call_log_item_width = width * 5 / 7;
	}

	/**
	 * Adds the service entry to the roster map and the database only once. Later calls just reset
	 * its display name and clear its pinyin keys, so the entry has no pinyin to sort by.
	 */
	public static void setServicePerson() {
		Context context = EmApplication.mContext;
		PersonInfo pInfo = getPerson(serviceJid);
		String serviceName = context.getString(R.string.personal_service_name);
		if (pInfo == null) {
			pInfo = new PersonInfo(serviceJid, serviceName, "",
					PersonInfo.STATETYPE.ONLINE);
			pInfo.setPinYin("");
			pInfo.setHeaderPinYin("");
			mapRoster.put(serviceJid, pInfo);
			// insert it into database
			EmDBOperator.getInstance().addRosterItem(serviceJid, serviceName,
					"", "", "", "");
		} else {
			pInfo.setName(serviceName);
			pInfo.setPinYin("");
			pInfo.setHeaderPinYin("");
			mapRoster.put(serviceJid, pInfo);
		}
	}

	class InitThread implements Runnable {
		public InitThread() {
		}

		@Override
		public void run() {
			// With a network available, this arms the keepalive, starts the single message thread,
			// and announces presence. Otherwise it starts a login only when a connection is up,
			// the user is OFFLINE and no login is running.
			if (NetUtils.enableNetwork(EmApplication.mContext)) {

				if (alarmpi == null) {
					Intent intent = new Intent("keepalive", null,
							EmMainActivity.this, EmPingManager.class);
					alarmpi = PendingIntent.getBroadcast(EmMainActivity.this, 0,
							intent, 0);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							20000, 110000, alarmpi);

				}

				// At most one message thread is created per activity, because msgThread is never
				// reset here.
				if (msgThread == null) {
					msgThread = new HandleMessageThread();
					Thread t = new Thread(msgThread);
					t.start();
				}
				EmNetManager.getInstance().sendUserPresence();

				EmNetManager.getInstance().updatePersonalVCard(ownjid, name);

				// The mail count and mail session are fetched only when the account is not marked
				// alone.
				if (!IndividualSetting.getInstance().getAlone(ownjid)) {
					EmNetManager.getInstance().getUnReadMailCount(
							EmMainActivity.this);

					MobclickAgent.onEvent(EmMainActivity.this, "email");

					EmNetManager.getInstance().getMailSession(
							EmMainActivity.this);
				}

				android.os.Message sendmsg = new android.os.Message();
				sendmsg.what = 4882;
				// The UI message is posted only while a static instance exists.
				if (instance != null)
					uiHandler.sendMessage(sendmsg);

			} else {
				ConnectivityManager conManager = (ConnectivityManager) EmMainActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()
						&& EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE
						&& !EmNetManager.getInstance().logining) {
					EmNetManager.getInstance().setLoginInterface(
							EmMainActivity.this);
					EmNetManager.getInstance().Login();
				} else if (!EmNetManager.getInstance().logining) {
					android.os.Message sendmsg = new android.os.Message();
					sendmsg.what = 4884;
					if (EmMainActivity.instance != null)
						uiHandler.sendMessage(sendmsg);
				}

			}

		}
	}

	/**
	 * The isAlive argument is ignored. A ping is sent only while a connection exists and is
	 * connected.
	 */
	public void HandleKeepAlive(boolean isAlive) {
		if (EmNetManager.getInstance().getConnection() != null
				&& EmNetManager.getInstance().getConnection().isConnected()) {
			EmPing ping = new EmPing("chat-host.example");
			EmNetManager.getInstance().getConnection().sendPacket(ping);
		}
	}

	@Override
	public void HandleLogin(int msgtype, String failure) {
		// Cleared first so that a later ReloginThread or InitThread can start a new login whatever
		// branch runs below.
		EmNetManager.getInstance().logining = false;
		EmNetManager.getInstance().setNetStatusInterface(this);
		if (msgtype == 0 || msgtype == 1) {
			ownjid = EmNetManager.jid;

			// Only the first character is tested, so a jid that starts with a letter is replaced
			// by the user jid, and one that starts with a digit or symbol is kept. An empty jid is
			// left unchanged.
			Pattern pattern = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(ownjid)) {
				Matcher matcher = pattern.matcher(String.valueOf(ownjid
						.charAt(0)));
				if (matcher.matches()) {
					ownjid = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = ownjid;
				}
			}
			IndividualSetting.IndividualState state = IndividualSetting.getInstance().getState(
					ownjid);
			// A stored OFFLINE state is raised to ONLINE after a successful login and saved again.
			// Any other stored state, including null, is passed on as it is.
			if (state != null && state == IndividualSetting.IndividualState.OFFLINE) {
				EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
				IndividualSetting.getInstance().setState(
						IndividualSetting.IndividualState.ONLINE, ownjid);
			} else {
				EmNetManager.getInstance().setOnlineState(state);
			}
			
			// Both lists are cleared and their adapters notified before the roster thread starts,
			// so the roster is not loaded on top of stale entries. The flag is reset first, so
			// this reload runs once per request.
			if (isRefreshContacts) {
				isRefreshContacts = false;
				items.clear();
				listItemallAdapter.notifyDataSetChanged();
				itemsunion.clear();
				listItemunionAdapter.notifyDataSetChanged();
				new Thread(new HandleRosterThread()).start();
			}
			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 4882;
			if (instance != null)
				uiHandler.sendMessage(sendmsg);

			android.os.Message message = new android.os.Message();
			message.what = 4883;
			if (instance != null)
				uiHandler.sendMessage(message);

			// Only code 0 pushes the vCard and arms the keepalive alarm. Code 1 skips both.
			if (msgtype == 0) {
				if (NetUtils.enableNetwork(this))
					EmNetManager.getInstance().updatePersonalVCard(ownjid, name);

				// The alarm is armed only while alarmpi is null, so InitThread and this method
				// never register it twice. The trigger time 20000 is elapsed time since boot, so
				// on a running device the first broadcast is already due. After that it repeats
				// every 110000 ms, which is 110 s.
				if (alarmpi == null) {
					Intent intent = new Intent("keepalive", null, this,
							EmPingManager.class);
					alarmpi = PendingIntent.getBroadcast(this, 0, intent, 0);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							20000, 110000, alarmpi);
				}
			}

			updateonlinstate();
			
		} else if (msgtype == -1 || msgtype == -3) {
			android.os.Message destmsg = new android.os.Message();
			destmsg.what = 4884;
			if (instance != null)
				uiHandler.sendMessage(destmsg);

			android.os.Message sendmsg = new android.os.Message();
			sendmsg.what = 4883;
			if (instance != null)
				uiHandler.sendMessage(sendmsg);
		} else if (msgtype == -2) {
			Toast.makeText(this, R.string.account_verify_failure,
					Toast.LENGTH_SHORT).show();
			logoffDialog = AlertUtils.getLoadingDialog(this,
					R.string.action_loginoff);
			logoffDialog.show();
			// The loading dialog is always shown first. If a logoff is already in progress it is
			// closed again right away, and logoff() is not called a second time.
			if (isLogoffAction) {
				if (logoffDialog != null && logoffDialog.isShowing()) {
					logoffDialog.dismiss();
				}
			} else {
				logoff();
			}
		}
	}



	@Override
	public void onCancelled(int dialogCode) {
		
	}

	/**
	 * The UI is notified before the relogin thread starts. The thread itself does nothing if a
	 * login is already running.
	 */
	public static void reConnect() {
		android.os.Message sendmsg = new android.os.Message();
		sendmsg.what = 4885;
		if (uiHandler != null)
			uiHandler.sendMessage(sendmsg);

		ReloginThread rosterThread = new ReloginThread();
		Thread thread = new Thread(rosterThread);
		thread.start();
	}

	

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Dispatches on the request code given by each dialog builder. For example, 52 comes from
		// showSessionCloseDialog. Any code not listed falls through to the logoff path.
		if (requestCode == 263) {
			reConnect();
		} else if (requestCode == 7) {
			EmCallManager.getInstance(this).deleteRecord();
		} else if (requestCode == 60) {
			matchContacts();
		} else if (requestCode == 3) {
			// The label update is posted to the UI handler so the view is changed on the main
			// thread. The setting is saved and the upload thread is started right away, without
			// waiting for it.
			uiHandler.post(new Runnable() {
				public void run() {
					((TextView) automatchcontacts
							.findViewById(R.id.ifstart))
							.setText(getResources().getString(R.string.is_open));
				}
			});
			IndividualSetting.getInstance(getApplicationContext()).setMatchContacts(
					true);
			new Thread(sendMobileList).start();
		} else if (requestCode == 52) {
			// Code 52 closes the sessions and then deletes them, while code 51 only deletes. Both
			// refresh the edit button last.
			closeSession();
			deleteSelectedSession();
			updateSessionEditButton();
		} else if (requestCode == 51) {
			deleteSelectedSession();
			updateSessionEditButton();
		} else {
			IndividualSetting setting = IndividualSetting.getInstance();

			String username = EmNetManager.jid;
			Pattern pattern = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(username)) {
				Matcher matcher = pattern.matcher(String.valueOf(username
						.charAt(0)));
				if (matcher.matches()) {
					username = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = username;
				}
			}
			// Without a stored password, the password screen opens instead of logging off. Its
			// result comes back under request 29.
			String pwd = setting.getYIDPwd(username);
			if (TextUtils.isEmpty(pwd)) {
				Intent intent = new Intent(EmMainActivity.this,
						PersonalPwdSetActivity.class);
				intent.putExtra("action", 4880);
				intent.putExtra("who", 4873);
				startActivityForResult(intent, 29);
			} else {
				logoffDialog = AlertUtils.getLoadingDialog(this,
						R.string.action_loginoff);
				logoffDialog.show();
				if (isLogoffAction) {
					if (logoffDialog != null && logoffDialog.isShowing()) {
						logoffDialog.dismiss();
					}
				} else {
					logoff();
				}
			}
		}
	}



	@Override
	public void onNegativeButtonClicked(int requestCode) {
		if (requestCode == 3) {
			uiHandler.post(new Runnable() {
				public void run() {
					((TextView) automatchcontacts
							.findViewById(R.id.ifstart))
							.setText(getResources().getString(R.string.no_open));
				}
			});
			IndividualSetting.getInstance(getApplicationContext()).setMatchContacts(
					false);
		}
	}
	
	/**
	 * Drains listMessage on its own thread and passes each message to the UI handler as message
	 * 265. The exit flag is checked only between messages.
	 */
	class HandleMessageThread implements EmVCardInterface, Runnable {
		public boolean exit = false;

		public HandleMessageThread() {

		}

		public void HandleVCardInfo(VCard card, String failure) {
			// Holds the session list lock while updating, so it does not interleave with other
			// code that locks itemsseesion. Only the first session whose jid matches is handled.
			synchronized (itemsseesion) {
				String userid = card.getFrom();
				for (HashMap<String, Object> mapOne : itemsseesion) {
					String jid = (String) mapOne.get("jid");
					if (!jid.equals(userid)) {
						continue;
					}

					if (card != null) {
						String name = card.getNickName();
						String email = card.getEmailWork();
						String unit = card.getOrganizationUnit();
						String desc = card.getDescription();
						String voice = card.getPhoneWork("VOICE");
						String cell = card.getPhoneWork("CELL");
						PersonInfo info = getPerson(card.getFrom());
						PersonInfo.EMVCARD vcard = new PersonInfo.EMVCARD();
						vcard.name = name;
						vcard.email = email;
						vcard.unit = unit;
						vcard.desc = desc;
						vcard.voice = voice;
						vcard.cell = cell;
						vcard.imagebytes = card.getAvatar();
						info.setVCard(vcard);
						mapRoster.put(card.getFrom(), info);

						byte[] imagebytes = card.getAvatar();

						mapOne.put("image", imagebytes);

						// The UI is refreshed only when an avatar with bytes came back. The
						// session entry still stores a null or empty image.
						if (imagebytes != null && imagebytes.length > 0) {
							Bundle bundle = new Bundle();
							bundle.putString("jid", jid);

							android.os.Message sendmsg = new android.os.Message();

							sendmsg.what = 304;

							uiHandler.sendMessage(sendmsg);

							android.os.Message message = new android.os.Message();
							message.what = R.id.msg_updatetoprecent;
							uiHandler.sendMessage(message);
						}
					}
					// The callback is unregistered after the matching session is handled. If no
					// session matches, it stays registered.
					EmNetManager.getInstance().removeVCardInterface(this,
							userid);

					break;
				}
			}
		}

		public void run() {
			while (!exit) {
				Message message = null;
				// Waits on the list monitor. Producers must add and notify while holding the same
				// lock.
				synchronized (listMessage) {
					if (listMessage.size() == 0) {
						try {
							listMessage.wait();
						} catch (Exception e) {

						}
					}
					message = listMessage.get(0);
					if (message != null)
						listMessage.remove(0);
				}

				if (message != null) {
					String userid = null;
					String msg = null;
					String subject = message.getSubject();
					String packetId = "";
					Bundle bundle = new Bundle();
					// A null or empty subject, or one of the two known subjects, is sent with the
					// sender as userid. IM/SMS uses IM_SMS_jid. Any other subject still sends a
					// 265 message, but with an empty bundle.
					if ((subject == null)
							|| subject.equals("")
							|| subject.equals("GLOOX2008/GROUP/FORGROUP/")
							|| subject.equals("IM/PUSHMSG")) {
						userid = message.getFrom();
						msg = message.getBody();
						
						// Messages without a body are dropped and never reach the UI.
						if (msg == null)
							continue;
						bundle.putString("from", message.getFrom());
						bundle.putString("userid", userid);
						bundle.putString("date", message.getDate());
						bundle.putInt("msgtype", message.getType().ordinal());
						bundle.putString("msgbody", message.getBody());
						bundle.putString("packetid", packetId);
					} else if (subject.equals("IM/SMS")) {
						userid = IM_SMS_jid;
						msg = message.getBody();
						if (msg == null)
							continue;
						bundle.putString("userid", userid);
						bundle.putString("date", message.getDate());
						bundle.putInt("msgtype", message.getType().ordinal());
						bundle.putString("msgbody", message.getBody());
						bundle.putString("packetid", packetId);
					}

					android.os.Message sendmsg = new android.os.Message();
					sendmsg.setData(bundle);
					sendmsg.what = 265;
					if (uiHandler != null)
						uiHandler.sendMessage(sendmsg);

				}
			}
		}
	}

	private void showSessionCloseDialog() {
		SimpleDialogFragment.SimpleDialogBuilder builder = (SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
				.createBuilder(EmMainActivity.this, getSupportFragmentManager())
				.setTitle(R.string.closeallsession)
				.setMessage(R.string.warnsession)
				.setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel)
				.setRequestCode(52);
		builder.show();
	}

	private LayoutAnimationController getListAnim() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		// Each row slides down from one row height above its final position while it fades in.
		// With a delay of 0.5, each row starts after half of the animation time of the row before
		// it.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(400);

		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		return controller;

	}
}
