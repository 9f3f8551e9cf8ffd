/*
 * Provides a screen for changing the signed-in user's password. The three fields are checked
 * locally against the password stored by IndividualSetting, and a change request is then submitted
 * on the thread pool. The request reports back through isUpdateUserSuccess, which posts message 3
 * to uiHandler. A delayed message 2 ends the wait if no answer arrives within 30 seconds, and
 * isVerifyNoTimeout makes sure only the first of these two outcomes takes effect. On success the
 * new password is saved locally and the account manager screen is reopened.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Context;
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

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalPwdModifyActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, TextWatcher, EmUserInterface,
		ISimpleDialogListener, ISimpleDialogCancelListener
		{
	private RelativeLayout rlBack = null;
	private EditText etOrignalPwd = null;
	private EditText etNewPwd = null;
	private EditText etConfirmPwd = null;
	private Button btnDone = null;
	private ImageButton ibOldPwd = null;
	private ImageButton ibNewPwd = null;
	private ImageButton ibConfirmPwd = null;
	/**
	 * Stays null until the confirm button is clicked, because onClick fetches the instance before
	 * the worker thread that uses it is queued.
	 */
	private EmNetManager emNetManager = null;
	private IndividualSetting setting = null;
	
	private boolean isVerifyNoTimeout = true;               //true:上次认证在有效时间内；false：上次认证已经超时
	/**
	 * Waiting dialog shown while the change request is pending; it is dismissed by whichever of
	 * message 2 or message 3 arrives first.
	 */
	Dialog pbVerify;
	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to the
	 * main looper. This lets worker callbacks update views safely by posting here.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Message 1 comes from afterTextChanged and shows each field's clear button only while
			// that field holds text.
			if (msg.what == 1) {
				if (TextUtils.isEmpty(etOrignalPwd.getText().toString())) {
					ibOldPwd.setVisibility(View.INVISIBLE);
				} else {
					ibOldPwd.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(etNewPwd.getText().toString())) {
					ibNewPwd.setVisibility(View.INVISIBLE);
				} else {
					ibNewPwd.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(etConfirmPwd.getText().toString())) {
					ibConfirmPwd.setVisibility(View.INVISIBLE);
				} else {
					ibConfirmPwd.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == 2) {		
				// Acts only if no result has arrived yet; a reply sets the flag false, which turns
				// this pending timeout into a no-op.
				if (isVerifyNoTimeout) {
					if(pbVerify != null && pbVerify.isShowing()){
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalPwdModifyActivity.this,
							R.string.verify_phone_fail, Toast.LENGTH_SHORT)
							.show();
					isVerifyNoTimeout = false;
				}
			} else if(msg.what == 3){
				// Cleared first so that the 30-second timeout still queued cannot show a failure
				// toast after this reply.
				isVerifyNoTimeout = false;
				if(pbVerify != null && pbVerify.isShowing()){
					pbVerify.dismiss();
				}
				Bundle bundle = (Bundle)msg.obj;
				String result = bundle.getString("result");
				String tip = getString(R.string.pwd_modify_fail);
				// Success is recognised only when the reported string is exactly "result"; any
				// other value, including null, leaves the failure tip in place.
				if("result".equals(result)){
					tip = getString(R.string.pwd_modify_success);
					String jid = EmNetManager.jid;
					Pattern pattern = Pattern.compile("[a-zA-Z]+"); 
					// When the cached jid starts with a letter, it is replaced by getUserJid() and
					// stored back into the static field. For example, "a..." is refreshed, while
					// "1..." is kept as it is.
					if(!TextUtils.isEmpty(jid)){
						Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
						if(matcher.matches()){
							jid = emNetManager.getUserJid();
							EmNetManager.jid =jid;
						}	
					}
					// Reads the confirm field, which passed the equality check with the
					// new-password field before the request was sent.
					String newPwd = etConfirmPwd.getText().toString();
					setting.setYIDPwd(jid, newPwd);
					EmMainActivity.pwd = newPwd;
					goBack();
				}else{
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.personal_pwd_modify;
	}

	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_pwd_modify__back);
		etOrignalPwd = (EditText) findViewId(R.id.et_orignal_pwd);
		etNewPwd = (EditText) findViewId(R.id.et_new_pwd);
		etConfirmPwd = (EditText) findViewId(R.id.et_confirm_pwd);
		btnDone = (Button) findViewId(R.id.btn_pwd_confirm);
		ibOldPwd = (ImageButton) findViewId(R.id.ib_orignal_pwd);
		ibNewPwd = (ImageButton) findViewId(R.id.ib_new_pwd);
		ibConfirmPwd = (ImageButton) findViewId(R.id.ib_confirm_pwd);
	}

	@Override
	protected void setView() {
		rlBack.setOnClickListener(this);
		rlBack.setOnTouchListener(this);
		ibOldPwd.setOnClickListener(this);
		ibOldPwd.setOnTouchListener(this);
		ibNewPwd.setOnClickListener(this);
		ibNewPwd.setOnTouchListener(this);
		ibConfirmPwd.setOnClickListener(this);
		ibConfirmPwd.setOnTouchListener(this);
		etOrignalPwd.addTextChangedListener(this);
		etNewPwd.addTextChangedListener(this);
		etConfirmPwd.addTextChangedListener(this);
		btnDone.setOnClickListener(this);
		// Focuses the first field and forces the soft keyboard open so typing can begin at once.
		etOrignalPwd.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); 
		// Must be set before any confirm click, because onClick reads the stored password through
		// it.
		setting = IndividualSetting.getInstance();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_pwd_modify__back:
			ImageView iv = (ImageView) findViewById(R.id.iv_pwd_modify);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.ib_orignal_pwd:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibOldPwd.setBackgroundResource(R.drawable.delete_up);
			} else if(event.getAction() == MotionEvent.ACTION_DOWN){
				ibOldPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.ib_new_pwd:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibNewPwd.setBackgroundResource(R.drawable.delete_up);
			}  else if(event.getAction() == MotionEvent.ACTION_DOWN){
				ibNewPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.ib_confirm_pwd:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ibConfirmPwd.setBackgroundResource(R.drawable.delete_up);
			}  else if(event.getAction() == MotionEvent.ACTION_DOWN){
				ibConfirmPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		// Returning false lets the click listener still receive the tap after the pressed or
		// released background is swapped.
		return false;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE); 
		switch (v.getId()) {
		case R.id.rl_pwd_modify__back:
			goBack();
			break;
		case R.id.ib_orignal_pwd:
			etOrignalPwd.setText("");
			etOrignalPwd.requestFocus();
			break;
		case R.id.ib_new_pwd:
			etNewPwd.setText("");
			etNewPwd.requestFocus();
			break;
		case R.id.ib_confirm_pwd:
			etConfirmPwd.setText("");
			etConfirmPwd.requestFocus();
			break;
		case R.id.btn_pwd_confirm:
			String orignalPwd = etOrignalPwd.getText().toString();
			String newPwd = etNewPwd.getText().toString();
			String confirmPwd = etConfirmPwd.getText().toString();
			String tip = "";
			emNetManager = EmNetManager.getInstance();
			// The old password is compared with the locally stored value for the current user, not
			// checked by the server.
			String yidPwd = setting.getYIDPwd(emNetManager.getUserJid());
			// Checks run in order and only the first failure sets tip. For example, an original
			// password of "12345" stops at the length rule even if the new passwords differ.
			if (TextUtils.isEmpty(orignalPwd)){
				tip = getString(R.string.personal_blank_old_pwd);
			}else if(TextUtils.isEmpty(newPwd)){
				tip = getString(R.string.personal_blank_new_pwd);
			} else if(TextUtils.isEmpty(confirmPwd)){
				tip = getString(R.string.personal_blank_confirm_pwd);
			}else if(orignalPwd.length() < 6 || newPwd.length() < 6 ||confirmPwd.length() < 6){
				tip = getString(R.string.personal_limit_pwd);
			}else if(!orignalPwd.equals(yidPwd)){
				tip = getString(R.string.personal_error_old_pwd);
			}else if(!isCanModify(newPwd, confirmPwd)){
				tip = getString(R.string.personal_diff_pwd);
			}
			if(!TextUtils.isEmpty(tip)){
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				// Moves focus to the field behind the failed check. With all fields six or more
				// characters long and a matching original, new "abcdef" and confirm "abcdeg"
				// select the confirm field.
				if(TextUtils.isEmpty(orignalPwd)){
					etOrignalPwd.requestFocus();
				}else if(TextUtils.isEmpty(newPwd)){
					etNewPwd.requestFocus();
				}else if(TextUtils.isEmpty(confirmPwd)){
					etConfirmPwd.requestFocus();
				}else if(orignalPwd.length() < 6 || !orignalPwd.equals(yidPwd)){
					etOrignalPwd.selectAll();
					etOrignalPwd.requestFocus();
				}else if(newPwd.length() < 6){
					etNewPwd.selectAll();
					etNewPwd.requestFocus();
				}else if(!isCanModify(newPwd, confirmPwd) || confirmPwd.length() < 6){
					etConfirmPwd.selectAll();
					etConfirmPwd.requestFocus();
				}
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY); 
				
				return;
			}
			// When offline, no request is sent and the user is prompted to log in again.
			if(EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE){
				EmMainActivity.promptToReLogin(this);
				return;
			}

			EmUser emUser = new EmUser();
			emUser.setPasswd(newPwd);
			// Re-armed before scheduling the timeout so that a flag left false by an earlier
			// attempt does not silence this one.
			isVerifyNoTimeout = true;
			uiHandler.sendEmptyMessageDelayed(2, 30000);
			pbVerify = showWaitingDialog(R.string.dialog_verify_pwd);
			ThreadPoolManager.getInstance().addTask(
					new PwdModifyThread(emUser));
			break;
		}
	}

	/**
	 * Returns true for HOME and BACK so the system does not handle them as well. HOME opens the
	 * launcher and marks the app as running in the background, instead of finishing this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = true;		
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i= new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i); 
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}
	/**
	 * Only exact equality counts; the minimum-length check is done earlier in onClick.
	 */
	private boolean isCanModify(String newPwd, String confirmPwd) {
		boolean isVerify = false;
		if(newPwd.equals(confirmPwd)){
			isVerify = true;
		}
		return isVerify;
	}
	
	/**
	 * Starts the account manager screen explicitly and finishes this one, rather than relying on
	 * the back stack.
	 */
	private void goBack(){
		Intent intent = new Intent(this, PersonalAcctManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}

	/**
	 * Runs on a thread-pool worker and passes the activity as the callback, so the reply arrives
	 * through isUpdateUserSuccess.
	 */
	class PwdModifyThread implements Runnable {
		private EmUser emUser;

		public PwdModifyThread(EmUser emUser) {
			this.emUser = emUser;
		}

		@Override
		public void run() {
			emNetManager.updateUserInfo(emUser, PersonalPwdModifyActivity.this);
		}

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Obtained from the global message pool so that each keystroke does not allocate a new
		// message.
		Message message = Message.obtain();
		message.what = 1;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 carries a reconnection result. Positive codes mean the connection is
		// back: 2 asks the main activity to refresh its own state, and any other positive code
		// copies the current online state there and posts message 291 to its handler.
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				if (resultCode == 2) {
					EmMainActivity.instance.updateonlinstate();
				} else {
					EmMainActivity.state = EmNetManager
							.getInstance().getOnlineState();
					Message sendmsg = new Message();
					sendmsg.what = 291;
					EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultCode == -1) {

				// Each negative code marks the app offline and shows a dialog that matches the
				// failure.
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			} else if (resultCode == -2) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this,
						R.string.loginfail, R.string.loginfailreason);
			} else if (resultCode == -3) {
				EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.netinterrupt,
						R.string.getdatafailed);
			}
		}
	}
	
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

	@Override
	public void onCancelled(int requestCode) {

	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// A positive answer in a dialog that reports this screen as its listener starts a
		// reconnect through the main activity.
		EmMainActivity.reConnect();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

}
