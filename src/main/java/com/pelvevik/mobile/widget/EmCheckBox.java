/*
 * An image checkbox for list rows. A tap near its top-left corner flips the ischoice flag of the
 * row at its set position in EmMainActivity.itemsseesion, swaps the drawable and asks
 * EmMainActivity.instance to update its close and edit buttons. It also receives vCard results,
 * caches them on the PersonInfo for the jid set through setVCardJID or setGroupGid, and opens
 * EmVCardActivity with the card's fields. Scroll state changes reset the image.
 */
package com.pelvevik.mobile.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.inter.EmVCardInterface;

import org.jivesoftware.smackx.packet.VCard;

public class EmCheckBox extends ImageView implements AbsListView.OnScrollListener , EmVCardInterface {
	
	public static boolean enable = true;
	public void setContextJid(String contextjid)
	{
		this.contextjid=contextjid;
	}
	String contextjid;
	/**
	 * Set only by the two-argument constructor, which layout inflation uses; HandleVCardInfo
	 * starts the activity from it.
	 */
	Context context;
	
	int backtype;
	
	public enum IMGTYPE
	{
		CONTACT,
		GROUP,
	}
	
	
	public EmCheckBox(Context context) {
		super(context);
	}

	public EmCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EmCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		
		// Reads an integer backtype attribute from the custom namespace, defaulting to 0 when it
		// is absent.
		backtype=attrs.getAttributeIntValue("http://com.pelvevik.mobile.widget","backtype", 0);
	}
	
	public void setVCardJID(String jid)
	{
		this.jid=jid;
		type=IMGTYPE.CONTACT;
	}
	
	public void setGroupGid(String jid)
	{
		this.jid=jid;
		type=IMGTYPE.GROUP;
	}
	

	IMGTYPE type;
	private ListView lv;
	String jid;
	
	public void setScrollListener(ListView lv)
	{
		this.lv=lv;
	}
	
	
	int position;
	/**
	 * Index into EmMainActivity.itemsseesion; must be set for each bound row before it is tapped.
	 */
	public void setPosition(int position)
	{
		this.position=position;
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int eventaction = event.getAction(); 
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (eventaction) { 
		case MotionEvent.ACTION_DOWN: 

			break;
		case MotionEvent.ACTION_MOVE:
			break; 
		case MotionEvent.ACTION_UP:

			// Coordinates are relative to the view, so only ups inside a 50 by 50 pixel square at
			// its top-left count; x=30, y=10 toggles, while x=60 does not.
			if(x>=0&&x<=49&&y>=0&&y<=49)
			{
				if(EmMainActivity.itemsseesion.size() == 0){
					break;
				}
				// The row map must hold an Integer under ischoice; 0 means unselected, and any
				// other value is treated as selected and reset to 0.
				int isChoice = (Integer) EmMainActivity.itemsseesion.get(position).get("ischoice");
				if(isChoice == 0){ //没有被选中
					EmMainActivity.itemsseesion.get(position).remove("ischoice");
					EmMainActivity.itemsseesion.get(position).put("ischoice", 1);
					setImageResource(R.drawable.session_checkbox_select);
					EmMainActivity.instance.normalCloseButton();
				}else{
					EmMainActivity.itemsseesion.get(position).remove("ischoice");
					EmMainActivity.itemsseesion.get(position).put("ischoice", 0);
					setImageResource(R.drawable.session_checkbox);
					EmMainActivity.instance.showCloseButton();//出现删除
				}
				EmMainActivity.instance.updateSessionEditButton();
				break;
			}
		}
		
		// Consuming every event, including ACTION_DOWN, keeps the gesture delivered to this view
		// so ACTION_UP arrives.
		return true;  
	}
	
	@Override
	public void HandleVCardInfo(VCard card,String msg) {
		// A null card ends the callback without caching or opening anything.
		if (card==null){return;}
		String name =card.getNickName();
		String email = card.getEmailWork();
		String unit =card.getOrganizationUnit();
		String desc =card.getDescription();
		String   voice =card.getPhoneWork("VOICE");
		String   cell=card.getPhoneWork("CELL");
		
		byte[] imagebytes=card.getAvatar();
		
		Intent intent =new Intent();
		Bundle bundle =new Bundle();
		bundle.putByteArray("image", imagebytes);
		bundle.putString("name", name);
		bundle.putString("sign", desc);
		bundle.putString("role", null);
		bundle.putString("department", unit);
		bundle.putString("mobileno", cell);
		bundle.putString("phoneno", voice);
		bundle.putString("mail", email);
		
		// Looked up by jid, which setVCardJID or setGroupGid must have set; the card is cached on
		// it before the activity starts.
		PersonInfo info=EmMainActivity.getPerson(jid);

		
		PersonInfo.EMVCARD vcard=new PersonInfo.EMVCARD();
		vcard.name=name;
		vcard.email= email;
		vcard.unit=unit;
		vcard.desc=desc;
		vcard.voice=voice;
		vcard.cell= cell;
		vcard.imagebytes=imagebytes;
		
		info.setVCard(vcard);
		
		intent.putExtras(bundle);
		intent.setClass(context,EmVCardActivity.class);
		context.startActivity(intent);
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, including a return to idle, replaces the checkbox image with
		// next_up.
		setImageResource(R.drawable.next_up);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
}
