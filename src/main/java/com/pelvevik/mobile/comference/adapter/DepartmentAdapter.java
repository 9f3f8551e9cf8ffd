/*
 * Builds department rows through two static getView overloads. The plain overload inflates
 * list_department_item with a name and a count. The conference overload inflates
 * list_department_item_conference with an "attend" checkbox. That checkbox is tagged with a
 * ConferenceDepartmentHolder and wired to one shared listener. The listener adds or removes the
 * department in EmConferenceChooseUI.conferenceDepartmentMember and loads the department's child
 * nodes asynchronously. On each bind the checkbox state is rebuilt from that map, and a
 * non-conference call falls through to the plain overload.
 */
package com.pelvevik.mobile.comference.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.Node;
import com.pelvevik.mobile.comference.ConferenceUtils;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.util.LogTool;

import java.util.HashMap;
import java.util.List;

public class DepartmentAdapter{

	private static final String TAG=DepartmentAdapter.class.getSimpleName();
	/**
	 * One static listener serves every checkbox; it reads the department from the clicked view's
	 * tag, so it stays correct as rows are recycled.
	 */
	private static View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			ConferenceDepartmentHolder holder = (ConferenceDepartmentHolder)v.getTag();
			if(holder != null){
				CheckBox mCheckBox = (CheckBox)v;
				// 如果是按下则加入
				if(mCheckBox.isChecked() ){
					// The key is the node id as a string, e.g. id 15 gives "15", mapped to the
					// department name; child nodes are then loaded with true.
					EmConferenceChooseUI.conferenceDepartmentMember.put(holder.node.id+"", holder.deparmentname);
					EmConferenceChooseUI.loadChildNodesForConferenceAsyn(holder.node, true);
					LogTool.out(TAG,"mCheckBox is Checked");
				}else{ //如果取消勾选 取消相应的数据 
					LogTool.out(TAG,"put holder.deparmentname="+holder.deparmentname+",holder.node.father="+holder.node.father);
					if(holder.node == null){
						LogTool.out(TAG,"holder.node==null");
					}
					// Unchecking removes the same key, passes the node to
					// ConferenceUtils.putFature2NotAll, then loads the child nodes with false.
					EmConferenceChooseUI.conferenceDepartmentMember.remove(holder.node.id+"");
					ConferenceUtils.putFature2NotAll(holder.node);
					EmConferenceChooseUI.loadChildNodesForConferenceAsyn(holder.node, false);
					LogTool.out(TAG,"mCheckBox is not Checked");
				}
			}
		}};
      
      public static View getView(LayoutInflater mInflater,View convertView,List<HashMap<String, Object>> list,int position,Integer type){
    	  // A view is reused only when its ITEMTAG type matches; otherwise a new one is inflated,
    	  // so a view built for another row type is never cast to this Holder.
    	  if( convertView==null || convertView.getTag()==null ||
    	    ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue()!=type.intValue() ) {    		 
               convertView = mInflater.inflate(R.layout.list_department_item, null);
               Holder holder = new Holder();
               holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentNameText);
               holder.deparmentnum = (TextView) convertView.findViewById(R.id.departmentNumText);
               // The Holder sits under the tag_first key, keeping the default tag free for the
               // ITEMTAG that EmContactAdapter's builders compare.
               convertView.setTag(R.id.tag_first, holder);

           	   EmContactAdapter.ITEMTAG it = new EmContactAdapter.ITEMTAG();
       	       convertView.setTag(it);
    	   }
    	   Holder holder = (Holder) convertView.getTag(R.id.tag_first);
           holder.deparmentname.setText((String)list.get(position).get("deparmentname"));
           String deparmentnumString=(String)list.get(position).get("deparmentnum");
           // Shows the part after the first slash in parentheses, e.g. "12/30" gives "(30)"; the
           // value must contain a slash.
           holder.deparmentnum.setText("("+deparmentnumString.split("\\/")[1]+")");
           EmContactAdapter.ITEMTAG it=(EmContactAdapter.ITEMTAG) convertView.getTag();
           // The type is written on every bind, so the next reuse check compares against the row
           // this view last showed.
           it.itemtype=new Integer(type.intValue());   
       	   return convertView;
      }
      public static View getView(LayoutInflater mInflater,View convertView,List<HashMap<String, Object>> list,int position,Integer type,boolean conference){
    	  View view = null;
    	  if(conference){
    		  if( convertView==null || convertView.getTag()==null ||
    		    ((EmContactAdapter.ITEMTAG)convertView.getTag()).itemtype.intValue()!=type.intValue() ) {    		 
	               convertView = mInflater.inflate(R.layout.list_department_item_conference, null);
	               Holder holder = new Holder();
	               holder.deparmentname = (TextView) convertView.findViewById(R.id.departmentNameText);
	               holder.deparmentnum = (TextView) convertView.findViewById(R.id.departmentNumText);
	               holder.attend = (CheckBox) convertView.findViewById(R.id.attend);
	               convertView.setTag(R.id.tag_first, holder);

	           	   EmContactAdapter.ITEMTAG it = new EmContactAdapter.ITEMTAG();
	       	       convertView.setTag(it);
	           	   
	           	   ConferenceDepartmentHolder conferenceHolder = new ConferenceDepartmentHolder();
	           	   // One ConferenceDepartmentHolder is made per inflated view; later binds
	           	   // overwrite its fields instead of replacing it.
	           	   holder.attend.setTag(conferenceHolder);
    		  }
        	   Holder holder = (Holder) convertView.getTag(R.id.tag_first);
               holder.deparmentname.setText((String)list.get(position).get("deparmentname"));
               String deparmentnumString=(String)list.get(position).get("deparmentnum");
               holder.deparmentnum.setText("("+deparmentnumString.split("\\/")[1]+")");
               EmContactAdapter.ITEMTAG it=(EmContactAdapter.ITEMTAG) convertView.getTag();
               it.itemtype=new Integer(type.intValue());
               
               // 多选框
               Node node  = (Node) list.get(position).get("nodeinfo");
               
               
               // This is the same holder the click listener reads, so updating it here points the
               // checkbox at this row's node.
               ConferenceDepartmentHolder conferenceHolder = (ConferenceDepartmentHolder)holder.attend.getTag();
               conferenceHolder.deparmentname=(String)list.get(position).get("deparmentname");
               conferenceHolder.node = node;
               
               holder.attend.setOnClickListener(mOnClickListener);
               LogTool.out(TAG,"node.id="+node.id);
               // A node without an id is always shown checked; otherwise the box is checked
               // exactly when the map holds the id key. setChecked does not fire the
               // OnClickListener, so this does not change the map.
               if(node.id != null){
	               // 是否勾选
		           if(EmConferenceChooseUI.conferenceDepartmentMember.get(node.id+"")!=null ){
		           	   holder.attend.setChecked(true);
		           }else{
		           	   holder.attend.setChecked(false);
		           }
               }else{
            	   holder.attend.setChecked(true);
               }
               view = convertView;
    	  }else{
    		  // Outside a conference the plain overload builds the row with no checkbox.
    		  view = getView(mInflater,convertView,list,position,type);
    	  }
		return view;
      }
      /**
       * Child views of a department row; attend is set only in the conference layout.
       */
      static class Holder {
    	      public TextView deparmentname;
              public TextView deparmentnum;
              public CheckBox attend;
      }
	
}
