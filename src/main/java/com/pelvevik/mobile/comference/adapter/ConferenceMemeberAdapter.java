/*
 * Cursor adapter for the members of one conference, reading the person_jid, person_name and
 * person_number columns. newView inflates list_conference_item and keeps its child views in a
 * ViewHolder. bindView shows the filtered name and the number. It takes the avatar from
 * ConferenceCacheUtils.bitmapCache, or shows the default image and requests the avatar through
 * ImageUtils.showVCardViewOnline when the cache has none.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.VCardView;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.util.ConferenceCacheUtils;
import com.pelvevik.mobile.util.ImageUtils;

public class ConferenceMemeberAdapter extends CursorAdapter{

	public ConferenceMemeberAdapter(Context context, Cursor c) {
		super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	}

	@Override
	public void bindView(View arg0, Context arg1, Cursor cur) {
		// Views without a ViewHolder are skipped, so only rows built by newView are filled.
		ViewHolder mViewHolder = (ViewHolder) arg0.getTag();
		if(mViewHolder != null ){
			String jid = cur.getString(cur.getColumnIndex("person_jid"));
			String name = cur.getString(cur.getColumnIndex("person_name"));
		    String number = cur.getString(cur.getColumnIndex("person_number"));
		    
			mViewHolder.nameTv.setText(ConferenceUtils.filterName(name));
			mViewHolder.telephoneTv.setText(number);
			
			// 头像显示
			
			Bitmap bmp = null;
			// A null jid skips the cache, leaving bmp null, so the fallback branch below runs.
			if(jid == null){
				mViewHolder.headPhoto.setImageResource(R.drawable.head_img_online);
			}else{
				bmp = ConferenceCacheUtils.bitmapCache.get(jid);
			}
			if(bmp != null){
				mViewHolder.headPhoto.setImageBitmap(bmp);
			}else{
				// The default image goes in first, so a recycled row never shows the previous
				// member's photo while the load for this image view runs.
				mViewHolder.headPhoto.setImageResource(R.drawable.head_img_online);
				// 无缓存时加载头像
				VCardView vcardView = new VCardView();
				vcardView.jid = jid;
				vcardView.isOnline = true;
				vcardView.headView = mViewHolder.headPhoto;
				ImageUtils.showVCardViewOnline(vcardView);
				
			}
		}
		
	}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
		// Inflated with no parent; the adapter attaches the view to the list itself.
		View view = LayoutInflater.from(arg0).inflate(R.layout.list_conference_item, null);
		ViewHolder mViewHolder = new ViewHolder();
		mViewHolder.nameTv = (TextView) view.findViewById(R.id.name);
		mViewHolder.telephoneTv = (TextView) view.findViewById(R.id.telephone_number);
		mViewHolder.headPhoto = (ImageView) view.findViewById(R.id.head_photo);
		view.setTag(mViewHolder );
		return view;
	}
	private static class ViewHolder {
		ImageView headPhoto;
		TextView nameTv;
		TextView telephoneTv ;
	}
}
