/*
 * Screen for editing the user's signature. It loads the current text from the launching intent and
 * keeps a character counter and a clear button in step with the field. On confirm it writes the
 * text into the user's vCard and saves it on a pool thread. Results come back through uiHandler:
 * message 1 from the worker closes the dialog and returns result 1 with the new text, message 2 (a
 * 30 s timeout) shows a failure toast, and any other message refreshes the counter.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.bean.PersonInfo;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.ChatContentUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.packet.VCard;

/**
 * 类名：EmSignActivity
 * 功能：个人签名设置界面，用于修改个人签名
 */
public class EmSignActivity extends FragmentActivity implements View.OnClickListener,
  View.OnTouchListener,TextWatcher, ISimpleDialogListener,ISimpleDialogCancelListener{
	/**
	 * Progress dialog shown while the signature is being saved; closed by message 1 or by the
	 * first timeout message.
	 */
	Dialog pbVerify;
	/**
	 * Gates the timeout toast. The worker clears it when the save finishes, and the handler clears
	 * it after showing the toast. It is never set back to true, so the toast can appear at most
	 * once per activity instance.
	 */
	private boolean isVerifyNoTimeout = true;
	Handler uiHandler;
	/**
	 * Starts as the intent extra "sign" (may be null) and is replaced by the field's text on
	 * confirm; both result paths return it.
	 */
	String sign = null;
	/**
	 * Static and shared by all instances; confirm does nothing while it is false, and nothing here
	 * changes it.
	 */
	public static boolean enable = true;
	
	String deviceName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.sign);
		// getExtras() must be non-null, so the launching intent has to carry extras; a missing
		// "sign" key gives null, handled below.
		sign = getIntent().getExtras().getString("sign");
		final EditText et = (EditText) findViewById(R.id.editsign);
		// The listener is attached before uiHandler exists, so the setText below fires
		// afterTextChanged with a null handler; the counter and clear button are therefore set by
		// hand here.
		et.addTextChangedListener(this);
		et.setText(sign);
		// Put the cursor after the last character; skipped for null or empty text.
		if (!TextUtils.isEmpty(sign)) {
			et.setSelection(sign.length());
		}
		// Initial counter text, e.g. "hello" shows "5/100" and null shows "0/100".
		if (sign!=null) {
			int length = sign.length();
			TextView tv = (TextView) findViewById(R.id.showlimit);
			String show = String.format("%d/100", length);
			tv.setText(show);
		} else {
			TextView tv = (TextView) findViewById(R.id.showlimit);
			String show = String.format("%d/100", 0);
			tv.setText(show);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.deletesign);
		ib.setOnTouchListener(this);
		ib.setOnClickListener(this);
		String string = et.getText().toString();
		if(string!=null&&string.length()!=0) {
			ib.setVisibility(View.VISIBLE);
		} else {
			ib.setVisibility(View.INVISIBLE);
		}
		RelativeLayout btn = (RelativeLayout) findViewById(R.id.btnsignok);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(this);
		btn = (RelativeLayout) findViewById(R.id.btnsigncanel);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(this);
		// Created on the main thread, so the pool worker and the delayed messages can touch views
		// through it.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Bundle bundle = new Bundle();
					bundle.putString("sign", sign);
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					// Result code 1 tells the caller the save succeeded; goBack uses 0.
					setResult(1, mIntent);
					finish();
					overridePendingTransition(R.anim.forward_enter,
							R.anim.forward_exit);
				} else if (msg.what == 2) {
					// Acts only if the worker has not finished and no timeout toast was shown
					// before.
					if (isVerifyNoTimeout) {
						if (pbVerify != null && pbVerify.isShowing()) {
							pbVerify.dismiss();
						}
						Toast.makeText(EmSignActivity.this, R.string.verify_phone_fail,
								Toast.LENGTH_SHORT).show();
						isVerifyNoTimeout = false;
					}
				} else {
					// Empty messages from afterTextChanged (what 0) land here and recompute the
					// counter and the clear button's visibility.
					TextView tv = (TextView) findViewById(R.id.showlimit);
					EditText et = (EditText) findViewById(R.id.editsign);
					int length = et.getText().toString().length();
					String show = String.format("%d/100", length);
					tv.setText(show);
					ImageButton ib = (ImageButton) findViewById(R.id.deletesign);
					if (length == 0) {
						ib.setVisibility(View.INVISIBLE);
					} else {
						ib.setVisibility(View.VISIBLE);
					}
				}
				super.handleMessage(msg);
			}
		};
		
		deviceName = EmSystemFunction.getDeviceName();
		// Runs once, 500 ms later, on the Timer's own thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				//打开键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				//Nexus 7 平板改用请求焦点的方式打开键盘
				if (deviceName.equals("Nexus 7")) {
					et.requestFocus();
				} else {
					imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}, 500);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event){
		switch (v.getId()) {
		case R.id.deletesign:
			if(event.getAction()==MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.delete_up);
			} else if(event.getAction()==MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.btnsigncanel:
			ImageView ib = (ImageView) findViewById(R.id.back_btnIB);
			if(event.getAction()==MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if(event.getAction()==MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.btnsignok:
			ImageView iv = (ImageView) findViewById(R.id.title_edit_btn);
			if(event.getAction()==MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.title_edit_btn_up);
			} else if(event.getAction()==MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.title_edit_btn_down);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onClick (View v) {
		switch (v.getId()) {
		case R.id.deletesign:
			((EditText) findViewById(R.id.editsign)).setText("");
			break;
		case R.id.btnsigncanel:
			goBack();
			break;
		case R.id.btnsignok:
			if (enable) {
				// Offline: prompt to log in again, and nothing is saved.
				if(EmNetManager.getInstance().getOnlineState()==IndividualState.OFFLINE) {
					EmMainActivity.promptToReLogin(this);
				} else {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					EditText et = (EditText) findViewById(R.id.editsign);
					sign = et.getText().toString();
					
					// The in-memory PersonInfo for the user's JID takes the new text before any
					// server call is made.
					PersonInfo pInfo = EmMainActivity.getPerson(EmNetManager.getInstance()
							.getUserJid());
					pInfo.setSign(sign);
					VCard vcard = pInfo.getSmackVCard();
					// With no vCard yet, only a toast is shown and nothing is sent.
					if (vcard != null) {
						vcard.setDescription(sign);
											
						byte [] bytes;
						// A missing avatar becomes an empty array, so one length check covers both
						// cases.
						if ((bytes = vcard.getAvatar()) == null) {
							bytes = new byte[0];
						}
						// When the vCard has no picture, it is filled from the locally stored
						// Base64 avatar, so the card sent back carries that picture.
						if (bytes.length < 1) {
							Pattern p = Pattern.compile("[a-zA-Z]+");
							// A stored JID starting with an ASCII letter is replaced with
							// getUserJid() before the avatar lookup; one starting with a digit is
							// kept.
							if (!TextUtils.isEmpty(EmNetManager.jid)) {
								Matcher m = p.matcher(String.valueOf(EmNetManager.jid.charAt(0)));
								if (m.matches()) {
									EmNetManager.jid = EmNetManager.getInstance().getUserJid();
								}
							}
							String avatar = IndividualSetting.getInstance().getAvatar(EmNetManager.jid);
							if (!TextUtils.isEmpty(avatar)) {
								byte[] imgBytes = Base64.decode(avatar);
								vcard.setAvatar(imgBytes);
							}
						}
						
						// The timeout is scheduled before the worker starts; if the worker has not
						// cleared isVerifyNoTimeout within 30 s, message 2 shows the failure
						// toast.
						uiHandler.sendEmptyMessageDelayed(2, 30000);
						pbVerify = AlertUtils.getLoadingDialog(this,
								R.string.dialog_modify_sign);
						pbVerify.show();
						// The vCard description keeps the raw text, while the sign sent separately
						// is XML-escaped; a null result becomes empty.
						String tempSign = ChatContentUtil.convertStrXml(sign);
						if (tempSign == null) {
							tempSign = "";
						}
						ThreadPoolManager.getInstance().addTask(new ModifySignThread(tempSign, vcard));
					} else {
						Toast.makeText(this, R.string.rosterloading, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns result 0 with the current sign field; used by the cancel button and the Back key.
	 */
	private void goBack() {
		Bundle bundle = new Bundle();
		bundle.putString("sign", sign);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		setResult(0, mIntent);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit posts an empty message (what 0), so the counter is refreshed in the handler's
		// default branch.
		Message message = new Message();
		if (uiHandler != null)
			uiHandler.sendMessage(message);
	}
	
	/**
	 * Worker order: send the vCard, send the sign, store it locally, clear the timeout gate, then
	 * post message 1 after 500 ms.
	 */
	class ModifySignThread implements Runnable {
		private String userSign;
		private VCard card;

		public ModifySignThread(String userSign, VCard card) {
			this.userSign = userSign;
			this.card = card;
		}

		@Override
		public void run() {
			EmNetManager.getInstance().setUserVCard(card);
			EmNetManager.getInstance().setUserSign(userSign);
			IndividualSetting.getInstance().setSign(userSign);
			// Clearing this makes a pending timeout message a no-op.
			isVerifyNoTimeout = false;
			if (uiHandler != null)
				uiHandler.sendEmptyMessageDelayed(1, 500);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home opens the launcher and marks the main activity as running in the background; Back
		// goes through goBack; other keys get default handling.
		boolean flag= true;
       if(keyCode==KeyEvent.KEYCODE_HOME){
    	
           Intent intent= new Intent(Intent.ACTION_MAIN);
           intent.addCategory(Intent.CATEGORY_HOME);  
           startActivity(intent);
           EmMainActivity.runInBackGround = true;
       } else if (keyCode == KeyEvent.KEYCODE_BACK){
    	   goBack();
       }    
       else
    	   flag = super.onKeyDown(keyCode, event);
       
       return flag;
	}
	
	@Override 
	protected void onActivityResult(final int requestCode, final int resultode, Intent data) { 
		// Only request 1 is handled. A positive result shows success, and 2 refreshes the main
		// activity's state, while other positives copy the current state and post 291 to the main
		// handler. The results -1, -2 and -3 mark the state offline, each with its own dialog.
		if (requestCode == 1) {

			if (resultode > 0) {
			AlertUtils.showNetSuccessDialog(this);
			
			if (resultode ==2) {
				EmMainActivity.instance.updateonlinstate();
			} else {
				EmMainActivity.state = EmNetManager.getInstance().getOnlineState();
				Message sendmsg = new Message();
			    sendmsg.what = 291;
				EmMainActivity.uiHandler.sendMessage(sendmsg);
			}
		} 
		else if(resultode == -1){
			EmMainActivity.state = IndividualState.OFFLINE;
			AlertUtils.showNetFailDialog(this);
		}
		else if ( resultode == -2) {
			EmMainActivity.state = IndividualState.OFFLINE;
			AlertUtils.showConnectionDialog(this, R.string.loginfail, R.string.loginfailreason);
		}
		else if(resultode ==-3){
			EmMainActivity.state = IndividualState.OFFLINE;
			AlertUtils.showConnectionDialog(this, R.string.netinterrupt, R.string.getdatafailed);
		}
		}  
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels notification id 0 and clears the background flag set by the Home key.
        nm.cancel(0);
        EmMainActivity.runInBackGround = false;
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The positive button of a dialog shown by this activity triggers a reconnect.
		EmMainActivity.reConnect();
		
	}

	@Override
	public void onCancelled(int requestCode) {
	}
}
