package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.widget.EmBreadUnionView;

import java.util.HashMap;
import java.util.List;

/**
 * Row builder for type 4 entries; like the bread row it writes static EmBreadUnionView flags on
 * every bind.
 */
public class BreadUnionAdapter {
    public static View getView(LayoutInflater mInflater,View convertView,List<HashMap<String, Object>> list,int position,Integer type,ListView lv){
           EmBreadUnionView.currentend=0;
           Boolean refresh=(Boolean)list.get(position).get("refresh");
           // A missing "refresh" key counts as true; an explicit false turns off bRefresh and
           // keeps clicked items.
           if(refresh == null || (refresh!= null && refresh )){
           	   EmBreadUnionView.bRefresh=true;
	       	   EmBreadUnionView.clearclickitems = true;
	          }else{
	       	   EmBreadUnionView.bRefresh=false;
	       	 	// keep the clicked items when no refresh is requested
	       	   EmBreadUnionView.clearclickitems = false;
	          }
        // A null convertView or a null tag both force a new inflate, so the cast on the right
        // only runs when the tag is set.
        if(   convertView==null || convertView.getTag()==null ||
        				     ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue()!=type.intValue() ){
	      	convertView = mInflater.inflate(R.layout.list_bread_union_item, null);
	    	EmContactAdapter.ITEMTAG it = new EmContactAdapter.ITEMTAG();
	    	it.itemtype=type.intValue();
	    	convertView.setTag(it);
       }
        return convertView;
    }
}
