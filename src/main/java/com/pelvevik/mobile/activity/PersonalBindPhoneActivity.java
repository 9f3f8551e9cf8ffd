/*
 * Shows a prompt that offers to bind a phone number or skip that step. The launching intent's
 * "name", "pwd" and "Domaintype" extras are copied into fields and forwarded to whichever screen
 * comes next. Skip records the skip for the current user, then opens the product intro or the main
 * screen. Bind first checks the network, then opens the phone registration screen tagged with
 * PHONE_BIND_REQUEST. Either choice finishes this screen, and the back key sends the app to the
 * home screen.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.NetUtils;

public class PersonalBindPhoneActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private RelativeLayout rlSkip = null;
	private Button btnBindPhone = null;
	private ImageView ivBindPhone = null;
	private ImageView ivProductIntro = null;

	/**
	 * Sent as the "who" extra so the registration screen knows it was opened for binding.
	 */
	public static final int PHONE_BIND_REQUEST = 1793;
	private int who = 0;

	private String name = null;
	private String pwd = null;
	private int domainType = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.personal_bind_phone;
	}

	@Override
	protected void findView() {
		rlSkip = (RelativeLayout) findViewId(R.id.rl_bind_phone_skip);
		btnBindPhone = (Button) findViewId(R.id.btn_bind_phone);
		ivBindPhone = (ImageView) findViewId(R.id.iv_bind_phone_skip);
		ivProductIntro = (ImageView) findViewId(R.id.iv_product_intro);

		// The intro image spans the screen width with a 30:23 aspect ratio, e.g. a width of 1080
		// gives 1080*23/30 = 828 px in integer math.
		int width = DensityUtil.getScreen(this)[0];
		int height = width * 23 / 30;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);
		params.addRule(RelativeLayout.BELOW, R.id.rl_bind_phone_head);
		ivProductIntro.setLayoutParams(params);
	}

	@Override
	protected void setView() {
		rlSkip.setOnTouchListener(this);
		rlSkip.setOnClickListener(this);
		btnBindPhone.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 for an absent key, so a missing or zero extra leaves the
			// field at its default.
			if (bundle.getInt("who") != 0) {
				who = bundle.getInt("who");
			}
		}

		if (bundle != null) {
			if (!TextUtils.isEmpty(bundle.getString("name"))) {
				name = bundle.getString("name");
			}
			if (!TextUtils.isEmpty(bundle.getString("pwd"))) {
				pwd = bundle.getString("pwd");
			}
			// The same zero-means-absent rule holds here, and the extras below forward Domaintype
			// only when it is nonzero.
			if (bundle.getInt("Domaintype") != 0) {
				domainType = bundle.getInt("Domaintype");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_bind_phone_skip:
			IndividualSetting indiSet = IndividualSetting.getInstance();

			String jid = EmNetManager.getInstance().getUserJid();
			// The skip is stored against the logged-in user's jid.
			indiSet.setIsPhoneSkip(jid);
			// 产品介绍未展示过时先进入产品介绍页
			Intent intentSkip;
			if (!indiSet.isProductShow()) {
				intentSkip = new Intent(this, EmProductActivity.class);
			} else {
				intentSkip = new Intent(this, EmMainActivity.class);
			}
			
			if(!TextUtils.isEmpty(name)){
				intentSkip.putExtra("name", name);
			}
			
			if(!TextUtils.isEmpty(pwd)){
				intentSkip.putExtra("pwd", pwd);
			}
			
			if (domainType != 0) {
				intentSkip.putExtra("Domaintype", domainType);
			}

			// The credentials forwarded above travel with the intent, so the next screen can use
			// them without this activity.
			startActivity(intentSkip);
			overridePendingTransition(R.anim.enter, R.anim.exit);

			// Finishing removes this prompt from the back stack, so going back from the next
			// screen does not return here.
			finish();
			break;
		case R.id.btn_bind_phone:
			// With no network, the user gets a toast and stays on this screen.
			if (!NetUtils.enableNetwork(this)) {
				Toast.makeText(this, R.string.netcannotuse, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent intent = new Intent(PersonalBindPhoneActivity.this,
					PersonalRegisterPhoneActivity.class);
			intent.putExtra("who", PersonalBindPhoneActivity.PHONE_BIND_REQUEST);
			if(!TextUtils.isEmpty(name))
			{
				intent.putExtra("name", name);
			}
			if(!TextUtils.isEmpty(pwd))
			{
				intent.putExtra("pwd", pwd);
			}
			if (domainType != 0) {
				intent.putExtra("Domaintype", domainType);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back launches the home screen instead of finishing, and returns true to consume the key,
		// so this prompt cannot be dismissed into the screen below it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.rl_bind_phone_skip:
			// The skip icon swaps to its pressed image on finger down and back on finger up.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivBindPhone
						.setBackgroundResource(R.drawable.personal_btn_skip);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivBindPhone
						.setBackgroundResource(R.drawable.personal_btn_skip_click);
			}
			break;

		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener on the same view
		// still fires.
		return false;
	}
}
