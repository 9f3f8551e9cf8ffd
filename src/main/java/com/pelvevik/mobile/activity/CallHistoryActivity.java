/*
 * Shows a call history screen: a ListView under a RadioGroup whose selection decides which adapter
 * fills the list. onCreate inflates the layout and calls initView to look up both views. Only
 * after that does setListener register the activity as their listener, since it dereferences those
 * fields. Resume and pause are reported to the analytics agent.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.CallLogAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.LogTool;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Acts as both the item-click listener of the list and the checked-change listener of the radio
 * group, so the callbacks below come from the views wired in setListener.
 */
public class CallHistoryActivity extends Activity implements OnItemClickListener,OnCheckedChangeListener{
	private static final String TAG = CallHistoryActivity.class.getSimpleName();
	private ListView mListView ;
	private RadioGroup mRadioGroup;
	List<MobileContacts> contacts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_history_layout);
		initView();
		setListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Kept paired with MobclickAgent.onPause in onPause so that each session reported on
		// resume is closed on pause.
		MobclickAgent.onResume(this);
	}
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	private void initView(){
		mListView = (ListView) findViewById(R.id.list);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
	}
	
	private void fitScreen(){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRadioGroup.getLayoutParams();
		int dens[] = DensityUtil.getScreen(this);
		int margin = dens[0]/5;
		lp.setMargins(margin+10,0,0,0);
	}
	
	private void setListener(){
		mListView.setOnItemClickListener(this);
		mRadioGroup.setOnCheckedChangeListener(this);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		LogTool.out(TAG, "arg1="+checkedId);
		// Only the two ids below change the list. Each builds a new CallLogAdapter from the
		// application context and a null second argument, so both buttons install the same kind of
		// adapter. Any other id leaves the current adapter in place.
		switch (checkedId) {
		case R.id.weijie:
			mListView.setAdapter(new CallLogAdapter(getApplicationContext(), null));
			break;
		case R.id.huiyi:
			mListView.setAdapter(new CallLogAdapter(getApplicationContext(), null));
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	private void initTest(){
		Uri uri = DBProvider.CALL95040LOG_ID_URI_BASE;
		ContentValues valuse = new ContentValues();
		valuse.put("jid","tester");
		valuse.put("name","tester");
		valuse.put("number","137");
		valuse.put("time",System.currentTimeMillis());
		valuse.put("call_type",1);
		valuse.put("call_state",1);
		getContentResolver().insert(uri, valuse);
	}
}
