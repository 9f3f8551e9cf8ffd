/*
 * Binds a list of ConferencePerson to rows showing name, phone number and avatar, keeping the
 * looked-up child views in a Holder stored as the row's tag. How the avatar is filled depends on
 * the shared EmConferenceMainUI.scrollState. When the list is idle, the avatar is requested
 * through ImageUtils.showVCardViewOnline. While it scrolls, only bitmaps already in
 * ConferenceCacheUtils.bitmapCache are shown. The first row's name is always replaced by the
 * compere string.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.EmConferenceMainUI;
import com.pelvevik.mobile.util.ConferenceCacheUtils;
import com.pelvevik.mobile.util.ImageUtils;

import java.util.List;

public class ConferenceAdpater extends BaseAdapter {

	private static final String TAG = ConferenceAdpater.class.getSimpleName();
	List<ConferencePerson> conferencePersons;
	Context mContext;

	LayoutInflater mInflater;

	public ConferenceAdpater(Context context, List<ConferencePerson> conferencePersons) {
		this.conferencePersons = conferencePersons;
		mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// A null list yields zero rows instead of failing in size().
		if (this.conferencePersons == null)
			return 0;
		return this.conferencePersons.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		long lStart = System.currentTimeMillis();
		Holder mHolder = null;
		// A view with no tag is also re-inflated, so the Holder cast below only meets views built
		// here.
		if (convertView == null || convertView.getTag() == null) {
			convertView = this.mInflater.inflate(R.layout.list_conference_item, null);
			mHolder = new Holder();
			mHolder.name = (TextView) convertView.findViewById(R.id.name);
			mHolder.telephoneNumber = (TextView) convertView.findViewById(R.id.telephone_number);
			mHolder.headPhoto = (ImageView) convertView.findViewById(R.id.head_photo);
			convertView.setTag(mHolder);
		}
		mHolder = (Holder) convertView.getTag();
		ConferencePerson cp = (ConferencePerson) this.conferencePersons.get(position);
		String name = cp.getName();
		String phoneNumber = cp.getPhoneNumber();
		String jid = cp.getJid();

		// 过滤掉用户名明显的id
		if(name.contains("-")){
			// Keeps the text before the first hyphen, e.g. "abc-123" becomes "abc"; names without
			// a hyphen are left unchanged.
			name = name.substring(0, name.indexOf("-"));
		}
		
		mHolder.name.setText(name);
		mHolder.telephoneNumber.setText(phoneNumber);
		// The jid tag is rewritten on every bind, so a recycled image view always carries the jid
		// of its current person.
		mHolder.headPhoto.setTag(cp.getJid());

		// 头像显示
		if(EmConferenceMainUI.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// 首先设默认值
			mHolder.headPhoto.setImageResource(R.drawable.head_img_online);
			// 可见区域加载头像
			VCardView vcardView = new VCardView();
			// The default image is set just before this, so a recycled row does not keep showing
			// the previous person's photo while the new one loads.
			vcardView.jid = jid;
			vcardView.isOnline = true;
			vcardView.headView = mHolder.headPhoto;
			ImageUtils.showVCardViewOnline(vcardView);
			
		}else{
			// 滚动中不加载头像，只显示缓存
			Bitmap bmp = null;
			// A null jid skips the cache lookup and leaves bmp null, so the check below also falls
			// back to the default image.
			if(jid == null){
				mHolder.headPhoto.setImageResource(R.drawable.head_img_online);
			}else{
				bmp = ConferenceCacheUtils.bitmapCache.get(jid);
			}
			if(bmp != null){
				mHolder.headPhoto.setImageBitmap(bmp);
			}else{
				mHolder.headPhoto.setImageResource(R.drawable.head_img_online);
			}
		}

		// 显示主持人设定,第一位是主持人
		if (position == 0) {
			// This runs after the name was set, so row 0 shows the compere string whatever the
			// person's name is.
			mHolder.name.setText(this.mContext.getResources().getString(R.string.compere));
		}
		return convertView;
	}

	private class Holder {
		public ImageView headPhoto;
		public TextView name;
		public TextView telephoneNumber;

		private Holder() {
		}
	}
}
