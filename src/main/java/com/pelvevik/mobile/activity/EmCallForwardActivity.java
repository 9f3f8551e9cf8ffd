/*
 * Runs the call-forwarding settings screen, which has a master switch, three mode checkboxes that
 * act as one choice, and a forwarding number. setListener reads the saved on/off state from
 * IndividualSetting. If forwarding is on, initDatas asks EmNetManager for the server's number and
 * policy and shows them through uiHandler. If it is off, initDatas shows a default number instead.
 * Saving always goes through finishFoward, which checks the input and sends setEmCallForwardType
 * with callBack. callBack shows a progress dialog, starts a 30-second timeout (message 1) and,
 * when the result is "OK", posts message 2 to persist the state. The static isCallForward and
 * instance fields are shared with the dialog callbacks at the end.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.packet.EmCallForwardIQ;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.AsynCallBack;
import com.pelvevik.mobile.util.DialogForwardNoFragment;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.NumberUtils;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmCallForwardActivity extends FragmentActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener,
		ISimpleDialogListener, ISimpleDialogCancelListener {
	private RelativeLayout rlCallForward, rlCallForwardOff, rlCallClient,
			rlCallForwardAll, rlForwardNo;
	private TextView tvCallNo;
	/**
	 * offOn is the master switch. The other three boxes map to policies "4", "2" and "5" in
	 * onCheckedChanged.
	 */
	private CheckBox offOn, offlineOffOn, xianOffOn, allOffOn;
	/**
	 * 呼叫转移类型，取值见下方常量
	 */
	private Integer forwardType;
	/**
	 * Policy codes are exchanged as strings with EmNetManager and held in forwardType as
	 * Integer.valueOf of the same string.
	 */
	public static final String FIRST_CALL_CLIENT_FORWARD = "2";// 手机优先
	public static final String NOT_ENABLED_CALL_FORWARD = "3";// 未开启呼叫转移
	public static final String OFFLINE_CALL_FORWARD = "4";// 设置为离线呼叫转移
	public static final String ALL_CALL_FORWARD = "5";// 所有呼叫转移
	/**
	 * 呼叫转移是否开启
	 */
	public static boolean isCallForward = false;
	InputMethodManager imm = null;
	private LayoutInflater inflater = null;
	private ViewGroup viewForwardSetting;
	private Button back;
	String forwardNo = null;
	EditText etNo = null;
	Dialog pgDialog;
	/**
	 * Stays true from a request's start until its result arrives, so a late timeout message is
	 * ignored once the server has answered.
	 */
	private boolean isVerifyNoTimeout = true;
	Handler uiHandler;
	private String deviceName;
	public static String callnumber;
	IndividualSetting setting = null;
	/**
	 * Set in onCreate so the dialog's positive callback can call finishFoward on this screen.
	 */
	public static EmCallForwardActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.em_more_call_forwarding_layout);
		instance = this;
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 验证号码超时
				case 1:
					if (isVerifyNoTimeout) {
						if (pgDialog != null && pgDialog.isShowing()) {
							pgDialog.dismiss();
						}
						Toast.makeText(EmCallForwardActivity.this,
								R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
						isVerifyNoTimeout = false;
					}
					break;
				// 设置成功后保存转接设置
				case 2:
					// Number and type are stored only while forwarding is on; the on/off state
					// always.
					if (isCallForward) {
						setting.setForwardNo(forwardNo);
						setting.setForwardType(forwardType);
					}
					setting.setCallForward(isCallForward);
					break;
				default:
					break;
				}
			}

		};
		// Order matters: setListener registers the checkbox listeners and loads setting before
		// initDatas runs. Because of that, the setChecked calls in initDatas fire onCheckedChanged
		// and fill forwardType.
		initView();
		setListener();
		initDatas();
		deviceName = EmSystemFunction.getDeviceName();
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
		rlCallForward = (RelativeLayout) findViewById(R.id.laidianzhuangjie);
		rlCallForwardOff = (RelativeLayout) findViewById(R.id.rl_call_forward_off);
		rlCallClient = (RelativeLayout) findViewById(R.id.rl_call_forward_client);
		rlCallForwardAll = (RelativeLayout) findViewById(R.id.rl_call_forward_all);
		rlForwardNo = (RelativeLayout) findViewById(R.id.rl_forward_no);
		back = (Button) findViewById(R.id.back);
		tvCallNo = (TextView) findViewById(R.id.bangdinghaoma);
		offOn = (CheckBox) findViewById(R.id.off_on);
		offlineOffOn = (CheckBox) findViewById(R.id.offline_off_on);
		xianOffOn = (CheckBox) findViewById(R.id.xian_off_on);
		allOffOn = (CheckBox) findViewById(R.id.all_off_on);
		viewForwardSetting = (ViewGroup) findViewById(R.id.call_set_parent);
		offOn = (CheckBox) findViewById(R.id.off_on);
		offlineOffOn = (CheckBox) findViewById(R.id.offline_off_on);
		xianOffOn = (CheckBox) findViewById(R.id.xian_off_on);
		allOffOn = (CheckBox) findViewById(R.id.all_off_on);
	}

	private void setListener() {
		tvCallNo.setOnClickListener(this);
		tvCallNo.setOnTouchListener(this);
		back.setOnClickListener(this);
		back.setOnTouchListener(this);
		findViewById(R.id.finish).setOnClickListener(this);
		offOn.setOnCheckedChangeListener(this);
		offlineOffOn.setOnCheckedChangeListener(this);
		xianOffOn.setOnCheckedChangeListener(this);
		allOffOn.setOnCheckedChangeListener(this);
		rlCallForward.setOnClickListener(this);
		rlCallForwardOff.setOnClickListener(this);
		rlCallClient.setOnClickListener(this);
		rlCallForwardAll.setOnClickListener(this);
		setting = IndividualSetting.getInstance();
		isCallForward = setting.getCallForward();
		if (isCallForward) {
			viewForwardSetting.setVisibility(View.VISIBLE);

		} else {
			viewForwardSetting.setVisibility(View.INVISIBLE);
		}
		// Registering the listener first means a saved "on" state fires onCheckedChanged. That
		// shows the mode group and checks the offline box when no mode is checked yet.
		offOn.setChecked(isCallForward);
		inflater = LayoutInflater.from(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	/**
	 * When forwarding is on, the server's reply is posted to uiHandler so the views and setting
	 * are updated on the thread that created the handler.
	 */
	private void initDatas() {
		if (isCallForward) {
			EmNetManager.getInstance().getEmCallForwardType(
					new EmCallForwardIQ.EmCallForwardListener() {

						@Override
						public void onGetEmCallForward(
								final String forwardNumber,
								final String callPolicy) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									if (!TextUtils.isEmpty(forwardNumber)) {
										tvCallNo.setText(forwardNumber);
										setting.setForwardNo(forwardNumber);
									} else {
										tvCallNo.setText("");
										setting.setForwardNo("");
									}
									// Policy "3" checks the offline box, as "4" does, so the
									// listener sets forwardType to 4 while setting stores 3. An
									// unknown non-empty policy changes neither the boxes nor the
									// stored type; an empty one stores type 0.
									if (!TextUtils.isEmpty(callPolicy)) {
										if (FIRST_CALL_CLIENT_FORWARD
												.equalsIgnoreCase(callPolicy)) {
											xianOffOn.setChecked(true);
											allOffOn.setChecked(false);
											offlineOffOn.setChecked(false);
											setting.setForwardType(Integer
													.parseInt(callPolicy));
										} else if (NOT_ENABLED_CALL_FORWARD
												.equalsIgnoreCase(callPolicy)) {
											xianOffOn.setChecked(false);
											allOffOn.setChecked(false);
											offlineOffOn.setChecked(true);
											setting.setForwardType(Integer
													.parseInt(callPolicy));
										} else if (OFFLINE_CALL_FORWARD
												.equalsIgnoreCase(callPolicy)) {
											xianOffOn.setChecked(false);
											allOffOn.setChecked(false);
											offlineOffOn.setChecked(true);
											setting.setForwardType(Integer
													.parseInt(callPolicy));
										} else if (callPolicy
												.equalsIgnoreCase(ALL_CALL_FORWARD)) {
											xianOffOn.setChecked(false);
											allOffOn.setChecked(true);
											offlineOffOn.setChecked(false);
											setting.setForwardType(Integer
													.parseInt(callPolicy));
										}
									} else {
										setting.setForwardType(0);
									}

								}
							});

						}
					});

		} else {
			// With forwarding off, the saved number and type are cleared after setDefaultNumber
			// has read them.
			viewForwardSetting.setVisibility(View.INVISIBLE);
			setDefaultNumber();
			setting.setForwardNo("");
			setting.setForwardType(0);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The three mode boxes behave like radio buttons. Checking one unchecks the other two;
		// their callbacks then arrive with false and do nothing, so only a check ever changes
		// forwardType. For example, checking the "all" box sets forwardType to 5.
		switch (buttonView.getId()) {
		case R.id.off_on:
			isCallForward = isChecked;
			if (isCallForward) {
				viewForwardSetting.setVisibility(View.VISIBLE);
				// Turning the master switch on with no mode chosen checks the offline box, which
				// sets forwardType to 4.
				if (!allOffOn.isChecked() && !xianOffOn.isChecked()
						&& !offlineOffOn.isChecked()) {
					offlineOffOn.setChecked(true);
				}
			} else {
				viewForwardSetting.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.offline_off_on:
			if (isChecked) {
				xianOffOn.setChecked(false);
				allOffOn.setChecked(false);
				forwardType = Integer.valueOf(OFFLINE_CALL_FORWARD);
			}
			break;
		case R.id.xian_off_on:
			if (isChecked) {
				offlineOffOn.setChecked(false);
				allOffOn.setChecked(false);
				forwardType = Integer.valueOf(FIRST_CALL_CLIENT_FORWARD);
			}
			break;
		case R.id.all_off_on:
			if (isChecked) {
				offlineOffOn.setChecked(false);
				xianOffOn.setChecked(false);
				forwardType = Integer.valueOf(ALL_CALL_FORWARD);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		case R.id.finish:
			finishFoward();
			break;
		case R.id.laidianzhuangjie:
			// Tapping the master row while forwarding is on turns it off and submits at once,
			// sending policy "3". Turning it on only flips the switch; the user then saves with
			// the finish button.
			if (isCallForward) {
				if (NetUtils.enableNetwork(this)) {
					offOn.toggle();
					finishFoward();
				} else {
					EmApplication.showusable = true;
					EmMainActivity.promptToReLogin(this);
				}
			} else {
				offOn.toggle();
			}
			break;
		case R.id.bangdinghaoma:
			// The number dialog opens prefilled with the current number and the cursor at the end.
			// The keyboard is handled 500 ms later, by requesting focus on "Nexus 7" devices and
			// toggling the soft input elsewhere.
			View view = inflater
					.inflate(R.layout.dialog_no_forward, null);
			etNo = (EditText) view.findViewById(R.id.et_forward_no);
			String tempNo = tvCallNo.getText().toString();
			etNo.setText(tempNo);
			etNo.setSelection(etNo.length());

			// 延迟弹出软键盘，Nexus 7 上改为请求焦点
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (deviceName.equals("Nexus 7")) {
						etNo.requestFocus();
					} else {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}

			}, 500);
			DialogForwardNoFragment.show(this, view);
			break;
		case R.id.rl_call_forward_off:
			// The rows only ever check their box, never uncheck it, so one mode stays selected.
			if (!offlineOffOn.isChecked()) {
				offlineOffOn.toggle();
			}
			break;
		case R.id.rl_call_forward_client:
			if (!xianOffOn.isChecked()) {
				xianOffOn.toggle();
			}
			break;
		case R.id.rl_call_forward_all:
			if (!allOffOn.isChecked()) {
				allOffOn.toggle();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the current settings when a network is available; otherwise it prompts for a re-login.
	 * When forwarding is off, the number is not checked and policy "3" is sent. When it is on, the
	 * checks run in order (empty number, then not a mobile number, then no mode chosen), and the
	 * first failure shows a toast and stops.
	 */
	public void finishFoward() {
		if (NetUtils.enableNetwork(this)) {
			String callNumber = tvCallNo.getText().toString();
			int msgTip = 0;
			if (!isCallForward) {
				forwardType = Integer.valueOf(NOT_ENABLED_CALL_FORWARD);
			} else {
				if (TextUtils.isEmpty(callNumber)) {
					msgTip = R.string.call_forward_prompt_number;
				} else if (!NumberUtils.isMobileNO(callNumber)) {
					msgTip = R.string.call_forward_prompt_detail;
				} else if (!allOffOn.isChecked() && !xianOffOn.isChecked()
						&& !offlineOffOn.isChecked()) {
					msgTip = R.string.call_forward_prompt_type;
				}
				if (msgTip != 0) {
					Toast.makeText(this, msgTip, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			forwardNo = callNumber;
			// These are reference comparisons between Integer objects. They match because
			// Integer.valueOf returns cached objects for small values such as 2 to 5. If
			// forwardType is still null, no branch matches and nothing is sent.
			if (forwardType == Integer
					.valueOf(FIRST_CALL_CLIENT_FORWARD)) {
				EmNetManager.getInstance().setEmCallForwardType(callNumber,
						FIRST_CALL_CLIENT_FORWARD, callBack);
			} else if (forwardType == Integer
					.valueOf(NOT_ENABLED_CALL_FORWARD)) {
				EmNetManager.getInstance().setEmCallForwardType(callNumber,
						NOT_ENABLED_CALL_FORWARD, callBack);
			} else if (forwardType == Integer
					.valueOf(OFFLINE_CALL_FORWARD)) {
				EmNetManager.getInstance().setEmCallForwardType(callNumber,
						OFFLINE_CALL_FORWARD, callBack);
			} else if (forwardType == Integer
					.valueOf(ALL_CALL_FORWARD)) {
				EmNetManager.getInstance().setEmCallForwardType(callNumber,
						ALL_CALL_FORWARD, callBack);
			}
		} else {
			EmApplication.showusable = true;
			EmMainActivity.promptToReLogin(this);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Stores the dialog in pgDialog so that both the timeout and the result handler can dismiss
	 * it.
	 */
	private void showProgressDialog(String message) {
		pgDialog = AlertUtils.getLoadingDialog(this,
				R.string.loading_connect_server);
		pgDialog.show();
	}

	/**
	 * The receive of the result of setting entity call forwarding.
	 */
	AsynCallBack callBack = new AsynCallBack() {

		@Override
		public void onPreExecute(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Message 1 fires 30 seconds later and is ignored once onPostExecute has
					// cleared isVerifyNoTimeout. The flag is set back to true for each request.
					uiHandler.removeMessages(1);
					isVerifyNoTimeout = true;
					uiHandler.sendEmptyMessageDelayed(1, 30 * 1000);
					showProgressDialog(message);
				}
			});
		}

		@Override
		public void onPostExecute(final String result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Clearing the flag before anything else means a timeout message arriving
					// later does nothing.
					isVerifyNoTimeout = false;
					if (pgDialog != null && pgDialog.isShowing()) {
						pgDialog.dismiss();
					}
					// Success requires the exact string "OK". Message 2 is handled after this
					// runnable, and it saves whatever forwardNo, forwardType and isCallForward
					// hold at that moment. The screen closes only when forwarding was left on.
					if (!TextUtils.isEmpty(result) && result.equals("OK")) {
						uiHandler.sendEmptyMessage(2);
						Toast.makeText(EmCallForwardActivity.this,
								R.string.call_forward_set_success, Toast.LENGTH_SHORT).show();
						if (isCallForward) {
							goBack();
						}
					} else {
						// Any other result is shown to the user as the toast text.
						Toast.makeText(EmCallForwardActivity.this, result, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back:
			Button ib = (Button) findViewById(R.id.back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.bangdinghaoma:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rlForwardNo.setBackgroundResource(R.drawable.bgoneline);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rlForwardNo.setBackgroundResource(R.drawable.bgoneline_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				rlForwardNo.setBackgroundResource(R.drawable.bgoneline);
			}
			break;

		default:
			break;
		}
		// Returning false lets the click still reach onClick after the pressed background has been
		// swapped.
		return false;
	}

	/**
	 * Set the default number.
	 */
	void setDefaultNumber() {
		// A JID that starts with a letter is replaced by getUserJid() and written back to the
		// static field before being used to look up the account's mobile number.
		String tempJid = EmNetManager.jid;
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(tempJid)) {
			Matcher matcher = pattern.matcher(String
					.valueOf(tempJid.charAt(0)));
			if (matcher.matches()) {
				tempJid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = tempJid;
			}

		}
		String defaultNo = setting.getMobile(tempJid);
		String tempForwardNo = setting.getForwardNo();
		// 保存过的号码
		if (TextUtils.isEmpty(tempForwardNo)
				&& setting.getForwardType() == 0) {
			if (TextUtils.isEmpty(defaultNo)) {
				tvCallNo.setText("");
			} else {
				tvCallNo.setText(defaultNo);
			}
		} else if (!TextUtils.isEmpty(tempForwardNo)) {
			tvCallNo.setText(tempForwardNo);
		}
	}

	/**
	 * Every exit path (back button, back key, successful save) closes the screen with the same
	 * transition.
	 */
	private void goBack() {
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// HOME and BACK are both consumed by returning true. HOME starts the launcher and marks
		// the main screen as running in the background.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCancelled(int requestCode) {
		// Cancelling the number dialog, like pressing its negative button, only forces the soft
		// keyboard hidden.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Request code 263 triggers a reconnect. Any other code is handled as a confirmation of
		// the number dialog.
		if (requestCode == 263) {
			EmMainActivity.reConnect();
		} else {
			forwardNo = etNo.getText().toString();
			String tip = "";
			// An empty entry passes this check and is put into tvCallNo. finishFoward then rejects
			// it when forwarding is on. A non-empty entry that is not a mobile number only shows a
			// toast and nothing is submitted.
			if (!TextUtils.isEmpty(forwardNo)
					&& NumberUtils.isMobileNO(forwardNo)) {
				tip = "";
			} else if (!TextUtils.isEmpty(forwardNo)) {
				tip = getString(R.string.call_forward_prompt_detail);
			}
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
						.show();
			} else {
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The accepted number goes into tvCallNo because finishFoward reads the number
				// from that view, not from the dialog's edit field.
				tvCallNo.setText(forwardNo);
				if (instance != null) {
					instance.finishFoward();
				}
			}
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
}
