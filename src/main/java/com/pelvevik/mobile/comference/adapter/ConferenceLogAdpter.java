/*
 * Cursor adapter for conference call history rows. newView inflates the row, builds a ViewHolder
 * and attaches two click listeners once. bindView reads the conference_memeber_describe,
 * conference_size and time columns and fills the texts. It also stores the row's time and size in
 * a Tag on the tag image. Clicking that image opens ConferenceRemeberLog, and clicking the rest of
 * the row opens EmConferenceMainUI. Both pass time and size as string extras and start the
 * activity through EmMainActivity.instance.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.comference.ConferenceRemeberLog;
import com.pelvevik.mobile.comference.EmConferenceMainUI;
import com.pelvevik.mobile.util.DateUtils;
import com.pelvevik.mobile.util.LogTool;

import java.text.ParseException;
import java.util.Date;

public class ConferenceLogAdpter extends CursorAdapter{
	private final static String TAG = ConferenceLogAdpter.class
			.getSimpleName();
	private LayoutInflater mInflater;
	private Context mContext;

	public ConferenceLogAdpter(Context context, Cursor c) {
		// The flag registers a content observer on the cursor, so changes to the underlying data
		// reach the adapter.
		super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public void bindView(View arg0, Context arg1, Cursor arg2) {
		LogTool.out(TAG, "bindView()");
		Cursor cur = arg2;

		String name;
	    name = cur.getString(cur.getColumnIndex("conference_memeber_describe"));
	    int size = cur.getInt(cur.getColumnIndex("conference_size"));
	    long conferenceTime = cur.getLong(cur.getColumnIndex("time"));
	    
		// Only views built by newView carry a ViewHolder; any other view is left untouched.
		ViewHolder viewHolder = (ViewHolder) arg0.getTag();
		if (viewHolder != null) {
			// Shows "phone conference, N people in total"; a size of 3 gives "电话会议,共3人".
			viewHolder.tvNumber.setText("电话会议,共"+size+"人");
			viewHolder.tvName.setText(name);
			
			// Stays -1 if parsing throws, so the row then falls into the time-only branch below.
			int result = -1;
			try {
				result = DateUtils.isYeaterday(DateUtils.getMorning(new Date(conferenceTime)), 
						DateUtils.getMorning());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A result of -1 shows only formatDateTimeOnlyMS, 0 prefixes "昨天 " (yesterday) to it,
			// and any other value shows formatDate instead.
			if (result == -1) {
				viewHolder.tvTime.setText(DateUtils.formatDateTimeOnlyMS(new Date(conferenceTime)));
			} else if (result == 0){
				viewHolder.tvTime.setText("昨天 "+DateUtils.formatDateTimeOnlyMS(new Date(conferenceTime)));
			}  else {
				viewHolder.tvTime.setText(DateUtils.formatDate(new Date(conferenceTime)));
			}
			
			// A new Tag is built on every bind, so a recycled row's image always holds the time
			// and size of the record it now shows.
			Tag tag = new Tag();
			tag.time = conferenceTime;
			tag.size = size;
			viewHolder.tag.setTag(tag);
			
		}

	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		LogTool.out(TAG, "newView()");
		ViewGroup mViewGroup =(ViewGroup) mInflater
				.inflate(R.layout.conference_call_history_item, null);
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvName = (TextView) mViewGroup.findViewById(R.id.name);
		// The black name color is set once at creation; bindView never changes it.
		viewHolder.tvName.setTextColor(Color.BLACK);
		
		viewHolder.tvNumber = (TextView) mViewGroup.findViewById(R.id.size);
		viewHolder.tvTime = (TextView) mViewGroup.findViewById(R.id.time);
		
		viewHolder.tag = (ImageView) mViewGroup.findViewById(R.id.tag);
		// Both listeners are attached only here and find their data through tags, so they stay
		// correct when bindView reuses the view for another record.
		viewHolder.tag.setOnClickListener(mTagActionListener );
		mViewGroup.setOnClickListener(itemOnClickListener );
		
		mViewGroup.setTag( viewHolder);
		return mViewGroup;
	}
	private final View.OnClickListener mTagActionListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Tag tag = (Tag)v.getTag();
			if (tag != null) {
				Intent intent = new Intent(mContext, ConferenceRemeberLog.class);
				// Values are sent as strings through concatenation, e.g. size 3 becomes "3", so
				// the receiving activity must parse them back.
				intent.putExtra("time", tag.time + "");
				intent.putExtra("size", tag.size + "");
				// The activity is started from EmMainActivity.instance rather than mContext, so
				// that instance must be set when the icon is clicked.
				EmMainActivity.instance.startActivity(intent);
			}
		}
	};
	private final View.OnClickListener itemOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// v is the row, whose tag is the ViewHolder set in newView; the record's data sits on
			// the holder's image, and nothing happens before bindView has stored a Tag.
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			Tag tag = (Tag)viewHolder.tag.getTag();
			if (tag != null) {
				Intent intent = new Intent(mContext, EmConferenceMainUI.class);
				intent.putExtra("time", tag.time + "");
				intent.putExtra("size", tag.size + "");
				EmMainActivity.instance.startActivity(intent);
			}
		}
	};
	
	public static final class ViewHolder {
		TextView tvName;
		TextView tvNumber;
		TextView tvTime;
		
		ImageView tag;
		
	}
	/**
	 * Per-row data that both click listeners read: the conference time in milliseconds and the
	 * member count.
	 */
	public static final class Tag{
		long time;
		int size;
	}
}
