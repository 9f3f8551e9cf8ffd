/*
 * Shows a web page in an embedded WebView with back, forward and reload buttons and a loading bar
 * whose width follows page progress. The page URL and title come from the launching intent. With
 * no "type" extra the URL is loaded directly. With a "type" extra, initData or a button first asks
 * EmNetManager for a session, and HandleSessionResult then moves to the UI thread, where
 * loadSessionPage appends the user id, session key and bind id to the URL. The on-screen title
 * also serves as state: it records whether the xiangdanchaxun page or the normal page is showing,
 * and goBack, reload and loadSessionPage branch on it.
 */
package com.pelvevik.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmSessionInterface;
import com.pelvevik.mobile.util.DensityUtil;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

public class EmMoreItemActivity extends FragmentActivity implements OnClickListener, OnTouchListener, EmSessionInterface, ISimpleDialogListener, ISimpleDialogCancelListener {
	/**
	 * Starts as the intent's title extra; loadSessionPage overwrites it with whatever the title
	 * view currently shows.
	 */
	String Title;
	WebView webView;
	/**
	 * Current page address: the intent's "url", replaced by "detailurl" for the detail query, and
	 * rewritten with session parameters once a session arrives.
	 */
	String url;
	Button back;//返回按钮
	Button detailQuery;
	TextView title;
	/**
	 * Read from the intent in initView; when true, the page is fitted to the screen width and
	 * pinch zoom is turned on.
	 */
	boolean isZoomIn = false;
	/**
	 * Static, so every instance shares one flag; each navigation branch in onClick checks it
	 * before acting.
	 */
	public static boolean enable = true;//限制快速点击
	/**
	 * Pixel width that onProgressChanged scales the loading bar against; it is set last in
	 * onCreate.
	 */
	int screenWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.em_more_item_layout);
		// Order matters: initView finds the views that setListener and setWebView use, and
		// initData runs last because it may start a page load.
		initView();
		setListener();
		setWebView();
		initData();
		screenWidth = DensityUtil.getScreen(this)[0];
	}

	@Override
	protected void onResume() {
		super.onResume();
		// umeng 统计 
		MobclickAgent.onResume(this); //统计时长
		//取消通知
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with id 0 whenever this screen comes to the front.
		nm.cancel(0);
		// Marks the app as in the foreground; the HOME branch of onKeyDown sets it back to true.
		EmMainActivity.runInBackGround= false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// umeng 统计 
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.title);
		webView = (WebView) this.findViewById(R.id.web);
		WebSettings web = webView.getSettings();
		web.setJavaScriptEnabled(true);
		// Extras are null-checked here, so a missing bundle just leaves zoom off.
		if (getIntent().getExtras() != null) {
			isZoomIn = getIntent().getBooleanExtra("isZoomIn", false);
		}
		if (isZoomIn) {
			web.setUseWideViewPort(true);
			web.setLoadWithOverviewMode(true);
			web.setSupportZoom(true);
			web.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			web.setBuiltInZoomControls(true);
		}
		back = (Button) findViewById(R.id.back);
		detailQuery = (Button) findViewById(R.id.xiangdanchaxun);
		ImageView iv = (ImageView) findViewById(R.id.iv_pre);
		iv.setOnClickListener(this);
		iv.setOnTouchListener(this);
		// Back and forward start disabled with their "_no" drawables; onPageFinished re-enables
		// them from the WebView history.
		iv.setEnabled(false);
		iv.setBackgroundResource(R.drawable.browser_back_no);
		iv = (ImageView) findViewById(R.id.iv_next);
		iv.setOnClickListener(this);
		iv.setOnTouchListener(this);
		iv.setEnabled(false);
		iv.setBackgroundResource(R.drawable.browser_next_no);
		iv = (ImageView) findViewById(R.id.iv_reload);
		iv.setOnClickListener(this);
		iv.setOnTouchListener(this);
		iv.setEnabled(true);
	}

	/**
	 * 设置相应的监听器
	 */
	private void setListener() {
		back.setOnClickListener(this);
		detailQuery.setOnClickListener(this);
	}

	/**
	 * 初始化webView
	 */
	private void setWebView() {
		webView.setWebViewClient(new WebViewClient() {//webview配置
				//点击网页上的连接，需要在当前WebView中跳转到其他页面，必须复写
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,String url) {
					// Loads clicked links in this same WebView; returning true keeps the system
					// from handing them to another app.
					view.loadUrl(url);
					return true;
				}
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Any SSL error cancels the load instead of proceeding.
					handler.cancel();
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					//开始加载,显示进度条为0
					ImageView iv = (ImageView)findViewById(R.id.iv_load_bar);
					iv.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams params = iv.getLayoutParams();
					// Resets the bar to zero width at the start of each page; onProgressChanged
					// then widens it.
					params.width = 0;
					iv.setLayoutParams(params);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					((ImageView)findViewById(R.id.iv_load_bar)).setVisibility(View.GONE);
					// After each page, cookies are accepted and flushed through CookieSyncManager,
					// so session cookies set by the page persist.
					CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(EmMoreItemActivity.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieSyncManager.sync();
					// Button states are recomputed from the WebView history after every page,
					// including pages reached through links.
					if (view.canGoBack()) {
						ImageView iv = (ImageView)findViewById(R.id.iv_pre);
						iv.setEnabled(true);
						iv.setBackgroundResource(R.drawable.browser_back);
					}
					else{
						ImageView iv = (ImageView)findViewById(R.id.iv_pre);
						iv.setEnabled(false);
						iv.setBackgroundResource(R.drawable.browser_back_no);
					}
					if (view.canGoForward()) {
						ImageView iv = (ImageView)findViewById(R.id.iv_next);
						iv.setEnabled(true);
						iv.setBackgroundResource(R.drawable.browser_next);
					}
					else{
						ImageView iv = (ImageView)findViewById(R.id.iv_next);
						iv.setEnabled(false);
						iv.setBackgroundResource(R.drawable.browser_next_no);
					}
				}
			});
		webView.setWebChromeClient(new WebChromeClient(){//进度条变化
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ImageView iv = (ImageView)findViewById(R.id.iv_load_bar);
				ViewGroup.LayoutParams params = iv.getLayoutParams();
				// Multiplying before dividing keeps the precision: with screenWidth 1080 and
				// progress 45, the bar is 1080*45/100 = 486 px, and at 100 it spans the full
				// width.
				int showlength = screenWidth*newProgress/100;
				params.width = showlength;
				iv.setLayoutParams(params);
			}
		});
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		url = getIntent().getExtras().getString("url");
		Title = getIntent().getExtras().getString("title");
		
		title.setText(Title);

		// The detail-query button appears only when the title matches R.string.balance, ignoring
		// case.
		if (Title.equalsIgnoreCase(getString(R.string.balance))) {//话费余额
			detailQuery.setVisibility(View.VISIBLE);
		} else {
			detailQuery.setVisibility(View.GONE);
		}
		// When offline, nothing is loaded. With no type the URL loads at once; with a type, the
		// page loads only after HandleSessionResult delivers a session.
		if (!(EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE)) {//判断状态
			if(TextUtils.isEmpty(getIntent().getStringExtra("type"))){//没有类型，直接加载url
				webView.loadUrl(url);
			}else{//有类型，先获取session
				EmNetManager.getInstance().getSession(EmMoreItemActivity.this, getIntent().getStringExtra("type"));
			}
		}
	}
	
	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			goBack();
			break;
		case R.id.xiangdanchaxun://余额--高级查询
			if (enable) {//控制快速点击
				if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE) {//提示点击链接
					EmMainActivity.promptToReLogin(this);
					return;
				}
				// The title must change before the session request, because loadSessionPage reads
				// it to choose "detailurl".
				title.setText(getString(R.string.xiangdanchaxun));
				// If the intent has no "detailurl", url becomes null and loadSessionPage returns
				// without loading.
				url = getIntent().getStringExtra("detailurl");
				EmNetManager.getInstance().getSession(this,"95040-DETAIL");

			}
			break;
		case R.id.iv_pre:
			if (enable) {//控制快速点击
				if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE) {//提示点击链接
					EmMainActivity.promptToReLogin(this);
					return;
				}
				// Stepping back from the detail page restores the balance title; iv_next does the
				// reverse. These are the only places besides the detail button that switch the
				// title.
				if (title.getText().toString().equals(getString(R.string.xiangdanchaxun))) {
					title.setText(R.string.balance);
				}
				webView.goBack();
			}
			break;
		case R.id.iv_next:
			if (enable) {//控制快速点击
			if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE) {//提示点击链接
				EmMainActivity.promptToReLogin(this);
				return;
			}
			if (title.getText().toString().equals(getString(R.string.balance) )) {
				title.setText(R.string.xiangdanchaxun);
			}
			webView.goForward();
			}
			break;
		case R.id.iv_reload:
			if (enable) {//控制快速点击
				if (EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE) {//提示点击链接
					EmMainActivity.promptToReLogin(this);
					return;
				}
				// The title is captured so a reload on the detail page requests the "95040-DETAIL"
				// session type, not the intent's type.
				String tempTitle = title.getText().toString();//记录当前title
				if (!(EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE)) {//判断状态
					if(TextUtils.isEmpty(getIntent().getStringExtra("type"))){//没有类型，直接加载url
						webView.loadUrl(url);
					}else{//有类型，先获取session
						if (tempTitle.equals(getString(R.string.xiangdanchaxun))) {
							EmNetManager.getInstance().getSession(EmMoreItemActivity.this, "95040-DETAIL");
						}else{
							EmNetManager.getInstance().getSession(EmMoreItemActivity.this, getIntent().getStringExtra("type"));
						}
					}
				}
			}
			break;
		}
	}// doclick end
	
	/**
	 * 返回前一个页面
	 */
	private void goBack() {
		// On the detail page, back does not close the screen: initData re-reads the intent's URL
		// and title, restores the button and reloads or re-requests the session. Any other page
		// finishes the activity with the forward animation.
		String tempTitle = (String) title.getText();
		if (tempTitle.equalsIgnoreCase(getString(R.string.xiangdanchaxun))) {//详单查询 点击重新初始化界面
			initData();
			return;
		}else{
			this.finish();
			this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		}
	}

	/**
	 * session 获取到值后被调用 带参数访问web页面
	 */
	@Override
	public void HandleSessionResult(String sessionKey, String bindId) {
		// Called on the XMPP thread: the WebView is driven on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadSessionPage(sessionKey, bindId);
			}
		});
	}

	private void loadSessionPage(String sessionKey, String bindId) {
		// The visible title decides which intent URL is used as the base below.
		Title = title.getText().toString();
		// Returns without loading when url is null or empty, for example after a detail query
		// whose intent had no "detailurl".
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (Title.equalsIgnoreCase(getString(R.string.xiangdanchaxun))) {//详单
			url = getIntent().getStringExtra("detailurl");
		}else{
			url = getIntent().getStringExtra("url");
		}
		String userid = "";
		String jid = EmMainActivity.ownjid;
		if (jid != null) {
			// The user id is the own jid up to '@': "alice@host" gives "alice". It stays empty
			// when the jid is null.
			userid = jid.substring(0, jid.indexOf("@"));
		}
		// Empties the back/forward list before the session URL is loaded.
		webView.clearHistory();//清除历史记录后重新加载
		if (Title.equalsIgnoreCase(getString(R.string.recharge))) {
			// For the recharge title the base URL gets a fresh query starting with '?'. Other
			// titles append with '&', so their base must already hold a query: "base?a=1" becomes
			// "base?a=1&user=alice&sessionkey=K&bindid=B".
			url = String.format("%s?veuUserId=%s&sessionkey=%s&bindid=%s", url,userid, sessionKey, bindId);
			webView.loadUrl(url);
		}else{
			url = String.format("%s&user=%s&sessionkey=%s&bindid=%s", url,userid, sessionKey, bindId);
			webView.loadUrl(url);
		}
        
	}

	/**
	 * 类似于windows键盘消息过程 调用重写的方法，响应具体的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// HOME and BACK report the key as consumed, so the default handling is skipped for them.
		boolean consumed = true;

		// HOME opens the launcher and flags the app as running in the background; BACK goes
		// through goBack, so the detail page falls back to the main page.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			// 重写home键
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 重写back键
			goBack();
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps each button's pressed and released drawable on DOWN, UP and CANCEL.
		switch (v.getId()) {
		case R.id.iv_pre://主界面底部菜单 后退
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.browser_back);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.browser_back_pressed);
			}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.browser_back);
			}
			break;
		case R.id.iv_next://主界面底部菜单 前进
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.browser_next);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.browser_next_pressed);
			}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.browser_next);
			}
			break;
		case R.id.iv_reload://主界面底部菜单 刷新
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.browser_refresh);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.browser_refresh_pressed);
			}else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.browser_refresh);
			}
			break;
		default:
			break;
		}
		// Returning false lets the click still reach onClick.
		return false;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The dialog's positive button reconnects through EmMainActivity; negative and cancel do
		// nothing.
		EmMainActivity.reConnect();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

	@Override
	public void onCancelled(int requestCode) {
		
	}

}//END
