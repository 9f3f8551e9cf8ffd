/*
 * Settings screen that shows the current language, a landscape-orientation toggle, and two actions
 * that clear pictures or chats. Tapping the language row opens EmLanguageSelectorActivity for
 * request code 0; when it returns, the language is re-read from IndividualSetting and, if it
 * differs from the value at opening, uiHandler rebuilds the layout through refresh. The
 * orientation toggle lives only in a field until the screen is left by the back button or back
 * key, which also saves it and sets result 1 if the language changed, otherwise 0. Each clear
 * action asks for confirmation, then runs on a new thread behind a loading dialog.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.ImageUtils;
import com.pelvevik.mobile.util.IndividualSetting;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class EmLanguageActivity extends FragmentActivity implements
		View.OnClickListener, View.OnTouchListener, ISimpleDialogListener,
		ISimpleDialogCancelListener {
	/**
	 * oldlanguage is the language when this screen opened, so the result tells whether it changed
	 * while the screen was up.
	 */
	int oldlanguage, newlanguage;
	/**
	 * Created in onCreate after the first refresh; any message to it rebuilds the whole layout so
	 * strings are reloaded under the new locale.
	 */
	Handler uiHandler;
	/**
	 * hasshown stops repeated taps from launching the selector more than once; onActivityResult
	 * resets it for request code 0.
	 */
	boolean allowOrientation, hasshown = false;
	/**
	 * Set by showProgressDialog just before each clear thread starts; the thread reads it to
	 * dismiss the dialog when done.
	 */
	Dialog loadingDialog;

	DialogInterface.OnClickListener clearPicsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener clearChatsListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Re-inflates the layout, so every view lookup and listener must be bound again here. The
	 * checkbox image comes from the allowOrientation field, not from settings, so an unsaved
	 * toggle survives a rebuild. Only languages 0 and 1 set the title; any other value leaves the
	 * layout's own text.
	 */
	void refresh() {
		setContentView(R.layout.language);

		ImageView orientationcheckbox = (ImageView) findViewById(R.id.orientationcheckbox);

		if (allowOrientation) {
			orientationcheckbox.setImageResource(R.drawable.checkbox_down);
		} else {
			orientationcheckbox.setImageResource(R.drawable.checkbox_up);
		}

		int language = IndividualSetting.getInstance().getLanguage();

		TextView title = (TextView) findViewById(R.id.languagetext);
		if (language == 0) {
			title.setText(getString(R.string.simplechinese));
		} else if (language == 1) {
			title.setText(getString(R.string.chinese));
		}

		RelativeLayout langulayout = (RelativeLayout) findViewById(R.id.setlanguage);
		langulayout.setClickable(true);
		langulayout.setOnTouchListener(this);
		langulayout.setOnClickListener(this);

		TextView title1 = (TextView) findViewById(R.id.selorientation);
		title1.setText(getString(R.string.setorientation));

		TextView title2 = (TextView) findViewById(R.id.allowlandscape);
		title2.setText(getString(R.string.allowlandscape));
		RelativeLayout orientationlayout = (RelativeLayout) findViewById(R.id.setorientation);
		orientationlayout.setClickable(true);
		orientationlayout.setOnClickListener(this);

		RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.back_btn);
		layout1.setOnTouchListener(this);
		layout1.setOnClickListener(this);

		clearChats = (RelativeLayout) findViewById(R.id.clear_chats);
		clearPics = (RelativeLayout) findViewById(R.id.clear_pics);

		clearChats.setOnClickListener(this);
		clearPics.setOnClickListener(this);
	}

	/**
	 * Reassigned on every refresh, because each rebuild creates new views.
	 */
	RelativeLayout clearChats, clearPics;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which happens inside refresh.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setTheme(R.style.CustomLightTheme);

		// oldlanguage stays fixed for the life of the screen; newlanguage starts equal, so the
		// result is 0 unless the selector saves a different value.
		oldlanguage = IndividualSetting.getInstance().getLanguage();
		newlanguage = oldlanguage;
		allowOrientation = IndividualSetting.getInstance().getAllowOrientation();

		refresh();

		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				refresh();
				super.handleMessage(msg);
			}

		};

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_btn:

			// Orientation is persisted only on leaving. Example: opened with language 0, selector
			// saves 1, newlanguage becomes 1, result is 1.
			IndividualSetting.getInstance().setAllowOrientation(allowOrientation);

			if (oldlanguage != newlanguage) {
				setResult(1);
			} else {
				setResult(0);
			}

			goBack();
			break;
		case R.id.setlanguage:
			// Ignores a second tap until the selector returns.
			if (!hasshown) {
				hasshown = true;

				Intent intentTimeout = new Intent();
				intentTimeout.setClass(this, EmLanguageSelectorActivity.class);

				startActivityForResult(intentTimeout, 0);
			}
			break;
		case R.id.setorientation:
			// The flip is kept in memory only; the checkbox image is updated in place without a
			// full refresh.
			allowOrientation = !allowOrientation;
			ImageView orientationcheckbox = (ImageView) findViewById(R.id.orientationcheckbox);

			if (allowOrientation) {
				orientationcheckbox.setImageResource(R.drawable.checkbox_down);
			} else {
				orientationcheckbox.setImageResource(R.drawable.checkbox_up);
			}

			break;
		case R.id.clear_pics:
			// The action constant becomes the dialog request code, so onPositiveButtonClicked can
			// tell which clear was confirmed.
			showPromptDialog(R.string.clear_pics_message, MSG_CLEAR_PICS);
			break;
		case R.id.clear_chats:
			showPromptDialog(R.string.clear_chats_message, MSG_CLEAR_CHATS);
			break;
		}
	}

	/**
	 * Calling overridePendingTransition right after finish applies the custom exit animation.
	 */
	private void goBack() {

		finish();
		this.overridePendingTransition(R.anim.forward_enter,
				R.anim.forward_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// The result code is ignored; the selector writes its choice to IndividualSetting, so the
		// value is re-read from there. A rebuild is posted only when it differs from the language
		// at opening.
		if (requestCode == 0) {
			hasshown = false;
			newlanguage = IndividualSetting.getInstance().getLanguage();

			if (oldlanguage != newlanguage) {
				Message sendmsg = new Message();

				uiHandler.sendMessage(sendmsg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Launches the home screen and marks EmMainActivity.runInBackGround; onResume clears the
		// flag again.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			EmMainActivity.runInBackGround = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Same save-and-result steps as the back button, so both exits report the language
			// change alike.
			IndividualSetting.getInstance().setAllowOrientation(allowOrientation);

			if (oldlanguage != newlanguage) {
				setResult(1);
			} else {
				setResult(0);
			}

			goBack();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the home and back keys.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
		// Cancels the notification with id 0 whenever this screen comes to the foreground.
		nm.cancel(0); 
		
		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Only swaps pressed and released images; returning false lets the click listener
			// still fire.
			ImageView sliptImg = (ImageView) findViewById(R.id.back_btnIB);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				sliptImg.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				sliptImg.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		case R.id.setlanguage:
			ImageView versionImg = (ImageView) findViewById(R.id.refresharrow);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				versionImg.setImageResource(R.drawable.arrowright_up);
				
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				versionImg.setImageResource(R.drawable.arrowright_down);
				
			}
			break;
		}
		return false;
	}

	/**
	 * Request codes for the two confirmation dialogs.
	 */
	final static int MSG_CLEAR_PICS = 100;
	final static int MSG_CLEAR_CHATS = 101;

	void showPromptDialog(int resId, int action) {
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
				.setTitle(R.string.prompt).setMessage(resId)
				.setPositiveButtonText(R.string.ok)
				.setNegativeButtonText(R.string.cancel).setRequestCode(action)
				.show();
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Pictures are cleared off the UI thread, then the loading dialog is dismissed.
		if (requestCode == MSG_CLEAR_PICS) {
			showProgressDialog();
			new Thread() {
				public void run() {
					ImageUtils.clearPics();
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
				};
			}.start();
		} else if (requestCode == MSG_CLEAR_CHATS) {
			// Clears pictures as well as the chat database, empties EmMainActivity.itemsseesion,
			// then sends what=311 to EmMainActivity.uiHandler.
			showProgressDialog();
			new Thread() {
				public void run() {
					ImageUtils.clearPics();
					EmDBOperator.getInstance().clearChats();
					EmMainActivity.itemsseesion.clear();

					Message sendmsg = new Message();
					sendmsg.what = 311;
					EmMainActivity.uiHandler.sendMessage(sendmsg);

					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
				};
			}.start();
		}
	}

	/**
	 * Declining or cancelling a confirmation does nothing.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {

	}

	@Override
	public void onCancelled(int requestCode) {

	}

	/**
	 * Must run before the worker thread starts, so loadingDialog is set when the thread reads it.
	 */
	protected void showProgressDialog() {
		loadingDialog = AlertUtils.getLoadingDialog(this,
				R.string.clear_progress_message);
		loadingDialog.show();
	}
}
