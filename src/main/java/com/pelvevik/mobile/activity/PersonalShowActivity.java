/*
 * Landing screen that lets the user choose between login and registration, and that asks for
 * confirmation before closing the whole app. A header image is sized from the screen width, and
 * both buttons start the next screen with a "who" extra and then finish this one. The Back key
 * opens an exit dialog through SimpleDialogFragment with request code 7. A positive answer to that
 * dialog clears the log-off flag if it is set, finishes every activity in
 * EmApplication.activityList and ends the process. The Home key opens the launcher.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class PersonalShowActivity extends BaseActivity 
	implements OnClickListener, ISimpleDialogListener, ISimpleDialogCancelListener {
	/**
	 * Request codes sent as the "who" extra to the next screen; the register code is also stored
	 * as the default request in IndividualSetting.
	 */
	public static final int SHOW_REGIST_REQUEST = 257;
	public static final int SHOW_LOGIN_REQUEST = 258;
	
	private ImageView ivRegister = null;
	
	private Button btnShowLogin = null;
	private Button btnShowRegister = null;
	
	/**
	 * Keeps 0 when the launching intent has no "who" extra or carries 0.
	 */
	private int who = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.personal_show;
	}

	@Override
	protected void findView() {
		//设置输入法不自动弹出
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ivRegister = (ImageView) findViewId(R.id.iv_product);
		
		// 各种分辨率手机对登录、注册页面的iv_register宽度、高度自适应
		int width = DensityUtil.getScreen(this)[0];
		// Keeps a 6:5 aspect with integer division, e.g. a 720 px wide screen gives 720 * 5 / 6 =
		// 600 px.
		int height = width * 5 / 6;
		// The new params carry no positioning rules, so the image keeps only this width and
		// height.
		ivRegister.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		btnShowLogin = (Button) findViewId(R.id.btn_show_login);
		btnShowRegister = (Button) findViewId(R.id.btn_show_register);
	}

	@Override
	protected void setView() {
		btnShowLogin.setOnClickListener(this);
		btnShowRegister.setOnClickListener(this);
		
		// Called with this context before onClick uses the no-argument getInstance().
		IndividualSetting.getInstance(this);
		
		Bundle bundle = getIntent().getExtras();
		if(null != bundle) {
			if(0 != bundle.getInt("who")) {
				who = bundle.getInt("who");
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch(v.getId()) {
		case R.id.btn_show_register:
			intent = new Intent(this, PersonalRegisterPhoneActivity.class);
			intent.putExtra("who", SHOW_REGIST_REQUEST);
			// Only the register path records a default request; the login path does not.
			IndividualSetting.getInstance().setDefaultRequest(SHOW_REGIST_REQUEST);
			
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			// Finishing here means Back on the next screen cannot return to this one.
			finish();
			break;
		case R.id.btn_show_login:
			intent = new Intent(this, PersonalLoginActivity.class);
			intent.putExtra("who", SHOW_LOGIN_REQUEST);
			
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			finish();
			break;
		}
	}

	@Override
	public void onCancelled(int requestCode) {
		
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// 7: 退出应用确认对话框
		if(requestCode == 7) {
			EmNetManager.getInstance();
			if(IndividualSetting.getInstance(EmNetManager.context).getLogOffFlag()) {
				EmNetManager.getInstance();
				IndividualSetting.getInstance(EmNetManager.context).setLogOffFlag(false);
				
			}
			// Every activity in the shared list is closed before the process is killed.
			for(Activity activity : EmApplication.activityList) {
				activity.finish();
			}
			MobclickAgent.onKillProcess(this);
			Process.killProcess(Process.myPid());  
			System.exit(0);  
			
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch(id) {
		case 1:
			// The visible dialog is the fragment, and request code 7 routes its buttons to
			// onPositiveButtonClicked; the returned dialog stays null.
			SimpleDialogFragment.createBuilder(this, this.getSupportFragmentManager())
					.setTitle(R.string.prompt)
					.setMessage(R.string.app_exit)
					.setPositiveButtonText(R.string.ok)
					.setNegativeButtonText(R.string.cancel)
					.setRequestCode(7)
					.show();
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Home and Back; every other key goes to the default handling.
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent.addCategory(Intent. CATEGORY_HOME);
			startActivity(mHomeIntent );
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(1);
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

}
