/*
 * Binds an email address to the current account. The address and password are checked locally,
 * then sent from a thread-pool task through EmNetManager.bindAccount, with this activity as the
 * EmAccountInterface callback. isBindSuccess posts the result to uiHandler as message 3, so all UI
 * work runs on the main thread. A delayed message 2 acts as a 30 second timeout, and message 1
 * shows or hides the clear buttons as text changes. The incoming name, pwd, Domaintype and who
 * extras decide the next screen and are passed on to it.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmAccountInterface;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalVerifyEmailActivity extends BaseActivity implements 
	OnClickListener, OnTouchListener, TextWatcher, EmAccountInterface, 
	ISimpleDialogListener, ISimpleDialogCancelListener {
	
	private RelativeLayout rlBack = null;
	private ImageView ivBack = null;

	private EditText etEmailId = null;
	private EditText etEmailPwd = null;

	private Button btnVerify = null;
	
	private ImageButton ibEmailId = null;
	private ImageButton ibPwd = null;
	
	private String name = null;
	private String pwd = null;
	/**
	 * 0 means the extra was absent; it is forwarded only when non-zero.
	 */
	private int domainType = 0;
	/**
	 * Selects the routes: 2306 leads to the account manager after success and to
	 * PersonalAcctBindEmailActivity on back, and 273 leads back to PersonalBindEmailActivity.
	 */
	private int who = 0;
	
	/**
	 * Set to true when a verification starts; whichever of timeout or result is handled first sets
	 * it to false.
	 */
	private boolean isVerifyNoTimeout = true;
	
	/**
	 * Waiting dialog shown during the bind; it is dismissed by the timeout or by the result,
	 * whichever arrives first.
	 */
	Dialog pbVerify;
	
	Handler uiHandler = new Handler() { // Handle messages sent to UI thread.
		@Override
		public void handleMessage(android.os.Message msg) {
			// 1: 文本变化, 2: 验证超时, 3: 验证结果
			if(msg.what == 1) {
				// Each clear button is visible only while its field holds text.
				if(TextUtils.isEmpty(etEmailId.getText().toString())) {
					ibEmailId.setVisibility(View.INVISIBLE);
				} else {
					ibEmailId.setVisibility(View.VISIBLE); 
				}
				if(TextUtils.isEmpty(etEmailPwd.getText().toString())) {
					ibPwd.setVisibility(View.INVISIBLE);
				} else {
					ibPwd.setVisibility(View.VISIBLE);
				}
			} else if(msg.what == 2) {
				// This branch fires 30 s after a start; if a result already cleared the flag, it
				// does nothing.
				if(isVerifyNoTimeout){
					// 关闭验证进度条
					if(null !=  pbVerify && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalVerifyEmailActivity.this, 
							R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
					isVerifyNoTimeout = false;
				}
				
			} else if(msg.what == 3) {
				// Clearing the flag disarms any pending timeout. A result that arrives after the
				// timeout is still handled here.
				isVerifyNoTimeout = false;
				
				if(null !=  pbVerify && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				
				// 服务器返回验证结果
				Bundle mailVerifyData = (Bundle) msg.obj;
				String resultString = mailVerifyData.getString("result");
				String strMsg = getString(R.string.mail_verify_success);
				
				// Success only when the result is the literal "result"; any other value, including
				// null from a missing key, shows the failure toast.
				if("result".equals(resultString)) {
					
					MobclickAgent.onEvent(PersonalVerifyEmailActivity.this, "bind_email");
					
					String jid = EmNetManager.jid;
					
					Pattern p = Pattern.compile("[a-zA-Z]+");  
					
					// When the cached jid is non-empty and starts with a letter, it is fetched
					// again from getUserJid and written back to the static field before use.
					if(!TextUtils.isEmpty(jid)) { // jid 首字符为字母时重新获取用户 jid
						Matcher m = p.matcher(String.valueOf(jid.charAt(0)));
						if(m.matches()) {
							jid = EmNetManager.getInstance().getUserJid();
							EmNetManager.jid = jid;
						}
					}
					
					// The jid and the typed address are pushed to the main screen and saved in
					// settings, which also marks the email as bound.
					EmMainActivity.updatePersonEmail(
							jid, etEmailId.getText().toString());
					IndividualSetting setting = IndividualSetting.getInstance();
					
					//将是否开启邮箱记录于配置文件中
					setting.setIsBindEmail(jid);
					setting.setAcctEmail(jid, etEmailId.getText().toString());

					Intent intent = null;

					// For any who other than 2306, the next screen is the product screen if
					// isProductShow() is false and the main screen otherwise, carrying name, pwd
					// and a non-zero domainType. For 2306 it is the account manager with no
					// extras.
					if(who != 2306) {
						if(!setting.isProductShow()) {
							intent = new Intent(PersonalVerifyEmailActivity.this, 
									EmProductActivity.class);
						} else {
							intent = new Intent(PersonalVerifyEmailActivity.this, EmMainActivity.class);
						}
						if(!TextUtils.isEmpty(name)) {
							intent.putExtra("name", name);
						}
						if(!TextUtils.isEmpty(pwd)) {
							intent.putExtra("pwd", pwd);
						}
						if(domainType != 0) {
							intent.putExtra("Domaintype", domainType);
						}
						
					} else {
						intent = new Intent(PersonalVerifyEmailActivity.this, 
							PersonalAcctManagerActivity.class);
					}
					startActivity(intent);
					overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
					finish();
				} else {
					
					strMsg = getString(R.string.mail_verify_fail);
					Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();
					
				}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.personal_verify_email;
	}

	@Override
	protected void findView() {
		
		rlBack = (RelativeLayout) findViewId(R.id.rl_personal_verify_back);
		ivBack = (ImageView) findViewId(R.id.iv_personal_verify_back);
		
		etEmailId = (EditText) findViewId(R.id.et_verify_email_id);
		etEmailPwd = (EditText) findViewId(R.id.et_verify_email_pwd);

		btnVerify = (Button) findViewId(R.id.btn_personal_verify);
		
		ibEmailId = (ImageButton) findViewId(R.id.ib_verify_id_del);
		ibPwd = (ImageButton) findViewId(R.id.ib_verify_pwd_del);
	}

	@Override
	protected void setView() {
		
		rlBack.setOnTouchListener(this);
		rlBack.setOnClickListener(this);

		ibEmailId.setOnTouchListener(this);		
		ibEmailId.setOnClickListener(this);
		
		ibPwd.setOnTouchListener(this);
		ibPwd.setOnClickListener(this);
		
		etEmailId.addTextChangedListener(this);
		etEmailPwd.addTextChangedListener(this);
		
		btnVerify.setOnClickListener(this);
		
		//获得用户输入信息
		Bundle bundle = getIntent().getExtras();
		if(null != bundle) {
			// getInt returns 0 for a missing key, which makes goBack take its default branch.
			who = bundle.getInt("who");
			String tempName = bundle.getString("name");
			if(!TextUtils.isEmpty(tempName)) {
				name = tempName;
			}
			String tempPwd = bundle.getString("pwd");
			if(!TextUtils.isEmpty(tempPwd)) {
				pwd = tempPwd;
			}
			if(bundle.getInt("Domaintype") != 0) {
				domainType = bundle.getInt("Domaintype");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rl_personal_verify_back:
			goBack();
			break;
			
		case R.id.ib_verify_id_del:
			etEmailId.setText("");
			etEmailId.requestFocus();
			break;
		case R.id.ib_verify_pwd_del:
			etEmailPwd.setText("");
			etEmailPwd.requestFocus();
			break;
		case R.id.btn_personal_verify:
			
			String emailAddr = etEmailId.getText().toString();
			String emailPwd = etEmailPwd.getText().toString();
			
			String strMsg = "";
			
			// Checks run in order (empty address, empty password, bad format), and only the first
			// failure picks the message and the field to focus. For example, with both fields
			// blank only personal_blank_Id is shown and the address field gets focus.
			if (TextUtils.isEmpty(emailAddr)) {
				strMsg = getString(R.string.personal_blank_Id);
			} else if (TextUtils.isEmpty(emailPwd)) {
				strMsg = getString(R.string.personal_blank_pwd);
			} else if (!PersonalLoginActivity.isValidEMail(emailAddr)) {
				strMsg = getString(R.string.error_email);
			}
			if(!TextUtils.isEmpty(strMsg)) {
				Toast.makeText(this, strMsg, Toast.LENGTH_SHORT).show();
				if (TextUtils.isEmpty(emailAddr)) {
					etEmailId.requestFocus();
				} else if (TextUtils.isEmpty(emailPwd)) {
					etEmailPwd.requestFocus();
				} else if (!PersonalLoginActivity.isValidEMail(emailAddr)) {
					etEmailId.selectAll();
					etEmailId.requestFocus();
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard after the failed check.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				break;
			}
			
			boolean isNetOk = NetUtils.enableNetwork(this);
	        // Without a network the method stops here, before the timer, dialog or task are
	        // started.
	        if (!isNetOk) { // 如果没有网络, 弹出网络连接错误提示
				EmMainActivity.promptToReLogin(this);
				break;
	        }
			// Start timer for client send messages to server.
			uiHandler.removeMessages(2);
			isVerifyNoTimeout = true;
			uiHandler.sendEmptyMessageDelayed(
					2, 1000 * 30);
			
			pbVerify = showWaitingDialog(R.string.dialog_verify_email);
			
			// The task calls bindAccount with account type "email", the password as token and the
			// address as account; the outcome comes back through isBindSuccess.
			ThreadPoolManager.getInstance().addTask(
					new VerifyEmailThread(emailAddr, emailPwd));
			break;
			

		}
	}

	
	/**
	 * Runnable that holds the typed address and password so the bind call runs off the UI thread.
	 */
	class VerifyEmailThread implements Runnable {
		String emailAddress;
		String pwd;
		
		public VerifyEmailThread(String address, String password) {
			emailAddress = address;
			pwd = password;
		}
		
		@Override
		public void run() {
			EmNetManager.getInstance().bindAccount(
				PersonalVerifyEmailActivity.this, 0, true,"email",//accounttype
				pwd, //token
				emailAddress);//account
		}
		
	}
	
	
	/**
	 * 通过传入的邮箱地址和密码判断时候可以设置邮箱
	 * @param emailAddr
	 * @param strPwd
	 * @return true 时候可以设置邮箱，false 不用设置邮箱
	 */
	public boolean isCanSet(String emailAddr, String strPwd) {
		// Returns true only when both strings are non-empty.
		if (TextUtils.isEmpty(emailAddr)
				|| TextUtils.isEmpty(strPwd)){
			return false;
		} else {
			return true;
		}
	}
	
	private void goBack() {
		Intent intent = null;
		// Back route chosen by who: 273 leads to PersonalBindEmailActivity, and 2306 or any other
		// value leads to PersonalAcctBindEmailActivity.
		switch(who) {
		case 273:
			intent = new Intent(PersonalVerifyEmailActivity.this, 
				PersonalBindEmailActivity.class);
			break;
			
		case 2306:
			intent = new Intent(PersonalVerifyEmailActivity.this, 
			PersonalAcctBindEmailActivity.class);
			break;
			
		default:
			intent = new Intent(PersonalVerifyEmailActivity.this, 
			PersonalAcctBindEmailActivity.class);
			break;
		}
		
		// Only name and pwd go back; domainType and who are not forwarded.
		if(!TextUtils.isEmpty(name)) {
			intent.putExtra("name", name);
		}
		if(!TextUtils.isEmpty(pwd)) {
			intent.putExtra("pwd", pwd);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch(v.getId()) {
		case R.id.rl_personal_verify_back:
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				ivBack.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				ivBack.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.ib_verify_id_del:
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				ibEmailId.setBackgroundResource(R.drawable.delete_up);
			} else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				ibEmailId.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.ib_verify_pwd_del:
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				ibPwd.setBackgroundResource(R.drawable.delete_up);
			} else if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				ibPwd.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		
		return false;
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		// 文本改变之后执行
		Message message = Message.obtain();
		message.what = 1;
		
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent .addCategory(Intent. CATEGORY_HOME);
			startActivity(mHomeIntent );
			// Static flag set when Home sends the app to the launcher.
			EmMainActivity.runInBackGround = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}

	@Override
	public boolean isBindSuccess(String result) {
		// Wraps the result in a Bundle under "result" and hands it to the main thread as message
		// 3; the return value is always true.
		if (uiHandler != null) {
			Bundle mailVerifyData = new Bundle();
			mailVerifyData.putString("result", result);
			
			Message mailVerifyMessage = 
					uiHandler.obtainMessage(3, mailVerifyData);
			uiHandler.sendMessage(mailVerifyMessage);
		}
		return true;
	}

	@Override
	public void onCancelled(int requestCode) {
		
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Calls reConnect for every request code.
		EmMainActivity.reConnect();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
	
}
