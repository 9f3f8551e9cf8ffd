package com.pelvevik.mobile.adapter;

import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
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
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.widget.EmCheckBox;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class SessionAdapter {
    private static final String TAG = SessionAdapter.class.getSimpleName();
	static Handler mHandler = new Handler();
	
	public static View getView(LayoutInflater mInflater, View convertView, List<HashMap<String, Object>> mList, int position, Integer type, ListView lv) {
	    long start = System.currentTimeMillis();
		if (convertView == null || convertView.getTag() == null
				|| ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue()) {

			convertView = mInflater.inflate(R.layout.list_session_item, null);

			EmContactAdapter.ITEMTAG itag = new EmContactAdapter.ITEMTAG();
			convertView.setTag(itag);

			Holder holder = new Holder();

			holder.logindeviceImage = (ImageView) convertView.findViewById(R.id.logindeviceImage);
			holder.busyandawayImage = (ImageView) convertView.findViewById(R.id.busyandaway);
            holder.smsonlineImage = (ImageView) convertView.findViewById(R.id.smsonline);

			holder.session_image = (EmImageView) convertView.findViewById(R.id.sessionImage);
			holder.sessionname = (TextView) convertView.findViewById(R.id.sessionroleText);
			holder.sessioncontent = (TextView) convertView.findViewById(R.id.chatcontent);
			holder.chatPhotoImage = (ImageView) convertView.findViewById(R.id.chatPhotoImage);
			holder.msgnum = (TextView) convertView.findViewById(R.id.sessionnumtext);
			holder.checkBox = (EmCheckBox) convertView.findViewById(R.id.session_checkbox);
			holder.sessionTime = (TextView) convertView.findViewById(R.id.sessiontime);
			holder.rlsessionnum = (RelativeLayout) convertView.findViewById(R.id.layoutsessionnum);

			holder.session_image.setClickable(true);

			convertView.setTag(R.id.tag_first, holder);
		}

		Holder holder = (Holder) convertView.getTag(R.id.tag_first);
		String sessionname = (String) mList.get(position).get("sessionname");
		holder.sessionname.setText(sessionname);

		String chatcontent = (String) (mList.get(position).get("sessioncontent"));
		if (chatcontent != null) {
            SpannableString spanString = ChatContentUtil.CommonString2SpannableString(28.0F, chatcontent);
            if( ChatContentUtil.ContainsGUID(spanString.toString()) ){
                holder.sessioncontent.setText("[图片]");
            }
            else{
                holder.sessioncontent.setText(spanString);
            }
		} else if (chatcontent == null)
			holder.sessioncontent.setText("");

		Integer noreadcount = (Integer) mList.get(position).get("msgnum");
		if (noreadcount != 0)
			holder.msgnum.setVisibility(View.VISIBLE);
		else
			holder.msgnum.setVisibility(View.INVISIBLE);

		if (EmMainActivity.isEditing == false) {
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);

			Integer ischoice = (Integer) mList.get(position).get("ischoice");
			holder.checkBox.setPosition(position);
			if (ischoice == 0) {
				holder.checkBox.setImageResource(R.drawable.session_checkbox);
			} else {
				holder.checkBox.setImageResource(R.drawable.session_checkbox_select);
			}
		}
		
		
		holder.sessionTime.setText((String) mList.get(position).get("date"));
		
		// 配置session头像 在线状态等
		EmMainActivity.RECORDTYPE sessontype = (EmMainActivity.RECORDTYPE) mList.get(position).get("chattype");
		if (EmMainActivity.RECORDTYPE.PERSON ==  sessontype) {

			boolean isOnline = false;
			boolean isBusy = false;
			boolean isAway = false;
			boolean isSmsOnline = false;

			String sessionjid = (String) mList.get(position).get("jid");

		
			PersonInfo personinfo = EmMainActivity.getPerson(sessionjid);
         	
		    if (personinfo != null) {
				String ldevice = personinfo.getLoginDevice();
				

				PersonInfo.STATETYPE statetype = personinfo.getState();
				if (statetype == PersonInfo.STATETYPE.OFFLINE) {
					isOnline = false;
				} else {
					isOnline = true;
				}
				

				Integer Imagetype = (Integer) mList.get(position).get("sessionstateImage");
				if (Imagetype != null) {					
                    switch(Imagetype){
                    case R.drawable.online:
                    	isOnline = true;
                    	break;
                    	
                    case R.drawable.busy:
                    	isBusy = true;
                    	isOnline = true;
                    	break;
                    	
                    case R.drawable.away:
                    	isAway=true;
                    	isOnline = true;
                    	break;
                    	
                    case R.drawable.smsonline:
                    	isSmsOnline = true;
                    	isOnline = true;
                    	break;
                    	
                    case R.drawable.offline:
                    	isOnline=false;
                    	break;
                    	
                    default:
                    	break;
                    }
				}
                    
                VCardView vcardView = new VCardView();
                vcardView.jid = sessionjid;
                vcardView.isOnline = isOnline;
                vcardView.headView = holder.session_image;
                ImageUtils.showVCardViewOnline(vcardView);
                
				if(isSmsOnline){
					holder.smsonlineImage.setVisibility(View.VISIBLE);
                    holder.logindeviceImage.setVisibility(View.INVISIBLE);
                    holder.busyandawayImage.setVisibility(View.INVISIBLE);
				} else if (ldevice != null && isOnline) {
					if ("gloox2008".equals(ldevice)) {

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

			} else if (!TextUtils.isEmpty(sessionname) && (sessionname.equals("我信团队") || sessionname.equals("二六三云通信团队") )) {
			    ImageUtils.loadBlank(holder.session_image, R.drawable.installicon);
			} else if (NumberUtils.isMobileNO(sessionname)) {
			    ImageUtils.loadBlank(holder.session_image, R.drawable.phone_contact_noknown);
			} else {
			    ImageUtils.loadBlank(holder.session_image, R.drawable.phone_contact);
			}

			if (holder.session_image != null) {
				holder.session_image.setIvDark((ImageView) convertView.findViewById(R.id.iv_photo_dark));
				holder.session_image.setVCardJID(sessionjid, EmImageView.IMGTYPE.SESSION);
				holder.session_image.setScrollListener(lv);
			}

		} else if (EmMainActivity.RECORDTYPE.GROUP == sessontype) {
			holder.smsonlineImage.setVisibility(View.INVISIBLE);
			holder.logindeviceImage.setVisibility(View.INVISIBLE);
			holder.busyandawayImage.setVisibility(View.INVISIBLE);

			String sessionjid = (String) mList.get(position).get("jid");
			GroupInfo groupinfo = EmMainActivity.getGroup(sessionjid.split("@")[0]);

			if (groupinfo != null) {
				String rcvMsgSet = groupinfo.getRcvMsgSet();
				if (rcvMsgSet != null && !rcvMsgSet.equals("OPT_RECV_AND_SHOW"))
					holder.session_image.setImageResource(R.drawable.photogroupblock);
				else
					holder.session_image.setImageResource(R.drawable.photogroup);
				holder.session_image.setGroupGid(groupinfo.getGroupId());
			} else {
				holder.session_image.setImageResource(R.drawable.photogroup);
			}
			
			
		}else if(EmMainActivity.RECORDTYPE.MULT ==  sessontype){
			final String sessionjid = (String) mList.get(position).get("jid");
			
			if (holder.session_image != null) {
				holder.session_image.setVCardJID(sessionjid, EmImageView.IMGTYPE.MULTICHAT);
				holder.session_image.setScrollListener(lv);
			}
			
			holder.session_image.setImageResource(R.drawable.meetings);
		}

		if (noreadcount == 0) {
			holder.rlsessionnum.setVisibility(View.INVISIBLE);
		} else {
			if (noreadcount < 10) {
				holder.msgnum.setText(Integer.toString(noreadcount));
			} else if (noreadcount < 100) {
				holder.msgnum.setText(Integer.toString(noreadcount));
			} else {
				holder.msgnum.setText("99+");
			}
		}
		
		LogTool.out(TAG, "consume="+(System.currentTimeMillis()-start));
		return convertView;

	}

	static class Holder {
		ImageView logindeviceImage;
		ImageView smsonlineImage;
		ImageView busyandawayImage;
		EmImageView session_image;
		TextView sessionname;
		TextView sessioncontent;
		ImageView chatPhotoImage;
		TextView msgnum;
		EmCheckBox checkBox;
		TextView sessionTime;
		RelativeLayout rlsessionnum;
	}

}
