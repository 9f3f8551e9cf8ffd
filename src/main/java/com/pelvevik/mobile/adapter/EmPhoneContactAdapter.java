/*
 * Backs a contacts list with letter headers and an index bar. getView shows the letter header only
 * where the letter changes from the row above, so the list must be sorted by letter for each
 * letter to get one header. The SectionIndexer methods map a letter's char code to its first row
 * and back.
 */
package com.pelvevik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.MobileContacts;

import java.util.List;

/**
 * Phone-book contacts list of the main screen (lv_mobile) and of EmContactActivity: the name, with
 * a letter header above the first contact of each letter. The letter index bar finds rows through
 * getPositionForSection. The conference picker has its own adapter of the same name, with a
 * check box per row.
 */
public class EmPhoneContactAdapter extends BaseAdapter implements SectionIndexer {

	private List<MobileContacts> list = null;
	private Context mContext;

	public EmPhoneContactAdapter(Context mContext, List<MobileContacts> list) {
		this.mContext = mContext;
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			// The holder is kept in the view's tag so that recycled rows skip the findViewById
			// calls.
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.screen_item_phone_contact, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.scr_contact_letter);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.scr_contact_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		MobileContacts mContent = list.get(position);
		String letter = mContent.getLetter();
		// The header shows only above the first contact of a letter.
		if (position == 0 || letter == null || !letter.equals(list.get(position - 1).getLetter())) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(letter);
		} else {
			// Set to GONE on every pass, because a recycled view may still show a header from an
			// earlier row.
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(mContent.getName());
		return view;
	}

	static final class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; the index bar works only through the two mapping
		// methods.
		return null;
	}

	@Override
	public int getSectionForPosition(int position) {
		String letter = list.get(position).getLetter();
		// Returns the upper-case first char as an int; for example "b" gives 'B' (66), and a null
		// or empty letter gives '#'.
		return (letter == null || letter.length() == 0) ? '#' : letter.toUpperCase().charAt(0);
	}

	/**
	 * section is a letter ('A'-'Z' or '#'); returns the first row with that letter, or -1.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan that returns the first row whose letter's upper-cased first char equals
		// section; -1 if no row has it.
		for (int i = 0; i < getCount(); i++) {
			String letter = list.get(i).getLetter();
			if (letter != null && letter.length() > 0 && letter.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
