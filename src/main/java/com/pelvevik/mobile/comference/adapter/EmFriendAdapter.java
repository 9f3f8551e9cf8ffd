/*
 * Backs a friend list in the conference picker with one optional header row and friend rows built
 * from maps in `list`. For each friend row, getView looks up a PersonInfo by jid and shows name,
 * presence icons, avatar and signature, plus a first-letter divider. It also attaches a
 * ConferencePerson to the row's checkbox. The shared static listener reads that person back when
 * the box is toggled. It adds or removes the person in the conference member map, keyed by phone
 * number, and then refreshes the conference count.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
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
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.ConferenceTest;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NumberUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * @desc 功能描述：好友列表
 */
public class EmFriendAdapter extends BaseAdapter implements SectionIndexer {

	private static String TAG = EmFriendAdapter.class.getSimpleName();
	/**
	 * Each row is a map; the keys read here are "group" (header text flag, row 0 only),
	 * "friendJid", "friendStateImage" and "py" (pinyin used for dividers and section lookup).
	 */
	private List<HashMap<String, Object>> list;
	/**
	 * View type ids must stay within 0..getViewTypeCount()-1, so these two values must remain 0
	 * and 1.
	 */
	private static final int GROUP_TYPE = 0;
	private static final int ITEM_TYPE = 1;
	private Context context;
	private LayoutInflater mInflater;

	public EmFriendAdapter(Context context,List<HashMap<String, Object>> list){
		this.list=list;
		this.context=context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/* ------------------------------- 实现接口方法 ----------------------------- */
	@Override
	public Object getItem(int position) {
		// Row data is not exposed through getItem; it always returns null, so row contents are
		// read from `list` directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type decides which holder class the recycled view's tag is cast to, so a view is
		// only ever reused for the same type.
		int type = getItemViewType(position);
		// These flags start false on every call and are set only from the resolved state icon
		// further down.
		boolean isOnline=false;
		boolean isBusy=false;
		boolean isAway=false;
		boolean isSmsOnline=false;
		switch (type) {
		case GROUP_TYPE:
			// A recycled view without a tag is treated as unusable and a fresh header is inflated
			// instead.
			if (convertView != null && convertView.getTag() != null) {
				GroupViewHolder headerViewHolder = (GroupViewHolder) convertView.getTag();
				// Both header texts are filled with the same string resource, and only on the
				// reuse branch; a freshly inflated header keeps its layout text.
				String group=context.getString(R.string.group);
				headerViewHolder.tvGroupName.setText(group);
				headerViewHolder.tvGroupSplit.setText(group);
			} else {
				convertView = mInflater.inflate(R.layout.list_group, null);
				GroupViewHolder headerViewHolder = new GroupViewHolder();
				headerViewHolder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
				headerViewHolder.tvGroupSplit = (TextView) convertView.findViewById(R.id.groupSplit);
				convertView.setTag(headerViewHolder);
			}
			break;

		case ITEM_TYPE:
			ViewHolder viewHolder = null;
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_friend_item_conference, null);
				viewHolder = new ViewHolder();
				viewHolder.ivFriendPhoto = (ImageView) convertView
						.findViewById(R.id.friendPhotoImage);
				viewHolder.tvFriendName = (TextView) convertView
						.findViewById(R.id.friendNameText);
				viewHolder.tvSign = (TextView) convertView
						.findViewById(R.id.friendSignText);
				viewHolder.tvFriendSplit = (TextView) convertView
						.findViewById(R.id.friendSplit);
				viewHolder.logindeviceImage = (ImageView) convertView
						.findViewById(R.id.logindeviceImage);
				viewHolder.busyandawayImage = (ImageView) convertView
						.findViewById(R.id.busyandaway);
				viewHolder.smsonlineImage =(ImageView) convertView.findViewById(R.id.smsonline);
				viewHolder.attend =(CheckBox) convertView.findViewById(R.id.attend);
				convertView.setTag(viewHolder);

			}
			ConferenceTest.testMap(list.get(position));
			
			String jid=(String) list.get(position).get("friendJid");
			//设置名字
			PersonInfo personInfo=EmMainActivity.getPerson(jid);
			viewHolder.tvFriendName.setText(personInfo.getName());
			///////////////////////////////会议控件/////////////////////////////////////////////////////////////////////////////////////////////
			ConferencePerson cp = new ConferencePerson();
			String number = null;
			cp.setJid(jid);
			cp.setName(personInfo.getName());// 设置名字
			// Mobile is preferred over telephone; when both are null, number stays null and the
			// checkbox is hidden below.
			if (personInfo.getMobile() != null) {// 尝试获得手机号码
				number = personInfo.getMobile();
			} else if (personInfo.getTelephone() != null) {// 尝试获得固定电话
				number = personInfo.getTelephone();
			}
			// Type 0 marks an XMPP friend, as opposed to type 1 set by the phone-contact adapter.
			cp.setType(0);// 标记类型XMPP
			cp.setPhoneNumber(number);
			viewHolder.attend.setTag(cp);
			// Only numbers NumberUtils accepts as mobile can be picked. The checked state is
			// restored from the shared member map because a recycled checkbox keeps its previous
			// row's state.
			if (number != null && NumberUtils.isMobileNO(number)) {
				viewHolder.attend.setVisibility(View.VISIBLE);
				if (EmConferenceChooseUI.conferencePersonMember.get(number) != null) {// 重新加载时判断是否曾点击添加
					viewHolder.attend.setChecked(true);
				} else {
					viewHolder.attend.setChecked(false);
				}
				viewHolder.attend.setOnCheckedChangeListener(mOnCheckedChangeListener);
			} else {
				viewHolder.attend.setVisibility(View.INVISIBLE);
			}
			//会议添加结束
			String loginDevice=personInfo.getLoginDevice();
			//设置状态图标
			Integer typeimage=(Integer) list.get(position).get("friendStateImage");
			if (personInfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
				typeimage=R.drawable.offline;
			} else if (personInfo.getState() == PersonInfo.STATETYPE.ONLINE) {
				typeimage=R.drawable.online;
			} else if (personInfo.getState() == PersonInfo.STATETYPE.AWAY) {
				typeimage=R.drawable.away;
			} else if (personInfo.getState() == PersonInfo.STATETYPE.BUSY) {
				typeimage=R.drawable.busy;
			} else if (personInfo.getState() == PersonInfo.STATETYPE.SMSONLINE) {
				typeimage=R.drawable.smsonline;
			}
			// A null or unrecognised icon id leaves all four flags false, which hides every status
			// icon below. For example, BUSY resolves to R.drawable.busy and sets both isOnline and
			// isBusy.
			if(typeimage!=null){
				switch (typeimage) {
				case R.drawable.offline:
					isOnline=false;
					break;
				case R.drawable.online:
					isOnline=true;
					break;
				case R.drawable.busy:
					isOnline=true;
					isBusy=true;
					break;
				case R.drawable.away:
					isOnline=true;
					isAway=true;
					break;
				case R.drawable.smsonline:
					isOnline=true;
					isSmsOnline=true;
					break;
				}
			}
			// SMS-online takes priority over login device and busy/away, showing only the SMS
			// icon.
			if(isSmsOnline){
				viewHolder.smsonlineImage.setVisibility(View.VISIBLE);
				viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
				viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
			}else{
				if(loginDevice!=null&&isOnline){
					// One specific login-device string gets the busy/away icon instead of the
					// device icon; any other non-null device shows the device icon.
					if("gloox2008".equals(loginDevice)){
						viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
						viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
						if(isBusy){
							viewHolder.busyandawayImage.setVisibility(View.VISIBLE);
							viewHolder.busyandawayImage.setImageResource(R.drawable.ico_busy);
						}else{
							if(isAway){
								viewHolder.busyandawayImage.setVisibility(View.VISIBLE);
								viewHolder.busyandawayImage.setImageResource(R.drawable.ico_away);
							}else{
								viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
							}
						}
					}else{
						viewHolder.logindeviceImage.setVisibility(View.VISIBLE);
						viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
						viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
					}
				}else{
					// Offline rows or rows with no login device hide all three icons. Every branch
					// sets all three visibilities so recycled rows never keep stale icons.
					viewHolder.logindeviceImage.setVisibility(View.INVISIBLE);
					viewHolder.busyandawayImage.setVisibility(View.INVISIBLE);
					viewHolder.smsonlineImage.setVisibility(View.INVISIBLE);
				}
			}
			// isOnline is always true here; ImageUtils fills the avatar and signature views for
			// this jid.
			VCardView vcardView=new VCardView();
			vcardView.jid=jid;
			vcardView.isOnline=true;
			vcardView.headView=viewHolder.ivFriendPhoto;
			vcardView.signView=viewHolder.tvSign;
			ImageUtils.showVCardViewOnline(vcardView);
			
			// The letter stays "" when the pinyin is null or empty, because the exception is
			// swallowed.
			String tempFriendSplit="";
			try {
				tempFriendSplit=personInfo.getPinYin().toUpperCase().substring(0, 1);
			} catch (Exception e) {

			}
			//第一个好友项总是显示首字母分割线
			if(position==1){
				// Position 1 always shows its letter, since row 0 is expected to be the header.
				viewHolder.tvFriendSplit.setText(tempFriendSplit);
				viewHolder.tvFriendSplit.setVisibility(View.VISIBLE);
			}else{
				String friendSplit="";
				try {
					// The current letter comes from PersonInfo pinyin, but the previous one comes
					// from the row map's "py". For example, "li" then "Liu" both give "L", so the
					// divider is hidden. At position 0, list.get(-1) throws and is caught, leaving
					// "" so a non-empty letter is shown.
					friendSplit=((String) list.get(position-1).get("py")).toUpperCase().substring(0, 1);
				} catch (Exception e) {

				}
				if(tempFriendSplit.equals(friendSplit)){
					viewHolder.tvFriendSplit.setVisibility(View.GONE);
				}else{
					viewHolder.tvFriendSplit.setVisibility(View.VISIBLE);
					viewHolder.tvFriendSplit.setText(tempFriendSplit);
				}
			}
			break;
		}
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// '!' maps to the top row and '*' to the first friend. Any other letter maps to the first
		// row whose "py" starts with it. For example, if row 3 is the first 'B', the result is 3.
		// An unmatched letter returns -1.
		switch(section){	
		case '!':
			return 0;
		case '*':
			return 1;
		default:
			// The first char is upper-cased before comparing with the section int, so only
			// upper-case codes can match, and every scanned row needs a non-empty "py" or this
			// throws.
			for (int i = 1; i < this.getCount(); i++) {
				String sortStr = (String) list.get(i).get("py");
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;//相应group首字母索引的第一个子item的位置
				}
			}
			return -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Always 0; sections are not tracked per position.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Only row 0 can be a header, and only when its "group" value is non-empty; every other
		// row is a friend.
		String groupName=(String) list.get(position).get("group");
		if (position == 0&&groupName!=null&&groupName.length()>0) {
			return GROUP_TYPE;
		} else {
			return ITEM_TYPE;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * 部门列表显示部门名称的组
	 */
	static final class GroupViewHolder {
		/**
		 * 部门名称
		 */
		TextView tvGroupName;
		/**
		 * 部门名称首字母分割线
		 */
		TextView tvGroupSplit;
	}

	/**
	 * 列表Item
	 */
	static final class ViewHolder {
		/**
		 * 好友头像(小)
		 */
		ImageView ivFriendPhoto;
		/**
		 * 好友昵称
		 */
		TextView tvFriendName;
		/**
		 * 好友签名
		 */
		TextView tvSign;
		/**
		 * 好友名称首字母分割线
		 */
		TextView tvFriendSplit;
		/**
		 * 登录设备图标
		 */
		ImageView logindeviceImage;
		/**
		 * 离开和忙碌图标
		 */
		ImageView busyandawayImage;
		/**
		 * 手机在线图标
		 */
		ImageView smsonlineImage;
		/**
		 * 参会勾选框
		 */
		CheckBox attend;
	}
	
	/**
	 * Shared by all rows, so the person comes only from the checkbox tag, and a null tag is
	 * ignored. The number is re-validated before the member map is changed, with removal keyed by
	 * phone number. The conference count is refreshed after every toggle.
	 */
	private static CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			ConferencePerson conferencePerson = (ConferencePerson) buttonView.getTag();
			if (conferencePerson != null) {
				if (isChecked) {
					LogTool.out(TAG, "put");
					if(conferencePerson.getPhoneNumber() != null && !conferencePerson.getPhoneNumber().equals("") && NumberUtils.isMobileNO(conferencePerson.getPhoneNumber()))
					{
						ConferenceUtils.addPerson2Map(conferencePerson);
					}
				} else {
					LogTool.out(TAG, "remove");
					if(conferencePerson.getPhoneNumber() != null && !conferencePerson.getPhoneNumber().equals("") && NumberUtils.isMobileNO(conferencePerson.getPhoneNumber()))
					{
						ConferenceUtils.removePerson2Map(conferencePerson.getPhoneNumber());
					}
				}
				// 记得加载一次会议数目
                EmConferenceChooseUI.loadConferenceSize();
			}
		}
	};
}
