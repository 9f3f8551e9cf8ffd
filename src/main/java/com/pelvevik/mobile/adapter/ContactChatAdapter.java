/*
 * Turns a list of row maps into chat-list rows: text bubbles, SMS text, prompt lines, received and
 * sent picture messages, and two summary rows numbered 11 and 12. getView reads the map's "type",
 * "contentType", "roletype" and "last" keys to choose a layout, and only text rows from other
 * people reuse convertView. The adapter is also the click, long-click and touch listener for the
 * views it builds. Each view carries a jid under tag_first and, in its default tag, either the
 * dark overlay view or the picture guid, which the three handlers read to open the contact card,
 * the picture viewer or the copy screen.
 */
package com.pelvevik.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmCopyActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmShowPicActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.ImageUtils;

import java.util.HashMap;
import java.util.List;

public class ContactChatAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
	/**
	 * Row maps shown by this adapter; when null, getCount is 0 and getView hands back convertView
	 * unchanged.
	 */
	private List<HashMap<String, Object>> mList = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Also used in onClick to start screens, where it is cast to Activity, so a non-null context
	 * must be an Activity.
	 */
	private Context mContext = null;

	/**
	 * Values of a row's "type" key; types 11 and 12 are handled as plain literals in getView.
	 */
	public static final int CHAT_TYPE_CONTENT = 6;
	public static final int CHAT_TYPE_HEAD = 7;
	public static final int CHAT_TYPE_PIC_MESSAGE_RECEIVED = 8;
	public static final int CHAT_TYPE_PICTRUE_SENT = 9;

	public ContactChatAdapter(Context pContext, List<HashMap<String, Object>> pList) {
		super();
		mContext = pContext;
		if (mContext != null) {
			// With a null context no inflater is made, and getView then returns convertView as it
			// was passed in.
			mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		this.mList = pList;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// A single view type lets the ListView pass any earlier row back as convertView, so the
		// reuse check in the text branch first confirms the holder has both an avatar and a
		// content view.
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (mList != null) {
			// Every row must have "type"; comparing a null Integer with an int constant throws
			// NullPointerException.
			final Integer type = (Integer) mList.get(position).get("type");
			Boolean last = (Boolean) mList.get(position).get("last");
			String chatcontent = (String) mList.get(position).get("content");
			int roletype = 0;
			// roletype defaults to 0; only 1 or 2 selects the layout with another person's avatar,
			// and any other value uses the local layout.
			if (mList.get(position).get("roletype") != null) {
				roletype = (Integer) mList.get(position).get("roletype");
			}
			int contentType = 0;
			// contentType defaults to 0 for plain text and 1 selects the SMS layout; any other
			// value leaves convertView as it was passed in.
			if (mList.get(position).containsKey("contentType")) {
				contentType = (Integer) mList.get(position).get("contentType");
			}

			String userJid = EmNetManager.getInstance().getUserJidWithoutDomain();
			// Per-user folder that the sent-picture branch reads image files from.
			String picSavePath = "/mnt/sdcard/.263EM/" + userJid + "/images/";

			// A missing "last" counts as false; when true, the "_last" variant of the text or
			// prompt layout is inflated.
			if (last == null) {
				last = false;
			}
			if (mLayoutInflater != null) {
				if (type == CHAT_TYPE_CONTENT) {
					if (contentType == 0) {
						if (roletype == 1 || roletype == 2) {
							String chatjid = (String) mList.get(position).get("jid");
							// Only a view whose holder has both an avatar and a content view is
							// reused; anything else is inflated again and given a new holder tag.
							if (convertView == null || convertView.getTag() == null || ((ViewHolder) convertView.getTag()).ivVCardPhoto == null
									|| ((ViewHolder) convertView.getTag()).tvContent == null) {
								holder = new ViewHolder();
								if (last == true) {
									convertView = mLayoutInflater.inflate(R.layout.list_chat_content_last, null);
								} else {
									convertView = mLayoutInflater.inflate(R.layout.list_chat_content, null);
								}
								holder.ivVCardPhoto = (ImageView) convertView.findViewById(R.id.chatPhotoImage);
								holder.tvContent = (TextView) convertView.findViewById(R.id.chatcontent);
								convertView.setTag(holder);
							} else {
								holder = (ViewHolder) convertView.getTag();
							}
							// Listeners and tags are set again on every call, because a reused
							// view may still carry another position's jid.
							holder.ivVCardPhoto.setOnClickListener(this);
							holder.ivVCardPhoto.setOnTouchListener(this);
							// The default tag holds the overlay view that onTouch toggles, and
							// tag_first holds the jid that onClick reads; the keyed tag does not
							// replace the default one.
							holder.ivVCardPhoto.setTag(convertView.findViewById(R.id.iv_photo_dark));
							holder.ivVCardPhoto.setTag(R.id.tag_first, chatjid);

							VCardView vcardView = new VCardView();
							vcardView.jid = chatjid;
							vcardView.isOnline = true;
							vcardView.headView = holder.ivVCardPhoto;
							// The avatar is filled by ImageUtils from the jid, always with
							// isOnline set to true.
							ImageUtils.showVCardViewOnline(vcardView);
						} else {
							// Local rows are always inflated fresh and never tagged, so they are
							// never reused.
							holder = new ViewHolder();
							if (last == true) {
								convertView = mLayoutInflater.inflate(R.layout.list_chat_content_local_last, null);
							} else {
								convertView = mLayoutInflater.inflate(R.layout.list_chat_content_local, null);
							}
							holder.tvContent = (TextView) convertView.findViewById(R.id.chatcontent);
						}
						// No holder in these branches sets ivChatPic, so this check only requires
						// the content view; the text goes through ChatContentUtil at size 28f.
						if (holder.tvContent != null && holder.ivChatPic == null) {
							SpannableString spannable = ChatContentUtil.CommonString2SpannableString(28f, chatcontent);
							holder.tvContent.setText(spannable);
						}
					} else if (contentType == 1) {
						holder = new ViewHolder();
						convertView = mLayoutInflater.inflate(R.layout.list_sms_chat_content, null);
						holder.tvContent = (TextView) convertView.findViewById(R.id.chatcontent);
						if (holder.tvContent != null && holder.ivChatPic == null) {
							// SMS text is set as plain text, without the spannable conversion used
							// for ordinary chat text.
							holder.tvContent.setText(chatcontent);
						}
					}
				} else if (type == CHAT_TYPE_HEAD) {
					holder = new ViewHolder();
					if (last == true) {
						convertView = mLayoutInflater.inflate(R.layout.list_chat_prompt_last, null);
					} else {
						convertView = mLayoutInflater.inflate(R.layout.list_chat_prompt, null);
					}
					holder.tvContent = (TextView) convertView.findViewById(R.id.chatprompt);
					// Prompt rows only set text, with no listeners or tags.
					if (holder.tvContent != null) {
						holder.tvContent.setText(chatcontent);
					}

				} else if (type == CHAT_TYPE_PIC_MESSAGE_RECEIVED) {
					String chatjid = (String) mList.get(position).get("jid");
					holder = new ViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.list_chat_pic_message_centent_received, null);
					holder.ivVCardPhoto = (ImageView) convertView.findViewById(R.id.chatPhotoImage);
					holder.ivChatPic = (ImageView) convertView.findViewById(R.id.chatcontent);
					holder.tvChatHead = (TextView) convertView.findViewById(R.id.chathead);
					convertView.setTag(holder);

					VCardView vcardView = new VCardView();
					vcardView.jid = chatjid;
					vcardView.isOnline = true;
					vcardView.headView = holder.ivVCardPhoto;
					ImageUtils.showVCardViewOnline(vcardView);

					ProgressBar loadingProgressBar = (ProgressBar) convertView.findViewById(R.id.pic_loading_progressBar);
					// The picture is only loaded, tagged and made clickable when a non-empty guid
					// is found in the content.
					String guid = ChatContentUtil.obtianGUID((String) mList.get(position).get("content"));
					if (guid != null && guid.length() > 0) {
						ImageUtils.loadMessagePicture(holder.ivChatPic, loadingProgressBar, chatjid, guid, 1);
						holder.ivChatPic.setTag(guid);
						holder.ivChatPic.setTag(R.id.tag_first, chatjid);
						holder.ivChatPic.setOnClickListener(this);
						holder.ivChatPic.setOnLongClickListener(this);

						// The caption is the content with the guid's first match removed, and
						// replaceFirst treats the guid as a regex; for content "g1 hello" and guid
						// "g1" the caption is " hello".
						holder.tvChatHead.setText(chatcontent.replaceFirst(guid, ""));
						holder.tvChatHead.setVisibility(View.VISIBLE);
					}

					// The avatar is wired the same way as in text rows, with the overlay in the
					// default tag and the jid under tag_first.
					holder.ivVCardPhoto.setOnClickListener(this);
					holder.ivVCardPhoto.setOnTouchListener(this);
					holder.ivVCardPhoto.setTag(convertView.findViewById(R.id.iv_photo_dark));
					holder.ivVCardPhoto.setTag(R.id.tag_first, chatjid);

				} else if (type == CHAT_TYPE_PICTRUE_SENT) {
					String chatjid = (String) mList.get(position).get("jid");
					holder = new ViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.list_chat_pic_message_centent_sent, null);
					holder.ivChatPic = (ImageView) convertView.findViewById(R.id.chatcontent);
					ProgressBar loadingProgressBar = (ProgressBar) convertView.findViewById(R.id.pic_loading_progressBar);
					String guid = ChatContentUtil.obtianGUID((String) mList.get(position).get("content"));

					// For guid "g1" the file is "g1#1.jpg" in picSavePath; if the file is not
					// found the progress bar stays visible.
					String fileName = guid + "#1" + ".jpg";
					Drawable bitmapDrawable = ImageUtils.loadBitmapDrawable(picSavePath, fileName);
					if (bitmapDrawable != null) {
						holder.ivChatPic.setImageDrawable(bitmapDrawable);
						loadingProgressBar.setVisibility(View.GONE);
					}

					// Tags are set even for an empty or null guid, but click and long-click only
					// respond to a non-empty one.
					holder.ivChatPic.setTag(guid);
					holder.ivChatPic.setTag(R.id.tag_first, chatjid);
					if (guid != null && guid.length() > 0) {
						holder.ivChatPic.setOnClickListener(this);
						holder.ivChatPic.setOnLongClickListener(this);
					}
				} else if (type == 11) {
					holder = new ViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.list_groupchat_item, null);
					holder.tvGroupTitle = (TextView) convertView.findViewById(R.id.grouptitle);
					holder.tvGroupNum = (TextView) convertView.findViewById(R.id.groupnum);
					holder.tvGroupTitle.setText((String) mList.get(position).get("publictext"));
					holder.tvGroupNum.setText((String) mList.get(position).get("onlinetext"));
				} else if (type == 12) {
					holder = new ViewHolder();
					convertView = mLayoutInflater.inflate(R.layout.list_unionchat_item, null);
					holder.tvUnionName = (TextView) convertView.findViewById(R.id.unionname);
					holder.tvUnionNum = (TextView) convertView.findViewById(R.id.unionnum);
					holder.tvUnionName.setText((String) mList.get(position).get("beginpeople"));
					holder.tvUnionNum.setText((String) mList.get(position).get("numberofpeople"));
				}
			}

		}

		// For a type not handled above, the convertView passed in is returned, which may be null.
		return convertView;
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		Object chatjid = v.getTag(R.id.tag_first);

		String key = "chatjid";
		if (v.getId() == R.id.chatPhotoImage) {
			key = "jid";
		}

		if (chatjid == null) {
			bundle.putString(key, EmNetManager.jid);
		} else {
			bundle.putString(key, chatjid.toString());
		}

		if (v.getId() == R.id.chatPhotoImage) {
			intent.setClass(mContext, EmVCardActivity.class);
		} else {
			// The picture intent is built against EmMainActivity.instance rather than mContext, so
			// that static must be set.
			intent.setClass(EmMainActivity.instance, EmShowPicActivity.class);
			// On picture views the default tag is the guid; on avatars it is the overlay view,
			// which is why it is only read on this path.
			bundle.putString("content", v.getTag().toString());
		}

		intent.putExtras(bundle);

		// Screens are started from mContext with the enter and exit animations, or from
		// EmMainActivity.instance when no context was given.
		if (this.mContext != null) {
			Activity activity = (Activity) this.mContext;
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.enter, R.anim.exit);
		} else {
			EmMainActivity.instance.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.enter, R.anim.exit);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		String copytext = v.getTag().toString();
		Intent intentMain = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("copytext", copytext);
		intentMain.putExtras(bundle);
		intentMain.setClass(EmMainActivity.instance, EmCopyActivity.class);
		EmMainActivity.instance.startActivity(intentMain);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.chatPhotoImage:
			// This is the overlay view stored as the avatar's default tag in getView.
			ImageView ivPhotoDark = (ImageView) v.getTag();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivPhotoDark.setVisibility(View.VISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				ivPhotoDark.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return false;
	}

	/**
	 * Each branch of getView fills only the fields its layout uses, and the rest stay null.
	 */
	static class ViewHolder {
		ImageView ivVCardPhoto;
		TextView tvGroupTitle;
		TextView tvGroupNum;
		TextView tvUnionName;
		TextView tvUnionNum;
		TextView tvContent;
		ImageView ivChatPic;
		TextView tvChatHead;
	}

}
