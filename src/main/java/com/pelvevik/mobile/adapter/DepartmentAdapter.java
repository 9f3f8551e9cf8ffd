/*
 * Builds a department row, showing a name and a count, for the contact list's type 1. A
 * convertView is reused only when its default tag is an EmContactAdapter.ITEMTAG whose itemtype
 * equals the requested type. The view holder is stored under tag_first, and itemtype is stamped
 * last so that the next reuse check compares correctly.
 */
package com.pelvevik.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.mobile.R;

import java.util.HashMap;
import java.util.List;

public class DepartmentAdapter {
	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> list, final int position, final Integer type) {
		Holder holder;
		// This check assumes any reused view's default tag is an EmContactAdapter.ITEMTAG; a tag
		// of another class makes the cast throw.
		if ((convertView == null) || (convertView.getTag() == null) || (((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue())) {
			convertView = mInflater.inflate(R.layout.list_department_item, null);
			holder = new Holder();
			holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentNameText);
			holder.deparmentnum = (TextView) convertView.findViewById(R.id.departmentNumText);
			convertView.setTag(R.id.tag_first, holder);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(tag);
		} else {
			holder = (Holder) convertView.getTag(R.id.tag_first);
		}
		holder.deparmentname.setText((String) list.get(position).get("deparmentname"));
		// "deparmentnum" must contain a "/": "3/12" is shown as "(12)", while a value with no "/"
		// splits into one element and reading index 1 throws ArrayIndexOutOfBoundsException.
		String deparmentnumString = (String) list.get(position).get("deparmentnum");
		// only the part after the first "/" is shown
		holder.deparmentnum.setText("(" + deparmentnumString.split("\\/")[1] + ")");
		EmContactAdapter.ITEMTAG tag = (EmContactAdapter.ITEMTAG) convertView.getTag();
		// The type is written after binding, so a view built here is reused later only for the
		// same type.
		tag.itemtype = new Integer(type);
		return convertView;
	}

	static class Holder {
		TextView deparmentname;
		TextView deparmentnum;
	}
}
