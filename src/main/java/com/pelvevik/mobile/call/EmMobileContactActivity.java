/*
 * Shows a contact card for one phone number passed in the "contactName" and "number" intent
 * extras, and lets the user call that number or open a chat screen for it. onCreate trims the
 * name, builds a one-row list that holds the number, and wires up the row, the call button, the
 * chat button and the back button. A call looks the number up through
 * EmMainActivity.instance.search, stores any match in EmCallManager.currentSearchPerson, and dials
 * through Me95040 with the found name, or else the number, as the label.
 */
package com.pelvevik.mobile.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.adapter.CustomListViewAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.bean.SearchPerson;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.sip263.sip.Me95040;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmMobileContactActivity extends Activity  implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener{
	private static final String TAG = EmMobileContactActivity.class.getSimpleName();
	
	RelativeLayout rl = null;
	ListView mListView = null;
    /**
     * Each map is one row and keys a contact value by its kind, "phone" here; onItemClick tells
     * rows apart by whether they carry an "email" key.
     */
    protected List<HashMap<String, MobileContacts.EmMobileContact>> list;
    ImageView ivPhonePhoto = null;
    TextView tvPhoneContactName = null;
    String contactName = "";
    String number = "";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.contract_card_layout);
		contactName = this.getIntent().getStringExtra("contactName");
		// Keeps only the text before the first '-', so "Ann-label" shows as "Ann"; a null name or
		// a name without '-' is left as it is.
		if(contactName != null && contactName.contains("-")) {
			contactName = contactName.substring(0, contactName.indexOf('-'));
		}
		// This must be read before initView, which copies the number into the list row; if the two
		// lines were swapped, the row would get a null value.
		number = this.getIntent().getStringExtra("number");
		// This must run before the lines below, which use the views that initView looks up.
		initView();
		TextView tv = (TextView)findViewById(R.id.phone_vcardname);
		String titlename = String.format(getString(R.string.signformat),contactName); 
		tv.setText(titlename);
		ImageUtils.loadBlank(ivPhonePhoto, R.drawable.phone_contact_vcard);
		tvPhoneContactName.setText(contactName);
		setListener();
	}
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
    private void initView() {
    	
    	rl = (RelativeLayout) findViewById(R.id.phone_back_btn);
    	rl.setOnClickListener(this);
    	rl.setOnTouchListener(this);
    	list = new ArrayList<HashMap<String, MobileContacts.EmMobileContact>>();

    	HashMap<String, MobileContacts.EmMobileContact> map = new HashMap<String, MobileContacts.EmMobileContact>();
    	MobileContacts.EmMobileContact emMobileContact = new MobileContacts.EmMobileContact();
		// The single row is labelled as a mobile entry and carries the number from the intent.
		emMobileContact.setType("手机");
		emMobileContact.setValue(number);
    	map.put("phone", emMobileContact);
    	list.add(map);
    	mListView =(ListView)findViewById(R.id.list);
     	CustomListViewAdapter adapter = new CustomListViewAdapter(this, list);
    	mListView.setAdapter(adapter);
    	ivPhonePhoto = (ImageView)findViewById(R.id.phone_vcardphoto);
    	tvPhoneContactName = (TextView)findViewById(R.id.phone_vcardnickname);
    
    }

    //设置监听
    private void setListener(){
    	mListView.setOnItemClickListener(this);
    	findViewById(R.id.phone_ll_emlive).setOnClickListener(this);
    	findViewById(R.id.phone_ll_sms263).setOnClickListener(this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	 
    	// position indexes the list built in initView, and rows that carry an "email" key get no
    	// call.
    	HashMap<String, MobileContacts.EmMobileContact> tempMap = list.get(position);
    	if(!tempMap.keySet().contains("email"))
    	{
    		String number = tempMap.get("phone").getValue();
    		// An empty number only shows a toast, and nothing is dialed.
    		if(number.equalsIgnoreCase("") ==true)
	    	{
	    		Toast.makeText(this, "电话号码有误", Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
   				SearchPerson searchPerson = EmMainActivity.instance.search(number);
   				String name = null;
   				if(searchPerson != null){
   					// The match is stored in the shared static field before dialing; when the
   					// search finds nobody, the earlier value stays in place.
   					EmCallManager.currentSearchPerson = searchPerson;
   					name = searchPerson.getName();
   				}
   				//如果有名字，那就显示名字；如果没有，就显示号码
   				if(name != null){
   					// The second argument is the label for the call: the found name, or the number
   					// itself when no name came back.
   					Me95040.getInstance(this).call(number, name);
   				}else{
   					Me95040.getInstance(this).call(number, number);
   				}
	    	}
	    }
    }
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId())
		{
			case R.id.phone_back_btn:
				ImageView iv = (ImageView)findViewById(R.id.phone_back_btnIB);
				if(event.getAction() ==MotionEvent.ACTION_UP)
				{
					iv.setBackgroundResource(R.drawable.btn_backbg_up);
				}
				else if (event.getAction() ==MotionEvent.ACTION_DOWN)
				{
					iv.setBackgroundResource(R.drawable.btn_backbg_down);
				}
				break;
	
		}
		// Returning false leaves the event unconsumed, so the same press still reaches onClick and
		// finishes the screen.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.phone_back_btn:
				this.finish();
				break;
			case R.id.phone_ll_sms263:
				Intent intent = new Intent(this, EmContactChatActivity.class);
				Bundle bundle = new Bundle();  
				bundle.putBoolean("send263SMSToContact", true);
				// The chat screen gets the name, or the bare number when the intent had no name,
				// plus the number and its type.
				if(contactName != null){
					bundle.putString("contact", contactName);
				}else{
					bundle.putString("contact", number);
				}
				bundle.putString("type", "手机"); 
				bundle.putString("number", number); 
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.phone_ll_emlive:
				// This does the same lookup and call as onItemClick, but on the intent's number
				// and without the empty-number check.
				String tempPhoneCallNumber = number;
				SearchPerson searchPerson = EmMainActivity.instance.search(number);
				String name = null;
				if(searchPerson != null){
					EmCallManager.currentSearchPerson = searchPerson;
					name = searchPerson.getName();
				}
				//如果有名字，那就显示名字；如果没有，就显示号码
				if(name != null){
					Me95040.getInstance(this).call(tempPhoneCallNumber, name);
				}else{
					Me95040.getInstance(this).call(tempPhoneCallNumber, tempPhoneCallNumber);
				}
				break;
	
		}
	}
}
