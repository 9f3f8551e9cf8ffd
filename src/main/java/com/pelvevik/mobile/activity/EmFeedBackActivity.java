/*
 * Shows a feedback screen where the user types a suggestion and sends it through EmNetManager.
 * Tapping OK sends the text, shows a thank-you dialog from showAdviceTipDialog and posts message 1
 * to uiHandler with a delay. Three seconds later that message dismisses the dialog and clears the
 * input. The dialog field is the state the two share, and the handler acts only once a dialog
 * exists. onKeyDown and onResume set and clear EmMainActivity.runInBackGround as the user leaves
 * by Home and comes back, and onActivityResult turns child-screen result codes into online-state
 * updates and warnings.
 */
package com.pelvevik.mobile.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @description:
 * 用户输入意见建议，并提交到服务器
 **/
public class EmFeedBackActivity extends FragmentActivity implements
		View.OnClickListener, View.OnTouchListener, ISimpleDialogListener, ISimpleDialogCancelListener {
	/**
	 * Gate checked by the OK button; while it is false, tapping OK does nothing. Being public
	 * static, it is one value shared by every instance of this screen.
	 */
	public static boolean enable = true;
	private AlertDialog dialog = null;
	/**
	 * Only message 1 is acted on, and it is posted 3000 ms after a send. If no dialog has been
	 * created yet, the message is dropped and the typed text stays.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (dialog != null) {
					dialog.dismiss();
					EditText edit = (EditText) findViewById(R.id.feedbackedit);
					edit.setText("");
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.feedback);
		// 获取用户个人设置参数
		IndividualSetting set = IndividualSetting.getInstance(this);
		// 获取输入框控件
		EditText edit = (EditText) findViewById(R.id.feedbackedit);
		String strhint = "登录计时：" + set.getLoginUseTime() + "\n会话刷新完计时："
				+ set.getSessionUseTime() + "\n联系人树构建计时："
				+ set.getRosterUseTime() + "\n出席状态更新计时："
				+ set.getPresenceUseTime();
		// 设置确认按钮响应
		RelativeLayout btn = (RelativeLayout) findViewById(R.id.btnfeedok);
		// Both buttons get touch and click listeners: onTouch only swaps the pressed image and
		// returns false, so the click listener still runs.
		btn.setOnTouchListener(this);
		btn.setOnClickListener(this);
		RelativeLayout btnCanel = (RelativeLayout) findViewById(R.id.btnfeedcanel);
		btnCanel.setOnTouchListener(this);
		btnCanel.setOnClickListener(this);
		// 弹出软键盘
		Timer timer = new Timer();
		// The keyboard toggle runs 500 ms later on the Timer's own thread, not during onCreate.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnfeedok:
			// An offline user is sent to the relogin prompt and nothing is sent. When online, the
			// text is suffixed with name, mobile and SDK level, then sent
			// prefixed with "[android]".
			if (EmFeedBackActivity.enable) {
				// 判断用户状态是否为离线
				if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
					// 提示重新登录
					EmMainActivity.promptToReLogin(this);
					return;
				}
				// 获取输入框控件
				EditText edit = (EditText) findViewById(R.id.feedbackedit);
				// 获取个人信息
				PersonInfo info = EmMainActivity.getPerson(EmNetManager
						.getInstance().getUserJid());
				// 拼接发送内容
				String strInfo = String.format(
						"[ name : %s,mobile: %s,os: %s ]", info.getName(),
						info.getMobile(), Build.VERSION.SDK);
				// Example: the text "slow login" from a user named A becomes "[android]slow login[
				// name : A,mobile: 123,os: 19 ]", with the mobile number and SDK level filled in
				// from PersonInfo and Build.
				String content = edit.getText().toString();
				// 发送意见建议
				EmNetManager.getInstance().sendFeedBack("[android]" + content
						+ strInfo);
				if (uiHandler != null) {
					// Queued before the dialog is shown. showAdviceTipDialog assigns the dialog
					// field on this same thread, so the field is set by the time the 3000 ms delay
					// ends.
					uiHandler.sendEmptyMessageDelayed(1, 3000);
				}
				// 弹出提示Dialog
				showAdviceTipDialog();
			}
			break;
		case R.id.btnfeedcanel:
			// Cancel closes the screen without sending anything.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// For request code 1, a positive result shows the network success dialog. Codes -1, -2 and
		// -3 mark EmMainActivity offline. Any other result, such as 0 or -4, changes nothing.
		if (requestCode == 1) {
			if (resultode > 0) {
				AlertUtils.showNetSuccessDialog(EmFeedBackActivity.this);
				// Result 2 asks EmMainActivity to refresh its online state. Any other positive
				// result, e.g. 1, copies the state from EmNetManager and posts message 291 to
				// EmMainActivity.uiHandler.
				if (resultode == 2) {// 更新状态
					EmMainActivity.instance.updateonlinstate();
				} else {// 重新窗口获取网络直接刷新出席
					EmMainActivity.state = EmNetManager.getInstance()
							.getOnlineState();
					Message sendmsg = new Message();
					sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultode == -1) {
				// -1 shows a failure dialog, while -2 and -3 open EmWarnActivity with a title and
				// content pair taken from string resources.
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(EmFeedBackActivity.this);
			} else if (resultode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.loginfail)
						.toString());
				bundle.putString("content", getString(R.string.loginfailreason)
						.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			} else if (resultode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.netinterrupt)
						.toString());
				bundle.putString("content", getString(R.string.getdatafailed)
						.toString());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(this, EmWarnActivity.class);
				startActivity(mIntent);
			}
		} else if (requestCode == 2) {
			// Request code 2 with result 1 repeats the post-send sequence: it schedules clearing
			// the input and shows the thank-you dialog. Request code 3 closes the screen whatever
			// the result.
			if (resultode == 1) {
				if (uiHandler != null) {
					uiHandler.sendEmptyMessageDelayed(1, 3000);
				}
				// 弹出提示Dialog
				showAdviceTipDialog();
			}
		} else if (requestCode == 3) {
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The image swaps only on down and up. Other actions such as move or cancel leave the
		// current image in place.
		switch (v.getId()) {
		case R.id.btnfeedcanel:
			ImageView ibtnCanel = (ImageView) findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibtnCanel.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtnCanel.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.btnfeedok:
			ImageView ibtnOk = (ImageView) findViewById(R.id.title_edit_btn);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibtnOk.setBackgroundResource(R.drawable.title_edit_btn_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibtnOk.setBackgroundResource(R.drawable.title_edit_btn_down);
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ishandle;
		// Home is handled here: it launches the home screen and flags the app as running in the
		// background. onResume clears that flag when this screen comes back.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			EmMainActivity.runInBackGround = true;
			ishandle = true;
		} else {
			ishandle = super.onKeyDown(keyCode, event); // 是否执行Activity默认的按键处理
		}
		return ishandle;
	};

	/**
	 * MobClick统计用
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Coming to the foreground cancels notification id 0 and marks the app as no longer in the
		// background.
		NotificationManager  mg = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		mg.cancel(0);
		EmMainActivity.runInBackGround = false;
	}
	
	/**
	 * MobClick统计用
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showAdviceTipDialog()
	{
		// Each call builds a new dialog and overwrites the field, so the delayed message 1
		// dismisses only the most recent one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.commitsuccess);
		builder.setMessage(R.string.thankcommit);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onCancelled(int requestCode) {	
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive button of an inmite simple dialog triggers EmMainActivity.reConnect. Cancel
		// and negative do nothing.
		EmMainActivity.reConnect();	
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
			
	}
}
