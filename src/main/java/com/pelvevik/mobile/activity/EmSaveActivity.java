/*
 * Settings screen with two toggles and a link: receiving group messages, updating the tree for the
 * current user, and opening EmContactRefreshActivity to choose the contact refresh mode. In
 * onCreate the current values are read from IndividualSetting and shown as checkbox images and a
 * label. Each toggle flips its field, saves it at once and redraws its checkbox. After the refresh
 * chooser returns (request code 0), onActivityResult posts to uiHandler, which reads the refresh
 * mode again and updates the label. For personal accounts the tree-update and group-message rows
 * are hidden.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

public class EmSaveActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Local copies of the stored settings: each click flips them and immediately writes them back.
	 */
	boolean bRecvGroupMsg;
	boolean bUpdate;

	/**
	 * Created in onCreate; onActivityResult posts an empty message to it to refresh the label.
	 */
	Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save);
		// One `layout` variable is reused for every row; only netrefresh and back_btn also get
		// touch feedback.
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.netrefresh);
		layout.setClickable(true);
		layout.setOnClickListener(this);
		layout.setOnTouchListener(this);

		layout = (RelativeLayout) this.findViewById(R.id.updatetree);
		layout.setClickable(true);
		layout.setOnClickListener(this);
		// 个人版版本设计上：没有移动组织结构这一选项
		if (EmMainActivity.isPersonalAccount) {
			layout.setVisibility(View.GONE);
		}

		layout = (RelativeLayout) this.findViewById(R.id.recvgroupmsg);
		layout.setClickable(true);
		layout.setOnClickListener(this);
		// 个人版版本设计上：没有自动接收此群组的消息 这一选项
		if (EmMainActivity.isPersonalAccount) {
			layout.setVisibility(View.GONE);
		}

		layout = (RelativeLayout) this.findViewById(R.id.back_btn);
		layout.setClickable(true);
		layout.setOnClickListener(this);
		layout.setOnTouchListener(this);

		bRecvGroupMsg = IndividualSetting.getInstance().getGroupMsg();
		ImageView imageview = (ImageView) this.findViewById(R.id.recvarrow);
		if (bRecvGroupMsg) {
			imageview.setImageResource(R.drawable.checkbox_down);
		} else {
			imageview.setImageResource(R.drawable.checkbox_up);
		}

		// The tree-update setting is stored per user jid, so each account keeps its own value.
		bUpdate = IndividualSetting.getInstance().getUpdate(
				EmNetManager.getInstance().getUserJid());
		imageview = (ImageView) this.findViewById(R.id.updatearrow);
		if (bUpdate) {
			imageview.setImageResource(R.drawable.checkbox_down);
		} else {
			imageview.setImageResource(R.drawable.checkbox_up);
		}

		// Modes 0, 1 and 2 map to label strings; any other value leaves the layout's default text.
		int check = IndividualSetting.getInstance().getContactRefresh();
		TextView textview = (TextView) this.findViewById(R.id.refreshtext);
		switch (check) {
		case 0:
			textview.setText(this.getString(R.string.netrefresh));
			break;
		case 1:
			textview.setText(this.getString(R.string.wifirefresh));
			break;
		case 2:
			textview.setText(this.getString(R.string.neverrefresh));
			break;
		}

		// Repeats the label switch above so the text matches the mode chosen in
		// EmContactRefreshActivity.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int check = IndividualSetting.getInstance().getContactRefresh();
				TextView textview = (TextView) findViewById(R.id.refreshtext);
				switch (check) {
				case 0:
					textview.setText(getString(R.string.netrefresh));
					break;
				case 1:
					textview.setText(getString(R.string.wifirefresh));
					break;
				case 2:
					textview.setText(getString(R.string.neverrefresh)
							.toString());
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	public void onClick(View view) {
		ImageView imageview;
		Message msg;
		switch (view.getId()) {
		case R.id.back_btn:
			goBack();
			break;

		case R.id.recvgroupmsg:
			bRecvGroupMsg = !bRecvGroupMsg;
			IndividualSetting.getInstance().setGroupMsg(bRecvGroupMsg);
			imageview = (ImageView) this.findViewById(R.id.recvarrow);
			if (bRecvGroupMsg) {
				imageview.setImageResource(R.drawable.checkbox_down);
			} else {
				imageview.setImageResource(R.drawable.checkbox_up);
			}

			// The change is pushed to the net manager and the main screen only while the state is
			// neither NONELOGIN nor OFFLINE; otherwise it is only saved locally.
			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.NONELOGIN
					&& EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				EmNetManager.getInstance().setAllGroupMsgRecv(bRecvGroupMsg);

				msg = new Message();
				// Two messages are sent to the main screen's static handler, first what 275, then
				// what 263.
				msg.what = 275;
				EmMainActivity.uiHandler.sendMessage(msg);

				msg = new Message();
				msg.what = 263;
				EmMainActivity.uiHandler.sendMessage(msg);
			}

			break;

		case R.id.updatetree:
			bUpdate = !bUpdate;
			// Saved under the current user jid, matching the read in onCreate.
			IndividualSetting.getInstance().setUpdate(bUpdate,
					EmNetManager.getInstance().getUserJid());
			imageview = (ImageView) this.findViewById(R.id.updatearrow);
			if (bUpdate) {
				imageview.setImageResource(R.drawable.checkbox_down);
			} else {
				imageview.setImageResource(R.drawable.checkbox_up);
			}
			break;

		case R.id.netrefresh:
			Intent intentRefresh = new Intent();
			intentRefresh.setClass(EmSaveActivity.this,
					EmContactRefreshActivity.class);
			// Request code 0 is what onActivityResult checks before refreshing the label.
			startActivityForResult(intentRefresh, 0);
			break;
		}
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back closes through goBack, keeping the forward animation, and returns true.
			goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// The result code is not checked: the label is re-read whatever the chooser returned.
		if (requestCode == 0) {
			Message sendmsg = new Message();
			uiHandler.sendMessage(sendmsg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长
		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 统计时长
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		ImageView imageview;
		switch (view.getId()) {
		// Touch swaps the pressed and released images for the back button and the refresh arrow
		// only.
		case R.id.back_btn:
			imageview = (ImageView) this.findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				imageview.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				imageview.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.netrefresh:
			imageview = (ImageView) this.findViewById(R.id.refresharrow);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				imageview.setImageResource(R.drawable.arrowright_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				imageview.setImageResource(R.drawable.arrowright_down);
			}
			break;
		}
		// Returns false so the click listener still fires after the image change.
		return false;
	}
}
