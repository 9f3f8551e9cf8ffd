/*
 * Contact-list adapter that hands each row to a static getView helper picked by the row map's
 * "type" value. The three constructors differ only in which activity they store. The inflater is
 * created from the context on the first getView call. ITEMTAG is the view tag that helpers such as
 * DepartmentAdapter use to record a row's type for reuse.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;

import java.util.HashMap;
import java.util.List;

public class EmContactAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = EmContactAdapter.class.getSimpleName();
	private Context context;
	LayoutInflater mInflater;
	private List<HashMap<String, Object>> list;
	private ListView lv;
	/**
	 * Each of these is set only by the constructor that takes it; otherwise it stays null.
	 */
	private EmGroupChatActivity egca;
	private EmUnionChatActivity euca;
	
	public EmContactAdapter(Context context, List<HashMap<String, Object>> list, ListView lv) {
		this.context = context;
		this.list = list;
		this.lv = lv;
	}
	
	public EmContactAdapter(Context context, List<HashMap<String, Object>> list, ListView lv, EmGroupChatActivity egca) {
		this.context = context;
		this.list = list;
		this.lv = lv;
		this.egca = egca;
	}
	
	public EmContactAdapter(Context context, List<HashMap<String, Object>> list, ListView lv, EmUnionChatActivity euca) {
		this.context = context;
		this.list = list;
		this.lv = lv;
		this.euca = euca;
	}
	
	public int getCount() {
		// list must be non-null, because unlike the chat adapter there is no null check here.
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The default itemtype of -1 matches none of the types 0 to 9 handled in getView.
	 */
	public static class ITEMTAG {
		public Integer itemtype = -1;
		public Boolean itemfirst = false;
		public Boolean itemgroupmember = false;
		public Integer itemroletype = null;
		public Boolean itemchatlast = false;
		public Boolean itemprompt = false;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is created lazily from context, so context must be non-null by the first
		// getView call.
		if (mInflater == null){
			mInflater = LayoutInflater.from(context);
		}
		
		// "type" must be present, since it is unboxed in the comparisons. Types 0 to 5, 8 and 9 go
		// to their helpers, types 6 and 7 get a new empty TextView that ignores convertView, and
		// any other type returns null.
		Integer type = (Integer) list.get(position).get("type");
		// each item type is rendered by its own adapter
		return (type == 0) ? BreadAdapter.getView(mInflater, convertView, list, position, type) : (type == 1) ? DepartmentAdapter.getView(mInflater, convertView, list, position, type) : (type == 2) ? PersonAdapter.getView(mInflater, convertView, list, position, type, lv) : (type == 3) ? GroupAdapter.getView(mInflater, convertView, list, position, type, lv)
				: (type == 4) ? BreadUnionAdapter.getView(mInflater, convertView, list, position, type, lv)
				: (type == 5) ? SessionAdapter.getView(mInflater, convertView, list, position, type, lv)
				: (type == 6) ? new TextView(context)
				: (type == 7) ? new TextView(context)
				: (type == 8) ? SearchPersonAdapter.getView(mInflater, convertView, list, position, type, lv)
		: (type == 9) ? SearchDepartmentAdapter.getView(mInflater, convertView, list, position, type, lv)
		: null;
	}
}
