package com.pelvevik.mobile.activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmContactAdapter;
import com.pelvevik.mobile.bean.GroupInfo;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.inter.EMGroupInterface;
import com.pelvevik.mobile.inter.EmChatInterface;
import com.pelvevik.mobile.inter.EmCompanyNameInterface;
import com.pelvevik.mobile.inter.EmGroupStateInterface;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmMailInterface;
import com.pelvevik.mobile.inter.EmMultChatInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmPresenceInterface;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.util.IndividualSetting;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import java.util.HashMap;
import java.util.List;

public class EmMainActivity extends FragmentActivity implements View.OnKeyListener,EmCompanyNameInterface,
Runnable,EmGroupStateInterface,TextWatcher,
EmLoginResultInterface,EmNetStatusInterface,EmSessionInterface,EmMailInterface,EmMultChatInterface,EmChatInterface,
EMGroupInterface,AdapterView.OnItemClickListener,View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener,View.OnFocusChangeListener,AdapterView.OnItemLongClickListener,RadioGroup.OnCheckedChangeListener,EmPresenceInterface,ISimpleDialogListener, ISimpleDialogCancelListener{

	public enum ITEMTYPE{
		BREAD,
		DEPARTMENT,
		CONTACT,
		GROUP,
		BREADUNION,
		SESSION
	}
	public static HashMap<String,GroupInfo> mapGroup=new HashMap<String,GroupInfo>();
	public static List<HashMap<String, Object>> itemslatest;
	public static EmContactAdapter listItemlatestAdapter;
	void refreshLatestList(){
		// Locks on the shared list so the loop and the adapter refresh see one consistent
		// snapshot; a null itemslatest throws here.
		synchronized (itemslatest) {
			for (HashMap<String, Object> mapitem : itemslatest) {
				// Unboxes the stored type, so every row must carry an Integer under "type" or this
				// throws.
				int type=(Integer) mapitem.get("type");
				// Any row that is not a CONTACT falls to the else branch and is treated as a group
				// keyed by "gid".
				if(type==EmMainActivity.ITEMTYPE.CONTACT.ordinal()){
					PersonInfo pinfo =EmMainActivity.getPerson((String) mapitem.get("personjid"));
					if(pinfo.getVCard()==null){
						mapitem.put("departmentphotoImage", null);
					}else{
						mapitem.put("departmentphotoImage", pinfo.getVCard().imagebytes);
					}
					mapitem.put("deparmentname",pinfo.getName());
					// A null sign leaves the previous "deparmentnum" value in place rather than
					// clearing it.
					if(pinfo.getSign()!=null){
						mapitem.put("deparmentnum",pinfo.getSign());
					}
					// A state outside these five keeps whatever status image the row already had.
					if (pinfo.getState()==PersonInfo.STATETYPE.OFFLINE) {
						mapitem.put("departmentstateImage", R.drawable.offline);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.ONLINE){
						mapitem.put("departmentstateImage", R.drawable.online);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.AWAY){
						mapitem.put("departmentstateImage", R.drawable.away);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.BUSY){
						mapitem.put("departmentstateImage", R.drawable.busy);
					}else if(pinfo.getState()==PersonInfo.STATETYPE.SMSONLINE){
						mapitem.put("departmentstateImage", R.drawable.smsonline);
					}
				}else{
					String gid=(String) mapitem.get("gid");
					GroupInfo groupInfo=mapGroup.get(gid);
					// Groups missing from mapGroup leave their row unchanged.
					if (groupInfo!=null) {
						// Shows the member count in brackets, e.g. sum 5 gives "(5)".
						mapitem.put("number",String.format("(%d)", groupInfo.sum));
						mapitem.put("name",groupInfo.getName());
						String rcvMsgSet=groupInfo.getRcvMsgSet();
						// The final OR stands alone, so switching off group messages in
						// IndividualSetting marks every group blocked, whatever its rcvMsgSet.
						if (rcvMsgSet!=null&&(rcvMsgSet.equals("OPT_NO_RECV_NO_SHOW")||rcvMsgSet.equals("OPT_RECV_NO_SHOW"))||(!IndividualSetting.getInstance().getGroupMsg())) {
							mapitem.put("isblock", true);
						}else {
							mapitem.put("isblock", false);
						}

					}
				}
			}
			// Notifies inside the lock so the adapter redraws only after every row is updated.
			listItemlatestAdapter.notifyDataSetChanged();
		}

	}


}
