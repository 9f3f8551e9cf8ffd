/*
 * Fills one row of a person search list from a map of keys such as "personjid", "personname",
 * "deparmentname", "contactId" and "departmentstateImage". getView reuses a recycled row when its
 * tag matches the requested item type, and otherwise inflates a new row and caches its child views
 * in a Holder. The status drawable stored in the map sets flags for online, busy, away and
 * SMS-online. Those flags and the person's login device then decide which one of the three
 * indicator icons is shown. Rows with no jid are phone contacts, and their photo is loaded by
 * contact id.
 */
package com.pelvevik.mobile.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class SearchPersonAdapter {

	/**
	 * Returns the bound row for position; type must be non-null, since its intValue is compared
	 * with the recycled row's item type.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> mList, int position,
			Integer type, ListView lv) {
		// A row is only reused when it carries an ITEMTAG of the same type, so a row inflated for
		// another item type is never cast to this Holder.
		if (convertView == null || convertView.getTag() == null
				|| ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue()) {
			convertView = mInflater.inflate(R.layout.list_search_member_item, null);
			
			EmContactAdapter.ITEMTAG itag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(itag);
	        
			Holder holder = new Holder();
			holder.departmentstateImage = (ImageView)convertView.findViewById(R.id.departmentstateImage);
			holder.departmentphotoImage = (ImageView) convertView.findViewById(R.id.departmentphotoImage);
			holder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
			holder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
			holder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);
			holder.personname = (TextView) convertView.findViewById(R.id.departmentmemberNameText);
			holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentBelongNameText);
			holder.departmentnextImage = (EmImageView) convertView.findViewById(R.id.departmentnextImage);
			

			// The Holder goes under R.id.tag_first because the plain tag already holds the
			// ITEMTAG.
			convertView.setTag(R.id.tag_first, holder);
		}

		EmContactAdapter.ITEMTAG itag = (EmContactAdapter.ITEMTAG) convertView.getTag();
		itag.itemtype = type;

		Holder holder = (Holder) convertView.getTag(R.id.tag_first);
		boolean isOnline = false;
		boolean isAway = false;
		boolean isBusy = false;
		boolean isSmsOnline = false;
		
		//set status
		Integer typeimage = (Integer) mList.get(position).get("departmentstateImage");
		if (typeimage != null){
			holder.departmentstateImage.setImageResource(typeimage);
			
            // Busy, away and SMS-online each also count as online, while offline and any other
            // drawable leave every flag false. With no status entry, the flags all stay false and
            // the status image is left as it was.
            switch(typeimage){
            case R.drawable.online:
            	isOnline = true;
            	break;
            	
            case R.drawable.busy:
            	isBusy = true;
            	isOnline = true;
            	break;
            	
            case R.drawable.away:
            	isAway=true;
            	isOnline = true;
            	break;
            	
            case R.drawable.smsonline:
            	isSmsOnline = true;
            	isOnline = true;
            	break;
            	
            case R.drawable.offline:
            default:
            	isOnline=false;
            	break;
            }
		}

		String jid2 = (String) mList.get(position).get("personjid");
		PersonInfo pinfo = EmMainActivity.getPerson(jid2);

		//set head
		if (mList.get(position).get("personjid") == null) {
			try {
				Bitmap contactPhoto = MobileContactUtil.getContactPhoto(convertView.getContext(), Integer.valueOf((String)mList.get(position).get("contactId")),
						R.drawable.phone_contact);
				holder.departmentphotoImage.setImageBitmap(contactPhoto);	
			} catch (Exception e) {
				// 容错处理
				LogTool.out("getContactPhoto", e.toString());
			}

		} else {
			VCardView vcardView = new VCardView();
			vcardView.jid = jid2;
			// isOnline is set to true here for every jid, whatever status the row shows.
			vcardView.isOnline = true;
			vcardView.headView = holder.departmentphotoImage;
			ImageUtils.showVCardViewOnline(vcardView);
		}

		if (pinfo != null) {

			String ldevice = pinfo.getLoginDevice();
			// Example: with the busy drawable and the login device "gloox2008", isBusy and
			// isOnline are true, so only busyandawayImage shows, with ico_busy. Any other device
			// shows only logindeviceImage, and SMS-online takes precedence over both.
			if(isSmsOnline){
				holder.smsonlineImage.setVisibility(View.VISIBLE);
                holder.logindeviceImage.setVisibility(View.INVISIBLE);
                holder.busyandawayImage.setVisibility(View.INVISIBLE);
			} else if (ldevice != null && isOnline) {

				if ("gloox2008".equals(ldevice)) {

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
			
		}

		
		holder.personname.setText((String) mList.get(position).get("personname"));
		String departmentNameText = (String) mList.get(position).get("deparmentname");
		
		holder.deparmentname.setText("-  "+departmentNameText);

		
		String jid = (String) mList.get(position).get("personjid");
		if(jid !=null){
			// The jid is handed to the EmImageView only when one exists.
			holder.departmentnextImage.setVCardJID(jid,EmImageView.IMGTYPE.CONTACT);
		}
		
		// Rows whose department text equals this fixed label hide the next image. All other rows
		// show it.
		if(((String)mList.get(position).get("deparmentname")).equals("手机联系人")){
			holder.departmentnextImage.setVisibility(View.INVISIBLE);
		} else {
			holder.departmentnextImage.setVisibility(View.VISIBLE);
		}
		

		// The list is passed to the EmImageView on every bind, including reused rows.
		holder.departmentnextImage.setScrollListener(lv);
		return convertView;

	}
	
	/**
	 * Caches the row's child views so they are looked up once per inflation rather than on every
	 * bind.
	 */
	static class Holder {
		ImageView departmentstateImage;
		ImageView departmentphotoImage;
		ImageView logindeviceImage;
		ImageView busyandawayImage;
		ImageView smsonlineImage;
		TextView personname;
		TextView deparmentname;
		EmImageView departmentnextImage;
		

	}
}
