/*
 * Binds one chat-session row from a per-session map holding the name, last message, date, unread
 * count, edit-mode selection and chat type. The chattype value picks one of three avatar paths. A
 * person gets a presence-aware vCard avatar and the same badge rules as search rows. A group gets
 * a blocked or normal group picture found through EmMainActivity.mapGroup. A multi-user chat gets
 * the fixed meetings picture. The unread count then chooses the badge background by its number of
 * digits, and the bind time is logged.
 */
package com.pelvevik.mobile.comference.adapter;

import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.widget.EmCheckBox;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class SessionAdapter {

	private static final String TAG = SessionAdapter.class.getSimpleName();
	
	/**
	 * Caches the session row's child views under the keyed tag R.id.tag_first.
	 */
	static class Holder {
		// 定义ITEM里面有哪些控件
		ImageView logindeviceImage;
		ImageView busyandawayImage;
		ImageView smsonlineImage;
		EmImageView session_image;
		TextView sessionname;
		TextView sessioncontent;
		ImageView iv;
		EmCheckBox cb;
		TextView sessionTime;
		TextView msgnum;
		RelativeLayout rlsessionnum;
	}

	static Handler mHandler = new Handler();

	/**
	 * msgnum is always unboxed, and ischoice is unboxed while editing, so the row map must hold
	 * Integer values for those keys.
	 */
	public static View getView(LayoutInflater mInflater, View convertView, final List<HashMap<String, Object>> list,
			final int position, Integer type, ListView lv) {
		// Start time for the consume= log line written just before returning.
		long start = System.currentTimeMillis();
		// A new row is inflated when none is passed, when it has no tag, or when its ITEMTAG type
		// differs from type.
		if (convertView == null
				|| convertView.getTag() == null
				|| ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype != type
						.intValue()) {
			convertView = mInflater.inflate(R.layout.list_session_item, null);
			EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(tag);
			Holder holder = new Holder();
			holder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
			holder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
			holder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);

			holder.session_image = (EmImageView) convertView.findViewById(R.id.sessionImage);
			holder.sessionname = (TextView) convertView.findViewById(R.id.sessionroleText); // 会话名字
			holder.sessioncontent = (TextView) convertView.findViewById(R.id.chatcontent);
			holder.iv = (ImageView) convertView.findViewById(R.id.chatPhotoImage);
			holder.msgnum = (TextView) convertView.findViewById(R.id.sessionnumtext);
			holder.cb = (EmCheckBox) convertView.findViewById(R.id.session_checkbox);
			holder.sessionTime = (TextView) convertView.findViewById(R.id.sessiontime); // 会话时间
			holder.rlsessionnum = (RelativeLayout) convertView.findViewById(R.id.layoutsessionnum);
			convertView.setTag(R.id.tag_first, holder);
		}
		Holder holder = (Holder) convertView.getTag(R.id.tag_first);
		holder.sessionname.setText((String) list.get(position).get("sessionname"));
		String message = (String) list.get(position).get("sessioncontent");

		// The text is converted at size 28.0F. When the converted text contains a GUID, a fixed
		// placeholder is shown instead; a null message clears the field.
		if (message != null) {
			SpannableString spannableString = ChatContentUtil.CommonString2SpannableString(
					28.0F, message);
			if (ChatContentUtil.ContainsGUID(spannableString.toString())) {
				holder.sessioncontent.setText("[图片]");
			} else {
				holder.sessioncontent.setText(spannableString);
			}

		} else if (message == null) {
			holder.sessioncontent.setText("");
		}
		int num = (Integer) list.get(position).get("msgnum");
		if (num != 0) {
			holder.msgnum.setVisibility(View.VISIBLE);
		} else {
			holder.msgnum.setVisibility(View.INVISIBLE);
		}

		// The checkbox appears only while EmMainActivity.isEditing is set. An ischoice of 0 shows
		// the empty box and any other value shows the selected box.
		if (!EmMainActivity.isEditing) {
			holder.cb.setVisibility(View.GONE);
		}
		else {
			holder.cb.setVisibility(View.VISIBLE);
			int isChoice = (Integer) list.get(position).get("ischoice");
			holder.cb.setPosition(position);
			if (isChoice == 0) {
				holder.cb.setImageResource(R.drawable.session_checkbox);
			} else {
				holder.cb.setImageResource(R.drawable.session_checkbox_select);
			}
		}
		holder.sessionTime.setText((String) list.get(position).get("date"));

		// 判断单人 群组 多人会话
		EmMainActivity.RECORDTYPE sessontype = (EmMainActivity.RECORDTYPE) list.get(position).get("chattype");
		if (EmMainActivity.RECORDTYPE.PERSON == sessontype) {
			String jid = (String) list.get(position).get("jid");
			PersonInfo pinfo = EmMainActivity.getPerson(jid);
			// ----------设置人员头像状态和登录设备状态----------
			boolean isOnline = false;
			boolean isBusy = false;
			boolean isAway = false;
			boolean isSmsOnline = false;
			if (pinfo != null) {
				String outprint = pinfo.getLoginDevice();
				// Online starts from the PersonInfo state, where anything but OFFLINE counts as
				// online. A known sessionstateImage drawable then overrides that value. For
				// example, a non-OFFLINE state with R.drawable.offline ends offline, and an
				// unknown drawable keeps the state-based value.
				if (pinfo.getState() == PersonInfo.STATETYPE.OFFLINE) {
					isOnline = false;
				} else {
					isOnline = true;
				}
				Integer typeimage = (Integer) list.get(position).get("sessionstateImage");

				if (typeimage != null) {
					switch (typeimage) {
					case R.drawable.busy:
						isBusy = true;
						isOnline = true;
						break;
					case R.drawable.away:
						isAway = true;
						isOnline = true;
						break;
					case R.drawable.online:
						isOnline = true;
						break;
					case R.drawable.offline:
						isOnline = false;
						break;
					case R.drawable.smsonline:
						isOnline = true;
						isSmsOnline = true;
						break;
					default:
						break;
					}
				}
				VCardView vcardView = new VCardView();
				vcardView.jid = jid;
				// Unlike search rows, the avatar gets the computed online flag rather than a fixed
				// true.
				vcardView.isOnline = isOnline;
				vcardView.headView = holder.session_image;
				ImageUtils.showVCardViewOnline(vcardView);
				// Same badge priority as search rows: sms first, then a login device combined with
				// online. Every path sets all three visibilities.
				if (isSmsOnline) {
					holder.smsonlineImage.setVisibility(View.VISIBLE);
					holder.logindeviceImage.setVisibility(View.INVISIBLE);
					holder.busyandawayImage.setVisibility(View.INVISIBLE);
				} else {
					if (outprint != null) {
						if (isOnline) {
							if ("gloox2008".equals(outprint)) {
								holder.logindeviceImage.setVisibility(View.INVISIBLE);
								holder.smsonlineImage.setVisibility(View.INVISIBLE);
								if (isBusy) {
									holder.busyandawayImage.setVisibility(View.VISIBLE);
									holder.busyandawayImage.setImageResource(R.drawable.ico_busy);

								} else if (isAway) {
									holder.busyandawayImage.setVisibility(View.VISIBLE);
									holder.busyandawayImage.setImageResource(R.drawable.ico_away);
								} else {
									holder.busyandawayImage.setVisibility(View.INVISIBLE);
								}

							} else {
								holder.logindeviceImage.setVisibility(View.VISIBLE);
								holder.busyandawayImage.setVisibility(View.INVISIBLE);
								holder.smsonlineImage.setVisibility(View.INVISIBLE);
							}
						} else {
							holder.logindeviceImage.setVisibility(View.INVISIBLE);
							holder.busyandawayImage.setVisibility(View.INVISIBLE);
							holder.smsonlineImage.setVisibility(View.INVISIBLE);
						}
					} else {
						holder.logindeviceImage.setVisibility(View.INVISIBLE);
						holder.busyandawayImage.setVisibility(View.INVISIBLE);
						holder.smsonlineImage.setVisibility(View.INVISIBLE);
					}
				}

			} else {
				
				ImageUtils.loadBlank(holder.session_image, R.drawable.photo_main);
			}
			if (null != holder.session_image) {
				holder.session_image.setVCardJID(jid, EmImageView.IMGTYPE.SESSION);
				holder.session_image.setScrollListener(lv);
			}

		} else if (EmMainActivity.RECORDTYPE.GROUP == sessontype) {

			// Group rows never show presence badges.
			holder.smsonlineImage.setVisibility(android.view.View.INVISIBLE);
			holder.logindeviceImage.setVisibility(android.view.View.INVISIBLE);
			holder.busyandawayImage.setVisibility(android.view.View.INVISIBLE);

			String groupjid = (String) list.get(position).get("jid");
			// The group key is the jid text before the first @; for example, g1@conf looks up g1,
			// and a jid with no @ is used whole.
			String sdfrom[] = groupjid.split("@"); // 取@之前的内容
			GroupInfo groupinfo = EmMainActivity.mapGroup.get(sdfrom[0]);

			// 群组是否阻止推送状态存放于群组信息中
			if (groupinfo != null) {
				String rcvMsgSet = groupinfo.getRcvMsgSet();
				// 阻止推送 或 接收消息存放于群组信息中
				if (null != rcvMsgSet && !rcvMsgSet.equals("OPT_RECV_AND_SHOW")) {
					holder.session_image.setImageResource(R.drawable.photogroupblock);
				} else {
					holder.session_image.setImageResource(R.drawable.photogroup);
				}
				String groupid = groupinfo.getGroupId();
				holder.session_image.setGroupGid(groupid);
			} else {
				holder.session_image.setImageResource(R.drawable.photogroup);
			}
		} else if (EmMainActivity.RECORDTYPE.MULT == sessontype) {

			String groupjid = (String) list.get(position).get("jid");
			if (null != holder.session_image) {
				holder.session_image.setVCardJID(groupjid, EmImageView.IMGTYPE.MULTICHAT);
				holder.session_image.setScrollListener(lv);
			}
			// Set after the vCard binding, so this fixed picture is what the row shows at return.
			holder.session_image.setImageResource(R.drawable.meetings);
		}
		// The badge is picked by the number of digits in the count. Zero hides it, 1 to 9 uses
		// number1, 10 to 99 uses number2, and 100 or more uses number3 with the text 99+. For
		// example, 42 shows number2 with "42", and a negative count falls into the under-10 case.
		if (num == 0) {
			holder.rlsessionnum.setVisibility(View.INVISIBLE);
		} else if (num < 10) {

			holder.rlsessionnum.setVisibility(View.VISIBLE);
			holder.rlsessionnum.setBackgroundResource(R.drawable.number1);
			holder.msgnum.setText(Integer.toString(num));
		} else if (num < 100) {
			holder.rlsessionnum.setVisibility(View.VISIBLE);
			holder.rlsessionnum.setBackgroundResource(R.drawable.number2);
			holder.msgnum.setText(Integer.toString(num));
		} else {
			holder.rlsessionnum.setVisibility(View.VISIBLE);
			holder.rlsessionnum.setBackgroundResource(R.drawable.number3);
			holder.msgnum.setText("99+");
		}

		// Logs how many milliseconds this bind took.
		long end = System.currentTimeMillis();
		LogTool.out(TAG, "consume=" + (end - start));
		return convertView;
	}

}
