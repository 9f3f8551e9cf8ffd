/*
 * Shows the email address bound to the current account and, after a confirm dialog, unbinds it.
 * The unbind runs on a pool thread while a waiting dialog and a 30-second timeout run on the main
 * thread. A positive click schedules timeout message 1 and queues a RelieveEmailThread. The server
 * reply comes back through isBindSuccess, which posts message 2 to uiHandler. The shared flag
 * isVerifyNoTimeout lets only the first of the two messages to be handled take effect. On success
 * the stored email is cleared and the screen returns to PersonalAcctManagerActivity.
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

public class PersonalRelieveEmailActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, EmAccountInterface, ISimpleDialogListener, ISimpleDialogCancelListener {

	private RelativeLayout rlBack = null;
	private TextView tvEmail = null;
	private Button btnRelieve = null;
	private EmNetManager emNetManager = null;
	private IndividualSetting setting = null;
	private ImageView ivProductIntro = null;
	/**
	 * True while an unbind request is waiting. Whichever of the timeout or the reply is handled
	 * first clears it, and each new request sets it again.
	 */
	private boolean isVerifyNoTimeout = true;
	/**
	 * Waiting dialog for the current request, replaced on each confirm; it is null until the first
	 * request.
	 */
	Dialog pbVerify;
	/**
	 * Created with the activity on the main thread, so the delayed timeout and replies posted from
	 * other threads are both handled there. Message 1 is the timeout; message 2 carries a Bundle
	 * whose "result" key holds the reply.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Acts only if no reply was handled during the 30 seconds, so a late timeout shows
				// no second toast.
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalRelieveEmailActivity.this,
							R.string.verify_phone_fail, Toast.LENGTH_SHORT)
							.show();;
					isVerifyNoTimeout = false;
				}
			} else if (msg.what == 2) {
				// Set before handling, so a later timeout message does nothing. The delayed
				// message 1 is not removed here and still arrives.
				isVerifyNoTimeout = false;
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				String result = ((Bundle) msg.obj).getString("result");
				String tip = getString(R.string.relieve_email_fail);
				// Success is only the exact string "result"; any other value, including null,
				// shows the failure tip.
				if ("result".equals(result)) {
					MobclickAgent
                            .onEvent(PersonalRelieveEmailActivity.this, "unbind_email");
					tip = getString(R.string.relieve_email_success);
					// Clears the email for this user in the main screen and in settings, and
					// records the removal, before leaving the screen.
					String jid = emNetManager.getUserJid();
					EmMainActivity.updatePersonEmail(jid, "");
					setting.setRelieveBindEmail(jid);
					setting.setAcctEmail(jid, "");
					
					// A jid that starts with a letter is fetched again from emNetManager; either
					// way the static EmNetManager.jid ends up holding it.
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
					
					// Success returns to the account manager and finishes this screen; failure
					// stays here so the user can try again.
					Intent intent = new Intent(
							PersonalRelieveEmailActivity.this,
							PersonalAcctManagerActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.forward_enter,
							R.anim.forward_exit);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();
				}

			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.relieve_bind_email;
	}

	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_relieve_bind_back);
		tvEmail = (TextView) findViewId(R.id.tv_binded_email);
		btnRelieve = (Button) findViewId(R.id.btn_relieve_bind_email);
		ivProductIntro = (ImageView) findViewId(R.id.iv_relieve_product_intro);
		
		// The image fills the screen width at a 30:23 ratio using truncating integer division. For
		// example, 1080 px wide gives 1080*23/30 = 828 px high. It is placed below the header.
		int screenWidth = DensityUtil.getScreen(PersonalRelieveEmailActivity.this)[0];
		int width = screenWidth;
		int height = width*23/30;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.BELOW, R.id.rl_relieve_bind_head);
		ivProductIntro.setLayoutParams(params);
	}

	@Override
	protected void setView() {
		rlBack.setOnClickListener(this);
		rlBack.setOnTouchListener(this);
		btnRelieve.setOnClickListener(this);
        emNetManager = EmNetManager.getInstance();
		setting = IndividualSetting.getInstance();
		// Normalises the static jid before the lookup: a first character that is a letter makes it
		// be replaced by getUserJid(). A digit-first jid is kept, and a null or empty one is left
		// untouched.
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(EmNetManager.jid)) {
			Matcher matcher = pattern.matcher(String
					.valueOf(EmNetManager.jid.charAt(0)));
			if (matcher.matches()) {
				EmNetManager.jid = emNetManager.getUserJid();
			} 
		}
		String bindedEmail = setting.getAcctEmail(EmNetManager.jid);
		
		// onPositiveButtonClicked reads the address back from this view, so the address shown is
		// the one sent for unbinding.
		tvEmail.setText(bindedEmail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * Swaps the back icon's background on press and release, and returns false so the events still
	 * reach onClick.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        EmMainActivity.instance.getSupportFragmentManager();
		switch (v.getId()) {
		case R.id.rl_relieve_bind_back:
			ImageView iv = (ImageView) PersonalRelieveEmailActivity.this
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

		// Only shows a confirm dialog with request code 0; the unbind starts in
		// onPositiveButtonClicked.
		case R.id.btn_relieve_bind_email:
			((SimpleDialogFragment.SimpleDialogBuilder) SimpleDialogFragment
					.createBuilder(PersonalRelieveEmailActivity.this,
							getSupportFragmentManager())
					.setTitle(R.string.prompt)
					.setMessage(R.string.acct_relieve_mail)
					.setPositiveButtonText(R.string.ok)
					.setNegativeButtonText(R.string.cancel).setRequestCode(0))
					.show();
			break;

	
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed by returning true: Home opens the launcher and flags the main
		// activity as running in background, and Back goes to the account manager. Other keys go
		// to the base class.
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
	 * Opens the account manager and finishes this activity, so it does not stay on the back stack.
	 */
	private void goBack() {
		Intent intent = new Intent(PersonalRelieveEmailActivity.this,
				PersonalAcctManagerActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}

	/**
	 * Handles only request code 1. Positive codes show success: code 2 refreshes the main
	 * activity's online state directly, and other positive codes copy the current state and post
	 * message 291 to the main handler. Codes -1, -2 and -3 mark the state OFFLINE and show their
	 * own failure dialogs; 0 and other codes do nothing.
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

	/** 解绑邮箱线程 **/
	class RelieveEmailThread implements Runnable {
		String email;

		public RelieveEmailThread(String email) {
			this.email = email;
		}

		/**
		 * Runs on a pool thread and passes this activity to bindAccount with type "email" and the
		 * shown address.
		 */
		@Override
		public void run() {
			emNetManager.bindAccount(PersonalRelieveEmailActivity.this,
					-1, false, "email", email);
		}
	}

	/**
	 * Posts the reply as message 2 so it is handled on the main thread whatever thread calls this;
	 * it always returns false.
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
        // Request code 0 is the unbind confirmation. When offline the user is asked to log in
        // again and nothing is sent.
        if(requestCode == 0) {
            if(EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE) {
                EmMainActivity.promptToReLogin(PersonalRelieveEmailActivity.this);
            } else {
                String emaString = tvEmail.getText().toString();
                // Drops a timeout left from an earlier attempt before scheduling a fresh 30-second
                // one, so an old timer cannot fail this request early.
                uiHandler.removeMessages(1);
                isVerifyNoTimeout = true;
                uiHandler.sendEmptyMessageDelayed(1, 30000);
                pbVerify = showWaitingDialog(R.string.dialog_relieve_email);
                ThreadPoolManager.getInstance().addTask(
                        new RelieveEmailThread(emaString));
            }
        } else if(requestCode == 263) {
            EmMainActivity.reConnect();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onCancelled(int requestCode) {

    }
}
