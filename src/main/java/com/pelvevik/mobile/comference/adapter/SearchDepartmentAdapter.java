/*
 * Builds search-result rows that show a department's name, its parent's name and its count, read
 * from the row map under "deparmentname", "deparmentfathername" and "deparmentnum".
 */
package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;

import java.util.HashMap;
import java.util.List;

public class SearchDepartmentAdapter {

	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> list, int position,Integer type,ListView lv) {
		
		// A new view is inflated when there is none, when it has no ITEMTAG, or when its tag holds
		// another view type. The Holder is stored under the R.id.tag_first key so the default tag
		// stays free for the ITEMTAG.
		if((convertView == null) || (convertView.getTag() == null) || ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue() != type.intValue()) {
			convertView = mInflater.inflate(R.layout.list_search_item, null);
			Holder holder = new Holder();
			holder.deparmentname = (TextView)convertView.findViewById(R.id.departmentNameText);
			holder.deparmentbelongname = (TextView)convertView.findViewById(R.id.departmentBelongNameText);
			holder.deparmentnum = (TextView)convertView.findViewById(R.id.departmentNumText);
			convertView.setTag(R.id.tag_first,holder);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(tag);
		}
		Holder holder = (Holder)convertView.getTag(R.id.tag_first);
		holder.deparmentname.setText((String)list.get(position).get("deparmentname"));
		holder.deparmentbelongname.setText((String)list.get(position).get("deparmentfathername"));
		holder.deparmentnum.setText((String)list.get(position).get("deparmentnum"));
				
		EmContactAdapter.ITEMTAG tag = (EmContactAdapter.ITEMTAG)convertView.getTag();
		// Recording the type lets the reuse check pass the next time this view is offered for the
		// same type.
		tag.itemtype = type.intValue();
	
		return convertView;
	}
	
	/**
	 * Caches the three TextViews so a reused row skips the findViewById lookups.
	 */
	static class Holder{
		TextView deparmentname;
		TextView deparmentbelongname;
		TextView deparmentnum;
	}

}
