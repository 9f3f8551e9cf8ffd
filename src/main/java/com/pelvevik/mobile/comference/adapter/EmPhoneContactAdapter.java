/*
 * Backs the phone-contact list in the conference picker, showing each MobileContacts row with a
 * letter divider, photo, name and an attend checkbox. getView re-reads the contact by id to pick a
 * dialable number through getNumber, which prefers mobile, then work, then home. Rows with a
 * mobile-valid number get a ConferencePerson of type 1 as the checkbox tag. The listener uses that
 * tag to add or remove the person in the shared member map and then refreshes the conference
 * count.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.util.NumberUtils;

import java.util.List;

public class EmPhoneContactAdapter extends BaseAdapter implements SectionIndexer {

	private static final String TAG = EmPhoneContactAdapter.class.getSimpleName();
	/**
	 * Every row's getLetter must be non-null, since both divider logic and section lookup call
	 * methods on it.
	 */
	private List<MobileContacts> list = null;
	private Context mContext;
	private SectionIndexer mIndexer;

	public EmPhoneContactAdapter(Context mContext, List<MobileContacts> list) {
		this.mContext = mContext;
		this.list =list;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		// Any non-null recycled view is assumed to carry a ViewHolder tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_conference, null);
			viewHolder.ivContactPhoto = (ImageView) view.findViewById(R.id.img);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.attend = (CheckBox) view.findViewById(R.id.attend);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		MobileContacts mContent = list.get(position);
		//如果是拼音相同的联系人显示首拼，否则不显示
		if (position == 0) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getLetter());
		} else {
			// A divider shows at the start of each run of equal letters. For example, letters A,
			// A, B show dividers on rows 0 and 2 only.
			String lastCatalog = list.get(position - 1).getLetter();
			if (mContent.getLetter().equals(lastCatalog)) {
				viewHolder.tvLetter.setVisibility(View.GONE);
			} else {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(mContent.getLetter());
			}
		}
		viewHolder.tvTitle.setText(this.list.get(position).getName());
		// The photo stays null if the lookup throws, and setImageBitmap(null) then clears any
		// image left by a recycled row.
		Bitmap contactPhoto = null;
		try {
			 // A non-numeric id throws here and is caught. If either call throws, mContent remains
			 // the list row, so getNumber reads the numbers it already holds.
			 contactPhoto = MobileContactUtil.getContactPhoto(mContext, Integer.valueOf(mContent.getId()),R.drawable.photo_main);
			 mContent = MobileContactUtil.getPhoneContact(mContext, mContent.getId());
		}catch(Exception e){
			LogTool.out("getContactPhoto", e.toString());
		}
		viewHolder.ivContactPhoto.setImageBitmap(contactPhoto);
		String number=getNumber(mContent);
		if(number!=null&&NumberUtils.isMobileNO(number)){
				LogTool.out(TAG, "有号码");
				viewHolder.attend.setVisibility(View.VISIBLE);
				// Checked state is restored from the shared member map keyed by number, because
				// views are recycled; the recycled row's listener (and person) must not hear it.
				viewHolder.attend.setOnCheckedChangeListener(null);
				if(EmConferenceChooseUI.conferencePersonMember.get(number)!=null){//重新加载时判断是否曾点击添加
					viewHolder.attend.setChecked(true);
				}else{
					viewHolder.attend.setChecked(false);
				}
				ConferencePerson cp = new ConferencePerson();
				// The jid is the number plus a fixed SMS domain, and type 1 marks an SMS
				// participant.
				cp.setJid(number+"@sms.chatserver.example");
				cp.setName(mContent.getName());
				cp.setPhoneNumber(number);
				cp.setBitmap(mContent.getBitmap());
				cp.setType(1);//标记类型短信
				viewHolder.attend.setTag(cp);
				viewHolder.attend.setOnCheckedChangeListener(mOnCheckedChangeListener);
		}else{
			LogTool.out(TAG, "无号码");
			viewHolder.attend.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	static final class ViewHolder {
		TextView tvLetter;
		ImageView ivContactPhoto;
		TextView tvTitle;
		CheckBox attend;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * '!' maps to 0; any other code maps to the index of the first row whose upper-cased letter
	 * matches, plus one. For example, first 'B' at index 2 returns 3. An unmatched code returns
	 * -1.
	 */
	@Override
	public int getPositionForSection(int section) {
		switch (section) {
		case '!':
			return 0;
		default:
			for (int i = 0; i < getCount(); i++) {
				MobileContacts mContent = list.get(i);
				String sortStr = mContent.getLetter();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i + 1;
				}
			}
			return -1;
		}
	}
	
	/**
	 * The tag is not null-checked; getView always sets it before attaching this listener.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			ConferencePerson conferencePerson = (ConferencePerson) buttonView.getTag();
				if (isChecked) {
					if(conferencePerson.getPhoneNumber() != null && !conferencePerson.getPhoneNumber().equals("") && NumberUtils.isMobileNO(conferencePerson.getPhoneNumber()))
					{
						ConferenceUtils.addPerson2Map(conferencePerson);
					}
				} else {
					if(conferencePerson.getPhoneNumber() != null && !conferencePerson.getPhoneNumber().equals("") && NumberUtils.isMobileNO(conferencePerson.getPhoneNumber()))
					{
						ConferenceUtils.removePerson2Map(conferencePerson.getPhoneNumber());
					}
				}
				// 记得加载一次会议数目
                EmConferenceChooseUI.loadConferenceSize();
		}
	};
	
	
	/**
	 * Returns the first non-null mobile immediately, otherwise the last work number, otherwise the
	 * last home number, and null if there are none. For example, [home "1", work "2"] returns "2".
	 */
	private String getNumber(MobileContacts mContent) {
		//取出电话号码-start
		List<MobileContacts.EmNumber> list = mContent.getNumbers();
		if(list==null||list.size()==0){//如果这个联系人无号码
			LogTool.out(TAG, "list.size()==0");
			return null;
		}
		//优先返回手机号码，其次单位电话，最后家庭电话
		String homePhone=null;
		String workPhone=null;
		String mobile=null;
		// Later home or work entries overwrite earlier ones, so the last of each label wins.
		for (MobileContacts.EmNumber num : list) {
			LogTool.out(TAG, "type="+num.getType()+",number="+num.getNumber());
			if(num.getType().equals("家庭")){
				homePhone=num.getNumber();
				LogTool.out(TAG, "homePhone="+homePhone);
			}
			if(num.getType().equals("手机")){
				mobile= num.getNumber();
				if (mobile != null) {
					LogTool.out(TAG, "mobile="+mobile);
					//不管后面有啥.返回手机号码
					return mobile;
				}
			} 
			if(num.getType().equals("单位")){
				workPhone=num.getNumber();
				LogTool.out(TAG, "workPhone="+workPhone);
			}
		}
		if(workPhone!=null){
			mobile=workPhone;
			return mobile;
		}else{
			mobile=homePhone;
			return mobile;
		}
	}
}
