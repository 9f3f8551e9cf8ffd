/*
 * Feeds a list with one row per Clound263SMS: each row is a list_sms_chat_content view, reused or
 * freshly inflated, whose chatcontent text is set to the message content. The list is held by
 * reference, so a caller that changes it must notify the adapter.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.Clound263SMS;

import java.util.ArrayList;

/**
 * Message bubbles of PhoneContact263SMSActivity: one SMS text per row, in the chat's SMS bubble
 * layout.
 */
public class SMSChatAdpter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Clound263SMS> list;

	public SMSChatAdpter(Context context, ArrayList<Clound263SMS> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids shift when messages are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a view not offered for reuse is inflated; a recycled row keeps its layout and only
		// gets new text.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_sms_chat_content, null);
		}
		TextView tvContent = (TextView) convertView.findViewById(R.id.chatcontent);
		tvContent.setText(list.get(position).getContent());
		return convertView;
	}
}
