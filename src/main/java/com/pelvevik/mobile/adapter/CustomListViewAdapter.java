/*
 * Adapter for a contact card's rows; each row is one map with a single "phone" or "email" entry.
 * getView fills the type and value and reuses the row view it is given. getCount treats a null
 * list as empty.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.MobileContacts;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of a phone-contact card: each map holds one entry, "phone" or "email", whose type and value
 * the row shows.
 */
public class CustomListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap<String, MobileContacts.EmMobileContact>> list;

	public CustomListViewAdapter(Context context, List<HashMap<String, MobileContacts.EmMobileContact>> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as is; only a null convertView is inflated, and with no
			// parent.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.screen_item_contact_detail, null);
		}
		TextView tvType = (TextView) convertView.findViewById(R.id.scr_detail_type);
		TextView tvValue = (TextView) convertView.findViewById(R.id.scr_detail_value);
		HashMap<String, MobileContacts.EmMobileContact> map = list.get(position);
		// "phone" is checked first; only rows without it are read as e-mail.
		MobileContacts.EmMobileContact item = map.get("phone");
		if (item != null) {
			tvType.setText(item.getType());
		} else {
			item = map.get("email");
			String type = item == null || item.getType() == null ? "" : item.getType();
			// The e-mail type goes into the scr_detail_email format string; a missing type is
			// passed as "".
			tvType.setText(mContext.getString(R.string.scr_detail_email, type));
		}
		// A row with neither key shows an empty value instead of failing.
		tvValue.setText(item == null ? "" : item.getValue());
		return convertView;
	}
}
