/*
 * Shows one contact's card (photo, name, signature, mobile, landline and email) for the jid passed
 * in the extras, and lets the user call, chat, send an SMS-style chat or email from it. onCreate
 * and onNewIntent read the extras into fields and hand the contact to showVCard, which fills the
 * views and wires the listeners. onClick and makeCall then act on the cell, voice and email fields
 * that showVCard set. Email either opens an external mail app or asks EmNetManager for a mail
 * session, whose result arrives in HandleSessionResult; that method builds EmMainActivity.mailUrl,
 * tells EmMainActivity which chat to open and starts it. Much of the shared state lives in static
 * fields of EmMainActivity, EmCallManager and this class.
 */
package com.pelvevik.mobile.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.sip263.sip.Me95040;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import org.jivesoftware.smackx.packet.VCard;

public class EmVCardActivity extends FragmentActivity implements
		EmSessionInterface, View.OnClickListener, View.OnTouchListener, TextWatcher,
		ISimpleDialogListener, ISimpleDialogCancelListener {
	private final static String TAG = EmVCardActivity.class.getSimpleName();
	/**
	 * Jid of the contact on display; it is the key for getPerson, the photo cache and, for
	 * non-personal accounts, the derived email address.
	 */
	String jid;
	String name;
	String cell;
	String voice;
	String unit;
	String title;
	String email;
	String desc;
	/**
	 * When true, email goes out through a mailto intent to an external app instead of the in-app
	 * mail session; computed once in onCreate.
	 */
	boolean noEmailAccount;
	/**
	 * Chooses which chat HandleSessionResult asks EmMainActivity to open: 1 person, 2 conference,
	 * 3 group or multi chat, 0 nothing.
	 */
	int backtype = 0;
	/**
	 * Static copies written in onCreate; contextjidBackup is what the chat buttons forward, so it
	 * outlives this instance.
	 */
	static String jidBackup;
	static String contextjidBackup;
	static Integer backtypeBackup;
	private TextView nameTextView;
	/**
	 * Index into number of the item last tapped in the call-choice dialog; it is kept between
	 * dialogs and preselects that item.
	 */
	int select = 0;
	/**
	 * Two-slot choice list that makeCall fills with cell at 0 and voice at 1 before the dialog
	 * shows it.
	 */
	String[] number = new String[2];

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogTool.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.vcard);
		// Without extras there is no contact to show, so the activity closes at once.
		Bundle bundle = this.getIntent().getExtras();
		if (null == bundle) {
			finish();
		} else {
			jid = bundle.getString("jid");
			// getInt yields 0 when the key is missing, so a caller that omits backtype gets the
			// "open no chat" case.
			Integer wrapbacktype = bundle.getInt("backtype");
			jidBackup = jid;
			contextjidBackup = bundle.getString("contextjid");
			backtypeBackup = wrapbacktype;
			if (null != wrapbacktype) {
				backtype = wrapbacktype;
			}
			// The contact must already be known to EmMainActivity; otherwise the card closes
			// without showing anything.
			PersonInfo info = EmMainActivity.getPerson(jid);
			if (null == info) {
				finish();
			} else {
				// noEmailAccount starts from the owner's per-user setting. For a personal account
				// not flagged there, it is forced true when the owner's info or vCard is missing
				// or its acctEmail field is empty, so those users are sent to an external mail
				// app.
				String ownerjid = EmNetManager.getInstance().getUserJid();
				noEmailAccount = IndividualSetting.getInstance().getAlone(
						ownerjid);
				if (!noEmailAccount && EmMainActivity.isPersonalAccount) {
					PersonInfo ownerInfo = EmMainActivity.getPerson(ownerjid);
					if (null != ownerInfo) {
						VCard vcard = ownerInfo.getSmackVCard();
						if (null != vcard) {
							noEmailAccount = TextUtils.isEmpty(vcard
									.getField("acctEmail"));
						} else {
							noEmailAccount = true;
						}
					} else {
						noEmailAccount = true;
					}
				}
				showVCard(info);
			}
		}
	}

	/**
	 * Swaps the back button image between its pressed and released drawables. It returns false so
	 * the touch is not consumed and onClick still fires.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn:
			ImageView backImage = (ImageView) findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				backImage.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				backImage.setBackgroundResource(R.drawable.btn_backbg_down);
			}
		default:
			break;
		}
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			goBack();
			break;
		case R.id.ll_emlive:
			makeCall();
			break;
		// Opens the chat screen in SMS mode (isSend263SMS true) with the contact's mobile number
		// as destination and the stored context jid and back type.
		case R.id.ll_sms263: {
			Intent intent = new Intent(EmVCardActivity.this,
					EmContactChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("jid", jid);
			bundle.putString("contextjid", contextjidBackup);
			bundle.putInt("backtype", backtype);
			bundle.putString("des_mobilenumber", cell);
			bundle.putBoolean("isSend263SMS", true);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;

		}
		case R.id.ll_email:
		case R.id.mailoption:
			// Checks run in order: no address gives a toast, being offline prompts a relogin, and
			// only then is the mail route chosen.
			if (TextUtils.isEmpty(email)) {
				Toast.makeText(this, R.string.contact_no_email,
						Toast.LENGTH_SHORT).show();
			} else if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
				EmMainActivity.promptToReLogin(this);
			} else if (noEmailAccount) {
				String mailto = String.format("mailto:%s", email);
				Uri uri = Uri.parse(mailto);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// ACTION_SENDTO with a mailto URI is tried first; if no app takes it, a plain-text
				// ACTION_SEND carrying the address in EXTRA_EMAIL is started instead.
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					final Intent tempIntent = new Intent(Intent.ACTION_SEND);
					tempIntent.setType("text/plain");
					String[] strEmailReciver = new String[1];
					strEmailReciver[0] = email;
					tempIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							strEmailReciver);
					startActivity(tempIntent);
					overridePendingTransition(R.anim.zoom_in_enter,
							R.anim.zoom_out_exit);
				}
			} else {
				// This activity is passed in as the EmSessionInterface; HandleSessionResult later
				// turns the session key and bind id into the web-mail URL.
				EmNetManager.getInstance().getMailSession(this);
			}
			break;
		case R.id.ll_session:
			// A card for the logged-in user opens no chat. is263Sms is cleared first because the
			// chat screen also reads that static flag.
			if (!jid.equals(EmNetManager.getInstance().getUserJid())) {
				EmContactChatActivity.is263Sms = false;
				Intent intent = new Intent(EmVCardActivity.this,
						EmContactChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("jid", jid);
				bundle.putString("contextjid", contextjidBackup);
				bundle.putBoolean("isSend263SMS", false);
				bundle.putInt("backtype", backtype);
				// The conference jid is forwarded from the intent that opened this card, so it is
				// null unless the caller supplied one.
				bundle.putString("conferencejid", getIntent().getStringExtra("conferencejid"));
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.enter, R.anim.exit);
			}
			break;
		case R.id.mobileoption:
			if (cell == null || "".equalsIgnoreCase(cell)) {
				Toast.makeText(this, R.string.contact_no_number,
						Toast.LENGTH_SHORT).show();
			} else if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
				EmMainActivity.promptToReLogin(this);
			} else {
				// The number is searched in EmMainActivity's directory; a hit is stored in
				// EmCallManager.currentSearchPerson and gives the display name, and otherwise the
				// number itself is shown as the name.
				String name = null;
				SearchPerson searchPerson = EmMainActivity.instance.search(cell);
				if (searchPerson != null) {
					EmCallManager.currentSearchPerson = searchPerson;
					name = searchPerson.getName();
				}
				if (name != null) {
					Me95040.getInstance(EmVCardActivity.this).call(cell, name);
				} else {
					Me95040.getInstance(EmVCardActivity.this).call(cell, cell);
				}
			}
			break;
		case R.id.photooption: {
			if (TextUtils.isEmpty(voice)) {
				Toast.makeText(this, R.string.contact_no_number,
						Toast.LENGTH_SHORT).show();
			} else if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
				EmMainActivity.promptToReLogin(this);
			} else {
				// Same lookup and call as the mobile option, but for the landline number held in
				// voice.
				String name = null;
				SearchPerson searchPerson = EmMainActivity.instance.search(voice);
				if (searchPerson != null) {
					EmCallManager.currentSearchPerson = searchPerson;
					name = searchPerson.getName();
				}
				if (name != null) {
					Me95040.getInstance(EmVCardActivity.this).call(voice, name);
				} else {
					Me95040.getInstance(EmVCardActivity.this).call(voice, voice);
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * overridePendingTransition after finish sets the animation used for leaving this screen.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	/**
	 * Home launches the launcher and marks the app as running in the background; Back behaves like
	 * the back button. Both return true so the system handling is skipped, while other keys go to
	 * the default handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			EmNetManager.getInstance().getOnlineState();
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		String service = NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		// Clears the notification with id 0 and resets the background flag that the Home key sets.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Called with the mail session result. It first posts a message to EmMainActivity.uiHandler
	 * naming the chat to reopen, chosen by backtype, then builds the mail URL and starts
	 * EmMainActivity.
	 */
	@Override
	public void HandleSessionResult(String sessionKey, String bindId) {

		if (backtype == 1) {
			// For a person chat the message is posted only while online; the other back types post
			// without that check.
			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				Bundle bundle = new Bundle();
				bundle.putString("jid", this.jid);
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.PERSON.ordinal());
				Message sendmsg = new Message();
				sendmsg.setData(bundle);
				sendmsg.what = 294;
				EmMainActivity.uiHandler.sendMessage(sendmsg);
			}
		} else if (backtype == 0) {

		} else if (backtype == 2) {
			// The conference jid is read from the current intent, which onNewIntent replaces when
			// a different contact arrives.
			String conferencejid = this.getIntent().getExtras()
					.getString("conferencejid");
			Bundle bundle = new Bundle();
			bundle.putString("jid", conferencejid);
			bundle.putInt("chattype",
					EmMainActivity.RECORDTYPE.MULT.ordinal());
			Message sendmsg = new Message();
			sendmsg.setData(bundle);
			sendmsg.what = 294;
			EmMainActivity.uiHandler.sendMessage(sendmsg);
		} else if (backtype == 3) {
			// A context jid containing '@' is used as a full multi-chat jid. A bare id gets the
			// fixed group-chat domain appended and is sent as a GROUP chat, so "abc" becomes
			// "abc@" plus that domain.
			String contextjid = this.getIntent().getExtras()
					.getString("contextjid");
			int index = contextjid.indexOf("@");
			Bundle bundle = new Bundle();
			if (index != -1) {
				bundle.putString("jid", contextjid);
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.MULT.ordinal());
			} else {
				bundle.putString("jid", contextjid + "@group.chatserver.example");
				bundle.putInt("chattype",
						EmMainActivity.RECORDTYPE.GROUP.ordinal());
			}
			Message sendmsg = new Message();
			sendmsg.setData(bundle);
			sendmsg.what = 294;
			EmMainActivity.uiHandler.sendMessage(sendmsg);
		}

		String jid = EmNetManager.getInstance().getUserJid().split("@")[0]
				.replace("#", "@");
		// Only the text before the first '&' of basemailUrl is kept as the base; the rest is
		// rebuilt below.
		String[] urls = EmMainActivity.basemailUrl.split("&");
		// The session key and bind id are also kept on EmMainActivity's statics.
		EmMainActivity.sessionKeyBackup = sessionKey;
		EmMainActivity.bindIdBackup = bindId;
		// Personal accounts log in with their stored account email instead of the address derived
		// from the jid.
		if (EmMainActivity.isPersonalAccount) {
			jid = IndividualSetting.getInstance().getAcctEmail(
					EmNetManager.getInstance().getUserJid());
		}
		// With base "B", user "u", key "k", bind "b" and email "e", the result is
		// "B&usr=u&sessionkey=k&bindid=b&imfunc=writemail&receiver=e".
		EmMainActivity.mailUrl = String.format(
				"%s&usr=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",
				urls[0], jid, sessionKey, bindId, email);
		// EmMainActivity is started with fixed tab and fromWhere extras.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 3);
		bundle.putInt("fromWhere", 1);
		intent.putExtras(bundle);
		intent.setClass(this, EmMainActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Only request code 1 is handled. Positive result codes show the success dialog; -1, -2 and -3
	 * mark the state offline and show a failure dialog or a warning screen. Code 0 and other
	 * negative codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				// A result of 2 refreshes the online state through EmMainActivity's instance; any
				// other positive code copies the state from EmNetManager and posts message 291 to
				// the UI handler.
				if (resultCode == 2) {
					EmMainActivity.instance.updateonlinstate();
				} else {
					EmMainActivity.state = EmNetManager.getInstance()
							.getOnlineState();
					Message sendmsg = new Message();
					sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultCode == -1) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			} else if (resultCode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.loginfail)
						.toString());
				bundle.putString("content",
						getString(R.string.loginfailreason));

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			} else if (resultCode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.netinterrupt)
						.toString());
				bundle.putString("content",
						getString(R.string.getdatafailed));

				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			}
		}
	}

	/**
	 * Reuses this card for another contact. No extras, or the jid already on display, leaves the
	 * screen as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		} else {
			String newjid = bundle.getString("jid");
			if (newjid.equals(jid)) {
				return;
			} else {
				// setIntent makes later getIntent() calls, such as the conference or context jid
				// reads in HandleSessionResult, see the new extras. The static backups and
				// noEmailAccount keep the values set in onCreate.
				setIntent(intent);
				jid = bundle.getString("jid");
				// The new target is read from the "backtype" extra, as callers send it. A missing key yields 0.
				Integer wrapbacktype = bundle.getInt("backtype");
				if (null == wrapbacktype) {
					backtype = 0;
				} else {
					backtype = wrapbacktype;
				}
				PersonInfo info = EmMainActivity.getPerson(jid);
				if (null == info) {
					finish();
				} else {
					showVCard(info);
				}
			}
		}
	}

	/**
	 * Offline users are asked to log in again. With both numbers a choice dialog opens; with one
	 * number that number is called; with none a toast is shown.
	 */
	private void makeCall() {
		if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
			EmMainActivity.promptToReLogin(this);
		} else if ((cell != null && !"".equalsIgnoreCase(cell))
				&& (voice != null && !"".equalsIgnoreCase(voice))) {
			number[0] = cell;
			number[1] = voice;
			// Both numbers exist, so the user picks one. select keeps the index of the last tapped
			// item, and the dialog opens with that item checked.
			new AlertDialog.Builder(this)
					.setTitle("请选择拨打电话")
					.setSingleChoiceItems(number, select,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									select = which;
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The display name is looked up from cell, while
									// number[select] is the number that is dialed.
									String name = null;
									SearchPerson searchPerson = EmMainActivity.instance
											.search(cell);
									if (searchPerson != null) {
										EmCallManager.currentSearchPerson = searchPerson;
										name = searchPerson.getName();
									}
									if (name != null) {
										Me95040.getInstance(
												EmVCardActivity.this).call(
												number[select], name);
									} else {
										Me95040.getInstance(
												EmVCardActivity.this).call(
												number[select], number[select]);
									}
								}
							}).setNegativeButton("取消", null).show();
		} else if (cell != null && !"".equalsIgnoreCase(cell)) {
			// A directory hit overwrites the name field that showVCard set.
			SearchPerson searchPerson = EmMainActivity.instance.search(cell);
			if (searchPerson != null) {
				EmCallManager.currentSearchPerson = searchPerson;
				name = searchPerson.getName();
			}

			if (name != null) {
				Me95040.getInstance(EmVCardActivity.this).call(cell, name);
			} else {
				Me95040.getInstance(EmVCardActivity.this).call(cell, cell);
			}
		} else if (voice != null && !"".equalsIgnoreCase(voice)) {
			// No directory search happens here, so the name is the one showVCard stored (nickname
			// or name), or the number when that is null.
			if (name != null) {
				Me95040.getInstance(EmVCardActivity.this).call(voice, name);
			} else {
				Me95040.getInstance(EmVCardActivity.this).call(voice, voice);
			}
		} else {
			Toast.makeText(this, R.string.contact_no_number, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Does nothing for null info. It can run again from onNewIntent, and each run rewires the
	 * listeners and refills every view from the new contact.
	 */
	protected void showVCard(PersonInfo info) {
		if (null != info) {
			VCard vcard = info.getSmackVCard();
			LinearLayout smsLayout = (LinearLayout) findViewById(R.id.ll_sms263);
			smsLayout.setOnClickListener(this);
			smsLayout.setOnTouchListener(this);
			LinearLayout emailLayout = (LinearLayout) findViewById(R.id.ll_email);
			emailLayout.setOnClickListener(this);
			emailLayout.setOnTouchListener(this);
			LinearLayout sessionLayout = (LinearLayout) findViewById(R.id.ll_session);
			sessionLayout.setOnClickListener(this);
			sessionLayout.setOnTouchListener(this);
			LinearLayout emliveLayout = (LinearLayout) findViewById(R.id.ll_emlive);
			emliveLayout.setOnClickListener(this);
			emliveLayout.setOnTouchListener(this);
			RelativeLayout mailOption = (RelativeLayout) findViewById(R.id.mailoption);
			mailOption.setOnClickListener(this);
			RelativeLayout backButton = (RelativeLayout) findViewById(R.id.back_btn);
			backButton.setOnClickListener(this);
			backButton.setOnTouchListener(this);
			RelativeLayout mobileOption = (RelativeLayout) findViewById(R.id.mobileoption);
			mobileOption.setOnClickListener(this);

			// The star stays hidden unless title holds text.
			ImageView star = (ImageView) findViewById(R.id.star);
			star.setVisibility(View.INVISIBLE);

			ScrollView vcardLayout = (ScrollView) findViewById(R.id.vcardlayout);
			vcardLayout.setOnTouchListener(this);
			ImageView photoView = (ImageView) findViewById(R.id.vcardphoto);
			photoView.setOnTouchListener(this);
			// The placeholder image for the cached photo depends on whether the contact is
			// offline.
			if (info.getState() == PersonInfo.STATETYPE.OFFLINE) {
				ImageUtils.loadVCardCache(jid, photoView,
						R.drawable.contact_list_item_offline);
			} else {
				ImageUtils.loadVCardCache(jid, photoView, R.drawable.photo_main);
			}

			// The nickname is preferred for name, with the plain name as fallback; the header and
			// nickname view always use the plain name.
			name = info.getNick();
			if (TextUtils.isEmpty(name)) {
				name = info.getName();
			}
			cell = info.getMobile();
			String contactName = info.getName();
			voice = info.getTelephone();

			RelativeLayout photoOption = (RelativeLayout) findViewById(R.id.photooption);
			photoOption.setOnClickListener(this);
			// Personal accounts take the work email from the contact's vCard. Otherwise the
			// address comes from the jid user part with '#' turned into '@'.
			if (EmMainActivity.isPersonalAccount) {
				email = "";
				if (null != vcard) {
					email = vcard.getEmailWork();
				}
			} else {
				email = jid.split("@")[0].replace("#", "@");
			}
			// When no address was found, the work email of the vCard stored in the database is
			// used.
			if (TextUtils.isEmpty(email)) {
				PersonInfo person = EmDBOperator.getInstance().getPerson(jid);
				if (person != null) {
					VCard temp = EmDBOperator.getInstance().getPerson(jid)
							.getSmackVCard();
					if (temp != null) {
						email = temp.getEmailWork();
					}
				}

			}
			unit = EmMainActivity.getPersonUnit(jid);

			// The signature prefers the vCard description and falls back to the database sign;
			// without a vCard, the info's own sign comes first.
			String signText = "";
			if (vcard != null) {
				signText = vcard.getDescription();
				if (TextUtils.isEmpty(signText) && EmDBOperator.getInstance().getPerson(jid) != null) {
					signText = EmDBOperator.getInstance().getPerson(jid)
							.getSign();
				}
			} else {
				signText = info.getSign();
				if (TextUtils.isEmpty(signText) && EmDBOperator.getInstance().getPerson(jid) != null) {
					signText = EmDBOperator.getInstance().getPerson(jid)
							.getSign();
				}
			}
			TextView sign = (TextView) findViewById(R.id.sign_txt);
			sign.setText(signText);

			// The listener is added after setText, so it reacts only to later text changes. Each
			// showVCard run adds one more listener.
			nameTextView = (TextView) findViewById(R.id.vcardname);
			String titlename = String.format(getString(R.string.signformat)
					.toString(), contactName);
			nameTextView.setText(titlename);
			nameTextView.addTextChangedListener(this);
			TextView nicknameView = (TextView) findViewById(R.id.vcardnickname);
			nicknameView.setText(contactName);

			TextView roleView = (TextView) findViewById(R.id.vcardrolename);
			roleView.setText(title);
			if (null != title && title.length() > 0) {
				star.setVisibility(View.VISIBLE);
			}
			TextView departmentView = (TextView) findViewById(R.id.vcarddepartment);
			// The department line shows the contact's name for personal accounts and their unit
			// otherwise.
			if (EmMainActivity.isPersonalAccount) {
				departmentView.setText(name);
			} else {
				departmentView.setText(unit);
			}
			TextView mobileOptionText = (TextView) findViewById(R.id.mobileoptiontext);
			mobileOptionText.setText(cell);
			TextView phoneOptionText = (TextView) findViewById(R.id.phoneoptiontext);
			phoneOptionText.setText(voice);
			TextView mailOptionText = (TextView) findViewById(R.id.mailoptiontext);
			mailOptionText.setText(email);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Text longer than 13 characters keeps its first 10 and gains "..." for exactly 13 in
		// total. A 20-character name becomes 13 characters, and since 13 is not above the limit,
		// the setText below does not truncate again.
		int editTextLen = s.length();
		if (editTextLen > 13) {
			// Truncate long names and end them with an ellipsis
			s.delete(10, s.length());
			s.append("...");
			nameTextView.setText(s);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	/**
	 * The positive button of a simple dialog starts a reconnect; the negative button and
	 * cancelling do nothing.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		EmMainActivity.reConnect();
	}

	@Override
	public void onCancelled(int requestCode) {

	}
}
