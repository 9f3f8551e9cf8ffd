/*
 * Collects a new password twice, checks it locally, and sends it to EmNetManager.updateUserInfo on
 * a pool thread, with this activity as the callback. The callback posts message 3 to uiHandler.
 * The same handler also takes message 1, which refreshes the clear buttons after each edit, and
 * message 2, a 30-second timeout. The flag isVerifyNoTimeout is shared between the timeout and the
 * result. On success the password is stored in IndividualSetting under the jid, and the value of
 * `who` decides whether the login screen is relaunched and the SIP account removed, or the screen
 * simply closes. Skipping, or going back with who 4873, records a skip for the jid and notifies
 * EmMainActivity.uiHandler.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.EmUser;
import com.pelvevik.mobile.inter.EmUserInterface;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipProfile;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description 设置E点通密码
 */
public class PersonalPwdSetActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
		TextWatcher, EmUserInterface, ISimpleDialogListener, ISimpleDialogCancelListener {

	private RelativeLayout rlBack = null;
	private RelativeLayout rlSkip = null;
	private ImageView ivBack = null;
	private ImageView ivSkip = null;
	private EditText etPwd = null; // 密码输入框
	private EditText etConfirmPwd = null; // 确认密码输入框
	private Button btnOK = null; // 确认按钮
	private ImageButton ibPwd = null; // 删除密码按钮
	private ImageButton ibConfirmPwd = null; // 删除确认密码按钮
	private EmNetManager emNetManager = null;
	private IndividualSetting setting = null;
	/**
	 * Caller code read from the "who" extra in setView, or 0 when there are no extras; it steers
	 * goBack and the success path in uiHandler.
	 */
	private int who = 0;
	private int action = 0;
	/**
	 * Waiting dialog shown while the update runs; either the timeout message or the result message
	 * dismisses it.
	 */
	Dialog pbVerify;
	/**
	 * Set to true before each request and cleared by the first timeout or by any result message.
	 */
	private boolean isVerifyNoTimeout = true; // 超时标志位

	/**
	 * Created with the thread that constructs the activity, so results posted from the worker
	 * thread touch views on that thread.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each clear button is shown only while its own field holds text.
			if (msg.what == 1) {
				if (TextUtils.isEmpty(etPwd.getText().toString())) {
					ibPwd.setVisibility(View.INVISIBLE);
				} else {
					ibPwd.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(etConfirmPwd.getText().toString())) {
					ibConfirmPwd.setVisibility(View.INVISIBLE);
				} else {
					ibConfirmPwd.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 2) {
				// 超时
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalPwdSetActivity.this, R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
					// Clearing the flag stops a repeat toast, but a result that comes after the
					// timeout is still handled, because message 3 never checks the flag.
					isVerifyNoTimeout = false;
				}
			} else if (msg.what == 3) {
				// 已经得到了一个结果
				isVerifyNoTimeout = false;
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				// msg.obj is the Bundle built in isUpdateUserSuccess, with the server string under
				// the key "result".
				Bundle data = (Bundle) msg.obj;
				String result = data.getString("result");
				String tip = PersonalPwdSetActivity.this.getString(R.string.pwd_set_fail);
				// Only the exact string "result" counts as success; any other value, null
				// included, shows the failure tip.
				if ("result".equals(result)) {
					tip = PersonalPwdSetActivity.this.getString(R.string.pwd_set_success);
					String jid = EmNetManager.jid;
					String regex = "[a-zA-Z]+";
					Pattern pattern = Pattern.compile(regex);
					// A jid whose first character is an ASCII letter is replaced by getUserJid()
					// and written back. One that starts with a digit is kept, and an empty or null
					// jid skips the check.
					if (!TextUtils.isEmpty(jid)) {
						Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
						if (matcher.matches()) {
							jid = emNetManager.getUserJid();
							EmNetManager.jid = jid;
						}
					}
					setting.setIsSetIDPwd(jid);
					// The confirm field's text is stored; isCanSet made it equal to etPwd before
					// the request was sent.
					setting.setYIDPwd(jid, etConfirmPwd.getText().toString());
					// For 4097 and 4873 the screen only closes; every other code relaunches login
					// and tears down SIP.
					if (who != 4097 && who != 4873) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("first", false);
						// Each '@' in the login name becomes '#' before it is handed to the login
						// screen.
						if (EmMainActivity.name.contains("@")) {
							bundle.putString("loginname", EmMainActivity.name.replace('@', '#'));
						} else {
							bundle.putString("loginname", EmMainActivity.name);
						}
						bundle.putString("loginpassword", EmMainActivity.pwd);
						intent.putExtras(bundle);
						intent.setClass(PersonalPwdSetActivity.this, PersonalLoginActivity.class);
						PersonalPwdSetActivity.this.startActivity(intent);
						PersonalPwdSetActivity.this.finish();

						// delete sip account
						PersonalPwdSetActivity.this.getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null, null);

						Me95040.getInstance(PersonalPwdSetActivity.this).onDestory();
					}
					PersonalPwdSetActivity.this.finish();
					PersonalPwdSetActivity.this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
				} else {
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected int getLayoutId() {
		return R.layout.personal_pwd_setting;
	}

	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_personal_pwd_setting_back);
		rlSkip = (RelativeLayout) findViewId(R.id.rl_pwd_skip);
		ivBack = (ImageView) findViewId(R.id.iv_personal_pwd_setting_back);
		ivSkip = (ImageView) findViewId(R.id.iv_pwd_skip);
		etPwd = (EditText) findViewId(R.id.et_individual_pwd);
		etConfirmPwd = (EditText) findViewId(R.id.et_individual_confirm_pwd);
		btnOK = (Button) findViewId(R.id.btn_individual_confirm);
		ibPwd = (ImageButton) findViewId(R.id.ib_individual_pwd);
		ibConfirmPwd = (ImageButton) findViewId(R.id.ib_individual_confirm_pwd);
	}

	@Override
	protected void setView() {
		rlBack.setOnTouchListener(this);
		rlBack.setOnClickListener(this);
		rlSkip.setOnTouchListener(this);
		rlSkip.setOnClickListener(this);
		ibConfirmPwd.setOnTouchListener(this);
		ibConfirmPwd.setOnClickListener(this);
		ibPwd.setOnTouchListener(this);
		ibPwd.setOnClickListener(this);
		etPwd.addTextChangedListener(this);
		etConfirmPwd.addTextChangedListener(this);
		btnOK.setOnClickListener(this);

		// Both singletons are needed by the skip, back and result paths, so setView must run
		// before any click.
		emNetManager = EmNetManager.getInstance();
		this.setting = IndividualSetting.getInstance();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			who = bundle.getInt("who");
			action = bundle.getInt("action");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_personal_pwd_setting_back:
			goBack();
			break;
		// Refreshes the jid the same way as the success path, records a skip for it, and notifies
		// the main screen. Unlike goBack's 4873 branch, it plays no transition.
		case R.id.rl_pwd_skip: {
			String regex = "[a-zA-Z]+";
			Pattern pattern = Pattern.compile(regex);
			if (!TextUtils.isEmpty(EmNetManager.jid)) {
				Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
				if (matcher.matches()) {
					EmNetManager.jid = emNetManager.getUserJid();
				}
			}
			setting.setSkipPwd(EmNetManager.jid);
			Message msg = new Message();
			// Tells the main screen the step was skipped: message 4880 logs off.
			msg.what = 4880;
			EmMainActivity.uiHandler.sendMessage(msg);
			finish();
		}
			break;
		case R.id.ib_individual_pwd:
			etPwd.setText("");
			etPwd.requestFocus();
			break;
		case R.id.ib_individual_confirm_pwd:
			etConfirmPwd.setText("");
			etConfirmPwd.requestFocus();
			break;
		case R.id.btn_individual_confirm:
			String pwd = etPwd.getText().toString(); // 取得密码
			String confirmPwd = etConfirmPwd.getText().toString(); // 取得确认密码
			String tip = "";
			// The checks run in order (blank password, blank confirm, under 6 characters in
			// either, mismatch), and the first failure sets the tip. For example, "abc" with
			// "abcdef" gives the length tip.
			if (TextUtils.isEmpty(pwd) || (!TextUtils.isEmpty(pwd) && TextUtils.isEmpty(pwd.trim()))) {
				tip = getString(R.string.personal_blank_pwd);
			} else if (TextUtils.isEmpty(confirmPwd)
					|| (!TextUtils.isEmpty(confirmPwd) && TextUtils.isEmpty(confirmPwd.trim()))) {
				tip = getString(R.string.personal_blank_confirm_pwd);
			} else if (pwd.length() < 6 || confirmPwd.length() < 6) {
				tip = getString(R.string.personal_limit_pwd);
			} else if (!isCanSet()) {
				tip = getString(R.string.personal_diff_pwd);
			}
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				// Whitespace-only input is not empty here. For example, "   " gets the blank tip,
				// then falls to the length branch, so etPwd is selected and focused.
				if (TextUtils.isEmpty(pwd)) {
					etPwd.requestFocus();
				} else if (TextUtils.isEmpty(confirmPwd)) {
					etConfirmPwd.requestFocus();
				} else if (pwd.length() < 6) {
					etPwd.selectAll();
					etPwd.requestFocus();
				} else if (!isCanSet() || confirmPwd.length() < 6) {
					etConfirmPwd.selectAll();
					etConfirmPwd.requestFocus();
				}
				// The soft keyboard is forced open so the user can retype at once.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
				return;
			} else {
				// 更新信息
				if (EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
					EmMainActivity.promptToReLogin(this);
					return;
				}
				EmUser emUser = new EmUser();
				emUser.setPasswd(etPwd.getText().toString());
				// The flag is reset and the timeout is scheduled before the task starts, so a fast
				// result still finds them ready. The pending timeout is never removed; a later
				// result only makes it do nothing.
				isVerifyNoTimeout = true;
				uiHandler.sendEmptyMessageDelayed(2, 30000);
				pbVerify = showWaitingDialog(R.string.dialog_set_pwd);
				ThreadPoolManager.getInstance().addTask(new PwdSetThread(emUser));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_personal_pwd_setting_back:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivBack.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivBack.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.rl_pwd_skip:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivSkip.setBackgroundResource(R.drawable.personal_btn_skip);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivSkip.setBackgroundResource(R.drawable.personal_btn_skip_click);
			}
			break;
		case R.id.ib_individual_pwd:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibPwd.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.ib_individual_confirm_pwd:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibConfirmPwd.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ibConfirmPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 通知刷新删除按钮的显示状态
		Message message = Message.obtain();
		message.what = 1;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * True only for identical, non-empty text; the comparison is exact, so a trailing space makes
	 * them differ.
	 */
	public boolean isCanSet() {
		String password = etPwd.getText().toString();
		String confirm = etConfirmPwd.getText().toString();
		if (!TextUtils.isEmpty(password) && password.equals(confirm)) {
			return true;
		} else {
			return false;
		}
	}

	// 回调函数
	@Override
	public boolean isUpdateUserSuccess(String result) {
		if (uiHandler != null) {
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			Message message = uiHandler.obtainMessage(3, bundle);
			uiHandler.sendMessage(message);
		}
		return false;
	}

	/**
	 * 操作密码设置线程
	 * 
	 */
	class PwdSetThread implements Runnable {
		private EmUser emUser;

		public PwdSetThread(EmUser emUser) {
			super();
			this.emUser = emUser;
		}

		@Override
		public void run() {
			emNetManager.updateUserInfo(emUser, PersonalPwdSetActivity.this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 将E点通切换到后台
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退出Activity
			goBack();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				if (resultCode == 2) // 说明是自动重连的
				{
					EmMainActivity.instance.updateonlinstate();
				} else // 说明是需要用户手动重连的
				{
					EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
					Message sendmsg = new Message();
					sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultCode == -1) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			} else if (resultCode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.loginfail, R.string.loginfailreason);
			} else if (resultCode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.netinterrupt, R.string.getdatafailed);
			}
		}
	}

	/**
	 * Case 4097 has no break, so after building its intent it runs the default block's start,
	 * transition and finish. Putting default before 4873 does not matter, because the switch jumps
	 * by value.
	 */
	private void goBack() {
		Intent intent = null;
		// 4097 returns to account management. 4873 counts as a skip. Every other value only closes.
		switch (who) {
		case 4097:
			// 回到账号管理界面
			intent = new Intent(this, PersonalAcctManagerActivity.class);
			// falls through
		default:
			if (intent != null) this.startActivity(intent);
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			finish();
			break;

		case 4873:
			String regex = "[a-zA-Z]+";
			Pattern pattern = Pattern.compile(regex);
			if (!TextUtils.isEmpty(EmNetManager.jid)) {
				Matcher matcher = pattern.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
				if (matcher.matches()) {
					EmNetManager.jid = emNetManager.getUserJid();
				}
			}
			// Same jid refresh and skip record as the skip button, but with a transition after
			// finish.
			setting.setSkipPwd(EmNetManager.jid);
			Message msg = new Message();
			msg.what = 4880;
			EmMainActivity.uiHandler.sendMessage(msg);
			finish();
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			break;
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		EmMainActivity.reConnect();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onCancelled(int requestCode) {
	}
}
