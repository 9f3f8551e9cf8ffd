/*
 * Shows the phone number bound to the current account and, after a confirm dialog, unbinds it on a
 * pool thread. A waiting dialog and a 30-second timeout race the reply on the main thread.
 * Confirming schedules timeout message 1 and queues a RelieveMobileThread, and the reply reaches
 * uiHandler as message 2 through isBindSuccess. The flag isVerifyNoTimeout makes only the first of
 * these take effect. On success the stored number is cleared and the default login name and
 * auto-login are adjusted if they used that number; then the screen returns to
 * PersonalAcctManagerActivity.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmAccountInterface;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalRelievePhoneActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, EmAccountInterface, ISimpleDialogListener, ISimpleDialogCancelListener {
	private RelativeLayout rlBack = null;
	private TextView tvPhoneNo = null;
	private Button btnRelieve = null;
	private EmNetManager emNetManager = null;
	private IndividualSetting setting = null;
	private ImageView ivProductIntro = null;

	/**
	 * True while an unbind request is waiting; cleared by the first of the timeout or reply to be
	 * handled.
	 */
	private boolean isVerifyNoTimeout = true;
	Dialog pbVerify;
	/**
	 * Runs on the main thread: message 1 is the 30-second timeout, and message 2 carries a Bundle
	 * with the reply under "result".
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Skipped once a reply has been handled, so a late timeout shows no failure toast.
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalRelievePhoneActivity.this,
							R.string.verify_phone_fail, Toast.LENGTH_SHORT)
							.show();;
					isVerifyNoTimeout = false;
				}
			} else if (msg.what == 2) {
				// Cleared first so that the still-pending timeout message finds the flag false and
				// does nothing.
				isVerifyNoTimeout = false;
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				String result = ((Bundle) msg.obj).getString("result");
				String tip = getString(R.string.relieve_email_fail);
				// Only the exact string "result" counts as success; anything else, null included,
				// shows the failure tip.
				if ("result".equals(result)) {
					MobclickAgent
                            .onEvent(PersonalRelievePhoneActivity.this, "unbind_phone");
					tip = getString(R.string.relieve_email_success);
					String jid = emNetManager.getUserJid();
					EmMainActivity.updatePersonPhone(jid, "");
					// The number is read before setMobile clears it below. If it was the default
					// login name, auto-login is turned off and the default name switches to
					// getPCloud(jid).
					String relievedPhone = setting.getMobile(jid);
					if (relievedPhone.equals(setting.getDefaultUserName())) {
						setting.setAutologin(false);
						setting.setDefaultUserName(setting.getPCloud(jid));
					}
					setting.setRelieveBindPhone(jid);
					setting.setMobile(jid, "");
					// A letter-first jid is fetched again from emNetManager; in every case the
					// static EmNetManager.jid ends up set to it.
					Pattern pattern = Pattern.compile("[a-zA-Z]+");
					if (!TextUtils.isEmpty(jid)) {
						Matcher matcher = pattern.matcher(String
								.valueOf(jid.charAt(0)));
						if (matcher.matches()) {
							jid = emNetManager.getUserJid();
							EmNetManager.jid = jid;
						} 
					}
					EmNetManager.jid = jid;
					
					// Success leaves for the account manager and finishes; failure keeps this
					// screen open to retry.
					Intent intent = new Intent(
							PersonalRelievePhoneActivity.this,
							PersonalAcctManagerActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.forward_enter,
							R.anim.forward_exit);
					finish();
				} else {
					Toast.makeText(PersonalRelievePhoneActivity.this, tip,
							Toast.LENGTH_SHORT).show();
				}

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.relieve_bind_phone;
	}

	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_relieve_bind_back);
		tvPhoneNo = (TextView) findViewId(R.id.tv_binded_phone_no);
		btnRelieve = (Button) findViewId(R.id.btn_relieve_bind_phone);
		ivProductIntro = (ImageView) findViewId(R.id.iv_relieve_product_intro);
		
		// The image height is 23/30 of the screen width with integer truncation. For example, 720
		// px wide gives 720*23/30 = 552 px. The image sits below the header.
		int screenWidth = DensityUtil.getScreen(PersonalRelievePhoneActivity.this)[0];
		int width = screenWidth;
		int height = width*23/30;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.BELOW, R.id.rl_relieve_bind_head);
		ivProductIntro.setLayoutParams(params);
	}

	@Override
	protected void setView() {
		rlBack.setOnClickListener(this);
		btnRelieve.setOnClickListener(this);
        emNetManager = EmNetManager.getInstance();
		setting = IndividualSetting.getInstance();
		// Before the lookup, a static jid whose first character is a letter is replaced by
		// getUserJid(). Null, empty or digit-first values are kept.
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(EmNetManager.jid)) {
			Matcher matcher = pattern.matcher(String
					.valueOf(EmNetManager.jid.charAt(0)));
			if (matcher.matches()) {
				EmNetManager.jid = emNetManager.getUserJid();
			} 
		}
		// The number shown here is the one read back and sent when the user confirms.
		tvPhoneNo.setText(setting.getMobile(EmNetManager.jid));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Swaps the back icon's background on press and release; returning false lets the event
	 * continue.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_relieve_bind_back:
			ImageView iv = (ImageView) PersonalRelievePhoneActivity.this
					.findViewById(R.id.iv_relieve_bind);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_relieve_bind_back:
			goBack();
			break;

		// Only asks for confirmation; the unbind itself starts in onPositiveButtonClicked.
		case R.id.btn_relieve_bind_phone:
			((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
					.createBuilder(PersonalRelievePhoneActivity.this,
							getSupportFragmentManager())
					.setTitle(R.string.prompt)
					.setMessage(R.string.acct_relieve_phone)
					.setPositiveButtonText(R.string.ok)
					.setNegativeButtonText(R.string.cancel).setRequestCode(0))
					.show();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed: Home opens the launcher and flags the main activity as
		// running in background, and Back goes to the account manager. Other keys go to the base
		// class.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Starts the account manager and finishes this activity so it leaves the back stack.
	 */
	private void goBack() {
		Intent intent = new Intent(PersonalRelievePhoneActivity.this,
				PersonalAcctManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}

	/**
	 * Only request code 1 is handled. Positive codes show success and either refresh the main
	 * state (code 2) or copy it and post message 291 to the main handler. Codes -1, -2 and -3 set
	 * OFFLINE with a matching dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode > 0) {
				AlertUtils.showNetSuccessDialog(this);
				if (resultCode == 2) {
                    EmMainActivity.instance.updateonlinstate();
				} else {
                    EmMainActivity.state = EmNetManager.getInstance()
							.getOnlineState();
					Message sendmsg = new Message();
					sendmsg.what = 291;
                    EmMainActivity.uiHandler.sendMessage(sendmsg);
				}
			} else if (resultCode == -1) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showNetFailDialog(this);
			} else if (resultCode == -2) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.loginfail,
						R.string.loginfailreason);
			} else if (resultCode == -3) {
                EmMainActivity.state = IndividualSetting.IndividualState.OFFLINE;
				AlertUtils.showConnectionDialog(this, R.string.netinterrupt,
						R.string.getdatafailed);
			}
		}
	}

	/** 解绑手机号线程 **/
	class RelieveMobileThread implements Runnable {
		String phoneNo;

		public RelieveMobileThread(String phoneNo) {
			this.phoneNo = phoneNo;
		}

		/**
		 * Runs on a pool thread and passes this activity to bindAccount with type "mobile" and the
		 * shown number.
		 */
		@Override
		public void run() {
			emNetManager.bindAccount(PersonalRelievePhoneActivity.this,
					-1, false, "mobile", phoneNo);
		}
	}

	/**
	 * Forwards the reply as message 2 so that UI work runs on the main thread; it always returns
	 * false.
	 */
	@Override
	public boolean isBindSuccess(String result) {
		if (uiHandler != null) {
			Bundle bundle = new Bundle();
			bundle.putString("result", result);
			Message message = uiHandler.obtainMessage(2, bundle);
			uiHandler.sendMessage(message);
		}
		return false;
	}

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Code 263 reconnects. Any other code, including 0 from the confirm dialog, starts the
        // unbind when online and otherwise prompts a re-login.
        if(requestCode == 263) {
            EmMainActivity.reConnect();
        } else {
            if(EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
                EmMainActivity.promptToReLogin(PersonalRelievePhoneActivity.this);
            } else {
                // Cancels any timeout left from a previous attempt, resets the flag and schedules
                // a fresh 30-second timeout before the request is queued.
                uiHandler.removeMessages(1);
                isVerifyNoTimeout = true;
                uiHandler.sendEmptyMessageDelayed(1, 30000);
                pbVerify = showWaitingDialog(R.string.dialog_relieve_phone);
                String mobileNo = tvPhoneNo.getText().toString();
                ThreadPoolManager.getInstance().addTask(
                        new RelieveMobileThread(mobileNo));
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
