/*
 * Static helper that builds one group row for a list whose rows are made by several such helpers.
 * Every view they produce carries an EmContactAdapter.ITEMTAG as its plain tag, recording the item
 * type it was built for. A recycled view is reused only when that recorded type equals the
 * requested one; otherwise list_group_item is inflated. The view holder is kept under the keyed
 * tag R.id.tag_second, and the row is then filled from the map's "isblock", "gid", "name", "sign"
 * and "number" entries.
 */
package com.pelvevik.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.widget.EmImageView;

import java.util.HashMap;
import java.util.List;

public class GroupAdapter {

  static class Holder {
    ImageView iv;
    TextView grouptext;
    TextView groupsign;
    TextView groupnum;
    EmImageView departmentnextImage;

  }

  public static View getView(LayoutInflater mInflater, View convertView,
      List<HashMap<String, Object>> list, int position, Integer type, ListView lv) {
    // The cast assumes that every tagged view handed in carries an ITEMTAG. Any mismatch of the
    // recorded type forces a new layout, so the keyed holder below always belongs to
    // list_group_item.
    if (convertView == null || convertView.getTag() == null
        || ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue()) {
      // 创建布局对象
      convertView = mInflater.inflate(R.layout.list_group_item, null);
      // 创建ViewHolder对象
      Holder holder = new Holder();
      holder.iv = (ImageView) convertView.findViewById(R.id.groupphotoImage);// 群组头像
      holder.grouptext = (TextView) convertView.findViewById(R.id.groupText);
      holder.groupsign = (TextView) convertView.findViewById(R.id.groupsign);
      holder.groupnum = (TextView) convertView.findViewById(R.id.groupNum);
      holder.departmentnextImage =
          (EmImageView) convertView.findViewById(R.id.departmentnextImage); // 右箭头的img
      // The holder goes under a keyed tag because the plain tag slot is taken by the ITEMTAG that
      // the type check reads.
      convertView.setTag(R.id.tag_second, holder);
      EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
      convertView.setTag(tag);
    }
    Holder holder = (Holder) convertView.getTag(R.id.tag_second);
    // A missing "isblock" entry counts as not blocked and gets the normal group photo.
    Boolean isblock = (Boolean) list.get(position).get("isblock");
    // 设置头像图片
    if (isblock != null && isblock == true) {
      holder.iv.setImageResource(R.drawable.photogroupblock);
    } else {
      holder.iv.setImageResource(R.drawable.photogroup);
    }
    // 如果是群组则添加群组gid，否则为null
    String gid = (String) list.get(position).get("gid");
    // 设置群组名称
    holder.grouptext.setText((String) list.get(position).get("name"));
    holder.groupsign.setText((String) list.get(position).get("sign"));// 设置其group签名信息
    holder.groupnum.setText((String) list.get(position).get("number"));
    // The arrow image receives the group's gid and the list view, so it can act for this group and
    // follow the list's scrolling.
    holder.departmentnextImage.setGroupGid(gid);
    holder.departmentnextImage.setScrollListener( lv );
    ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype = (int) type;
    return convertView;
  }
}
