/*
 * Shows a paged product introduction and, when the try button is pressed, either closes or moves
 * on to the main screen. In setView a row of indicator dots is tied to the pages of an
 * EmScrollLayout, and the login extras from the launching intent are copied into fields. The
 * static `who` value, also read from those extras, decides what both the try button and the back
 * key do. When moving on, the click handler marks the intro as shown, stores the app version code
 * in IndividualSetting, forwards the saved extras to EmMainActivity and finishes.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmViewChangeListener;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.widget.EmScrollLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmProductActivity extends BaseActivity implements
		EmViewChangeListener, View.OnClickListener {
	private Button btnTry;
	private EmScrollLayout mScrollLayout;
	private LinearLayout llPoint; // 获取布局里面的所有imageView
	private ImageView[] imgs; // 声明一组imageView
	private int count; // 声明有多少页
	private int currentItem; // 当前图片的位置坐标
	/**
	 * Fields 32–35 hold the launch extras: only non-empty strings and a non-zero Domaintype are
	 * kept, and only those are forwarded to EmMainActivity.
	 */
	private String name = null;
	private String pwd = null;
	private String Companyname = null;
	private int domainType = 0;
	/**
	 * Static, so it outlives this instance; if the intent has no extras it keeps whatever value an
	 * earlier launch set.
	 */
	public static int who = 0; // 谁跳转来的

	@Override
	protected int getLayoutId() {
		return R.layout.product;
	}

	@Override
	protected void findView() {
		mScrollLayout = (EmScrollLayout) findViewId(R.id.sl_product);
		llPoint = (LinearLayout) findViewId(R.id.ll_point);
		btnTry = (Button) findViewId(R.id.btn_try);
	}

	@Override
	protected void setView() {
		btnTry.setOnClickListener(this);
		// There is one dot per scroll page, so llPoint must hold at least `count` ImageView
		// children, in page order.
		count = mScrollLayout.getChildCount();
		imgs = new ImageView[count];
		for (int i = 0; i < count; i++) {
			imgs[i] = (ImageView) llPoint.getChildAt(i);
			// Enabled means "not the current page"; the dot for the current page is the one left
			// disabled.
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		// The listener is registered only after imgs is filled, because OnViewChange indexes into
		// it.
		mScrollLayout.SetOnViewChangeListener(this);
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			who = bundle.getInt("who");
			if (!TextUtils.isEmpty(bundle.getString("name")))
				name = bundle.getString("name");
			if (!TextUtils.isEmpty(bundle.getString("pwd")))
				pwd = bundle.getString("pwd");
			if (!TextUtils.isEmpty(bundle.getString("Companyname")))
				Companyname = bundle.getString("Companyname");
			// getInt returns 0 for a missing key, so a missing or zero Domaintype leaves
			// domainType at 0.
			if (bundle.getInt("Domaintype") != 0)
				domainType = bundle.getInt("Domaintype");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_try:
			// When launched with who == 273, the button only closes this screen with the
			// enter/exit animation.
			if (who == 273) {
				goBack();
				return;
			}
			mScrollLayout.setVisibility(View.GONE);
			llPoint.setVisibility(View.GONE);
			// The cached jid is used first, falling back to the net manager. If it starts with a
			// letter, it is fetched again and written back to the cache; for example, "a…" is
			// refetched, while "1…" is kept.
			String jidname = EmNetManager.jid;
			if (TextUtils.isEmpty(jidname))
				jidname = EmNetManager.getInstance().getUserJid();
			Pattern p = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(jidname)) {
				Matcher m = p.matcher(String.valueOf(jidname.charAt(0)));
				if (m.matches()) { // jid以字母开头时重新取用户jid
					jidname = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = jidname;
				}
			}
			IndividualSetting.getInstance().setIsProductShow();
			// If reading the version code fails, the exception is only printed and navigation
			// still goes ahead.
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(
						getPackageName(), 0);
				int versionCode = packInfo.versionCode;
				setVersionCode(versionCode);

			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(EmProductActivity.this,
					EmMainActivity.class);
			if (!TextUtils.isEmpty(name))
				intent.putExtra("name", name);
			if (!TextUtils.isEmpty(pwd))
				intent.putExtra("pwd", pwd);
			if (!TextUtils.isEmpty(Companyname))
				intent.putExtra("Companyname", Companyname);
			if (domainType != 0)
				intent.putExtra("Domaintype", domainType);
			startActivity(intent);
			// The screen finishes so that pressing back from the main screen does not return here.
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void OnViewChange(int index) {
		setCurrentPoint(index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is swallowed (returns true, does nothing) unless who == 273; in that case it closes
		// with the forward animation and also passes the key to super.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (who == 273){
				finish();
				overridePendingTransition(R.anim.forward_enter,
						R.anim.forward_exit);
				ret = super.onKeyDown(keyCode, event);
			}
			else{
				ret = true;
			}
			
		} 
		return ret;
	}

	private void setCurrentPoint(int index) {
		// Out-of-range or unchanged pages are ignored; for example, with count 3, index 3 or -1
		// returns without touching any dot.
		if (index < 0 || index > count - 1 || currentItem == index) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[index].setEnabled(false);
		currentItem = index;
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.enter, R.anim.exit);
	}

	/**
	 * Declares a checked exception, so the caller wraps it in try/catch.
	 */
	private void setVersionCode(int versionCode) throws Exception {
		IndividualSetting.getInstance().setAppVersion(versionCode);
	}
}
