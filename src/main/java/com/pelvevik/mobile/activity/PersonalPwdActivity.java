/*
 * Drives the password step of sign-in for an account id taken from the intent or from the stored
 * default number. A login click checks the password and the network. It then loads the server
 * address, credentials and both callback interfaces into the shared EmNetManager and runs its
 * Login on a new thread. The manager reports back through HandleLogin and HandleRosterInfo, which
 * post messages to uiHandler; the handler dismisses the progress dialog and either shows an error
 * dialog or opens the next screen. The verification-code link instead runs CodeLoginThread on the
 * thread pool, racing a 30-second timeout message.
 */
package com.pelvevik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.mobile.util.SocketClient;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ProgressDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 密码界面
 */
public class PersonalPwdActivity extends BaseActivity implements OnClickListener, OnTouchListener,TextWatcher,EmLoginResultInterface,EmRosterInterface{
	
	private RelativeLayout rlBack = null;
	//密码
	private EditText etPassword = null;
	//验证码登录
	private TextView tvCodeLogin = null;
	//登录
	private Button btnLogin = null;
	//清空输入框
	private ImageButton ibDel = null;
	//带数据过来
	private int who = 0;
	//登录账号
	private String loginId = null;
	
	//验证码登陆
	public static final int MOBILE_CODE_LOGIN = 0x301;
	/**
	 * Passed as the "who" extra by goBack when returning to PersonalLoginActivity;
	 * MOBILE_CODE_LOGIN plays the same role for PersonalCodeActivity.
	 */
	public static final int PWD_BACK = 0x302;
	/**
	 * True while a verification request is pending. CodeLoginThread clears it once the request is
	 * sent, and the timeout message clears it too, so whichever comes first wins and the other
	 * does nothing.
	 */
	private boolean isVerifyNoTimeout = true;
	/**
	 * Waiting dialog for the verification-code request; uiHandler messages 2, 3 and 4 dismiss it
	 * if it is showing.
	 */
	Dialog pbVerify;
	
	/**
	 * Login label, in-progress label and spinner; setView shows only the label, and nothing else
	 * in this class changes them.
	 */
	TextView tvLogin = null;
	TextView tvLogining = null;
	ProgressBar pbLogin = null;
	/**
	 * Progress dialog created by startLogin; the uiHandler branches 324, 325 and 326 dismiss it,
	 * so they rely on startLogin having run first.
	 */
	DialogFragment pbDialog = null;
	
	/**
	 * Password captured on the login click; after login it is stored as a default credential and
	 * placed in the bundle for the next screen.
	 */
	private String pwd = null;
	
    /**
     * Codes posted by HandleLogin and HandleRosterInfo; uiHandler matches them by their literal
     * values 324, 325 and 326.
     */
    protected static final int SHOWLOGINFAIL = 324;
    
	protected static final int SHOWPWDWRONG = 325;
	
	protected static final int LOGINWITHINFO = 326;
	
	/**
	 * Per-account folders on external storage, created in HandleLogin after a successful login.
	 */
	private File headFile;
	private File imageFile;
	private File emailFile;
	
	@Override
	protected int getLayoutId() {
		
		return R.layout.personal_input_pwd;
	}

	@Override
	protected void findView() {
		
		rlBack = (RelativeLayout) findViewId(R.id.rl_personal_pwd_back);
		etPassword = (EditText) findViewId(R.id.et_personal_pwd);
		tvCodeLogin = (TextView) findViewId(R.id.tv_personal_phone_verify);
		btnLogin = (Button) findViewId(R.id.btn_personal_login);
		ibDel = (ImageButton) findViewId(R.id.ib_pwd_del);
		
		tvLogin = (TextView) findViewId(R.id.logintext);
		tvLogining = (TextView) findViewId(R.id.loginingtext);
		pbLogin = (ProgressBar) findViewId(R.id.loginprogressbar);
	}

	@Override
	protected void setView() {
		
		// The back area and the delete button each get both listeners. onTouch swaps the pressed
		// image and returns false, so the click still reaches onClick.
		rlBack.setOnTouchListener(this);
		rlBack.setOnClickListener(this);
		ibDel.setOnTouchListener(this);
		ibDel.setOnClickListener(this);
		etPassword.addTextChangedListener(this);
		tvCodeLogin.setOnClickListener(this);
		// setFlags replaces every paint flag with the underline flag alone, so anti-aliasing has
		// to be turned back on in the next line.
		tvCodeLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvCodeLogin.getPaint().setAntiAlias(true);
		btnLogin.setOnClickListener(this);
		
		tvLogin.setVisibility(View.VISIBLE);
		tvLogining.setVisibility(View.INVISIBLE);
		pbLogin.setVisibility(View.INVISIBLE);
		
		// loginId comes from the "loginId" extra when that is non-empty, otherwise from the stored
		// default number. who stays 0 unless the extra holds a non-zero int, since getInt returns
		// 0 when the key is absent.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && !TextUtils.isEmpty(bundle.getString("loginId"))) {
			loginId = bundle.getString("loginId");
		}
		if (TextUtils.isEmpty(loginId)) {
			loginId = IndividualSetting.getInstance().getDefaultNumber();
		}
		if (bundle != null && bundle.getInt("who") != 0) {
			who = bundle.getInt("who");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (v.getId()) {
		
		case R.id.rl_personal_pwd_back:
			
			ImageView iv = (ImageView) findViewById(R.id.iv_personal_pwd_back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				//按钮弹起
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				//按钮按下
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
			
		case R.id.ib_pwd_del:
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				//按钮弹起
				ibDel.setBackgroundResource(R.drawable.delete_up);
			}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				//按钮按下
				ibDel.setBackgroundResource(R.drawable.delete_down);
			}
			break;

		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the view still performs its click.
		return false;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.rl_personal_pwd_back:
			
			goBack();
			
			break;
			
		case R.id.ib_pwd_del:
			
			etPassword.setText("");
			etPassword.requestFocus();
			
			break;
			
		case R.id.tv_personal_phone_verify:
			
			// A network is required before the request starts. If CodeLoginThread has not cleared
			// isVerifyNoTimeout within 30 seconds, message 4 dismisses the dialog and shows a
			// failure toast.
			if (!NetUtils.enableNetwork(this)) {
				Toast.makeText(this, R.string.netcannotuse, Toast.LENGTH_SHORT).show();
				return;
			}
			pbVerify = showWaitingDialog(R.string.verify_code);
			isVerifyNoTimeout = true;
			uiHandler.sendEmptyMessageDelayed(4, 30000);//超时，取消验证
			IndividualSetting settings = IndividualSetting.getInstance();
			ThreadPoolManager.getInstance().addTask(new CodeLoginThread(settings, loginId));
			break;
			
		case R.id.btn_personal_login:
			
			// An empty password shows the blank tip, and one shorter than 6 characters shows the
			// length tip. For a short password such as "abc", the text is selected so new typing
			// replaces it, and the soft keyboard is toggled open.
			pwd = etPassword.getText().toString();
			
			String tip = "";
			if (TextUtils.isEmpty(pwd)) {
				//密码不能为空
				tip = getString(R.string.personal_blank_pwd);
			}else if (pwd.length() < 6) {
				//密码至少是6位
				tip = getString(R.string.personal_limit_pwd);
			}
			
			if (!TextUtils.isEmpty(tip)) {
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				
				if (TextUtils.isEmpty(pwd)) {
					etPassword.requestFocus();
				}else if (pwd.length() < 6) {
					etPassword.selectAll();
					etPassword.requestFocus();
				}
				//呼出软键盘
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(2, 1);
				return;
			}
			
			// With no network, a toast is shown and the wireless settings screen opens 400 ms
			// later. The Timer runs that task on its own background thread, not the UI thread.
			if (!NetUtils.enableNetwork(this)) {
				Toast.makeText(this,R.string.netcannotuse, Toast.LENGTH_SHORT).show();
				Timer tr = new Timer();
				tr.schedule(new TimerTask() {
					
					@Override
					public void run() {
						
						PersonalPwdActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						PersonalPwdActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
					}
				}, 400);
				return;
			}
			//隐藏软键盘
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
		            Context.INPUT_METHOD_SERVICE);
			if(imm.isActive()){
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			
			//登录
			
			EmNetManager.getInstance().setLoginInterface(this);
			// startLogin sets the login interface again and also sets the roster interface before
			// starting the login thread.
			startLogin();
			
			break;

		default:
			break;
		}
	}

	/**
	 * 返回
	 */
	private void goBack(){
		
		// Always returns to PersonalLoginActivity with who=PWD_BACK and finishes this screen,
		// whether reached from the back area or from the Back key in onKeyDown.
		Intent intent = new Intent(this, PersonalLoginActivity.class);
		intent.putExtra("who", PWD_BACK);
		startActivity(intent);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		finish();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
		// Posts message 1 instead of updating ibDel directly; the handler shows the clear button
		// only while the field is non-empty.
		Message message=Message.obtain();
		message.what=1;
		if (uiHandler!=null) {
			
			uiHandler.sendMessage(message);
			
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	@SuppressLint("HandlerLeak")
	Handler uiHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what==1) {
				
				if (TextUtils.isEmpty(etPassword.getText().toString())) {
					ibDel.setVisibility(View.INVISIBLE);
				}else {
					ibDel.setVisibility(View.VISIBLE);
				}
				
			}else if (msg.what == 2) {//获取验证码
				
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				
				// Message 2 carries a Bundle in obj holding the phone number. It opens
				// PersonalCodeActivity with who=MOBILE_CODE_LOGIN and finishes this screen.
				Bundle bundle = (Bundle) msg.obj;
				String logID = bundle.getString("phoneNo");
				Intent intentCodeLogin = new Intent(PersonalPwdActivity.this, PersonalCodeActivity.class);
				intentCodeLogin.putExtra("who", MOBILE_CODE_LOGIN);
				intentCodeLogin.putExtra("phoneNo", logID);
				startActivity(intentCodeLogin);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				finish();
			}else if (msg.what == 3) {//弹出提示
				
				if (pbVerify != null && pbVerify.isShowing()) {
					pbVerify.dismiss();
				}
				
				Bundle bundle = (Bundle) msg.obj;
				int msgTip = bundle.getInt("msgTip");
				Toast.makeText(PersonalPwdActivity.this, msgTip, Toast.LENGTH_SHORT).show();
			}else if (msg.what == 4) {//验证超时，取消验证
				
				// Acts only while the request is still pending; clearing the flag makes any later
				// timeout do nothing.
				if (isVerifyNoTimeout) {
					if (pbVerify != null && pbVerify.isShowing()) {
						pbVerify.dismiss();
					}
					Toast.makeText(PersonalPwdActivity.this, R.string.verify_phone_fail, Toast.LENGTH_SHORT).show();
					isVerifyNoTimeout = false;
				}
			}else if (msg.what == 324) {
				// Skips the dialog while the activity is finishing, since a fragment dialog is not
				// shown on a closing screen.
				if (isFinishing()) {
					return;
				}
				pbDialog.dismiss();
								
				SimpleDialogFragment.createBuilder(
				PersonalPwdActivity.this,getSupportFragmentManager())
				.setTitle(R.string.dialog_login_tip)
				.setMessage(R.string.dialog_login_fail)
				.setPositiveButtonText(R.string.ok)
				.show();
				
			}else if (msg.what == 325) {
				
				pbDialog.dismiss();
				SimpleDialogFragment.createBuilder(
				PersonalPwdActivity.this,PersonalPwdActivity.this.getSupportFragmentManager())
				.setTitle(R.string.dialog_login_tip)
				.setMessage(R.string.dialog_login_wrong_info)
				.setPositiveButtonText(R.string.ok)
				.show();
			}
			else if (msg.what == 326) {
				
				pbDialog.dismiss();
				
				MobclickAgent.onEvent(PersonalPwdActivity.this, "login");
				EmMainActivity.isLoginAction = true;
				
				// Forwards the bundle built in HandleRosterInfo (quickhandle, company data, name,
				// pwd) to whichever screen is chosen below.
				Bundle bundle=msg.getData();
				Intent mainIntent=new Intent();
				mainIntent.putExtras(bundle);
				IndividualSetting setting = IndividualSetting.getInstance();
				String tempJid = EmNetManager.jid;
				// If the stored jid starts with a letter, it is replaced by the manager's
				// getUserJid. For example, a jid beginning with 'a' is replaced, while one
				// beginning with '1' is kept. HandleLogin and HandleRosterInfo repeat the same
				// check.
				Pattern pattern=Pattern.compile("[a-zA-Z]+"); 
				if(!TextUtils.isEmpty(tempJid)){
					Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
					if(matcher.matches()){
						tempJid = EmNetManager.getInstance().getUserJid();
						EmNetManager.jid = tempJid;
					}
				}
				// Opens EmMainActivity only when the product screen has already been shown and the
				// installed versionCode is not newer than the stored one. Otherwise it clears the
				// tips for this jid and opens EmProductActivity. If getVersionCode throws,
				// newVersion stays 0.
				boolean isProductShow = setting.isProductShow();
				int oldVersion = setting.getAppVersion();
				int newVersion = 0;
				try {
					newVersion = getVersionCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(isProductShow && newVersion<= oldVersion){
					mainIntent.setClass(PersonalPwdActivity.this, EmMainActivity.class);
				}else{
					setting.clearAllTip(tempJid);
					mainIntent.setClass(PersonalPwdActivity.this, EmProductActivity.class);
				}
				startActivity(mainIntent);
				finish();
			}
			super.handleMessage(msg);
		}
		
	};

	

	public void startLogin(){
		// The dialog is shown before any network work starts, and its reference is kept for the
		// 324 to 326 branches.
		pbDialog = ProgressDialogFragment.createBuilder(
				PersonalPwdActivity.this,getSupportFragmentManager())
				.setMessage(getString(R.string.loginloading)+"      ")
				.setRequestCode(1).show();
		

		// Server address, port, service name, credentials and both callback interfaces are all set
		// on the shared manager before the login thread starts.
		IndividualSetting set = IndividualSetting.getInstance(getApplicationContext());
		EmNetManager.getInstance().setServSetting(set.getServAddr(),
				set.getServPort());
		
		EmNetManager.getInstance().setServerce("chatserver.example");
		EmNetManager.getInstance().setLoginInfo(loginId,pwd, "gloox2008");
		EmNetManager.getInstance().setLoginInterface(this);
		EmNetManager.getInstance().setRosterInterface(this);
		// Login runs on a new plain thread rather than the thread pool; the manager reports the
		// result through HandleLogin and HandleRosterInfo.
		Thread t = new Thread(new LoginThread());
		t.start();
		
	}
	
	class LoginThread implements Runnable {

		@Override
		public void run() {
			EmNetManager.getInstance().Login();

		}

	}
	
	/**
	 * Limits verification requests per number. The send count is reset once more than 24 hours
	 * have passed since the saved time, and at 20 or more sends a toast replaces the request.
	 */
	class CodeLoginThread implements Runnable {
		IndividualSetting settings;
		String phoneNo;

		public CodeLoginThread(IndividualSetting setting, String phoneNo) {
			this.settings = setting;
			this.phoneNo = phoneNo;
		}
		
		@Override
		public void run() {

			long codeSaveTime = settings.getSendCodeTime(phoneNo);
			long nowTime = getNetTimeMill();
			// 1000 * 3600 * 24 = 86,400,000 ms, computed as a long. For example, with a saved time
			// of 0, any network time above 86,400,000 resets the count and stores the new time.
			if (nowTime > 1000L * 3600L * 24L + codeSaveTime) {//超过24小时就重置
				settings.resetSendCode(phoneNo);
				settings.setSendCodeTime(phoneNo, nowTime);
			}
			
			if (settings.getCodeTimes(phoneNo)>=20) {

				Bundle bundle = new Bundle();
				bundle.putInt("msgTip", R.string.personal_over_times_code);
				Message message = uiHandler.obtainMessage(3, bundle);
				uiHandler.sendMessage(message);
			}else {
			
				//发送验证码请求
				settings.setCodeTimes(phoneNo);
				// Sends the request, then clears isVerifyNoTimeout so the pending timeout does
				// nothing. Message 2 is posted one second later to open the code screen.
				SocketClient.getInstance().sendAndGetReply(257, phoneNo, "findpass");
				isVerifyNoTimeout = false;
				
				if (uiHandler != null) {
					Bundle bundle = new Bundle();
					bundle.putString("phoneNo", phoneNo);
					Message message = uiHandler.obtainMessage(2, bundle);
					uiHandler.sendMessageDelayed(message, 1000);
				}
			}
			
		}
	}
	
	//获取网络时间
	public long getNetTimeMill(){
		// Reads the response's HTTP Date header as epoch milliseconds. On any exception it posts a
		// message-3 toast and returns 0; with a non-negative saved time, 0 never passes the
		// 24-hour check, so the count is not reset.
		try {    
	        URL url = new URL("http://www.bjtime.cn");    
	        URLConnection uc = url.openConnection();    
	        uc.connect();    
	        
	        return uc.getDate();    
	 
	    } catch (Exception e) {
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("msgTip", R.string.personal_failure_code_tip);
	    	uiHandler.sendMessage(uiHandler.obtainMessage(3, bundle));
	        
	        return 0;
	    } 
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The Back key leads to the login screen just like the back area, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void HandleLogin(int ret, String msg) {

		// The callback and the manager's logining and connecting flags are cleared before
		// branching. ret 0 marks the user online and prepares folders, -1 posts the failure
		// dialog, and -2 posts the wrong-password dialog. Any other value posts nothing.
		EmNetManager.getInstance().setLoginInterface(null);
		
		EmNetManager.getInstance().logining=false;
		EmNetManager.connecting=false;
		
		if (ret == 0) {

			
			// Nothing is posted on success; only HandleRosterInfo posts LOGINWITHINFO, which moves
			// the screen on.
			EmNetManager.getInstance().setOnlineState(IndividualState.ONLINE);
			String jid = EmNetManager.jid;
			Pattern pattern=Pattern.compile("[a-zA-Z]+"); 
			if(!TextUtils.isEmpty(jid)){
				Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
				if(matcher.matches()){
					jid = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = jid;
				}
			}
			// Builds head, images and email folders under the resolved jid on external storage;
			// mkdirs also creates any missing parent folders.
			headFile = new File(
					Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/head");
			imageFile = new File(
					Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/images");
			emailFile = new File(
					Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/email");
			if (!headFile.exists()) {
				headFile.mkdirs();
			}
			if (!imageFile.exists()) {
				imageFile.mkdirs();
			}
			if (!emailFile.exists()) {
				emailFile.mkdirs();
			}
			IndividualSetting.getInstance().setState(
					IndividualState.ONLINE, jid);

			
		} else if (ret == -1) {
			
			Message sendmsg = new Message();
			sendmsg.what = SHOWLOGINFAIL;
			uiHandler.sendMessage(sendmsg);
	      
			
		} else if (ret == -2) {
			
			Message sendmsg = new Message();
			sendmsg.what = SHOWPWDWRONG;
			uiHandler.sendMessage(sendmsg);
			
		}
		
	}

	@Override
	public void HandleRosterInfo(Roster roster, Collection<RosterEntry> rosters) {
		
		// Publishes the roster to EmMainActivity, and sends presence only when the roster is
		// non-null.
		EmMainActivity.rosterEntries = rosters;

		if(EmMainActivity.rosterEntries!=null ){ 
			EmNetManager.getInstance().sendUserPresence();
		}
		String tempJid = EmNetManager.jid;
		Pattern pattern=Pattern.compile("[a-zA-Z]+"); 
		if(!TextUtils.isEmpty(tempJid)){
			Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
			if(matcher.matches()){
				tempJid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = tempJid;
			}
		}
		IndividualSetting set = IndividualSetting.getInstance();
		// The password is stored under two keys. One is loginId with '@' replaced by '#' and a
		// fixed domain suffix added, so "a@b" becomes "a#b@" plus that suffix; the other is the
		// resolved jid. Mobile numbers and ids without '@' also get the id-password flag and
		// value.
		set.setDefaultUserName(loginId);
		set.setDefaultPassword(pwd, loginId.replace('@', '#') + "@chatserver.example");
		set.setDefaultPassword(pwd, tempJid);
		if (NumberUtils.isMobileNO(loginId) || !loginId.contains("@")) {
			set.setIsSetIDPwd(tempJid);
			set.setYIDPwd(tempJid, pwd);
		}
		boolean quickhandle;

		// quickhandle is false whenever a roster arrived; only a null roster falls back to the
		// stored setting.
		if (rosters != null)
			quickhandle = false;
		else
			quickhandle = set.getQuickHandle();
		EmNetManager.getInstance().setRosterInterface(null);

		Bundle bundle = new Bundle();
		bundle.putBoolean("quickhandle", quickhandle);
		
		// Company data is fetched only when a network is available, and any exception is swallowed
		// so the login continues without it. When present, its URLs are copied to EmMainActivity
		// statics and persisted along with the company name.
		if (NetUtils.enableNetwork(this)) {
			try {
				EmCompanyName emsaas = EmNetManager.getInstance().getCompanyName();
				if (emsaas!=null) {//处理企业名称不获取的账号
					bundle.putInt("Domaintype", emsaas.getDomaintype());
					bundle.putString("Companyname", emsaas.getCompanyName());

					EmMainActivity.basemailUrl = emsaas.getMailUrl();
					EmMainActivity.balanceUrl = emsaas.getBalanceUrl();
					EmMainActivity.bindUrl = emsaas.getBindUrl();
					EmMainActivity.chargeUrl = emsaas.getChargeUrl();
					EmMainActivity.globalUrl = emsaas.getGlobalUrl();
					EmMainActivity.detailUrl = emsaas.getDetailUrl();
					EmMainActivity.acctQueryUrl = emsaas.getAcctQueryUrl();
					EmMainActivity.conferenceUrl = emsaas.getConferenceUrl();

					// 保存的是 在线取到的
					IndividualSetting.getInstance().setBaseMailUrl(EmMainActivity.basemailUrl);
					IndividualSetting.getInstance().setBalanceUrl(EmMainActivity.balanceUrl);
					IndividualSetting.getInstance().setAcctQueryUrl(EmMainActivity.acctQueryUrl);
					IndividualSetting.getInstance().setBindUrl(EmMainActivity.bindUrl);
					IndividualSetting.getInstance().setChargeUrl(EmMainActivity.chargeUrl);
					IndividualSetting.getInstance().setGlobalUrl(EmMainActivity.globalUrl);
					IndividualSetting.getInstance().setDetailUrl(EmMainActivity.detailUrl);
					
					IndividualSetting.getInstance().setCompanyName(emsaas.getCompanyName());
				}
			} catch (Exception e) {
				
			}
		}

		// Message 326 makes uiHandler dismiss the progress dialog and open the next screen with
		// this bundle.
		bundle.putString("name", loginId);
		bundle.putString("pwd", pwd);
		Message sendmsg = new Message();
		sendmsg.what = LOGINWITHINFO;
		sendmsg.setData(bundle);
		uiHandler.sendMessage(sendmsg);

	}
	/**
	 * Returns the installed app's versionCode. getPackageInfo can throw for a missing package, and
	 * the caller then keeps version 0.
	 */
	private int getVersionCode() throws Exception {

        PackageManager packageManager = getPackageManager();

        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

        return packInfo.versionCode;

    }

}
