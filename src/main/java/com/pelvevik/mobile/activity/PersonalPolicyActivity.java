/*
 * Shows a policy page in a WebView, with an image bar across the top whose width follows the load
 * progress. Setup also records the display size in EmPlatFormFunction and enables JavaScript and
 * cookies for the page. The "who" value from the launching intent is kept, and leaving through the
 * back button or the back key reopens the phone registration screen with it. The home key sends
 * the app to the home screen and sets the main activity's background flag.
 */
package com.pelvevik.mobile.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmPlatFormFunction;

public class PersonalPolicyActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener {
	private RelativeLayout rlBack = null;
	private WebView wvClause = null;
	private ImageView ivWvBar = null;
	int screenWidth;
	private final String url = "http://policy.example/resources/pages/pyc/pyc-article.jsp";
	private int who = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.personal_register_policy;
	}

	@Override
	protected void findView() {
		rlBack = (RelativeLayout) findViewId(R.id.rl_clause_back);
		wvClause = (WebView) findViewId(R.id.wv_clause);
		ivWvBar = (ImageView) findViewId(R.id.iv_load_bar);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setView() {
		rlBack.setOnTouchListener(this);
		rlBack.setOnClickListener(this);
		screenWidth = DensityUtil.getScreen(this)[0];

		Resources res = getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// The default display's metrics are written into dm, and its pixel size is stored for
		// later use elsewhere.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		EmPlatFormFunction.setWidthPixs(dm.widthPixels);
		EmPlatFormFunction.setHeightPixs(dm.heightPixels);

		wvClause.getSettings().setJavaScriptEnabled(true);

		wvClause.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView rather than in an outside browser, and returning
				// true marks the URL as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ivWvBar.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = ivWvBar.getLayoutParams();
				// The bar is reset to zero width at each page start, so it grows again from the
				// left.
				params.width = 0;
				ivWvBar.setLayoutParams(params);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ivWvBar.setVisibility(View.GONE);

				// Cookie acceptance is set and synced once each page finishes loading.
				CookieSyncManager cookieSyncManager = CookieSyncManager
						.createInstance(PersonalPolicyActivity.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieSyncManager.sync();
			}
		});

		wvClause.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ViewGroup.LayoutParams params = ivWvBar.getLayoutParams();
				// Progress runs from 0 to 100, so a 1080 px screen at 45% gives a bar 1080*45/100
				// = 486 px wide.
				int showlength = screenWidth * newProgress / 100;
				params.width = showlength;
				ivWvBar.setLayoutParams(params);
			}
		});

		wvClause.loadUrl(url);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt yields 0 when "who" is absent, and goBack forwards it only when it is
			// nonzero.
			who = bundle.getInt("who");
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {
		case R.id.rl_clause_back:
			ImageView iv = (ImageView) findViewById(R.id.iv_clause_back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		default:
			break;
		}
		// The touch is left unconsumed so the back row's click handler still runs goBack.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_clause_back:
			goBack();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true, so the home and back branches both report the key as consumed, and only
		// other keys defer to the default handling.
		boolean isSuper = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		} else {
			isSuper = super.onKeyDown(keyCode, event);
		}

		return isSuper;
	}

	/**
	 * Instead of just finishing, this starts the registration screen again and then finishes, so
	 * the policy page does not stay in the back stack.
	 */
	private void goBack() {
		Intent intent = new Intent(this, PersonalRegisterPhoneActivity.class);
		if (who != 0) {
			intent.putExtra("who", who);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}

}
