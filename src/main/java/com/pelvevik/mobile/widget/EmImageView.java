/*
 * Avatar and arrow image that opens a screen when tapped; which screen depends on the type and id
 * set through setVCardJID or setGroupGid, so one of these must be called before the user can touch
 * the view. onTouchEvent consumes the whole gesture: DOWN shows the optional ivDark overlay and
 * the pressed image, and UP hides the overlay and starts the chosen activity. Most launches go
 * through the static EmMainActivity.instance. HandleVCardInfo takes a fetched vCard, stores it on
 * the cached person and opens the card screen with its fields.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactItemActivity;
import com.pelvevik.mobile.activity.EmGroupMemberActivity;
import com.pelvevik.mobile.activity.EmGroupSetActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.bean.UnionItem;
import com.pelvevik.mobile.inter.EmVCardInterface;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smackx.packet.VCard;

public class EmImageView extends ImageView implements View.OnClickListener,
		View.OnTouchListener, AbsListView.OnScrollListener, EmVCardInterface {
	/**
	 * Static, so it is shared by every instance; when false, an offline tap on a group view does
	 * nothing instead of asking the user to log in again.
	 */
	public static boolean enable=true;
	Context context;
	/**
	 * Passed unchanged to the card screen as the "contextjid" extra.
	 */
	String contextjid;
	public void setContextJid(String jid)
	{
		this.contextjid=jid;
	}

	public enum IMGTYPE {
		SESSION, CONTACT, GROUP, MULTICHAT
	};

	/**
	 * Passed to the card screen as the "backtype" extra.
	 */
	int backtype;
	String jid;
	IMGTYPE type;
	/**
	 * Optional overlay that is visible only while a finger is down: shown on DOWN and hidden on UP
	 * or CANCEL.
	 */
	ImageView ivDark;

	public ImageView getIvDark() {
		return ivDark;
	}

	public void setIvDark(ImageView ivDark) {
		this.ivDark = ivDark;
	}

	public EmImageView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor reads backtype, so views built with the other two constructors keep
	 * backtype at 0.
	 */
	public EmImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		backtype = attrs.getAttributeIntValue(
				"http://com.pelvevik.mobile.widget", "backtype", 0);
	}

	public EmImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setVCardJID(String jid, IMGTYPE type) {
		this.jid = jid;
		this.type = type;
	}

	/**
	 * The group id reuses the jid field, and the GROUP branch of onTouchEvent sends it as "gid".
	 */
	public void setGroupGid(String gid) {
		this.jid = gid;
		this.type = IMGTYPE.GROUP;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(EmMainActivity.instance, EmVCardActivity.class);
		EmMainActivity.instance.startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setImageResource(R.drawable.next_up);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setImageResource(R.drawable.next_down);

			// On press, this view becomes the list's scroll listener, so any scroll that follows
			// restores the normal image.
			if (lv != null) {
				lv.setOnScrollListener(this);
			}
		}
		return false;
	}

	private ListView lv;

	public void setScrollListener(ListView lv) {
		this.lv = lv;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getAction();

		switch (eventaction) {
		case MotionEvent.ACTION_UP:
			if (ivDark != null)
				ivDark.setVisibility(View.INVISIBLE);

			if (type == IMGTYPE.CONTACT) {
				setImageResource(R.drawable.next_up);
				startVCardActivity();
			} else if (type == IMGTYPE.SESSION) {
				startVCardActivity();
			} else if (type == IMGTYPE.GROUP) {
				// Group settings open only while the client is not offline; otherwise the user may
				// be prompted to log in again.
				if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("gid", jid);
					intent.putExtras(bundle);
					intent.setClass(context, EmGroupSetActivity.class);
					context.startActivity(intent);
				} else {
					if(enable)
					{
						EmApplication.showusable=true;
						EmMainActivity.promptToReLogin(EmMainActivity.instance);
					}
				}

			} else {
				// Any type other than CONTACT, SESSION or GROUP ends up here. The member list
				// stays null when no multi-chat session matches jid, and the intent is then sent
				// without a list.
				ArrayList<UnionItem> jidslist = null;
				// Locks the shared session list while it is scanned. Nothing opens when the list
				// is empty.
				synchronized (EmMainActivity.itemsseesion) {
					if (EmMainActivity.itemsseesion != null && EmMainActivity.itemsseesion.size() > 0) {
						for (HashMap<String, Object> mapSession : EmMainActivity.itemsseesion) {
							if (mapSession == null)
								continue;

							// Each session entry is a map; only entries with chattype MULT are
							// checked, matched on "jid", and their "unionjids" list is used.
							EmMainActivity.RECORDTYPE chattype = (EmMainActivity.RECORDTYPE) mapSession
									.get("chattype");
							if (chattype != EmMainActivity.RECORDTYPE.MULT)
								continue;

							String jidsession = (String) mapSession.get("jid");
							if (jidsession == null)
								continue;

							if (jid.equals(jidsession)) {
								jidslist = (ArrayList<UnionItem>) mapSession
										.get("unionjids");
								break;
							}
						}

						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("UNIONITEMLIST", jidslist);
						intent.putExtra("jid", jid);
						intent.setClass(EmMainActivity.instance,
								EmGroupMemberActivity.class);
						EmMainActivity.instance.startActivity(intent);
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (ivDark != null)
				ivDark.setVisibility(View.INVISIBLE);
			break;
		case MotionEvent.ACTION_DOWN:
			if (ivDark != null)
				ivDark.setVisibility(View.VISIBLE);

			if (type == IMGTYPE.CONTACT) {
				setImageResource(R.drawable.next_down);
				if (lv != null) {
					lv.setOnScrollListener(this);
				}
			}

			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void HandleVCardInfo(VCard vcard, String vcardstr) {
		if (vcard != null) {
			String nickname = vcard.getNickName();
			String emailwork = vcard.getEmailWork();
			String unitstring = vcard.getOrganizationUnit();
			String desc = vcard.getDescription();
			String voice = vcard.getPhoneWork("VOICE");
			String cell = vcard.getPhoneWork("CELL");
			byte[] image = vcard.getAvatar();

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putByteArray("image", image);
			bundle.putString("name", nickname);
			bundle.putString("sign", desc);
			bundle.putString("role", null);
			bundle.putString("department", unitstring);
			bundle.putString("mobileno", cell);
			bundle.putString("phoneno", voice);
			bundle.putString("mail", emailwork);

			PersonInfo info = EmMainActivity.getPerson(jid);
			PersonInfo.EMVCARD vInfo = new PersonInfo.EMVCARD();
			vInfo.name=nickname;
			vInfo.email=emailwork;
			vInfo.unit=unitstring;
			vInfo.desc=desc;
			vInfo.voice=voice;
			vInfo.cell=cell;
			vInfo.imagebytes=image;
			info.setVCard(vInfo);

			intent.putExtras(bundle);
			intent.setClass(context, EmVCardActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		setImageResource(R.drawable.next_up);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Addresses whose local part is a mobile number and whose domain is sms.chatserver.example open the
	 * phone-contact screen; all others open EmVCardActivity.
	 */
	public void startVCardActivity() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		if (!TextUtils.isEmpty(jid)) {
			// users[0] is the part before the first '@' and users[1] is the domain.
			String[] users = jid.split("@");
			
				if (NumberUtils.isMobileNO(users[0]) && users[1].equals("sms.chatserver.example")) {
				intent.setClass(context, EmContactItemActivity.class);

				// 若为手机联系人，则跳转至手机联系人详情。
				SearchPerson person = EmMainActivity.instance.search(users[0]);
				if (person != null && person.getContactId() != null) {
					intent.putExtra("contactId", person.getContactId());
				}
				intent.putExtra("number", users[0]);
			} else {
				intent.setClass(context, EmVCardActivity.class);
				bundle.putString("jid", jid);
				bundle.putString("contextjid", contextjid);
				bundle.putInt("backtype", backtype);
				intent.putExtras(bundle);
			}

		}
		
		// Although the check is on context, the launch goes through EmMainActivity.instance so
		// that its enter and exit animations can be applied.
		if (context != null) {
			EmMainActivity.instance.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.enter,
					R.anim.exit);
		}

	}
}
