/*
 * Offers to bind an e-mail. setView keeps the name, pwd and Domaintype extras only when they are
 * non-empty or non-zero, and onClick passes them on to whichever screen comes next. Skip records
 * the skip for the current jid and chooses the intro or the main screen from isProductShow. Bind
 * needs a network before it opens the verify screen. Both branches finish this screen.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;

/**
 * E-mail twin of PersonalBindPhoneActivity: the offer to bind an e-mail after login. Skip goes to
 * the product intro or the main screen, bind to PersonalVerifyEmailActivity (who 273); both
 * forward the name, pwd and Domaintype extras they received.
 */
public class PersonalBindEmailActivity extends BaseActivity implements View.OnClickListener {

	/** Passed as "who" so PersonalVerifyEmailActivity returns here on Back. */
	public static final int EMAIL_BIND_REQUEST = 273;

	private String name = null;
	private String pwd = null;
	/**
	 * 0 means no domain type was received; it is then also left out of the forwarded intent.
	 */
	private int domainType = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.screen_bind_email;
	}

	@Override
	protected void findView() {
	}

	@Override
	protected void setView() {
		findViewId(R.id.scr_bind_email_skip).setOnClickListener(this);
		findViewId(R.id.scr_bind_email_btn).setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (!TextUtils.isEmpty(bundle.getString("name"))) {
				name = bundle.getString("name");
			}
			if (!TextUtils.isEmpty(bundle.getString("pwd"))) {
				pwd = bundle.getString("pwd");
			}
			// getInt returns 0 for a missing key, so absent and 0 are treated the same.
			if (bundle.getInt("Domaintype") != 0) {
				domainType = bundle.getInt("Domaintype");
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.scr_bind_email_skip:
			IndividualSetting indiSet = IndividualSetting.getInstance();
			// Stored against the jid from EmNetManager, not against the name extra.
			indiSet.setIsEmailSkip(EmNetManager.getInstance().getUserJid());
			// 产品介绍未展示过时先进入产品介绍页
			if (!indiSet.isProductShow()) {
				intent = new Intent(this, EmProductActivity.class);
			} else {
				intent = new Intent(this, EmMainActivity.class);
			}
			break;
		case R.id.scr_bind_email_btn:
			// Without a network the verify screen is not opened and this screen stays.
			if (!NetUtils.enableNetwork(this)) {
				Toast.makeText(this, R.string.scr_net_unusable, Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(this, PersonalVerifyEmailActivity.class);
			intent.putExtra("who", EMAIL_BIND_REQUEST);
			break;
		default:
			return;
		}
		// Reached by both skip and bind, so both targets get the same login extras.
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra("name", name);
		}
		if (!TextUtils.isEmpty(pwd)) {
			intent.putExtra("pwd", pwd);
		}
		if (domainType != 0) {
			intent.putExtra("Domaintype", domainType);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		// Finishes after the transition, so this offer is not left on the back stack.
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As on the phone twin, Back goes to the home screen instead of the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
