/*
 * Shows the account state held in IndividualSetting for one jid and routes each row to its screen.
 * setView settles which jid is used, and onResume re-reads the cloud ID, phone, e-mail and
 * password state each time the screen comes to the front. onClick picks the bind/unbind or
 * set/modify screen from the same stored flags, then finishes.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Account-management hub (request 28 of EmMainActivity). Shows the cloud ID, the bound mobile and
 * e-mail, and opens the bind, unbind and password screens by the stored flags. It finishes when
 * it opens one of them; they come back by starting it anew.
 */
public class PersonalAcctManagerActivity extends BaseActivity implements View.OnClickListener {

	/** Tells PersonalPwdSetActivity that it was opened from here. */
	public static final int ACCT_SET_PWD_REQUEST = 4097;

	private TextView tvPCloud = null;
	private TextView tvPhone = null;
	private TextView tvEmail = null;
	private TextView tvPwd = null;
	/**
	 * The key for every IndividualSetting read; it is set once in setView, before the first
	 * onResume.
	 */
	private String jid = null;

	@Override
	protected int getLayoutId() {
		return R.layout.screen_acct_manager;
	}

	@Override
	protected void findView() {
		tvPCloud = (TextView) findViewId(R.id.scr_acct_pcloud);
		tvPhone = (TextView) findViewId(R.id.scr_acct_phone);
		tvEmail = (TextView) findViewId(R.id.scr_acct_email);
		tvPwd = (TextView) findViewId(R.id.scr_acct_pwd);
	}

	@Override
	protected void setView() {
		findViewId(R.id.scr_acct_back).setOnClickListener(this);
		findViewId(R.id.scr_acct_phone_row).setOnClickListener(this);
		findViewId(R.id.scr_acct_email_row).setOnClickListener(this);
		findViewId(R.id.scr_acct_pwd_row).setOnClickListener(this);

		// The same jid key as the account screens: the static jid, re-read from EmNetManager when
		// it starts with a letter.
		jid = EmNetManager.jid;
		if (TextUtils.isEmpty(jid)) {
			jid = EmNetManager.getInstance().getUserJid();
		} else {
			// Only the first character is tested. Example: "a123…" matches and is replaced by the
			// jid from EmNetManager, which is also written back to the static field; "138…" is
			// kept as it is.
			Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(String.valueOf(jid.charAt(0)));
			if (matcher.matches()) {
				jid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = jid;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IndividualSetting setting = IndividualSetting.getInstance();
		tvPCloud.setText(setting.getPCloud(jid));
		String mobile = setting.getMobile(jid);
		// Shown as bound only when the flag is set and the number is non-empty; otherwise the
		// "unbound" text is shown.
		if (setting.isBindPhone(jid) && !TextUtils.isEmpty(mobile)) {
			tvPhone.setText(mobile);
		} else {
			tvPhone.setText(R.string.scr_acct_unbound);
		}
		String email = setting.getAcctEmail(jid);
		if (setting.isBindEmail(jid) && !TextUtils.isEmpty(email)) {
			tvEmail.setText(email);
		} else {
			tvEmail.setText(R.string.scr_acct_unbound);
		}
		// A stored password switches the row text from set to modify.
		if (!TextUtils.isEmpty(setting.getYIDPwd(jid))) {
			tvPwd.setText(R.string.scr_acct_pwd_modify);
		} else {
			tvPwd.setText(R.string.scr_acct_pwd_set);
		}
	}

	@Override
	public void onClick(View v) {
		IndividualSetting setting = IndividualSetting.getInstance();
		Intent intent = null;
		switch (v.getId()) {
		case R.id.scr_acct_back:
			finish();
			return;
		case R.id.scr_acct_phone_row:
			// The bound flag chooses the unbind screen; otherwise the bind screen opens.
			if (setting.isBindPhone(jid)) {
				intent = new Intent(this, PersonalRelievePhoneActivity.class);
			} else {
				intent = new Intent(this, PersonalAcctBindPhoneActivity.class);
			}
			break;
		case R.id.scr_acct_email_row:
			if (setting.isBindEmail(jid)) {
				intent = new Intent(this, PersonalRelieveEmailActivity.class);
			} else {
				intent = new Intent(this, PersonalAcctBindEmailActivity.class);
			}
			break;
		case R.id.scr_acct_pwd_row:
			// The old password is checked against the stored one, so changing needs one stored.
			if (!TextUtils.isEmpty(setting.getYIDPwd(jid))) {
				intent = new Intent(this, PersonalPwdModifyActivity.class);
			} else {
				intent = new Intent(this, PersonalPwdSetActivity.class);
				// Set-password is the only target given a "who" extra, so that screen can tell it
				// was opened from here.
				intent.putExtra("who", ACCT_SET_PWD_REQUEST);
			}
			break;
		default:
			return;
		}
		// The screen finishes right after starting the target, so Back from the target does not
		// return here.
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home starts the launcher and marks the app as backgrounded; other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
