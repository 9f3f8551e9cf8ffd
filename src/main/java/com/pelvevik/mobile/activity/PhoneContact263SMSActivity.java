/*
 * Shows an SMS conversation screen for one contact, whose name and number come from the intent
 * extras. onCreate reads the extras, fills mSmsList with 100 locally built Clound263SMS items, and
 * only then builds the views, so the adapter receives a filled list. The send-type button toggles
 * an options panel below the input row through layoutView and closeView, and mMutiSelect tracks
 * whether the panel is open. Tapping the input field scrolls the ScrollView to its bottom after a
 * short delay. onResume and onPause report to MobclickAgent.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.SMSChatAdpter;
import com.pelvevik.mobile.bean.Clound263SMS;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PhoneContact263SMSActivity extends Activity implements OnItemClickListener, OnClickListener, OnTouchListener
{
	/**
	 * Panel state; it starts as EClose, and only layoutView and closeView change it.
	 */
	private enum EMutiSelect { EOpen, EClose }
	
	private String contactName = null;
	private String contactNumberType = null;
	private String contactNumber = null;
	private ArrayList<Clound263SMS> mSmsList = null;
	private ScrollView mScrollView;
	
	private ListView mChatListView = null;
	private SMSChatAdpter smsChatAdapter = null;
	private Handler mHandler = new Handler();
	private EMutiSelect mMutiSelect = EMutiSelect.EClose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact263_sms);
		
		Intent intent = getIntent();
		
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			// Any missing key leaves its field null; initialViews checks the name and number
			// before showing them.
			contactName = bundle.getString("contact");
			contactNumberType = bundle.getString("type");
			contactNumber = bundle.getString("number");
		}
		
		// The order matters, because initialViews passes mSmsList to the adapter.
		loadContact263SMS();
		initialViews();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void loadContact263SMS()
	{
		mSmsList = new ArrayList<Clound263SMS>();
		// Builds entries "test0" through "test99", each with the contact's number and name.
		for (int i = 0; i < 100; i++)
		{
			Clound263SMS sms = new Clound263SMS(contactNumber, contactName, "test" + i);
			mSmsList.add(sms);
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_phone_contact263_sms, menu);
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_btnIB:
				finish();
				break;
				
			case R.id.send_type_options_imagebutton:
				// Each press flips the panel between open and closed.
				if (mMutiSelect == EMutiSelect.EClose)
				{
					layoutView();
				}
				else if (mMutiSelect == EMutiSelect.EOpen)
				{
					closeView();
				}
				break;
				
			case R.id.chatedit:
				// 100 ms after the tap, fullScroll(FOCUS_DOWN) moves the ScrollView to its bottom.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning false consumes nothing, so the click listeners still fire.
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}
	
	private void initialViews()
	{
		TextView contactNameTextview = (TextView)findViewById(R.id.contactnametextview);
		if (contactName != null)
		{
			contactNameTextview.setText(contactName);
		}
		
		TextView contactNumberTextview = (TextView)findViewById(R.id.contactnumbertextview);
		if (contactNumber != null)
		{
			contactNumberTextview.setText(contactNumber);
		}
		
		mScrollView = (ScrollView)findViewById(R.id.scroll);
		
		// Cast as ImageView, so it also works if the view is an ImageButton.
		ImageView imageview = (ImageView)findViewById(R.id.back_btnIB);
		imageview.setOnClickListener(this);
		imageview.setOnTouchListener(this);
		
		EditText edit = (EditText)findViewById(R.id.chatedit);
		edit.setOnClickListener(this);
		edit.setOnTouchListener(this);
		
		ImageButton sendtype = (ImageButton) findViewById(R.id.send_type_options_imagebutton);
		sendtype.setOnClickListener(this);
		sendtype.setOnTouchListener(this);
		
		mChatListView = (ListView)findViewById(R.id.chatlist);
		
		mChatListView.requestFocus(); // 把焦点定位到主页面，否则editText没法失去焦点
		
		smsChatAdapter = new SMSChatAdpter(this, mSmsList);
		mChatListView.setAdapter(smsChatAdapter);
	}
	
	private void send263SMS()
	{
	}
	
	private void layoutView()
	{
		
		int densityDpi = EmSystemFunction.getdensityDpi();
		// Scales 100 px at 240 dpi to the device density with integer division, e.g. 480 dpi gives
		// 200 and 160 dpi gives 16000 / 240 = 66.
		int layoutheight = 100 * densityDpi / 240;
		
		RelativeLayout  send_type_select_rl = (RelativeLayout)findViewById(R.id.send_type_select_rl);
		LinearLayout  layoutchat = (LinearLayout)findViewById(R.id.chat_edit_linearlayout);

		send_type_select_rl.setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams laychatParams  = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, layoutheight);
		// The input row sits directly above the panel, both layoutheight tall, and the panel is
		// pinned to the parent's bottom.
		laychatParams.addRule(RelativeLayout.ABOVE, R.id.send_type_select_rl);
		layoutchat.setLayoutParams(laychatParams);
		
		
		RelativeLayout.LayoutParams layoptions  = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, layoutheight);
		layoptions.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		send_type_select_rl.setLayoutParams(layoptions);
		
		mMutiSelect = EMutiSelect.EOpen;
	}
	
	private void closeView()
	{
		RelativeLayout  send_type_select_rl = (RelativeLayout)findViewById(R.id.send_type_select_rl);
		LinearLayout  layoutchat = (LinearLayout)findViewById(R.id.chat_edit_linearlayout);

		// The panel is only made invisible. The input row is pinned back to the bottom with
		// wrap-content height and no longer refers to the panel.
		send_type_select_rl.setVisibility(View.INVISIBLE);
		
		
		RelativeLayout.LayoutParams laychatParams  = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		laychatParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutchat.setLayoutParams(laychatParams);
		
		mMutiSelect = EMutiSelect.EClose;
	}
	
	
}
