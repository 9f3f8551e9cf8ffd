/*
 * Binds a group row (photo, name, signature, member count) into a list view and reuses a recycled
 * view only when its recorded item type matches. It stores two tags on each view: an ITEMTAG as
 * the default tag for the type check, and a Holder under a separate key for the child views. The
 * caller supplies the inflater, rows, position, type and the ListView that is handed on to the
 * row's EmImageView.
 */
package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.comference.adapter.EmContactAdapter.ITEMTAG;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

/**
 * 
 * @desc 功能描述：分组
 */
public class GroupAdapter {
	
	/**
	 * Stored under R.id.tag_second so the default tag stays free for the ITEMTAG type check.
	 */
	static class Holder{
		ImageView iv;
		TextView grouptext;
		TextView groupsign;
		TextView groupnum;
		EmImageView departmentnextImage;
	}

	public static View getView(LayoutInflater mInflater,
			View convertView, List<HashMap<String, Object>> list,
			int position,Integer type,ListView lv) {
		// A view is re-inflated if it is null, untagged, or last bound with a different type.
		if(convertView==null||convertView.getTag()==null||((ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue()){
			convertView = mInflater.inflate(R.layout.list_group_item, null);
            Holder holder=new Holder();
            holder.iv=((ImageView) convertView.findViewById(R.id.groupphotoImage));//headimg
			holder.grouptext=((TextView) convertView.findViewById(R.id.groupText));//group name
			holder.groupsign=(TextView) convertView.findViewById(R.id.groupsign);//group sign
			holder.groupnum=(TextView) convertView.findViewById(R.id.groupNum);//group number
		    holder.departmentnextImage=(EmImageView) convertView.findViewById(R.id.departmentnextImage);//背景图
		    convertView.setTag(R.id.tag_second, holder);
		    
		    ITEMTAG itemtag = new ITEMTAG();
			convertView.setTag(itemtag);
		}
		Holder holder = (Holder)convertView.getTag(R.id.tag_second);
		// A missing "isblock" value is treated as not blocked.
		Boolean isblock=(Boolean) list.get(position).get("isblock");
		if(isblock!=null&&isblock){
			//block
			holder.iv.setImageResource(R.drawable.photogroupblock);
		}else{
			//normal
			holder.iv.setImageResource(R.drawable.photogroup);
		}
		
		// The "name", "sign" and "number" values are cast to String, so each must be a String or
		// null.
		String gid=(String) list.get(position).get("gid");
		//group name
		holder.grouptext.setText((String)list.get(position).get("name"));
		//group sign
		holder.groupsign.setText((String)list.get(position).get("sign"));
		//group num
		holder.groupnum.setText((String)list.get(position).get("number"));
		holder.departmentnextImage.setGroupGid(gid);
		// After this, the ITEMTAG's itemtype is set to type, which the reuse test above compares
		// on the next call.
		holder.departmentnextImage.setScrollListener(lv);
		((ITEMTAG) convertView.getTag()).itemtype = type.intValue();
		return convertView;
	}

}
