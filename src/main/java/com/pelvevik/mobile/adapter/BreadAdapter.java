package com.pelvevik.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.widget.EmBreadView;

import java.util.HashMap;
import java.util.List;

/**
 * Builds the breadcrumb item view for list adapters.
 *
 */
public class BreadAdapter {
	
	/**
	 * Returns a breadcrumb row and sets the shared EmBreadView flags for it. The flags are static,
	 * so the row bound last sets them for every breadcrumb.
	 */
	public static View getView(LayoutInflater mInflater, View convertView , List<HashMap<String, Object>> list , int pos , Integer itype) {
		// reset the breadcrumb state from the item's refresh flag
		EmBreadView.currentend = 0;
		Boolean refresh = (Boolean)list.get(pos).get("refresh");
		if ((refresh != null) && (refresh == null || refresh.booleanValue() == false)){
			EmBreadView.bRefresh = true;
			EmBreadView.clearclickitems = false;
		}
		else{
			EmBreadView.bRefresh = true;
			EmBreadView.clearclickitems = true;
		}
		// recreate the view when it cannot be reused
		if (convertView == null || convertView.getTag() == null ||
				((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue() != itype.intValue()) {
			convertView = mInflater.inflate(R.layout.list_bread_item, null);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			tag.itemtype = itype;
			convertView.setTag(tag);
		}
		return convertView;
	}

}
