/*
 * Builds one department search-result row. It inflates list_search_item unless the recycled view's
 * EmContactAdapter.ITEMTAG records the same item type. It caches the three text views in a holder
 * under the keyed tag R.id.tag_first and fills them from the map's "deparmentname",
 * "deparmentfathername" and "deparmentnum" entries. Finally it records the type on the tag so the
 * view can be matched on reuse.
 */
package com.pelvevik.mobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.R;

import java.util.HashMap;
import java.util.List;

public class SearchDepartmentAdapter {

  static class Holder {
    TextView deparmentname; // 部门名
    TextView deparmentbelongname; // 上级名
    TextView deparmentnum; // 部门人数
  }

  public static View getView(LayoutInflater mInflater, View convertView,
      List<HashMap<String, Object>> list, int position, Integer type, ListView lv) {
    // Reuse needs a tagged view of the same type; otherwise both the holder and a fresh ITEMTAG
    // are created, so the reads below always find them.
    if (convertView == null || convertView.getTag() == null
        || ((EmContactAdapter.ITEMTAG) convertView.getTag()).itemtype.intValue() != type.intValue()) {
      // 创建布局对象
      convertView = mInflater.inflate(R.layout.list_search_item, null);
      // 创建ViewHolder对象
      Holder holder = new Holder();

      holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentNameText);
      holder.deparmentbelongname =
          (TextView) convertView.findViewById(R.id.departmentBelongNameText);
      holder.deparmentnum = (TextView) convertView.findViewById(R.id.departmentNumText);
      // The keyed slot is used because the plain tag holds the ITEMTAG read by the type check.
      convertView.setTag(R.id.tag_first, holder);
      EmContactAdapter.ITEMTAG tag = new EmContactAdapter.ITEMTAG();
      convertView.setTag(tag);
    }
    Holder holder = (Holder) convertView.getTag(R.id.tag_first);
    holder.deparmentname.setText((String) list.get(position).get("deparmentname"));
    holder.deparmentbelongname.setText((String) list.get(position).get("deparmentfathername"));
    holder.deparmentnum.setText((String) list.get(position).get("deparmentnum"));
    EmContactAdapter.ITEMTAG tag = (EmContactAdapter.ITEMTAG) convertView.getTag();
    // Records the type so that the next call with the same type reuses this view.
    tag.itemtype = type.intValue();

    return convertView;
  }
}
