/*
 * Builds the row view that EmContactAdapter uses for type 0 items. It first resets the shared
 * static fields of EmBreadView from the item's "refresh" flag. It then inflates
 * list_bread_item_conference on every call, ignoring any convertView, and tags the new view with
 * an ITEMTAG holding the type.
 */
package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.comference.EmBreadView;

import java.util.HashMap;
import java.util.List;

public class BreadAdapter {
    public static View getView(LayoutInflater mInflater,View convertView,List<HashMap<String, Object>> list,int position,Integer type){
           EmBreadView.currentend=0;
           Boolean refresh=(Boolean)list.get(position).get("refresh");
           // A missing "refresh" entry counts as true, so clicked items are cleared unless the map
           // explicitly holds false.
           if(refresh == null || (refresh!= null && refresh )){
           	   EmBreadView.bRefresh=true;
        	   EmBreadView.clearclickitems = true;
           }else{
        	   EmBreadView.bRefresh=true;
        	   // keep the clicked items when no refresh is requested
        	   EmBreadView.clearclickitems = false;
           }
      	convertView=mInflater.inflate(R.layout.list_bread_item_conference, null);
    	EmContactAdapter.ITEMTAG it=new EmContactAdapter.ITEMTAG();
    	it.itemtype=type.intValue();
    	// The ITEMTAG tag carries the type, which the other row builders check before they reuse a
    	// view.
    	convertView.setTag(it);
        return convertView;
    }
}
