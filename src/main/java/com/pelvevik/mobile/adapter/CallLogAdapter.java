/*
 * Binds rows of a call-history cursor to list items, showing at most 40 rows. newView inflates the
 * row and caches its child views in a ViewHolder tag; bindView reads the row's columns, builds the
 * name, number, group suffix and time text, and stores a MobileHolder on the tag icon. Clicking
 * that icon reads the MobileHolder back and opens either a vCard screen or a contact-item screen
 * through the shared EmMainActivity instance.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactItemActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Cursor adapter for the call history list.
 * 
 */

public class CallLogAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private Paint testPaint = new Paint();

	private boolean isInit = false;

	public CallLogAdapter(Context context, Cursor c) {
		// Registering the content observer makes the adapter refresh its data when the cursor's
		// content changes.
		super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String jid = cursor.getString(cursor
				.getColumnIndex("jid"));
		String name = cursor.getString(cursor
				.getColumnIndex("name"));
		String number = cursor.getString(cursor
				.getColumnIndex("number"));
		int id = cursor.getInt(cursor
				.getColumnIndex("_id"));
		long time = cursor.getLong(cursor
				.getColumnIndex("time"));
		int callType = cursor
				.getInt(cursor
						.getColumnIndex("call_type"));
		int callState = cursor
				.getInt(cursor
						.getColumnIndex("call_state"));
		// 号码数目
		int size = cursor.getInt(cursor
				.getColumnIndex("call_size"));

		// Stays -1 if the date comparison throws, which selects the plain time format below.
		int type = -1;
		try {
			type = DateUtils.isYeaterday(DateUtils.getMorning(new Date(time)),
					DateUtils.getMorning());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The tag is set in newView; a row without a holder is left unbound.
		ViewHolder viewHolder = (ViewHolder) view.getTag();

		if (viewHolder != null) {
			viewHolder.id = id;
			String tvName = number;
			String tv_number = number;
			String org = "";
			SearchPerson person = EmMainActivity.instance.search(number);
			if (person != null) {
				tvName = person.getName();
			}
			// A name containing 未知 shows the number as the name and 未知 in the number field; the
			// count suffix appears only when call_size is not 1.
			if (name.contains("未知")) {
				tv_number = "未知";
				if (size == 1) {
					org = "";
				} else {
					org = "(" + size + ")";
				}
				tvName = number;
			} else {
				// Text before the first '-' is the name and the rest the group; e.g. 'Alice-Sales'
				// with call_size 3 gives 'Alice' and ' - Sales(3)'.
				if (name.contains("-")) {
					tvName = name
							.substring(0, name.indexOf("-"));
					if (size == 1) {
						org = " - "
								+ name.substring(name.indexOf("-") + 1,
										name.length());
					} else {
						org = " - "
								+ name.substring(name.indexOf("-") + 1,
										name.length()) + "(" + size + ")";
					}
				} else {
					// Without a '-', the count suffix is always added, even when call_size is 1.
					tvName = name;
					org = "(" + size + ")";
				}
			}
			viewHolder.tvName.setText(tvName);
			viewHolder.tvNumber.setText(tv_number);
			viewHolder.organize.setText(org);

			// Call type 0 shows the type icon with a black name; other types hide it and turn the
			// name red when call_state is 0.
			if (callType == 0) {
				viewHolder.tvName.setTextColor(Color.BLACK);
				viewHolder.callTypeLog.setVisibility(View.VISIBLE);
			} else {
				viewHolder.callTypeLog.setVisibility(View.INVISIBLE);
				if (callState == 0) {
					viewHolder.tvName.setTextColor(Color.RED);
				} else {
					viewHolder.tvName.setTextColor(Color.BLACK);
				}
			}
			// -1 shows only the time; 0 prefixes the 昨天 label; any other result shows the date as
			// formatted by DateUtils.formatDate.
			if (type == -1) {
				viewHolder.tvTime.setText(DateUtils.formatDateTimeOnlyMS(new Date(
						time)));
			} else {
				if (type == 0) {
					viewHolder.tvTime.setText("昨天 "
							+ DateUtils.formatDateTimeOnlyMS(new Date(
									time)));
				} else {
					viewHolder.tvTime.setText(DateUtils.formatDate(new Date(
							time)));
				}
			}

			// A new holder is made on each bind so the tag icon's click listener sees this row's
			// name, number and jid even after the view is recycled.
			final MobileHolder mobileHolder = new MobileHolder();
			mobileHolder.name = name;
			mobileHolder.number = number;
			mobileHolder.jid = jid;
			viewHolder.tag.setTag(mobileHolder);
			viewHolder.rl.setTag(number);

		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewGroup mViewGroup = (ViewGroup) mInflater.inflate(
				R.layout.call_history_item, null);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvName = (TextView) mViewGroup.findViewById(R.id.name);
		viewHolder.tvNumber = (TextView) mViewGroup.findViewById(R.id.number);
		viewHolder.tvTime = (TextView) mViewGroup.findViewById(R.id.time);
		viewHolder.tag = (ImageView) mViewGroup.findViewById(R.id.tag);
		viewHolder.callTypeLog = (ImageView) mViewGroup
				.findViewById(R.id.call_type_log);
		viewHolder.rl = (RelativeLayout) mViewGroup
				.findViewById(R.id.rl_content);
		viewHolder.organize = (TextView) mViewGroup.findViewById(R.id.organize);
		viewHolder.tag.setOnClickListener(mTagActionListener);
		mViewGroup.setTag(viewHolder);
		return mViewGroup;
	}

	@Override
	public int getCount() {
		// A null cursor gives an empty list; more than 40 rows are capped at 40.
		if (getCursor() == null) {
			return 0;
		} else {
			if (getCursor().getCount() > 40) {
				return 40;
			}
		}
		return super.getCount();
	}

	/**
	 * Child views cached on each row by newView so bindView skips repeated lookups; id mirrors the
	 * row's _id column.
	 */
	public static final class ViewHolder {
		public int id;
		public ImageView tag;
		ImageView callTypeLog;
		TextView tvName;
		TextView tvNumber;
		TextView tvTime;
		RelativeLayout rl;
		TextView organize;
	}

	/**
	 * Per-row data attached to the tag icon and read back by mTagActionListener.
	 */
	public static final class MobileHolder {
		public String name;
		public String number;
		public String jid;
	}

	private final View.OnClickListener mTagActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobileHolder mobileHolder = (MobileHolder) v.getTag();
			// A person with a jid opens the vCard screen; otherwise the contact-item screen opens
			// for result code 29 with the number and, when known, the contact id.
			if (mobileHolder != null) {
				SearchPerson person = EmMainActivity.instance
						.search(mobileHolder.number);
				if (person != null && person.getJid() != null) {
					Intent intent2 = new Intent();
					Bundle bundle2 = new Bundle();
					bundle2.putString("jid", person.getJid());
					bundle2.putString("contextjid", "");
					intent2.putExtras(bundle2);
					intent2.setClass(mContext, EmVCardActivity.class);
					mContext.startActivity(intent2);
					EmMainActivity.instance.overridePendingTransition(
							R.anim.enter, R.anim.exit);
				} else {
					Intent intent = new Intent(mContext,
							EmContactItemActivity.class);
					if(person != null){
						if(person.getContactId()!=null){
							intent.putExtra("contactId",person.getContactId());
						}
					}
					intent.putExtra("number", mobileHolder.number);
					EmMainActivity.instance.startActivityForResult(intent, 29);
					EmMainActivity.instance.overridePendingTransition(
							R.anim.enter, R.anim.exit);
				}
			}
		}

	};

	private void fitScreen(TextView orgnize, TextView name, String orgtext,
			String nameText) {
		if (!isInit) {
			float size = orgnize.getTextSize();
			testPaint.setTextSize(size);
			isInit = true;
		}
		int orgWidth = (int) (testPaint.measureText(orgtext)
				+ orgnize.getPaddingLeft() + orgnize.getPaddingRight() + 10);
		orgnize.getLayoutParams().width = orgWidth;
		int nameWidth = (int) (testPaint.measureText(nameText) + 1);
		if (nameWidth + orgWidth > EmMainActivity.call_log_item_width) {
			name.getLayoutParams().width = EmMainActivity.call_log_item_width - orgWidth;
		} else {
			name.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

}
