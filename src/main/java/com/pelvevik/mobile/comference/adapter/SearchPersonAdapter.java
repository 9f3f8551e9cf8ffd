/*
 * Fills a people-search row from a map with the keys departmentstateImage, personjid, contactId,
 * personname and deparmentname. A recycled row is reused only when its ITEMTAG item type matches
 * the requested type. The presence drawable in the map sets several flags. Together with the login
 * device from EmMainActivity.getPerson, those flags choose which of the sms, login-device and
 * busy/away badges is visible. The seven-argument getView adds a conference checkbox for people
 * whose number passes NumberUtils.isMobileNO. A shared static click listener then adds or removes
 * that person by number through ConferenceUtils and refreshes the chosen count with
 * EmConferenceChooseUI.loadConferenceSize.
 */
package com.pelvevik.mobile.comference.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

/**
 * Has only static members, so callers bind rows without creating an instance.
 */
public class SearchPersonAdapter {

	/**
	 * Log tag for the put and remove messages written by the checkbox listener.
	 */
	private static final String TAG = SearchPersonAdapter.class.getSimpleName();

	/**
	 * Caches a row's child views under the keyed tag R.id.tag_first, so a rebind skips
	 * findViewById while the default tag slot keeps the ITEMTAG type marker.
	 */
	static class Holder {
		// 定义ITEM里面有哪些控件
		ImageView departmentstateImage;
		ImageView departmentphotoImage;
		ImageView logindeviceImage;
		ImageView busyandawayImage;
		ImageView smsonlineImage;
		TextView personname;
		TextView deparmentname;
		EmImageView departmentnextImage;
		/**
		 * Set only when the conference layout is inflated; rows built by the six-argument getView
		 * leave it null.
		 */
		CheckBox attend;
	}

	/**
	 * Returns the bound row for list.get(position). type is unboxed with intValue, so it must be
	 * non-null, and any existing tag on convertView is cast to ITEMTAG.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, final List<HashMap<String, Object>> list,
			final int position, Integer type, ListView lv) {
		// A new row is inflated when none is passed, when it has no tag, or when its recorded type
		// differs. For example, a row tagged itemtype 2 asked for with type 3 is rebuilt rather
		// than reused.
		if (convertView == null
				|| convertView.getTag() == null
				|| ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype != type.intValue()) {
			convertView = mInflater.inflate(R.layout.list_search_member_item, null);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(tag);
			Holder holder = new Holder();
			holder.departmentstateImage = (ImageView) convertView.findViewById(R.id.departmentstateImage);
			holder.departmentphotoImage = (ImageView) convertView.findViewById(R.id.departmentphotoImage);
			holder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
			holder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
			holder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);
			holder.personname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
			holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentBelongNameText);
			holder.departmentnextImage = (EmImageView) convertView.findViewById(R.id.departmentnextImage);

			// Stored under a key so it can sit beside the ITEMTAG held in the default tag.
			convertView.setTag(R.id.tag_first, holder);
		}
		EmContactAdapter.ITEMTAG tag = (EmContactAdapter.ITEMTAG) convertView.getTag();
		// Written on every bind so the next reuse check compares against the type this row now
		// shows.
		tag.itemtype = type.intValue();
		Holder holder = (Holder) convertView.getTag(R.id.tag_first);

		boolean isOnline = false;
		boolean isBusy = false;
		boolean isAway = false;
		boolean isSmsOnline = false;
		// The drawable id itself encodes presence. Busy and away also count as online, and
		// smsonline sets both the online and sms flags. Offline or an id outside the five cases
		// leaves every flag false; for example, R.drawable.away gives isAway=true and
		// isOnline=true.
		Integer typeimage = (Integer) list.get(position).get("departmentstateImage");
		if (typeimage != null) {
			holder.departmentstateImage.setImageResource(typeimage);
			switch (typeimage) {
			case R.drawable.busy:
				isBusy = true;
				isOnline = true;
				break;
			case R.drawable.away:
				isAway = true;
				isOnline = true;
				break;
			case R.drawable.online:
				isOnline = true;
				break;
			case R.drawable.offline:
				isOnline = false;
				break;
			case R.drawable.smsonline:
				isOnline = true;
				isSmsOnline = true;
				break;
			default:
				break;
			}
		}
		// pinfo decides the badges further down; a null result hides all three badges.
		String jid = (String) list.get(position).get("personjid");
		PersonInfo pinfo = EmMainActivity.getPerson(jid);

		// Rows with a jid load the avatar through the vCard loader, always marked online. Rows
		// without a jid parse contactId as a decimal string and load the phone-contact photo,
		// passing R.drawable.photo_main.
		if (list.get(position).get("personjid") != null) {
			VCardView vcardView = new VCardView();
			vcardView.jid = jid;
			vcardView.isOnline = true;
			vcardView.headView = holder.departmentphotoImage;
			ImageUtils.showVCardViewOnline(vcardView);
		} else {
			// A missing or non-numeric contactId makes Integer.valueOf throw. The exception is
			// caught and logged, and then no photo is set on this bind.
			try {
				Bitmap contactPhoto = MobileContactUtil.getContactPhoto(convertView.getContext(),
						Integer.valueOf((String) list.get(position).get("contactId")), R.drawable.photo_main);
				holder.departmentphotoImage.setImageBitmap(contactPhoto);
			} catch (Exception e) {
				LogTool.out("getContactPhoto", e.toString());
			}
		}

		// When no PersonInfo is found all three badges are hidden.
		if (pinfo != null) {
			String logindevice = pinfo.getLoginDevice();
			// The sms state takes priority and shows only the sms badge. Otherwise a badge needs
			// both a known login device and the online state. Every path sets all three
			// visibilities, so a recycled row never keeps a badge from the person it showed
			// before.
			if (isSmsOnline) {
				holder.smsonlineImage.setVisibility(View.VISIBLE);
				holder.logindeviceImage.setVisibility(View.INVISIBLE);
				holder.busyandawayImage.setVisibility(View.INVISIBLE);
			} else {
				if (logindevice != null) {
					if (isOnline) {
						// Only this login-device string gets the busy or away icon instead of the
						// device badge. Online with neither busy nor away hides all three badges.
						if ("gloox2008".equals(logindevice)) {
							holder.logindeviceImage.setVisibility(View.INVISIBLE);
							holder.smsonlineImage.setVisibility(View.INVISIBLE);
							if (isBusy) {
								holder.busyandawayImage.setVisibility(View.VISIBLE);
								holder.busyandawayImage.setImageResource(R.drawable.ico_busy);
							} else if (isAway) {
								holder.busyandawayImage.setVisibility(View.VISIBLE);
								holder.busyandawayImage.setImageResource(R.drawable.ico_away);
							} else {
								holder.busyandawayImage.setVisibility(View.INVISIBLE);
							}
						} else {
							// Any other login device shows the device badge while online. For
							// example, busy presence with a different device string gives
							// logindevice VISIBLE and the other two INVISIBLE.
							holder.logindeviceImage.setVisibility(View.VISIBLE);
							holder.busyandawayImage.setVisibility(View.INVISIBLE);
							holder.smsonlineImage.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.logindeviceImage.setVisibility(View.INVISIBLE);
						holder.busyandawayImage.setVisibility(View.INVISIBLE);
						holder.smsonlineImage.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.logindeviceImage.setVisibility(View.INVISIBLE);
					holder.busyandawayImage.setVisibility(View.INVISIBLE);
					holder.smsonlineImage.setVisibility(View.INVISIBLE);
				}
			}

		} else {
			holder.logindeviceImage.setVisibility(View.INVISIBLE);
			holder.busyandawayImage.setVisibility(View.INVISIBLE);
			holder.smsonlineImage.setVisibility(View.INVISIBLE);
		}
		holder.personname.setText((String) list.get(position).get("personname"));
		String deparmentnametext = (String) list.get(position).get("deparmentname");
		holder.deparmentname.setText(deparmentnametext);
		jid = (String) list.get(position).get("personjid");
		// Only rows that carry a jid bind the arrow image to that contact's vCard.
		if (jid != null) {
			holder.departmentnextImage.setVCardJID(jid, EmImageView.IMGTYPE.CONTACT);
		}
		String name = (String) list.get(position).get("deparmentname");
		// Phone contact rows hide the detail arrow; all other rows show it.
		if (name.equals("手机联系人"))
			holder.departmentnextImage.setVisibility(View.INVISIBLE);
		else
			holder.departmentnextImage.setVisibility(View.VISIBLE);

		holder.departmentnextImage.setScrollListener(lv);

		return convertView;
	}

	/**
	 * One instance is shared by every conference checkbox. It reads the person from the
	 * ConferenceHolder tag and does nothing when the clicked view has no tag. The cast assumes the
	 * clicked view is a CheckBox.
	 */
	private static View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			ConferenceHolder holder = (ConferenceHolder) view.getTag();
			ConferencePerson cPerson = null;
			if (holder != null) {
				CheckBox checkBox = (CheckBox) view;
				// A CheckBox has already toggled when onClick runs, so checked here means the user
				// has just selected this person.
				if (checkBox.isChecked()) {
					LogTool.out(TAG, "put");
					cPerson = new ConferencePerson();
					cPerson.setJid(holder.jid);
					cPerson.setName(holder.nick);
					cPerson.setPhoneNumber(holder.phoneNumber);
					cPerson.setType(0);
					// Adding and removing both require a non-empty number that passes isMobileNO,
					// and the map is keyed by that number. This matches the test that decided
					// whether the checkbox was shown.
					if (null != cPerson.getPhoneNumber() && !cPerson.getPhoneNumber().equals("")
							&& NumberUtils.isMobileNO(cPerson.getPhoneNumber())) {
						ConferenceUtils.addPerson2Map(cPerson);
					}
				} else {
					LogTool.out(TAG, "remove");
					ConferenceUtils.putFature2NotAll2(holder.node);
					if (null != holder.phoneNumber && !holder.phoneNumber.equals("") && NumberUtils.isMobileNO(holder.phoneNumber)) {
						ConferenceUtils.removePerson2Map(holder.phoneNumber);
					}

				}
				// Runs after both add and remove so the displayed count follows every click.
				EmConferenceChooseUI.loadConferenceSize();

			}
		}

	};

	/**
	 * When istag is false, this delegates to the six-argument getView. When it is true, it builds
	 * the conference layout, which adds the attend checkbox.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, final List<HashMap<String, Object>> list,
			final int position, Integer type, ListView lv, boolean istag) {

		if (istag) {

			if (convertView == null
				|| convertView.getTag() == null
				|| ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype != type.intValue()) {
				// Same reuse rule as the plain row, but this inflates the layout that contains the
				// attend checkbox.
				convertView = mInflater.inflate(R.layout.list_search_member_item_conference, null);
				EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
				convertView.setTag(tag);
				Holder holder = new Holder();
				holder.departmentstateImage = (ImageView) convertView.findViewById(R.id.departmentstateImage);
				holder.departmentphotoImage = (ImageView) convertView.findViewById(R.id.departmentphotoImage);
				holder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
				holder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
				holder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);
				holder.personname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
				holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentBelongNameText);
				holder.departmentnextImage = (EmImageView) convertView.findViewById(R.id.departmentnextImage);
				holder.attend = (CheckBox) convertView.findViewById(R.id.attend);
				convertView.setTag(R.id.tag_first, holder);
			}
			EmContactAdapter.ITEMTAG tag = (EmContactAdapter.ITEMTAG) convertView.getTag();
			tag.itemtype = type.intValue();
			Holder holder = (Holder) convertView.getTag(R.id.tag_first);

			boolean isOnline = false;
			boolean isBusy = false;
			boolean isAway = false;
			boolean isSmsOnline = false;
			// Same presence decoding as the plain row: busy and away imply online, and smsonline
			// sets both flags.
			Integer typeimage = (Integer) list.get(position).get("departmentstateImage");
			if (typeimage != null) {
				holder.departmentstateImage.setImageResource(typeimage);
				switch (typeimage) {
				case R.drawable.busy:
					isBusy = true;
					isOnline = true;
					break;
				case R.drawable.away:
					isAway = true;
					isOnline = true;
					break;
				case R.drawable.online:
					isOnline = true;
					break;
				case R.drawable.offline:
					isOnline = false;
					break;
				case R.drawable.smsonline:
					isOnline = true;
					isSmsOnline = true;
					break;
				default:
					break;
				}
			}
			String jid = (String) list.get(position).get("personjid");
			PersonInfo pinfo = EmMainActivity.getPerson(jid);

			if (list.get(position).get("personjid") != null) {
				VCardView vcardView = new VCardView();
				vcardView.jid = jid;
				vcardView.isOnline = true;
				vcardView.headView = holder.departmentphotoImage;
				ImageUtils.showVCardViewOnline(vcardView);
			} else {
				try {
					Bitmap contactPhoto = MobileContactUtil.getContactPhoto(convertView.getContext(),
							Integer.valueOf((String) list.get(position).get("contactId")), R.drawable.photo_main);
					holder.departmentphotoImage.setImageBitmap(contactPhoto);
				} catch (Exception e) {
					LogTool.out("getContactPhoto", e.toString());
				}
			}

			if (pinfo != null) {
				String logindevice = pinfo.getLoginDevice();
				if (isSmsOnline) {
					holder.smsonlineImage.setVisibility(View.VISIBLE);
					holder.logindeviceImage.setVisibility(View.INVISIBLE);
					holder.busyandawayImage.setVisibility(View.INVISIBLE);
				} else {
					if (logindevice != null) {
						if (isOnline) {
							if ("gloox2008".equals(logindevice)) {
								holder.logindeviceImage.setVisibility(View.INVISIBLE);
								holder.smsonlineImage.setVisibility(View.INVISIBLE);
								if (isBusy) {
									holder.busyandawayImage.setVisibility(View.VISIBLE);
									holder.busyandawayImage.setImageResource(R.drawable.ico_busy);
								} else if (isAway) {
									holder.busyandawayImage.setVisibility(View.VISIBLE);
									holder.busyandawayImage.setImageResource(R.drawable.ico_away);
								} else {
									holder.busyandawayImage.setVisibility(View.INVISIBLE);
								}

							} else {
								holder.logindeviceImage.setVisibility(View.VISIBLE);
								holder.busyandawayImage.setVisibility(View.INVISIBLE);
								holder.smsonlineImage.setVisibility(View.INVISIBLE);
							}
						} else {
							holder.logindeviceImage.setVisibility(View.INVISIBLE);
							holder.busyandawayImage.setVisibility(View.INVISIBLE);
							holder.smsonlineImage.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.logindeviceImage.setVisibility(View.INVISIBLE);
						holder.busyandawayImage.setVisibility(View.INVISIBLE);
						holder.smsonlineImage.setVisibility(View.INVISIBLE);
					}
				}
			}

			holder.personname.setText((String) list.get(position).get("personname"));
			String deparmentnametext = (String) list.get(position).get("deparmentname");
			holder.deparmentname.setText(deparmentnametext);
			jid = (String) list.get(position).get("personjid");
			if (jid != null) {
				holder.departmentnextImage.setVCardJID(jid, EmImageView.IMGTYPE.CONTACT);
			}
			String name = (String) list.get(position).get("deparmentname");
			if (name.equals("手机联系人"))
				holder.departmentnextImage.setVisibility(View.INVISIBLE);
			else
				holder.departmentnextImage.setVisibility(View.VISIBLE);

			holder.departmentnextImage.setScrollListener(lv);

			// The mobile number is preferred. The telephone number is used only when getMobile
			// returns null, so an empty mobile string is still chosen over the telephone number.
			String phoneNumber = null;

			if (null != pinfo) {
				if (null != pinfo.getMobile()) {
					phoneNumber = pinfo.getMobile();
				} else {
					phoneNumber = pinfo.getTelephone();
				}
			}

			// Only people whose number passes isMobileNO can be picked. The checked state is
			// re-derived from conferencePersonMember on each bind, so a recycled row shows the
			// current selection rather than the state of its last person.
			if (null != phoneNumber && NumberUtils.isMobileNO(phoneNumber)) {
				holder.attend.setVisibility(View.VISIBLE);
				if (null != EmConferenceChooseUI.conferencePersonMember.get(phoneNumber)) {
					holder.attend.setChecked(true);
				} else {
					holder.attend.setChecked(false);
				}
				// The listener reads the row's person from the ConferenceHolder tag.
				ConferenceHolder conferenceHolder = new ConferenceHolder();
				// Built fresh on every bind so the tag names the person now shown, not the row's
				// previous occupant.
				conferenceHolder.jid = jid;
				conferenceHolder.nick = (String) list.get(position).get("personname");
				conferenceHolder.phoneNumber = phoneNumber;
				holder.attend.setTag(conferenceHolder);
				holder.attend.setOnClickListener(listener);
			} else {
				holder.attend.setVisibility(View.INVISIBLE);
			}
		} else {

			// Delegated rows use the plain layout and get no checkbox.
			convertView = getView(mInflater, convertView, list, position, type, lv);

		}
		return convertView;
	}

}
