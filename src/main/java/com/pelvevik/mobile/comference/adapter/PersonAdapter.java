/*
 * Builds list rows for people in the contact tree, in a plain mode and in a conference mode that
 * adds a checkbox for picking people. Each row's data comes from a HashMap under keys such as
 * "first", "groupmember", "personjid" and "deparmentname". The row layout is chosen from the first
 * and groupmember flags. An EmContactAdapter.ITEMTAG on the view records those flags and the view
 * type, so a recycled view is reused only when they still match. In conference mode, checking a
 * box adds the person through ConferenceUtils and unchecking removes them; both then refresh the
 * conference size in EmConferenceChooseUI.
 */
package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class PersonAdapter {
	private static final String TAG = PersonAdapter.class.getSimpleName();
	/**
	 * Builds a row in plain mode. A missing "first" or "groupmember" entry counts as false.
	 * Presence comes from the status drawable stored under "departmentstateImage". That drawable
	 * decides which of the three small status icons is visible and whether the photo is shown as
	 * online.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> list, int position, Integer type, ListView lv) {
		Boolean bfirst = (Boolean)list.get(position).get("first");
		Boolean groupmember = (Boolean)list.get(position).get("groupmember");
		if (bfirst == null) {
			bfirst = false;
		}
		if (groupmember == null) {
			groupmember = false;
		}
		EmContactAdapter.ITEMTAG tag;
		// A recycled view is kept only if it carries an ITEMTAG of the same view type. Even then,
		// if the flags recorded on it differ from this row's flags, a different layout is
		// inflated.
		if ((convertView != null) && (convertView.getTag() != null) && ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue() == type.intValue()) {
			tag = (EmContactAdapter.ITEMTAG)convertView.getTag();
			Boolean brecordfirst = tag.itemfirst;
			Boolean recordgroupmember = tag.itemgroupmember;
			if ((brecordfirst.booleanValue() != bfirst.booleanValue()) || (groupmember.booleanValue() != recordgroupmember.booleanValue())) {
				if ((bfirst != null) && (bfirst.booleanValue())) {
					LogTool.out(TAG, "Tag R.layout.list_seprate_member_item");
					convertView = mInflater.inflate(R.layout.list_seprate_member_item, null);
				} else if (!groupmember.booleanValue()) {
					LogTool.out(TAG, "Tag R.layout.list_department_member_item");
					convertView = mInflater.inflate(R.layout.list_department_member_item, null);
				} else {
					LogTool.out(TAG, "Tag R.layout.list_group_member_item");
					convertView = mInflater.inflate(R.layout.list_group_member_item, null);
				}
			}
		} else {
			// Uses the separator layout when first is true, the department layout for non-group
			// members, and the group layout otherwise. A new ITEMTAG is attached so later calls
			// can run the reuse check.
			if((bfirst != null) && (bfirst.booleanValue())) {
				convertView = mInflater.inflate(R.layout.list_seprate_member_item, null);
			} else if (!groupmember.booleanValue()) {
				convertView = mInflater.inflate(R.layout.list_department_member_item, null);
			} else {
				convertView = mInflater.inflate(R.layout.list_group_member_item, null);
			}
			tag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(tag);
		}
		boolean isOnline = false;
		boolean isBusy = false;
		boolean isAway = false;
		boolean isSmsOnline = false;
		
		// The flags are recorded on the tag so the next reuse of this view can tell whether its
		// layout still fits.
		tag.itemfirst = bfirst;
		tag.itemgroupmember = groupmember;
		String jid = (String)list.get(position).get("personjid");
		PersonInfo pinfo = EmMainActivity.getPerson(jid) ;
		
		ImageView departmentstateImage = (ImageView)convertView.findViewById(R.id.departmentstateImage);
		Integer typeimage = (Integer)list.get(position).get("departmentstateImage");
		if(typeimage != null) {
			if(departmentstateImage != null) {
				departmentstateImage.setImageResource(typeimage);
			}
			// Every listed status except offline counts as online, and away, busy and smsonline
			// also set their own flag. For example, the away drawable gives isOnline true and
			// isAway true. With login device gloox2008, that shows ico_away in the busy/away icon.
			switch(typeimage) {
			case R.drawable.away:
				isAway = true;
				isOnline = true;
				break;
			case R.drawable.busy:
				isBusy = true;
				isOnline = true;
				break;
			case R.drawable.smsonline:
				isSmsOnline = true;
				isOnline = true;
				break;
			case R.drawable.online:
				isOnline = true;
				break;
			case R.drawable.offline:
				isOnline = false;
				break;
			}
		}
		//手机端在线状态图标
		String loginDevice = pinfo.getLoginDevice();
		ImageView logindeviceImage = (ImageView)convertView.findViewById(R.id.logindeviceImage);
		ImageView busyandawayImage = (ImageView)convertView.findViewById(R.id.busyandaway);
		ImageView smsonlineImage = (ImageView)convertView.findViewById(R.id.smsonline);
		// SMS-online takes priority: only the smsonline icon shows, whatever the login device is.
		if(isSmsOnline) {
			smsonlineImage.setVisibility(View.VISIBLE);
			logindeviceImage.setVisibility(View.INVISIBLE);
			busyandawayImage.setVisibility(View.INVISIBLE);
			
		}
		else if(loginDevice != null && isOnline) {
			// For an online person whose login device is "gloox2008", the device icon stays hidden
			// and the busy or away icon shows when that flag is set. Any other device value shows
			// the device icon alone.
			if("gloox2008".equals(loginDevice)) {
				logindeviceImage.setVisibility(View.INVISIBLE);
				smsonlineImage.setVisibility(View.INVISIBLE);
				if(isBusy){
					busyandawayImage.setVisibility(View.VISIBLE);
					busyandawayImage.setImageResource(R.drawable.ico_busy);
				} else if(isAway){
					busyandawayImage.setVisibility(View.VISIBLE);
					busyandawayImage.setImageResource(R.drawable.ico_away);
				} else{
					busyandawayImage.setVisibility(View.INVISIBLE);
				}
			} else {
				logindeviceImage.setVisibility(View.VISIBLE);
				busyandawayImage.setVisibility(View.INVISIBLE);
				smsonlineImage.setVisibility(View.INVISIBLE);
			}
		}else{
			// When the person is offline or has no known login device, all three icons are hidden.
			// This also clears icons left over from a recycled row.
			logindeviceImage.setVisibility(View.INVISIBLE);
			busyandawayImage.setVisibility(View.INVISIBLE);
			smsonlineImage.setVisibility(View.INVISIBLE);
		}
		
		ImageView departmentphotoImage = (ImageView)convertView.findViewById(R.id.departmentphotoImage);
		TextView deparmentnum = (TextView)convertView.findViewById(R.id.departmentmembertagText);
		
		// ImageUtils fills the photo and the signature text from the jid, using the online state
		// computed above.
		VCardView vcardView = new VCardView();
		vcardView.jid =  jid;
		vcardView.isOnline = isOnline;
		vcardView.headView = departmentphotoImage;
		vcardView.signView = deparmentnum;
		ImageUtils.showVCardViewOnline(vcardView);
	
		TextView deparmentname = (TextView)convertView.findViewById(R.id.departmentmemberNameText);
		if (deparmentname != null) {
			deparmentname.setText((String)list.get(position).get("deparmentname"));
		}

		EmImageView departmentnextImage = (EmImageView)convertView.findViewById(R.id.departmentnextImage);
		// The arrow image gets the row's context jid, then the contact jid, and the ListView
		// through setScrollListener.
		if ((groupmember != null) && (departmentnextImage != null)) {
			departmentnextImage.setContextJid((String)list.get(position).get("contextjid"));
		}
		
	    if(departmentnextImage != null) {
	    	departmentnextImage.setVCardJID(jid, EmImageView.IMGTYPE.CONTACT);
	    	departmentnextImage.setScrollListener(lv);
	    }

		// The view type is recorded on the tag last, so later reuse checks compare against this
		// call's type.
		tag.itemtype = new Integer(type.intValue());
		
		return convertView;
	}
	
	/**
	 * One shared listener serves every conference checkbox and reads the row's ConferenceHolder
	 * from the button tag. If a button has no tag, the listener does nothing.
	 */
	private static CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ConferenceHolder tag = (ConferenceHolder) buttonView.getTag();
			if (tag != null) {
				if (isChecked) {
					LogTool.out(TAG, "put");
					// A checked row becomes a ConferencePerson with type 0, built from the
					// holder's jid, nick and number.
					ConferencePerson conferencePerson = new ConferencePerson();
					conferencePerson.setJid(tag.jid);
					conferencePerson.setName(tag.nick);
					conferencePerson.setPhoneNumber(tag.phoneNumber);
					conferencePerson.setType(0);
					// A person is added only if the number is non-empty and passes isMobileNO.
					// Removal below uses the same number.
					if (null != conferencePerson.getPhoneNumber() && !conferencePerson.getPhoneNumber().equals("") && NumberUtils.isMobileNO(conferencePerson.getPhoneNumber())) {
							ConferenceUtils.addPerson2Map(conferencePerson);
					}
				} else {
					LogTool.out(TAG, "remove");
					// putFature2NotAll2 gets the father node on every uncheck, before the number
					// check, so it runs even when no person is removed.
					ConferenceUtils.putFature2NotAll2(tag.node);
					if (null != tag.phoneNumber && !tag.phoneNumber.equals("") && NumberUtils.isMobileNO(tag.phoneNumber)) {
						ConferenceUtils.removePerson2Map(tag.phoneNumber);
					}
				}
				// This runs after both add and remove, so the shown conference size follows each
				// toggle.
				EmConferenceChooseUI.loadConferenceSize();
			}
		}
	};
	
	/**
	 * With attend false, this delegates to the plain-mode getView. Otherwise it builds the same
	 * row from the "_conference" layouts, without presence icons, and adds the attend checkbox.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> list, int position, Integer type, ListView lv, boolean attend) {
		View v = null;
		if(!attend)
			v = getView(mInflater, convertView, list, position, type, lv);
		else {
			Boolean bfirst = (Boolean)list.get(position).get("first");
			Boolean groupmember = (Boolean)list.get(position).get("groupmember");
			if (bfirst == null) {
				bfirst = false;
			}
			if (groupmember == null) {
				groupmember = false;
			}
			EmContactAdapter.ITEMTAG tag;
			if ((convertView != null) && (convertView.getTag() != null) && ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue() == type.intValue()) {
				tag = (EmContactAdapter.ITEMTAG)convertView.getTag();
				Boolean brecordfirst = tag.itemfirst;
				Boolean recordgroupmember = tag.itemgroupmember;
				if ((brecordfirst.booleanValue() != bfirst.booleanValue()) || (groupmember.booleanValue() != recordgroupmember.booleanValue())) {
					if ((bfirst != null) && (bfirst.booleanValue())) {
						convertView = mInflater.inflate(R.layout.list_seprate_member_item_conference, null);
					} else if (!groupmember.booleanValue()) {
						convertView = mInflater.inflate(R.layout.list_department_member_item_conference, null);
					} else {
						convertView = mInflater.inflate(R.layout.list_group_member_item_conference, null);
					}
				}
			} else {
				if((bfirst != null) && (bfirst.booleanValue())) {
					convertView = mInflater.inflate(R.layout.list_seprate_member_item_conference, null);
				} else if (!groupmember.booleanValue()) {
					convertView = mInflater.inflate(R.layout.list_department_member_item_conference, null);
				} else {
					convertView = mInflater.inflate(R.layout.list_group_member_item_conference, null);
				}
				tag = new EmContactAdapter.ITEMTAG();
				convertView.setTag(tag);
			}
			// isOnline stays false here because this branch reads no status drawable, so the photo
			// is always requested as not online.
			boolean isOnline = false;
			
			tag.itemfirst = bfirst;
			tag.itemgroupmember = groupmember;
			String jid = (String)list.get(position).get("personjid");
			PersonInfo pinfo = EmMainActivity.getPerson(jid) ;
			
			ImageView departmentphotoImage = (ImageView)convertView.findViewById(R.id.departmentphotoImage);
			TextView deparmentnum = (TextView)convertView.findViewById(R.id.departmentmembertagText);
			VCardView vcardView = new VCardView();
			vcardView.jid =  jid;
			vcardView.isOnline = isOnline;
			vcardView.headView = departmentphotoImage;
			vcardView.signView = deparmentnum;
			ImageUtils.showVCardViewOnline(vcardView);
		
			TextView deparmentname = (TextView)convertView.findViewById(R.id.departmentmemberNameText);
			if (deparmentname != null) {
				deparmentname.setText((String)list.get(position).get("deparmentname"));
			}

			EmImageView departmentnextImage = (EmImageView)convertView.findViewById(R.id.departmentnextImage);
			if ((groupmember != null) && (departmentnextImage != null)) {
				departmentnextImage.setContextJid((String)list.get(position).get("contextjid"));
			}
			
		    if(departmentnextImage != null) {
		    	departmentnextImage.setVCardJID(jid, EmImageView.IMGTYPE.CONTACT);
		    	departmentnextImage.setScrollListener(lv);
		    }

			tag.itemtype = new Integer(type.intValue());
			
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.attend);
			// The holder carries what the shared checkbox listener needs: jid, father node,
			// display name and phone number.
			ConferenceHolder conferenceHolder = new ConferenceHolder();
			conferenceHolder.jid = jid;
			conferenceHolder.node = (Node)list.get(position).get("father");
			conferenceHolder.nick = (String)list.get(position).get("deparmentname");
			// The mobile number is preferred and the telephone number is the fallback. For
			// example, with no mobile and a telephone number set, the telephone number is used,
			// but the checkbox still shows only if that number passes isMobileNO.
			if (pinfo.getMobile() != null) {
				conferenceHolder.phoneNumber = pinfo.getMobile();
			} else if ((pinfo.getTelephone() != null)) {
				conferenceHolder.phoneNumber = pinfo.getTelephone();
			}
			// Only people with a number that passes isMobileNO can be picked for the conference.
			if (null != conferenceHolder.phoneNumber && NumberUtils.isMobileNO(conferenceHolder.phoneNumber)) {
				checkBox.setVisibility(View.VISIBLE);
				// The recycled row's listener is cleared first, so restoring the state of this row
				// fires no add or remove; a person is checked when chosen or under a chosen department.
				checkBox.setOnCheckedChangeListener(null);
				Node node = (Node)list.get(position).get("father");
				conferenceHolder.node = node;
				checkBox.setTag(conferenceHolder);
				checkBox.setChecked(null != EmConferenceChooseUI.conferencePersonMember.get(conferenceHolder.phoneNumber) || ConferenceUtils.hasNodeChecked(node));
				checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			} else {
				// GONE rather than INVISIBLE removes the checkbox from the row layout, so it takes
				// no space.
				checkBox.setVisibility(View.GONE);
			}
			
			v = convertView;
		}
		return v;
	}
}
