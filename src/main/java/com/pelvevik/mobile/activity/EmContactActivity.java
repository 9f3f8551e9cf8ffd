/*
 * Shows the phone's contacts in a list sorted by PinyinComparator1, with a SideBarFriend index bar
 * and a floating letter view, and opens a detail screen for a tapped contact. Contacts load on a
 * worker thread, and the adapter is attached on the main thread only when data exists.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.adapter.EmPhoneContactAdapter;
import com.pelvevik.mobile.bean.MobileContacts;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.MobileContactUtil;
import com.pelvevik.mobile.util.PinyinComparator1;
import com.pelvevik.mobile.widget.SideBarFriend;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

public class EmContactActivity extends Activity implements AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener {

	private RadioGroup mRadioGroup;

	private ListView mListView;

	private SideBarFriend indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;

	/** 获得通讯录联系人 */
	List<MobileContacts> contacts;

	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		// The soft keyboard is hidden during window setup, before the content is created.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		// 初始化
		initView();
		// 适配屏幕
		fitScreen();
		setListener();

		// Contacts are read and sorted on a worker thread. Only the adapter setup is posted back
		// through mHandler, which was created on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				contacts = MobileContactUtil.getPhoneContracts(EmContactActivity.this);
				/**
				 * use pinyin sort
				 */
				if (contacts != null && contacts.size() > 0) {
					Collections.sort(contacts, new PinyinComparator1());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							/** 使用很普通的ListAdpter来实现 */
							EmPhoneContactAdapter adapter = new EmPhoneContactAdapter(EmContactActivity.this, contacts);
							mListView.setAdapter(adapter);
							indexBar.setListView(mListView);
						}

					});
				}
			}
		}).start();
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

	@Override
	protected void onDestroy() {
		// The floating letter view was added directly to the WindowManager in initView, so it must
		// be removed here or its window outlives the activity.
		mWindowManager.removeView(mDialogText);
		super.onDestroy();
	}

	private void initView() {
		setContentView(R.layout.contact_layout);
		mListView = (ListView) findViewById(R.id.list);
		indexBar = (SideBarFriend) findViewById(R.id.sideBar);

		mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_friend_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The overlay window is neither focusable nor touchable, so it never takes input from the
		// list. It starts INVISIBLE and is handed to the side bar through setTextView.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);

		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
	}

	private void fitScreen() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRadioGroup.getLayoutParams();
		int[] dens = DensityUtil.getScreen(this);
		// The radio group's left margin is one fifth of the first value from
		// DensityUtil.getScreen, plus 10 px. For example, 720 gives 144 + 10 = 154.
		int margin = dens[0] / 5;
		lp.setMargins(margin + (10), 0, 0, 0);
	}

	private void setListener() {
		mListView.setOnItemClickListener(this);
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (contacts == null || contacts.size() == 0)
			return;
		// Position arg2 indexes the sorted contacts list, the same order the adapter was built
		// from. The chosen contact goes to EmContactItemActivity as the extra "contractInfo".
		Intent mIntent = new Intent(EmContactActivity.this, EmContactItemActivity.class);
		mIntent.putExtra("contractInfo", contacts.get(arg2));
		startActivity(mIntent);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		}

	}
}
