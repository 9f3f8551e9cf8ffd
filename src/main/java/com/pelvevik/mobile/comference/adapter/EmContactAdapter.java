/*
 * A list adapter over HashMap rows whose "type" entry picks the static row builder, from
 * BreadAdapter through SearchDepartmentAdapter. Each builder marks its view with an ITEMTAG
 * holding the type and reuses a convertView only when that type matches. The three constructors
 * share the context, list and ListView, and two of them also keep a chat activity reference. The
 * inflater is created on the first getView call.
 */
package com.pelvevik.mobile.comference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;
import com.pelvevik.mobile.util.LogTool;

import java.util.HashMap;
import java.util.List;

public class EmContactAdapter extends BaseAdapter {
    private Context context;
    private List <HashMap<String, Object>>list;
    private ListView lv;
    private EmGroupChatActivity egca;
    private EmUnionChatActivity euca;
    private static final String TAG = EmContactAdapter.class.getSimpleName();
    
    
    public EmContactAdapter(Context context, List <HashMap<String,Object>> list,ListView lv){
        this.context=context;
        this.list=list;
        this.lv=lv;
    }
    
    public EmContactAdapter(Context context, List <HashMap<String,Object>> list,ListView lv,EmGroupChatActivity egca){
        this.context=context;
        this.list=list;
        this.lv=lv;
        this.egca=egca;
    }
    
    public EmContactAdapter(Context context, List <HashMap<String,Object>> list,ListView lv,EmUnionChatActivity euca){
        this.context=context;
        this.list=list;
        this.lv=lv;
        this.euca=euca;
    }
    
    
    @Override
    public int getCount() {
        // The list must be non-null; the row count is its size.
        return list.size();
    }
    
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    LayoutInflater mInflater;
    
    /**
     * Row metadata kept as a view's default tag; the default itemtype of -1 matches none of the
     * types dispatched below.
     */
    public static class  ITEMTAG{
        public Integer itemtype=-1;
        public Boolean itemfirst=false;
        public Boolean itemgroupmember=false;
        public Integer itemroletype=null;
        public Boolean itemchatlast=false;
        public Boolean itemprompt=false;
    }
    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
       // The inflater is created once, on the first call, from the stored context.
       if(mInflater == null){
           mInflater=LayoutInflater.from(context);
       }
       // Each row map must hold a non-null Integer under "type", because the comparisons below
       // unbox it.
       Integer type =(Integer)list.get(position).get("type");
       View ccView = null;
       if(type==0){
           ccView = BreadAdapter.getView(mInflater,convertView,list,position,type);
       }else if(type==1){
    	   // Department rows always use the checkbox (conference) form here, and person and
    	   // search-person rows also pass true.
    	   ccView = DepartmentAdapter.getView(mInflater,convertView,list,position,type,true);
       }else if(type==2){
           ccView = PersonAdapter.getView(mInflater, convertView, list, position, type, lv,true);
       }else if(type==3){
           ccView = GroupAdapter.getView(mInflater, convertView, list, position, type, lv);
       }else if(type==4){
           ccView = BreadUnionAdapter.getView(mInflater, convertView, list, position, type, lv);
       }else if(type==5){
          ccView = SessionAdapter.getView(mInflater, convertView, list, position, type, lv);
       }else if(type==6){
           // Types 6 and 7 get a new empty TextView on every call, ignoring convertView.
           ccView = new TextView(context);
       }else if(type==7){
           ccView = new TextView(context);
       }else if(type==8){
    	   ccView = SearchPersonAdapter.getView(mInflater, convertView, list, position, type, lv,true );
       }else if(type==9){
    	   ccView = SearchDepartmentAdapter.getView(mInflater, convertView, list, position, type, lv );
       }else{
           // An unknown type is only logged, and null is returned as the row.
           LogTool.out(EmContactAdapter.TAG, "传null type="+type);
       }
       return ccView;
    }
}
