/*
 * Returns a union breadcrumb row view for a list position, first setting static state on
 * EmBreadUnionView from the item's "refresh" entry. The row view is reused only when its ITEMTAG
 * records the same item type; otherwise a fresh one is inflated and tagged.
 */
package com.pelvevik.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.widget.EmBreadUnionView;

import java.util.HashMap;
import java.util.List;

/**
 * Builds the union breadcrumb item view for list adapters.
 *
 */
public class BreadUnionAdapter {
	
	public static View getView(LayoutInflater mInflater, View convertView , List<HashMap<String, Object>> list , int pos , Integer itype, ListView lv) {
		// reset the breadcrumb state from the item's refresh flag
		EmBreadUnionView.currentend = 0;
		Boolean refresh = (Boolean)list.get(pos).get("refresh");
		// Only an explicit FALSE turns both flags off; a missing (null) or TRUE value turns
		// refresh and clearing on.
		if ((refresh != null) && (refresh == null || refresh.booleanValue() == false)){
			EmBreadUnionView.bRefresh = false;
			EmBreadUnionView.clearclickitems = false;
		}
		else{
			EmBreadUnionView.bRefresh = true;
			EmBreadUnionView.clearclickitems = true;
		}
		// recreate the view
		if (convertView == null || convertView.getTag() == null ||
				((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue() != itype.intValue()) {
			convertView = mInflater.inflate(R.layout.list_bread_union_item, null);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			tag.itemtype = itype;
			convertView.setTag(tag);
		}
		return convertView;
	}

}
