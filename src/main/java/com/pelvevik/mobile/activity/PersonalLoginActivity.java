/*
 * Runs the personal-account login screen: it reads a user name and password, checks them, and then
 * either logs in offline against locally stored credentials or logs in through the shared
 * EmNetManager singleton on a worker thread. Results come back through HandleLogin and
 * HandleRosterInfo, which touch no views themselves but post codes to uiHandler; the LOGINWITHINFO
 * branch then picks the next screen. A second path launches EmLoginLoadingActivity with request
 * code 2, and onActivityResult turns its result codes into navigation, dialogs or an offline
 * retry. Static fields (who, loginName, isLogoff, EmNetManager.jid) and the name/pwd fields carry
 * state between these steps, and the listeners must be registered on the manager before a login
 * thread starts.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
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
import com.pelvevik.mobile.service.DownloadService;
import com.pelvevik.mobile.util.EmApplication;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;
import com.pelvevik.mobile.util.NetUtils;
import com.pelvevik.mobile.util.NumberUtils;
import com.pelvevik.sip263.sip.Me95040;
import com.alnedex.api.SipProfile;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogCancelListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

public class PersonalLoginActivity extends FragmentActivity implements
		OnClickListener, OnTouchListener, EmLoginResultInterface,
		EmRosterInterface, TextWatcher, ISimpleDialogListener,
		ISimpleDialogCancelListener {

	/**
	 * Per-user directories under external storage for the current jid; HandleLogin builds them
	 * from the normalised jid and creates them after a successful login.
	 */
	private File headFile;
	private File imageFile;
	private File emailFile;
	/**
	 * Set from the name field by onClick and login(); HandleRosterInfo later saves it as the
	 * default user name and derives a password key from it, so it must be filled before the roster
	 * callback arrives.
	 */
	String name;
	/**
	 * Only read in goBack here: while false, and with who equal to 1282, back leads to the phone
	 * registration screen instead of PersonalShowActivity.
	 */
	public static boolean isLogoff = false;
	/**
	 * Copied from the name field on every login-button click, even when the network is down;
	 * onActivityResult uses it to look up a stored unique jid when the jid returned for request
	 * code 2 fails its format check.
	 */
	public static String loginName = "";
	/**
	 * These three codes go out as the "who" extra and through setDefaultRequest, so the next
	 * screen can tell a forgotten password, a new registration and account setup apart.
	 */
	public static final int FORGET_PWD = 1025;
	public static final int NEW_USER_REGISTER = 1026;
	public static final int INDIVIDUAL_USER_REGISTER = 1027;

	/**
	 * Password partner of name, set on the same clicks and read by HandleRosterInfo to store it
	 * under both the name-derived key and the jid.
	 */
	String pwd;
	private RelativeLayout m_login_option;
	private RelativeLayout rlForgetPwd = null;
	private RelativeLayout rlRegister = null;
	private RelativeLayout rlBack = null;
	
	/**
	 * Singleton fetched in onCreate; it supplies the UI language, the prefilled user name and the
	 * server address and port used by startLogin.
	 */
	private IndividualSetting settings = null;

	private EmNetManager emNetManager = null;
	private boolean bRemPwd;

	private boolean bAutoLog;
	/**
	 * Static, so it outlives this instance; onCreate overwrites it only when the launching intent
	 * has a nonzero "who" extra, so an older value stays in place otherwise.
	 */
	protected static int who = 0;
	/**
	 * uiHandler codes: 0 clears both fields, SHOWLOGINFAIL and SHOWPWDWRONG reset the progress
	 * views and show a dialog, LOGINWITHINFO navigates, and any other value (afterTextChanged
	 * sends 1) refreshes the delete buttons.
	 */
	protected static final int SHOWLOGINFAIL = 324;
	protected static final int SHOWPWDWRONG = 325;

	protected static final int LOGINWITHINFO = 326;

	/**
	 * Presence to request at the next login; it starts as the stored state for the manager's
	 * current user jid, changes when request code 0 returns, and startLogin sends its ordinal as
	 * "state".
	 */
	private IndividualState state;

	/**
	 * Built in onCreate on the main thread, so every view change posted by the login callbacks
	 * runs on the UI thread.
	 */
	private Handler uiHandler;

	// 当前的APK存储路径
	private String apkpath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locale is applied before setContentView so the layout's strings come out in the chosen
		// language: 0 selects Simplified Chinese and any other stored value selects Traditional
		// Chinese.
		super.onCreate(savedInstanceState);
		settings = IndividualSetting.getInstance(this);

		emNetManager = EmNetManager.getInstance();
		int language = settings.getLanguage();
		Resources res = getResources(); // 获得res资源对象
		Configuration conf = res.getConfiguration();
		if (language == 0) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}
		res.updateConfiguration(conf, null);

		// Window features must be requested before setContentView, otherwise Android throws when
		// the content is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(R.style.CustomLightTheme);
		setContentView(R.layout.personal_login);
		PersonalMobileActivity.isAutoLog = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		Bundle bundle = getIntent().getExtras();

		String loginname = null;
		// Bundle.getInt returns 0 for a missing key, so an absent "who" extra is treated like 0
		// and leaves the static value unchanged.
		if (bundle != null && bundle.getInt("who") != 0) {
			who = bundle.getInt("who");
		}

		if (bundle != null && bundle.getString("loginname") != null) {
			String splitname = bundle.getString("loginname");
			loginname = splitname.split("@")[0].replace('#', '@');
		} else {
			loginname = settings.getDefaultUserName();
		}
			
		rlForgetPwd = (RelativeLayout)findViewById(R.id.rl_personal_forget_pwd);
		rlRegister = (RelativeLayout)findViewById(R.id.rl_personal_login_register);
		rlBack = (RelativeLayout)findViewById(R.id.rl_personal_login_back);
		// Each control gets both listeners; onTouch only swaps pressed and released images and
		// returns false, so the click still reaches onClick.
		rlForgetPwd.setOnTouchListener(this);
		rlRegister.setOnTouchListener(this);
		rlBack.setOnTouchListener(this);
		rlForgetPwd.setOnClickListener(this);
		rlRegister.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		
		RelativeLayout layoutUserName = (RelativeLayout) findViewById(R.id.layoutusrname);
		layoutUserName.setOnClickListener(this);

		RelativeLayout layoutPwd = (RelativeLayout) findViewById(R.id.layoutpwd);
		layoutPwd.setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.btnlogin);
		btn.setOnTouchListener(this);
		btn.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.loginingtext);
		// Progress text and bar stay hidden until login() shows them; the handler's failure
		// branches hide them again.
		tv.setVisibility(View.INVISIBLE);
		ProgressBar probar = (ProgressBar) findViewById(R.id.loginprogressbar);
		probar.setVisibility(View.INVISIBLE);

		m_login_option = (RelativeLayout) findViewById(R.id.LogOption);
		m_login_option.setClickable(true);
		m_login_option.setOnClickListener(this);
		m_login_option.setOnTouchListener(this);

		ImageButton ibName = (ImageButton) findViewById(R.id.deletename);
		ibName.setOnTouchListener(this);
		ibName.setOnClickListener(this);

		ImageButton ibPwd = (ImageButton) findViewById(R.id.deletepwd);
		ibPwd.setOnTouchListener(this);
		ibPwd.setOnClickListener(this);

		EditText et = (EditText) findViewById(R.id.username);
		// The watcher is attached before setText, so filling in the name already fires
		// afterTextChanged, which posts code 1 and updates the delete buttons.
		et.addTextChangedListener(this);
		et.setText(loginname);

		if (!TextUtils.isEmpty(loginname)) {
			ibName.setVisibility(View.VISIBLE);
		} else {
			et.requestFocus();
		}
		et.requestFocus();
		// 显示虚拟键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open as the screen appears.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		EditText et1 = (EditText) findViewById(R.id.pwd);
		// With a prefilled user name, focus moves on to the password field, overriding the
		// requestFocus calls on the name field above.
		if (!TextUtils.isEmpty(loginname)) {
			et1.requestFocus();
		}
		et1.addTextChangedListener(this);

		String passwd = et1.getText().toString();
		// The delete button for the password is shown only while that field holds text.
		if (passwd != null && passwd.length() != 0) {
			ibPwd.setVisibility(View.VISIBLE);
		} else {
			ibPwd.setVisibility(View.INVISIBLE);
		}

		state = IndividualSetting.getInstance(this).getState(
				EmNetManager.getInstance().getUserJid());

		uiHandler = new Handler() {

			// Runs on the main thread; each branch looks up its views again with findViewById
			// instead of keeping references.
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					EditText et = (EditText) findViewById(R.id.username);
					et.setText("");
					EditText et1 = (EditText) findViewById(R.id.pwd);
					et1.setText("");
				}

				else if (msg.what == SHOWLOGINFAIL) {
					// Skips the failure dialog once the activity is finishing, since a finishing
					// activity can no longer host the dialog fragment.
					if (isFinishing()) {
						return;
					}
					TextView tv = (TextView) findViewById(R.id.loginingtext);
					tv.setVisibility(View.INVISIBLE);
					TextView tv1 = (TextView) findViewById(R.id.logintext);
					tv1.setVisibility(View.VISIBLE);
					ProgressBar probar = (ProgressBar) findViewById(R.id.loginprogressbar);
					probar.setVisibility(View.INVISIBLE);
					SimpleDialogFragment
							.createBuilder(PersonalLoginActivity.this,
									getSupportFragmentManager())
							.setTitle(R.string.dialog_login_tip)
							.setMessage(R.string.dialog_login_fail)
							.setPositiveButtonText(R.string.ok).show();
				}

				else if (msg.what == SHOWPWDWRONG) {
					TextView tv = (TextView) findViewById(R.id.loginingtext);
					tv.setVisibility(View.INVISIBLE);
					TextView tv1 = (TextView) findViewById(R.id.logintext);
					tv1.setVisibility(View.VISIBLE);
					ProgressBar probar = (ProgressBar) findViewById(R.id.loginprogressbar);
					probar.setVisibility(View.INVISIBLE);
					SimpleDialogFragment
							.createBuilder(PersonalLoginActivity.this,
									getSupportFragmentManager())
							.setTitle(R.string.dialog_login_tip)
							.setMessage(R.string.dialog_login_wrong_info)
							.setPositiveButtonText(R.string.ok).show();
				} else if (msg.what == LOGINWITHINFO) {
					// The message data carries quickhandle, name, pwd and, when the company lookup
					// worked, Domaintype and Companyname; all of it is forwarded to the next
					// screen.
					MobclickAgent.onEvent(PersonalLoginActivity.this, "login");// 用户登录
					EmMainActivity.isLoginAction = true;
					Bundle bundle = msg.getData();
					Intent intentMain = new Intent();
					intentMain.putExtras(bundle);
					IndividualSetting setting = IndividualSetting.getInstance();
					String tempJid = EmNetManager.jid;
					// Each call matches a one-character string, so this only asks whether the jid
					// starts with a letter: "a1…" is swapped for the manager's user jid, "12…" is
					// kept.
					Pattern pattern = Pattern.compile("[a-zA-Z]+");
					if (!TextUtils.isEmpty(tempJid)) {
						Matcher matcher = pattern.matcher(String
								.valueOf(tempJid.charAt(0)));
						if (matcher.matches()) {
							tempJid = emNetManager.getUserJid();
							EmNetManager.jid = tempJid;
						}
					}

					boolean isProductShow = setting.isProductShow();
					int oldVersion = setting.getAppVersion();
					int newVersion = 0;
					try {
						newVersion = getVersionCode();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The main screen is used only when the product screen is enabled and the
					// installed version is not newer than the stored one; stored 5 and installed 6
					// leads to EmProductActivity, and a failed version lookup leaves 0, which
					// never counts as newer.
					if (isProductShow && (newVersion <= oldVersion)) {
						intentMain.setClass(PersonalLoginActivity.this,
								EmMainActivity.class);
					} else {
						// Tips for this jid are cleared before the product screen is shown.
						setting.clearAllTip(tempJid);
						intentMain.setClass(PersonalLoginActivity.this,
								EmProductActivity.class);
					}
					startActivity(intentMain);
					// Finished after starting the next screen, so back does not return to the
					// login form.
					PersonalLoginActivity.this.finish();
				} else {
					// Default branch: each delete button is visible only while its field is
					// non-empty.
					EditText et = (EditText) findViewById(R.id.pwd);
					ImageButton ib = (ImageButton) findViewById(R.id.deletepwd);
					String str = et.getText().toString();
					if (str != null && str.length() != 0) {
						ib.setVisibility(View.VISIBLE);
					} else {
						ib.setVisibility(View.INVISIBLE);
					}
					EditText et1 = (EditText) findViewById(R.id.username);
					ib = (ImageButton) findViewById(R.id.deletename);
					String str2 = et1.getText().toString();
					if (str2 != null && str2.length() != 0) {
						ib.setVisibility(View.VISIBLE);
					} else {
						ib.setVisibility(View.INVISIBLE);
					}
				}
				super.handleMessage(msg);
			}

		};
		// Registered as the manager's login listener from the start, so HandleLogin can receive
		// results.
		EmNetManager.getInstance().setLoginInterface(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(PersonalLoginActivity.this);
		String service = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(service);
		// Cancels the notification with id 0 whenever the screen comes to the front.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
		// The list is what onPositiveButtonClicked walks to finish every screen before the process
		// is killed.
		EmApplication.activityList.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(PersonalLoginActivity.this);
	}

	/**
	 * Result codes: 0 success, -1 general failure, -2 wrong credentials; other values do nothing.
	 * On success nothing is posted here; navigation waits for HandleRosterInfo, which posts
	 * LOGINWITHINFO.
	 */
	public void HandleLogin(int result, String method) {

		// The listener is removed and the manager's progress flags are cleared first, so a later
		// result does not reach this screen and a new login can start.
		EmNetManager.getInstance().setLoginInterface(null);
		EmNetManager.getInstance().logining = false;
		EmNetManager.connecting = false;
		if (result == 0) {
			EmNetManager.getInstance().setOnlineState(
					IndividualSetting.IndividualState.ONLINE);
			String jid = EmNetManager.jid;
			Pattern pattern = Pattern.compile("[a-zA-Z]+");
			if (!TextUtils.isEmpty(jid)) {
				Matcher matcher = pattern.matcher(String.valueOf(jid.charAt(0)));
				if (matcher.matches()) {
					jid = emNetManager.getUserJid();
					EmNetManager.jid = jid;
				}
			}

			// Directories are named after the normalised jid, so a jid replaced just above gets
			// its own head, images and email folders.
			headFile = new File(Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/head");
			imageFile = new File(Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/images");
			emailFile = new File(Environment.getExternalStorageDirectory(),
					".263EM/" + jid + "/email");
			// mkdirs also creates missing parents, so the first call creates the per-jid folder as
			// well.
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
					IndividualSetting.IndividualState.ONLINE, jid);

		} else if (result == -1) {
			Message sendmsg = new Message();
			sendmsg.what = SHOWLOGINFAIL;
			uiHandler.sendMessage(sendmsg);
		} else if (result == -2) {
			Message sendmsg = new Message();
			sendmsg.what = SHOWPWDWRONG;
			uiHandler.sendMessage(sendmsg);
		}
	}

	/**
	 * err is a bit mask: the low byte is for the user name (1 empty, 2 invalid) and the next byte
	 * for the password (0x100 empty, 0x110 invalid); 257 = 0x101 means both empty and 274 = 0x112
	 * means both invalid. Any other value leaves msg null.
	 */
	public void ShowLoginMessage(int err) {
		String msg = null;
		if (1 == err) {
			msg = getString(R.string.login_null_username);
		}
		if (256 == err) {
			msg = getString(R.string.login_null_password);
		}
		if (2 == err) {
			msg = getString(R.string.login_invalid_username);
		}
		if (272 == err) {
			msg = getString(R.string.login_invalid_password);
		}
		if (257 == err) {
			msg = getString(R.string.login_null_username_and_null_password);
		}
		if (273 == err) {
			msg = getString(R.string.login_null_username_and_invalid_password);
		}
		if (258 == err) {
			msg = getString(R.string.login_invalid_username_and_null_password);
		}
		if (274 == err) {
			msg = getString(R.string.login_invalid_username_and_invalid_password);
		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets bit 0x0001 for an empty or null name and 0x0100 for an empty or null password: ("",
	 * "x") gives 1, ("bob", "") gives 256, and both empty give 257, which ShowLoginMessage reads.
	 */
	public int DetermineCanLogin(String userName, String password) {
		int errcode = 0;
		if (userName == null || userName.length() == 0) {
			errcode |= 0x0001;
		}
		if (password == null || password.length() == 0) {
			errcode |= 0x0100;
		}
		return errcode;
	}

	public static boolean isValidEMail(String email) {
		boolean tag = true;
		final String pattern1 = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		if (email == null) {
			tag = false;
		} else {
			if (email.length() == 0) {
				tag = false;
			} else {
				final Pattern pattern = Pattern.compile(pattern1);
				final Matcher mat = pattern.matcher(email);
				if (!mat.matches()) {
					tag = false;
				}
			}
		}
		return tag;
	}

	/**
	 * Type 0 login through EmLoginLoadingActivity: the manager is configured first, then the
	 * loading screen gets name, password and the selected presence, and its result comes back as
	 * request code 2.
	 */
	public void startLogin() {

		EditText userNameEdit = (EditText) findViewById(R.id.username);
		String userName = userNameEdit.getText().toString();
		userNameEdit.setText(userName);

		EditText pwdEdit = (EditText) findViewById(R.id.pwd);
		String pwd = pwdEdit.getText().toString();

		Bundle bundle = new Bundle();
		bundle.putString("name", userName);
		bundle.putString("pwd", pwd);
		bundle.putInt("type", 0);
		bundle.putInt("state", state.ordinal());
		bundle.putBoolean("personal", true);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		mIntent.setClass(PersonalLoginActivity.this, EmLoginLoadingActivity.class);
		emNetManager.setServSetting(settings.getServAddr(),
				settings.getServPort());

		// Service name and the third login argument are passed exactly as they appear here and in
		// every other login path of this class.
		emNetManager.setServerce("chatserver.example");
		emNetManager.setLoginInfo(userName, pwd, "gloox2008");
		startActivityForResult(mIntent, 2);
	}

	void startLoginOffline() {
		IndividualSetting set = IndividualSetting.getInstance();
		EditText et = (EditText) findViewById(R.id.username);
		String name = et.getText().toString();
		if (set
				.getDefaultPassword(name.replace('@', '#') + "@chatserver.example") == null
				|| set.getDefaultPassword(name.replace('@', '#') + "@chatserver.example")
						.length() == 0) {
			showDialog(4);
		} else {
			EditText et1 = (EditText) findViewById(R.id.pwd);
			String pwd = et1.getText().toString();
			if (!set.getDefaultPassword(name.replace('@', '#') + "@chatserver.example").equals(
					pwd)) {
				showDialog(2);
			} else {

				// Saved before launching: the remember flag and user name always, the password and
				// auto-login only while bRemPwd is set.
				set.setRempassword(bRemPwd);
				set.setDefaultUserName(name);
				if (bRemPwd) {
					set.setDefaultPassword(pwd, name.replace('@', '#') + "@chatserver.example");
					set.setAutologin(bAutoLog);
				}

				emNetManager.setServSetting(set.getServAddr(),
						set.getServPort());
				emNetManager.setServerce("chatserver.example");
				emNetManager.setLoginInfo(name, pwd, "gloox2008");

				Bundle bundle = new Bundle();
				// Type 2 sends only the type, OFFLINE presence and the personal flag; name and
				// password reach the manager through setLoginInfo above.
				bundle.putInt("type", 2);
				bundle.putInt("state", IndividualState.OFFLINE.ordinal());
				bundle.putBoolean("personal", true);
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				mIntent.setClass(PersonalLoginActivity.this,
						EmLoginLoadingActivity.class);
				startActivityForResult(mIntent, 2);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both fields and the name text are read up front because several branches need them.
		EditText userNameEditText = (EditText) findViewById(R.id.username);
		EditText pwdEditText = (EditText) findViewById(R.id.pwd);
		String userName = userNameEditText.getText().toString();
		switch (view.getId()) {
		case R.id.rl_personal_login_back:
			goBack();			
			break;
		
		case R.id.layoutusrname: {
			userNameEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(userNameEditText, InputMethodManager.SHOW_IMPLICIT);
			break;
		}
		case R.id.deletename: {
			userNameEditText.setText("");
			userNameEditText.requestFocus();
			break;
		}

		case R.id.layoutpwd:
			pwdEditText.requestFocus();
			break;

		case R.id.deletepwd:
			pwdEditText.setText("");
			pwdEditText.requestFocus();
			break;
		
		// The phone number is passed on only when NumberUtils.isMobileNO accepts the typed name;
		// the request code is also stored with setDefaultRequest.
		case R.id.rl_personal_forget_pwd: {	
			Intent intentPwd = new Intent();
			intentPwd.putExtra("who", PersonalLoginActivity.FORGET_PWD);
			IndividualSetting.getInstance().setDefaultRequest(
					PersonalLoginActivity.FORGET_PWD);
			if (NumberUtils.isMobileNO(userName)) {
				intentPwd.putExtra("phoneNo", userName);
			}
			intentPwd.setClass(PersonalLoginActivity.this,
					PersonalRegisterPhoneActivity.class);
			startActivity(intentPwd);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;	
		}
		case R.id.rl_personal_login_register: {		
			Intent intentReg = new Intent();
			intentReg.putExtra("who", PersonalLoginActivity.NEW_USER_REGISTER);
			IndividualSetting.getInstance().setDefaultRequest(
					PersonalLoginActivity.NEW_USER_REGISTER);
			if (NumberUtils.isMobileNO(userName)) {
				intentReg.putExtra("phoneNo", userName);
			}
			intentReg.setClass(PersonalLoginActivity.this,
					PersonalRegisterPhoneActivity.class);
			startActivity(intentReg);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;	
		}			
		case R.id.btnlogin: {
			loginName = userName;
			// Without a network, a toast appears and then the wireless settings open instead of a
			// login attempt.
			if (NetUtils.enableNetwork(PersonalLoginActivity.this)) {
				EditText et = (EditText) findViewById(R.id.username);
				name = et.getText().toString();
				EditText et1 = (EditText) findViewById(R.id.pwd);
				pwd = et1.getText().toString();

				int tip = 0;
				// The name is checked before the password, so only one toast is shown even when
				// both are empty.
				if (TextUtils.isEmpty(name)) {
					tip = R.string.login_null_username;
				} else if (TextUtils.isEmpty(pwd)) {
					tip = R.string.login_null_password;
				}

				if (tip != 0) {
					Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
					// Leaves the switch without calling login.
					break;
				}
				login(view);

			} else {
				Toast.makeText(PersonalLoginActivity.this,
						R.string.connectfailwithoutprompt, Toast.LENGTH_SHORT).show();
				// The settings screen opens 400 ms later from a Timer thread, after the toast has
				// been shown.
				Timer tr = new Timer();
				tr.schedule(new TimerTask() {
					@Override
					public void run() {
						Intent wifii = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(wifii);
						overridePendingTransition(R.anim.enter, R.anim.exit);
					}
				}, 400);

			}
			break;
		}
		case R.id.LogOption: {
			Intent intent = new Intent();
			intent.setClass(PersonalLoginActivity.this, EmLoginSettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter, R.anim.exit);
			break;
		}
		}
	}

	/**
	 * Hides the keyboard, shows the progress views and then chooses the path. Offline is used only
	 * when the stored default user name equals the typed name and the password stored for it
	 * equals the typed password; stored "bob"/"pw1" with typed "bob"/"pw1" goes offline, while
	 * "bob"/"pw2" goes to the server.
	 */
	private void login(View view) {
		/*
		 * 隐藏软键盘
		 */
		InputMethodManager imm = (InputMethodManager) view
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(),
					0);
		}

		TextView tv = (TextView) findViewById(R.id.loginingtext);
		tv.setVisibility(View.VISIBLE);
		ProgressBar probar = (ProgressBar) findViewById(R.id.loginprogressbar);
		probar.setVisibility(View.VISIBLE);

		TextView tv1 = (TextView) findViewById(R.id.logintext);
		tv1.setVisibility(View.INVISIBLE);

		EditText et = (EditText) findViewById(R.id.username);
		name = et.getText().toString();
		EditText et1 = (EditText) findViewById(R.id.pwd);
		pwd = et1.getText().toString();

		/*
		 * 与本地保存的账号密码一致时离线登录，否则登录服务器
		 */
		IndividualSetting set = IndividualSetting.getInstance(getApplicationContext());

		String loginname = set.getDefaultUserName();
		if (loginname != null && loginname.length() > 0
				&& loginname.equals(name)) {
			String loginpassword = set.getDefaultPassword(
					loginname.replace('@', '#') + "@chatserver.example");
			if (loginpassword != null && loginpassword.length() > 0
					&& loginpassword.equals(pwd)) {
				// Writes back the values it just read before configuring the manager for the
				// offline path.
				set.setDefaultUserName(loginname);
				set.setDefaultPassword(loginpassword, loginname.replace('@', '#')
						+ "@chatserver.example");
				EmNetManager.getInstance().setServSetting(
						set.getServAddr(), set.getServPort());
				EmNetManager.getInstance().setServerce("chatserver.example");
				EmNetManager.getInstance().setLoginInfo(loginname,
						loginpassword, "gloox2008");
				
				// The offline path registers no login listener here; LoginOfflineThread registers
				// only the roster listener, so HandleRosterInfo drives what happens next.
				Thread t = new Thread(new LoginOfflineThread());
				t.start();
			} else {
				EmNetManager.getInstance().setServSetting(
						set.getServAddr(), set.getServPort());
				EmNetManager.getInstance().setServerce("chatserver.example");
				EmNetManager.getInstance().setLoginInfo(name, pwd,
						"gloox2008");
				// Both listeners are registered before the thread starts, so no result can arrive
				// while nothing is registered.
				EmNetManager.getInstance().setLoginInterface(this);
				EmNetManager.getInstance().setRosterInterface(this);
				Thread t = new Thread(new LoginThread());
				t.start();
			}
		} else {
			EmNetManager.getInstance().setServSetting(set.getServAddr(),
					set.getServPort());
			EmNetManager.getInstance().setServerce("chatserver.example");
			EmNetManager.getInstance().setLoginInfo(name, pwd, "gloox2008");
			EmNetManager.getInstance().setLoginInterface(this);
			EmNetManager.getInstance().setRosterInterface(this);

			Thread t = new Thread(new LoginThread());
			t.start();
		}	
	}

	/**
	 * Only ACTION_DOWN and ACTION_UP change images; returning false leaves the event for the click
	 * handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {		
		switch (view.getId()) {
		case R.id.rl_personal_login_back: {
			ImageView iv = (ImageView) findViewById(R.id.iv_personal_login_back);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iv.setBackgroundResource(R.drawable.btn_backbg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				iv.setBackgroundResource(R.drawable.btn_backbg_down);
			}
			break;
		}
		case R.id.deletename: {
			ImageButton ib = (ImageButton) findViewById(R.id.deletename);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		case R.id.deletepwd: {
			ImageButton ib = (ImageButton) findViewById(R.id.deletepwd);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ib.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ib.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		}
		case R.id.rl_personal_forget_pwd: {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rlForgetPwd.setBackgroundResource(R.drawable.personal_reg_pwd);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rlForgetPwd.setBackgroundResource(R.drawable.personal_reg_pwd_pressed);
			}
			break;
		}
		case R.id.rl_personal_login_register: {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				rlRegister.setBackgroundResource(R.drawable.personal_reg_pwd);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				rlRegister.setBackgroundResource(R.drawable.personal_reg_pwd_pressed);
			}
			break;
		}
		case R.id.btnlogin: {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_login_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_login_down);
			}

			break;
		}
		case R.id.LogOption: {
			// The option layout's first child is taken to be its ImageView.
			ImageView ivOption = (ImageView) m_login_option.getChildAt(0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ivOption.setImageResource(R.drawable.settings_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivOption.setImageResource(R.drawable.settings_down);
			}
		}
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0: the "check" extra picks the new presence by index (0 ONLINE, 1 HIDE, 2 BUSY,
		// 3 OFFLINE) and falls back to the stored state's ordinal; the label below changes only
		// when the state really changes.
		if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED
				&& data != null) {
			Bundle bundle = data.getExtras();
			IndividualState newstate = state;
			switch (bundle.getInt("check", IndividualSetting
					.getInstance(this).getState(
							EmNetManager.getInstance().getUserJid())
					.ordinal())) {
			case 0:
				newstate = IndividualState.ONLINE;
				break;
			case 1:
				newstate = IndividualState.HIDE;

				break;
			case 2:
				newstate = IndividualState.BUSY;
				break;
			case 3:
				newstate = IndividualState.OFFLINE;
				break;
			default:
				break;
			}
			if (state.compareTo(newstate) != 0) {
				state = newstate;
				TextView tiv = (TextView) findViewById(R.id.statetext);
				// The label switch uses the same ordinal order as the mapping above.
				switch (state.ordinal()) {
				case 0:
					tiv.setText(R.string.online);
					break;
				case 1:
					tiv.setText(R.string.hide);
					break;
				case 2:
					tiv.setText(R.string.busy);
					break;
				case 3:
					tiv.setText(R.string.offline);
					break;
				}
			}
		} else if (requestCode == 1 && resultCode > 0) {
			if (resultCode == 1) {
				Intent intent = new Intent();
				intent.setClass(PersonalLoginActivity.this,
						EmLoginSettingActivity.class);
				startActivity(intent);
			}
			if (resultCode == 2) {
				EditText et = (EditText) findViewById(R.id.username);
				String name = et.getText().toString();
				IndividualSetting set = IndividualSetting.getInstance();
				set.setDefaultUserName(null);
				set.setDefaultPassword(null, name.replace('@', '#') + "@chatserver.example");
				Message message = new Message();
				message.what = 0;
				if (uiHandler != null) {
					uiHandler.sendMessage(message);
				}
			} else if (resultCode == 3) {
				Intent intent = new Intent();
				intent.setClass(PersonalLoginActivity.this,
						EmVersionCheckActivity.class);
				startActivityForResult(intent, 3);
			} else if (resultCode == 4) {
				MobclickAgent.onKillProcess(this);
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		} else if (requestCode == 2) {
			if (resultCode > 0) {
				MobclickAgent.onEvent(PersonalLoginActivity.this, "login");// 用户登录
				EditText et = (EditText) findViewById(R.id.username);
				String name = et.getText().toString();
				EditText et1 = (EditText) findViewById(R.id.pwd);
				String pwd = et1.getText().toString();

				/*
				 * 本地存储数据
				 */
				IndividualSetting set = IndividualSetting.getInstance();

				set.setRempassword(bRemPwd);
				
				set.setDefaultUserName(name);
				set.setDefaultPassword(pwd, name.replace('@', '#') + "@chatserver.example");
				// Auto-login is kept only when the password is remembered; otherwise it is
				// switched off.
				if (bRemPwd) {
					set.setAutologin(bAutoLog);
				} else {
					set.setAutologin(false);
				}

				String jid = EmNetManager.jid;
				if (TextUtils.isEmpty(jid)) {
					jid = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = jid;
				}
				/* 判断jid返回值是否合法 */
				String tempJid = jid.substring(0, jid.indexOf("@"));
				if (!tempJid.matches("^[0-9_]+$")
						|| tempJid.length() != 20) {
					jid = set.getUniqueJid(loginName.replace('@', '#') + "@chatserver.example");
					EmNetManager.jid = jid;
				}
				/* 以字母开头的jid改用当前用户的jid */
				Pattern pattern = Pattern.compile("[a-zA-Z]+");
				if (!TextUtils.isEmpty(jid)) {
					Matcher matcher = pattern.matcher(String.valueOf(jid
							.charAt(0)));
					if (matcher.matches()) {
						jid = emNetManager.getUserJid();
						EmNetManager.jid = jid;
					}
				}

				Intent intent;
				// An account without settings for this jid goes to account setup as
				// INDIVIDUAL_USER_REGISTER; otherwise it goes straight to the main screen.
				if (!set.isAccountSet(jid)) {
					MobclickAgent.onEvent(PersonalLoginActivity.this, "register");
					intent = new Intent(this, PersonalAccountSetActivity.class);
					intent.putExtra("who", INDIVIDUAL_USER_REGISTER);
				} else {
					intent = new Intent(this, EmMainActivity.class);
				}
				if (data != null) {
					Bundle databundle = data.getExtras();
					if (databundle != null) {
						intent.putExtra("Domaintype",
								databundle.getInt("Domaintype"));
						// Domaintype 3 marks the account as alone; a missing extra reads as 0 and
						// clears the mark.
						if (databundle.getInt("Domaintype") == 3) {
							set.setAlone(true);
						} else {
							set.setAlone(false);
						}
					}
				}
				intent.putExtra("name", name);
				intent.putExtra("pwd", pwd);
				overridePendingTransition(R.anim.enter, R.anim.exit);
				startActivity(intent);
				finish();
			} else if (resultCode == -1) {
				// -1 falls back to the stored-credential offline login, the same path as request
				// 7.
				startLoginOffline();
			} else if (resultCode == -2) {
				showDialog(2);
			} else if (resultCode == -3) {
				showLoginDialog(R.string.netinterrupt, R.string.getdatafailed);
			} else if (resultCode == -4) {
				showLoginDialog(R.string.loginfail, R.string.g_c);
			} else if (resultCode == -5) {
				Toast.makeText(PersonalLoginActivity.this,
					R.string.login_over_time, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 3) {
			if (resultCode == 1) {
				showLoginDialog(R.string.softupdate, R.string.alreadylatest);
			}
		} else if (requestCode == 4) {
			if (resultCode == 1) {
				// The static flag is set before startService, so it is already in place when the
				// service starts.
				DownloadService.isPersonalAccount = true;
				final Intent dsIntent = new Intent(
						PersonalLoginActivity.this, DownloadService.class);
				startService(dsIntent);
			}
		} else if (requestCode == 5) {

		} else if (requestCode == 6) {
			if (resultCode == 1) {
				// Request 6 with result 1 installs the APK at apkpath and then ends the process.
				final String filePath = apkpath;
				PersonalMobileActivity.installAPK(PersonalLoginActivity.this,
						filePath);
				MobclickAgent.onKillProcess(this);
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		} else if (requestCode == 7) {
			if (resultCode == 1) {
				startLoginOffline();
			}
		}
	}

	/**
	 * Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return false;

	}

	/**
	 * Id 1 shows a dialog fragment and returns null, so the framework caches nothing and each
	 * showDialog(1) builds a new fragment whose buttons report request code 7. Ids 2 to 4 return
	 * real dialogs, which the framework keeps and reuses after the first call.
	 */
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.app.AlertDialog.Builder builder = new Builder(this);
		switch (id) {
		case 1: {
			SimpleDialogFragment
					.createBuilder(PersonalLoginActivity.this,
							getSupportFragmentManager())
					.setTitle(R.string.prompt)
					.setMessage(R.string.app_exit)
					.setPositiveButtonText(R.string.ok)
					.setNegativeButtonText(R.string.cancel).setRequestCode(7)
					.show();
		}
			break;
		case 2:
			// After confirming, the user name is selected and the keyboard forced open so the name
			// can be typed again at once.
			builder.setMessage(getString(R.string.loginfailreason));
			builder.setTitle(R.string.loginfail);
			builder.setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							EditText et = (EditText) findViewById(R.id.username);
							et.selectAll();
							et.requestFocus();

							// 显示虚拟键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
									InputMethodManager.HIDE_IMPLICIT_ONLY);

						}
					});
			dialog = builder.create();
			break;
		case 3:
			builder.setMessage(getString(R.string.netcannotuse));
			builder.setTitle(R.string.softupdate);
			builder.setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case 4:
			builder.setMessage(getString(R.string.loginofflinereason));
			builder.setTitle(R.string.loginofflinefail);
			builder.setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;

	}

	/**
	 * Back is consumed and opens the exit confirmation (dialog 1) instead of closing the screen;
	 * unhandled keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(1);
			ret = true;
		}

		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Both branches replace the first intent and finish this screen after a reverse transition;
	 * only the registration branch passes a phone number, and only when isMobileNO accepts the
	 * name.
	 */
	private void goBack() {
		Intent intent = new Intent();
		intent.setClass(this, PersonalShowActivity.class);
		if(who == 1282 && !isLogoff) {
			intent = new Intent(this, PersonalRegisterPhoneActivity.class);
			EditText userNameEditText = (EditText) findViewById(R.id.username);
			String user = userNameEditText.getText().toString();
			if (NumberUtils.isMobileNO(user)) {
				intent.putExtra("phoneNo", user);
			}	
			startActivity(intent);
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			finish();
		}else {
			intent = new Intent(this, PersonalShowActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			finish();
		}		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Shared by both fields, so any edit posts code 1 and the handler's default branch updates
	 * both delete buttons.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		Message message = Message.obtain();
		message.what = 1;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dismiss-only dialog that also closes on a touch outside it.
	 */
	private void showLoginDialog(int titleResId, int msgResId) {
		AlertDialog.Builder builder = new Builder(PersonalLoginActivity.this);
		builder.setTitle(titleResId);
		builder.setMessage(msgResId);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Runs EmNetManager.Login on a new thread so the main thread is not held while it runs; the
	 * result comes back through the listeners registered in login().
	 */
	class LoginThread implements Runnable {
		public LoginThread() {

		}

		@Override
		public void run() {
			EmNetManager.getInstance().Login();
		}
	}
	
	class LoginOfflineThread implements Runnable {
		public LoginOfflineThread() {

		}
		@Override
		public void run() {
			// The roster listener is set on this thread right before LoginOffline, so the roster
			// result can reach HandleRosterInfo.
			EmNetManager.getInstance().setRosterInterface(PersonalLoginActivity.this);
			EmNetManager.getInstance().LoginOffline();
		}
	}

	/**
	 * Last step of a login: it stores the roster, normalises the jid, saves the credentials,
	 * copies company URLs when a network is present and posts LOGINWITHINFO so the UI thread
	 * navigates. Presence is sent only when roster entries exist.
	 */
	@Override
	public void HandleRosterInfo(Roster roster,
			Collection<RosterEntry> rosterentries) {
		EmMainActivity.rosterEntries = rosterentries;
		if (EmMainActivity.rosterEntries != null) {
			EmNetManager.getInstance().sendUserPresence();
		}
		String tempJid = EmNetManager.jid;
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(tempJid)) {
			Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
			if (matcher.matches()) {
				tempJid = emNetManager.getUserJid();
				EmNetManager.jid = tempJid;
			}
		}
		IndividualSetting set = IndividualSetting.getInstance();
		
		// The password is stored under two keys, the name-derived one and the jid, so either
		// lookup finds it.
		set.setDefaultUserName(name);
		set.setDefaultPassword(pwd, name.replace('@', '#') + "@chatserver.example");
		set.setDefaultPassword(pwd, tempJid);

		if (NumberUtils.isMobileNO(name)|| !name.contains("@")) {
			set.setIsSetIDPwd(tempJid);
			set.setYIDPwd(tempJid, pwd);
		}
		boolean quickhandle;
		// A received roster forces quickhandle to false; a null roster falls back to the stored
		// preference.
		if (rosterentries != null) {
			quickhandle = false;
		} else {
			quickhandle = set.getQuickHandle();
		}
		
		// The roster listener is removed before the slow company lookup.
		EmNetManager.getInstance().setRosterInterface(null);

		Bundle bundle = new Bundle();
		bundle.putBoolean("quickhandle", quickhandle);

		if (NetUtils.enableNetwork(this)) {
			// Any failure in the lookup is ignored, so navigation still happens; the bundle then
			// has no Domaintype, and the later getInt reads 0.
			try {
				EmCompanyName emsaas = EmNetManager.getInstance()
						.getCompanyName();
				if (emsaas != null) {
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
					IndividualSetting.getInstance().setBaseMailUrl(
							EmMainActivity.basemailUrl);
					IndividualSetting.getInstance().setBalanceUrl(
							EmMainActivity.balanceUrl);
					IndividualSetting.getInstance().setAcctQueryUrl(
							EmMainActivity.acctQueryUrl);
					IndividualSetting.getInstance().setBindUrl(
							EmMainActivity.bindUrl);
					IndividualSetting.getInstance().setChargeUrl(
							EmMainActivity.chargeUrl);
					IndividualSetting.getInstance().setGlobalUrl(
							EmMainActivity.globalUrl);
					IndividualSetting.getInstance().setDetailUrl(
							EmMainActivity.detailUrl);
					IndividualSetting.getInstance().setCompanyName(
							emsaas.getCompanyName());
				}
			} catch (Exception e) {
			}
		}

		bundle.putString("name", name);
		bundle.putString("pwd", pwd);
		Message sendmsg = new Message();
		sendmsg.what = LOGINWITHINFO;
		sendmsg.setData(bundle);
		uiHandler.sendMessage(sendmsg);
	}
	
	/*
	 * 获取当前版本号
	 */
	private int getVersionCode() throws Exception {
		// Reads versionCode of this app's own package; LOGINWITHINFO compares it with the stored
		// app version.
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionCode;
	}

	@Override
	public void onCancelled(int requestCode) {
		
	}

	/**
	 * Request 7 is the exit confirmation: it clears the log-off flag, deletes the SIP account rows
	 * with no selection, calls onDestory, finishes every listed activity and then kills the
	 * process.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == 7) {
			boolean proStatusLogOffFlag = IndividualSetting.getInstance(
					getApplicationContext()).getLogOffFlag();
			if (proStatusLogOffFlag) {
				IndividualSetting.getInstance(getApplicationContext())
						.setLogOffFlag(false);
			}
			getContentResolver().delete(SipProfile.ACCOUNT_ID_URI_BASE, null,
					null);
			Me95040.getInstance(PersonalLoginActivity.this).onDestory();
			finish();
			for (Activity activity : EmApplication.activityList) {
				activity.finish();
			}
			MobclickAgent.onKillProcess(this);
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * Cancelling the exit confirmation does nothing, so the login screen stays open.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}
}
