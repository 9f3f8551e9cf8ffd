/*
 * Startup screen for personal accounts. It applies the stored language and records screen metrics,
 * then uses the saved user name and password to choose the next step: the intro screen, the login
 * screen, or an automatic login that runs online or offline. Login runs on a background thread
 * through EmNetManager, and the callbacks HandleLogin and HandleRosterInfo post messages to the UI
 * handler, which opens the main or product screen. Update prompts, APK installs and the
 * login-loading screen report back through onActivityResult, keyed by request code. The flags exit
 * and finish, guarded by timeHandler, are shared by the timer, the handler and the dialog paths,
 * so a later path skips navigation once finish is set.
 */
package com.pelvevik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.service.DownloadService;
import com.pelvevik.mobile.util.AlertUtils;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * 软件启动类
 *
 */
@SuppressLint("NewApi")
public class PersonalMobileActivity extends Activity implements Runnable, EmRosterInterface,
		EmLoginResultInterface {

	/**
	 * Message code posted by HandleRosterInfo once the roster and credentials are saved; the
	 * handler then opens the main or product screen with the login bundle.
	 */
	protected static final int LOGINWITHINFO = 324;

	/**
	 * Message code posted by HandleLogin when login returns -1 or -2; the handler then opens
	 * PersonalLoginActivity.
	 */
	protected static final int LOGINWITHOUTINFO = 325;

	private static final String TAG = PersonalMobileActivity.class
			.getSimpleName();

	/**
	 * Path of the downloaded APK; request code 1 sets it from the result extras, and request codes
	 * 2 and 3 reuse it.
	 */
	private String apkpath;

	/**
	 * Selects between the intro screen (false) and startAutoLogin (true) in the timer, handler and
	 * dialog paths.
	 */
	private boolean autoLog;

	/**
	 * Per-user directories that startAutoLogin creates on external storage before it starts the
	 * login screen.
	 */
	private File headFile;

	private File emailFile;

	private File imageFile;
	/**
	 * 当前是否是自动登录
	 */
	public static boolean isAutoLog = false;

	/**
	 * UI-thread handler that receives update, install, timer-style and login-result messages; it
	 * is created in onCreate before preparetologin starts any login thread.
	 */
	public Handler handler;

	/**
	 * Records which screen the startup flow last moved to.
	 */
	SHOWSTATE uistate = SHOWSTATE.REMAIN;

	enum SHOWSTATE {
		REMAIN, SHOWUPDATE, ENTERLOGIN
	};

	/**
	 * Posts this Runnable for the one-second tick, and also serves as the lock that run() and the
	 * 257/261 handler cases hold while they read and change exit and finish.
	 */
	private Handler timeHandler = new Handler();

	/**
	 * Set by whichever of two events arrives first, so the second arrival is the one that
	 * navigates.
	 */
	boolean exit = false;

	/**
	 * Once true, no further timer or handler path navigates away; every branch that starts a
	 * screen or dialog sets it first.
	 */
	boolean finish = false;

	/**
	 * Counts the ticks on which run() found exit still false.
	 */
	int count = 0;

	boolean DEBUG = false;

	@Override
	public void run() {

		// The personal-account flag is set again here, as in onCreate, so it holds even if a tick
		// runs after other code has changed it.
		IndividualSetting set = IndividualSetting.getInstance(this);
		EmMainActivity.isPersonalAccount = true;
		set.setPersonalAccount(true);

		synchronized (timeHandler) {
			// exit already true means the other event has already arrived, so this tick stops the
			// timer and navigates, unless finish shows another path already did.
			if (exit) {
				timeHandler.removeCallbacks(this);
				if (!finish) {
					if (!autoLog) {
						Intent intent = new Intent();
						intent.setClass(PersonalMobileActivity.this,
								PersonalShowActivity.class);
						startActivity(intent);
						finish = true;
						PersonalMobileActivity.this.finish();
						uistate = SHOWSTATE.ENTERLOGIN;
					} else {
						finish = true;
						startAutoLogin();
					}
				}
			} else {
				// First arrival: mark exit and count the tick, then either finish on the third
				// such tick or re-post in one second.
				exit = true;
				count++;
				if (count == 3 && !finish) {
					finish = true;
					timeHandler.removeCallbacks(this);
					if (autoLog) {
						Intent intent = new Intent();
						intent.setClass(PersonalMobileActivity.this,
								PersonalLoginActivity.class);
						startActivity(intent);
						PersonalMobileActivity.this.finish();
					} else {
						finish = true;
						startAutoLogin();
					}
				} else {
					// A dialog or result path may have set finish in the meantime; stop re-posting
					// so the activity is not navigated twice.
					if (finish) {
						timeHandler.removeCallbacks(this);
						return;
					} else
						timeHandler.postDelayed(this, 1000);
				}
			}
		}

	}

	protected void onResume() {
		super.onResume();
		// Analytics session tracking; onResume and onPause must stay paired for session lengths to
		// be recorded.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		startStrictMode();
		super.onCreate(savedInstanceState);
		// Registers the analytics library's error reporting for this activity.
		MobclickAgent.onError(this);
		String s = Build.MANUFACTURER;
		IndividualSetting set = IndividualSetting.getInstance(this);
		EmMainActivity.isPersonalAccount = true;
		set.setPersonalAccount(true);

		// A pending wipe request clears all preferences once, and the flag is reset so the wipe
		// does not repeat on the next launch.
		if (set.getNeedWipe()) {
			set.wipePreferences();
			set.setNeedWipe(false);
		}

		int check = set.getLanguage();
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Language 0 selects Simplified Chinese and any other value selects Traditional Chinese;
		// the configuration is updated before setContentView so the layout loads strings in that
		// locale.
		if (check == 0) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		}
		DisplayMetrics dm = res.getDisplayMetrics();
		res.updateConfiguration(conf, null);
		setContentView(R.layout.show);
		// The real display size is written into the same metrics object and published through
		// EmSystemFunction for other screens to use.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		EmSystemFunction.setWidthPixs(dm.widthPixels);
		EmSystemFunction.setHeightPixs(dm.heightPixels);
		EmSystemFunction.setdensityDpi(dm.densityDpi);
		// Obtained with this Activity's context; the returned instance is not kept here.
		EmDBOperator.getInstance(this);
		handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Update available: stop the timer and mark finish so no other path navigates
				// while the update dialog is showing.
				case 258:
					if (!finish) {
						timeHandler.removeCallbacks(PersonalMobileActivity.this);
						finish = true;
						String show = msg.getData().getString("show");
						showSoftUpdateDialog(show);
						uistate = SHOWSTATE.SHOWUPDATE;
					}
					break;
				case 259:
					String path = msg.getData().getString("path");
					installAPK(PersonalMobileActivity.this, path);
					break;
				// Both codes act as the second of two readiness signals: the first only sets exit,
				// and the second navigates unless finish is already set. For example,
				// onActivityResult(1, non-1) sets exit=true, finish=false and posts 257, which
				// therefore navigates at once.
				case 257:
				case 261:
					synchronized (timeHandler) {
						if (exit) {
							if (finish) {
								break;
							}
							finish = true;
							if (!autoLog) {
								Intent intent = new Intent();
								intent.setClass(PersonalMobileActivity.this,
										PersonalShowActivity.class);
								startActivity(intent);
								PersonalMobileActivity.this.finish();
								uistate = SHOWSTATE.ENTERLOGIN;
							} else {
								startAutoLogin();
							}

						} else {
							exit = true;
						}
					}
					break;
				case LOGINWITHINFO:
					MobclickAgent.onEvent(PersonalMobileActivity.this, "login");
					EmMainActivity.isLoginAction = true;
					Bundle bundle = msg.getData();
					Intent intentMain = new Intent();
					intentMain.putExtras(bundle);
					IndividualSetting setting = IndividualSetting.getInstance();
					String tempJid = EmNetManager.jid;
					// A JID whose first character is a letter is replaced by the connection's own
					// user JID, and the shared static is updated so later screens see the same
					// value.
					Pattern pattern = Pattern.compile("[a-zA-Z]+");
					if (!TextUtils.isEmpty(tempJid)) {
						Matcher matcher = pattern.matcher(String
								.valueOf(tempJid.charAt(0)));
						if (matcher.matches()) {
							tempJid = EmNetManager.getInstance().getUserJid();
							EmNetManager.jid = tempJid;
						}
					}

					int oldVersion = setting.getAppVersion();
					int newVersion = 0;
					// 获取当前版本号
					try {
						newVersion = getVersionCode();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A version code above the stored one means the app was upgraded: per-user
					// tips are cleared and EmProductActivity is shown instead of the main screen.
					// If getVersionCode fails, newVersion stays 0, which routes to EmMainActivity
					// unless the stored version is below 0.
					if (newVersion > oldVersion) {
						setting.clearAllTip(tempJid);
						intentMain
								.setClass(PersonalMobileActivity.this,
										EmProductActivity.class);
					} else {
						intentMain.setClass(PersonalMobileActivity.this,
								EmMainActivity.class);
					}

					startActivity(intentMain);
					PersonalMobileActivity.this.finish();
					break;
				case LOGINWITHOUTINFO:
					Intent intent = new Intent();
					intent.setClass(PersonalMobileActivity.this,
							PersonalLoginActivity.class);
					startActivity(intent);
					PersonalMobileActivity.this.finish();
					overridePendingTransition(R.anim.enter, R.anim.exit);
					break;
				}
				super.handleMessage(msg);
			}

		};
		preparetologin();
	}

	void preparetologin() {
		IndividualSetting set = IndividualSetting
				.getInstance(getApplicationContext());
		loginname = set.getDefaultUserName();
		if (loginname != null && loginname.length() > 0) {
			loginpassword = set.getDefaultPassword(loginname.replace('@', '#')
					+ "@chatserver.example");
			if (loginpassword != null && loginpassword.length() > 0) {
				EmNetManager.getInstance().setServSetting(set.getServAddr(),
						set.getServPort());
				EmNetManager.getInstance().setServerce("chatserver.example");
				EmNetManager.getInstance().setLoginInfo(loginname,
						loginpassword, "gloox2008");
				// Without a network the credentials are re-saved and an offline login runs; with a
				// network both callbacks are registered before LoginThread starts, so HandleLogin
				// and HandleRosterInfo can report back.
				if (!NetUtils.enableNetwork(PersonalMobileActivity.this)) {

					set.setDefaultUserName(loginname);
					set.setDefaultPassword(loginpassword,
							loginname.replace('@', '#') + "@chatserver.example");
					Thread t = new Thread(new LoginOfflineThread());
					t.start();
				} else {
					EmNetManager.getInstance().setLoginInterface(this);
					EmNetManager.getInstance().setRosterInterface(this);

					Thread t = new Thread(new LoginThread());
					t.start();
				}
			} else {
				PersonalLoginActivity.isLogoff = true;
				Intent intent = new Intent();
				intent.setClass(this, PersonalLoginActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			loginname = null;
			loginpassword = null;
			Intent intent = new Intent();
			intent.setClass(this, PersonalShowActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 执行安装apk 文件
	 * 
	 * @param fileName
	 *            apk文件全名
	 */
	public static void installAPK(Context context, String fileName) {
		LogTool.d(TAG, "installAPK()");
		// FLAG_ACTIVITY_NEW_TASK is required because the Context passed in need not be an
		// Activity, and the package-archive MIME type routes the file to the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file = new File(fileName);
		Uri data = Uri.fromFile(file);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(data, type);
		context.startActivity(intent);
	}

	/**
	 * 选择提示框返回请求出来
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		// Result of the update prompt: 1 starts the download service, and any other value records
		// today's year and day-of-year so the prompt can be postponed; both then continue to the
		// intro screen or to auto-login.
		if (requestCode == 0) {
			finish = true;
			if (resultode == 1) {
				DownloadService.isPersonalAccount = true;
				Intent dsIntent = new Intent(PersonalMobileActivity.this,
						DownloadService.class);
				startService(dsIntent);
				if (!autoLog) {
					Intent intent = new Intent();
					intent.setClass(this, PersonalShowActivity.class);
					startActivity(intent);
					finish();
				} else {
					startAutoLogin();
				}

			} else {
				Time t = new Time("GMT+8");
				t.setToNow();
				int year = t.year;
				int date = t.yearDay;
				IndividualSetting.getInstance().setTime(year, date);

				if (!autoLog) {
					Intent intent = new Intent();
					intent.setClass(this, PersonalShowActivity.class);
					startActivity(intent);
					finish();
				} else {
					startAutoLogin();
				}
			}
		} else if (requestCode == 1) {
			// 1 means an APK was downloaded: install it from the "file" extra, then end the
			// process so the installer can replace the app. Any other result resets finish and
			// sets exit so the posted 257 navigates immediately.
			if (resultode == 1) {
				Bundle databundle = data.getExtras();
				apkpath = databundle.getString("file");
				installAPK(PersonalMobileActivity.this, apkpath);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			} else {
				finish = false;
				exit = true;
				Message sendmsg = new Message();
				sendmsg.what = 257;
				handler.sendMessage(sendmsg);
			}
		} else if (requestCode == 2) {
			if (resultode == 1) {
				installAPK(PersonalMobileActivity.this, apkpath);
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);

			} else {
				Message sendmsg = new Message();
				sendmsg.what = 257;
				handler.sendMessage(sendmsg);
			}
		}

		else if (requestCode == 3) {

			installAPK(PersonalMobileActivity.this, apkpath);
			MobclickAgent.onKillProcess(this);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);

		}

		else if (requestCode == 4) {
			// Result of EmLoginLoadingActivity started with code 4: positive means success, -1
			// retries offline, -2 and -3 show a failure dialog, and other values do nothing.
			if (resultode > 0) {
				IndividualSetting set = IndividualSetting.getInstance();
				Intent intentMain = new Intent();
				String name = set.getDefaultUserName();
				String pwd = set.getDefaultPassword(name.replace('@', '#')
						+ "@chatserver.example");
				intentMain.putExtra("name", name);
				intentMain.putExtra("pwd", pwd);
				if (data != null) {
					Bundle databundle = data.getExtras();
					if (databundle != null) {
						intentMain.putExtra("Domaintype",
								databundle.getInt("Domaintype"));
						// Domaintype 3 marks the account as standalone in the settings; any other
						// value clears that mark.
						if (databundle.getInt("Domaintype") == 3) {
							set.setAlone(true);
						} else {
							set.setAlone(false);
						}
					}
				}
				String jid = EmNetManager.jid;
				if (TextUtils.isEmpty(jid)) {
					jid = EmNetManager.getInstance().getUserJid();
					EmNetManager.jid = jid;
				}
				// The local part before '@' must be exactly 20 digits or underscores; otherwise
				// the unique JID stored for this user replaces it. For example,
				// "12345678901234567890@x" is kept and "alice@x" is replaced.
				String tempJid = jid.substring(0, jid.indexOf("@"));
				if (!tempJid.matches("^[0-9_]+$") || tempJid.length() != 20) {
					jid = set.getUniqueJid(name.replace('@', '#')
							+ "@chatserver.example");
					EmNetManager.jid = jid;
				}
				Pattern pattern = Pattern.compile("[a-zA-Z]+");
				if (!TextUtils.isEmpty(jid)) {
					Matcher matcher = pattern.matcher(String.valueOf(jid
							.charAt(0)));
					if (matcher.matches()) {
						jid = EmNetManager.getInstance().getUserJid();
						EmNetManager.jid = jid;
					}
				}

				set.getAppVersion();
				// 获取当前版本号
				try {
					getVersionCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				intentMain.setClass(PersonalMobileActivity.this,
						EmMainActivity.class);
				startActivity(intentMain);
				finish();
			} else if (resultode == -1) {
				startAutoLoginOffline();

			} else if (resultode == -2) {
				showLoginFailDialog(R.string.loginfail, R.string.loginfailreason);
			} else if (resultode == -3) {
				showLoginFailDialog(R.string.netinterrupt, R.string.getdatafailed);

			}
		} else if (requestCode == 5) {
			// 1 switches to an offline login, -1 falls back to the intro screen, and other values
			// do nothing.
			if (resultode == 1) {
				startAutoLoginOffline();
			} else if (resultode == -1) {
				Intent intent = new Intent();
				intent.setClass(this, PersonalShowActivity.class);
				startActivity(intent);
				finish();
				uistate = SHOWSTATE.ENTERLOGIN;
			}

		} else if (requestCode == 6) {
			Intent intent = new Intent();
			intent.setClass(this, PersonalShowActivity.class);
			startActivity(intent);
			finish();
			uistate = SHOWSTATE.ENTERLOGIN;
		} else if (requestCode == 20) {
			IndividualSetting set = IndividualSetting.getInstance();
			Intent intentMain = new Intent();
			String name = set.getDefaultUserName();
			String pwd = set.getDefaultPassword(name.replace('@', '#')
					+ "@chatserver.example");
			intentMain.putExtra("name", name);
			intentMain.putExtra("pwd", pwd);
			if (data != null) {
				Bundle databundle = data.getExtras();
				if (databundle != null) {
					intentMain.putExtra("Domaintype",
							databundle.getInt("Domaintype"));
					if (databundle.getInt("Domaintype") == 3) {
						set.setAlone(true);
					} else {
						set.setAlone(false);
					}
				}
			}
			String jid = EmNetManager.jid;
			if (TextUtils.isEmpty(jid)) {
				jid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = jid;
			}
			String tempJid = jid.substring(0, jid.indexOf("@"));
			if (!tempJid.matches("^[0-9_]+$") || tempJid.length() != 20) {
				jid = set.getUniqueJid(name.replace('@', '#') + "@chatserver.example");
				EmNetManager.jid = jid;
			}

			int oldVersion = set.getAppVersion();
			int newVersion = 0;
			// 获取当前版本号
			try {
				newVersion = getVersionCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (newVersion > oldVersion) {
				set.clearAllTip(jid);
				intentMain.setClass(PersonalMobileActivity.this,
						EmProductActivity.class);
			} else {
				intentMain.setClass(PersonalMobileActivity.this,
						EmMainActivity.class);
			}
			startActivity(intentMain);
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retvalue = true;
		// HOME sends the launcher to the front and flags the app as running in the background;
		// BACK is consumed and does nothing, so it cannot leave the startup screen.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else {
			retvalue = super.onKeyDown(keyCode, event);
		}
		return retvalue;
	}

	/**
	 * Prepares the per-user storage folders and the online login settings, then hands the login to
	 * EmLoginLoadingActivity under request code 4, so its outcome arrives in onActivityResult.
	 */
	void startAutoLogin() {
		LogTool.d(TAG, "startAutoLogin()");
		IndividualSetting set = IndividualSetting.getInstance(this);
		String loginName = set.getDefaultUserName();
		headFile = new File(Environment.getExternalStorageDirectory(),
				".263EM/" + loginName + "/head");
		imageFile = new File(Environment.getExternalStorageDirectory(),
				".263EM/" + loginName + "/images");
		emailFile = new File(Environment.getExternalStorageDirectory(),
				".263EM/" + loginName + "/email");

		if (!headFile.exists()) {
			headFile.mkdirs();
		}
		if (!imageFile.exists()) {
			imageFile.mkdirs();
		}
		if (!emailFile.exists()) {
			emailFile.mkdirs();
		}

		// The password comes from the same name-derived key that preparetologin and
		// HandleRosterInfo use when they save it.
		String loginPassword = set.getDefaultPassword(loginName.replace('@', '#')
				+ "@chatserver.example");
		Bundle bundle = new Bundle();
		bundle.putString("name", loginName);
		bundle.putString("pwd", loginPassword);
		bundle.putInt("type", 0);
		bundle.putInt("state", IndividualSetting.IndividualState.ONLINE.ordinal());
		bundle.putBoolean("personal", true);
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);
		mIntent.setClass(PersonalMobileActivity.this,
				EmLoginLoadingActivity.class);
		EmNetManager.getInstance().setServSetting(set.getServAddr(),
				set.getServPort());
		EmNetManager.getInstance().setServerce("chatserver.example");
		EmNetManager.getInstance().setLoginInfo(loginName, loginPassword,
				"gloox2008");
		startActivityForResult(mIntent, 4);
	}

	/**
	 * Starts a login without a network connection; a missing or empty stored password shows the
	 * offline dialog and stops here.
	 */
	void startAutoLoginOffline() {

		LogTool.d(TAG, "startAutoLoginOffline()");
		IndividualSetting set = IndividualSetting.getInstance();
		String loginName = set.getDefaultUserName();

		if (set.getDefaultPassword(loginName.replace('@', '#') + "@chatserver.example") == null
				|| set.getDefaultPassword(
						loginName.replace('@', '#') + "@chatserver.example").length() == 0) {

			AlertUtils.showOffLineDialog(this);
			return;

		}

		String loginPassword = set.getDefaultPassword(loginName.replace('@', '#')
				+ "@chatserver.example");

		if (!set.getDefaultPassword(loginName.replace('@', '#') + "@chatserver.example")
				.equals(loginPassword)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PersonalMobileActivity.this);
			builder.setTitle(R.string.loginfail);
			builder.setMessage(R.string.loginfailreason);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		} else {

			EmNetManager.getInstance().setServSetting(set.getServAddr(),
					set.getServPort());
			EmNetManager.getInstance().setServerce("chatserver.example");

			String uniqueJid = set.getUniqueJid(loginName.replace('@', '#')
					+ "@chatserver.example");
			if (uniqueJid != null && uniqueJid.length() > 0) {
				EmNetManager.getInstance().setLoginInfo(
						uniqueJid.replace("@chatserver.example", ""), loginPassword,
						"gloox2008");
			} else {
				EmNetManager.getInstance().setLoginInfo(loginName,
						loginPassword, "gloox2008");
			}

			Bundle bundle = new Bundle();
			// Type 2 and state 3 are passed to the loading screen for this offline login; the
			// result still returns under request code 4.
			bundle.putInt("type", 2);
			bundle.putInt("state", 3);
			bundle.putBoolean("personal", true);
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			mIntent.setClass(PersonalMobileActivity.this,
					EmLoginLoadingActivity.class);
			startActivityForResult(mIntent, 4);
		}
	}

	private void startStrictMode() {

	}

	// 软件更新提示框
	private void showSoftUpdateDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				PersonalMobileActivity.this);
		builder.setTitle(R.string.softupdate);
		// The message is trimmed, so a null msg would fail here; the 258 handler case passes the
		// "show" string from its message data.
		builder.setMessage(msg.trim());
		builder.setPositiveButton(R.string.updatenow,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each of the three exits (update now, next time, back key) sets finish
						// first, so a pending timer tick or a 257/261 message does not navigate a
						// second time.
						finish = true;
						DownloadService.isPersonalAccount = true;
						Intent dsIntent = new Intent(
								PersonalMobileActivity.this,
								DownloadService.class);
						startService(dsIntent);

						if (!autoLog) {
							Intent intent = new Intent();
							intent.setClass(PersonalMobileActivity.this,
									PersonalShowActivity.class);
							startActivity(intent);
							finish();
						} else {
							startAutoLogin();
						}
					}

				});
		builder.setNegativeButton(R.string.nexttime,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish = true;
						// Today's year and day-of-year in GMT+8 are stored, matching the "not now"
						// branch of onActivityResult code 0.
						Time t = new Time("GMT+8");
						t.setToNow();
						int year = t.year;
						int date = t.yearDay;
						IndividualSetting.getInstance().setTime(year, date);

						if (!autoLog) {
							Intent intent = new Intent();
							intent.setClass(PersonalMobileActivity.this,
									PersonalShowActivity.class);
							startActivity(intent);
							finish();
						} else {
							startAutoLogin();
						}
						dialog.dismiss();
					}

				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					android.view.KeyEvent event) {
				// Back acts like "next time"; returning false leaves the key to the dialog's
				// default handling after this listener has already dismissed it.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					finish = true;
					Time t = new Time("GMT+8");
					t.setToNow();
					int year = t.year;
					int date = t.yearDay;
					IndividualSetting.getInstance().setTime(year, date);
					if (!autoLog) {
						Intent intent = new Intent();
						intent.setClass(PersonalMobileActivity.this,
								PersonalShowActivity.class);
						startActivity(intent);
						finish();
					} else {
						startAutoLogin();
					}
					dialog.dismiss();
				}
				return false;
			}

		});
		AlertDialog dialog = builder.create();
		// Touching outside is disabled so the user must pick one of the two buttons or press back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Failure dialog whose OK button and back key both lead to the intro screen.
	 */
	private void showLoginFailDialog(int title, int msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				PersonalMobileActivity.this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(PersonalMobileActivity.this,
								PersonalShowActivity.class);
						startActivity(intent);
						finish();
						uistate = SHOWSTATE.ENTERLOGIN;
						dialog.dismiss();
					}

				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Intent intent = new Intent();
					intent.setClass(PersonalMobileActivity.this,
							PersonalShowActivity.class);
					startActivity(intent);
					finish();
					uistate = SHOWSTATE.ENTERLOGIN;
					dialog.dismiss();
				}
				return false;
			}

		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void HandleLogin(int ret, String msg) {
		// Runs as EmNetManager's login callback: it clears the in-progress flags and detaches this
		// listener first so a later login does not call back into this finished activity.
		EmNetManager.getInstance().logining = false;
		EmNetManager.connecting = false;
		EmNetManager.getInstance().setLoginInterface(null);
		// On success (0) the roster callback stays registered, so HandleRosterInfo continues the
		// flow; on -1 or -2 it is detached and the UI thread is asked to open the login screen;
		// other codes change nothing further.
		if (ret == 0) {
			EmNetManager.getInstance().setOnlineState(IndividualSetting.IndividualState.ONLINE);
			IndividualSetting set = IndividualSetting.getInstance();
			set.setState(IndividualSetting.IndividualState.ONLINE, EmNetManager.getInstance()
					.getUserJid());
		} else if (ret == -1) {
			EmNetManager.getInstance().setRosterInterface(null);
			Message sendmsg = new Message();
			sendmsg.what = LOGINWITHOUTINFO;
			handler.sendMessage(sendmsg);
		} else if (ret == -2) {
			EmNetManager.getInstance().setRosterInterface(null);
			Message sendmsg = new Message();
			sendmsg.what = LOGINWITHOUTINFO;
			handler.sendMessage(sendmsg);
		}
	}

	/**
	 * Runs the blocking online login off the UI thread; its results come back through HandleLogin
	 * and HandleRosterInfo.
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
			// Only the roster callback is registered for the offline path, so HandleRosterInfo
			// alone finishes it.
			EmNetManager.getInstance().setRosterInterface(
					PersonalMobileActivity.this);
			EmNetManager.getInstance().LoginOffline();
		}

	}

	/**
	 * Credentials read in preparetologin and saved again by HandleRosterInfo once the roster
	 * arrives.
	 */
	private String loginname;
	private String loginpassword;

	/**
	 * Roster callback that ends both login paths: it saves the roster and the credentials, fetches
	 * company details when online, and posts LOGINWITHINFO with the login bundle.
	 */
	@Override
	public void HandleRosterInfo(Roster roster,
			Collection<RosterEntry> rosterEntries) {
		EmMainActivity.rosterEntries = rosterEntries;
		if (EmMainActivity.rosterEntries != null) {
			EmNetManager.getInstance().sendUserPresence();
		}
		String tempJid = EmNetManager.jid;
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		if (!TextUtils.isEmpty(tempJid)) {
			Matcher matcher = pattern.matcher(String.valueOf(tempJid.charAt(0)));
			if (matcher.matches()) {
				tempJid = EmNetManager.getInstance().getUserJid();
				EmNetManager.jid = tempJid;
			}
		}
		IndividualSetting set = IndividualSetting.getInstance();
		set.setDefaultUserName(loginname);
		set.setDefaultPassword(loginpassword, loginname.replace('@', '#')
				+ "@chatserver.example");
		// The password is stored under both the name-derived key and the JID key, so either lookup
		// finds it later.
		set.setDefaultPassword(loginpassword, tempJid);

		boolean quickhandle;
		// With roster entries quick handling is off; without them the stored preference decides.
		if (rosterEntries != null)
			quickhandle = false;
		else
			quickhandle = set.getQuickHandle();
		EmNetManager.getInstance().setRosterInterface(null);
		Bundle bundle = new Bundle();
		bundle.putBoolean("quickhandle", quickhandle);
		boolean havenetwork = NetUtils.enableNetwork(PersonalMobileActivity.this);
		// Company details are fetched only with a network; they are kept in EmMainActivity statics
		// and persisted in the settings. Any exception is swallowed, so the bundle is still
		// posted, just without Domaintype and Companyname.
		if (havenetwork) {
			EmCompanyName emsaas = null;
			try {
				emsaas = EmNetManager.getInstance().getCompanyName();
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
		bundle.putString("name", loginname);
		bundle.putString("pwd", loginpassword);
		Message sendmsg = new Message();
		sendmsg.what = LOGINWITHINFO;
		sendmsg.setData(bundle);
		handler.sendMessage(sendmsg);

	}

	/**
	 * Reads this package's versionCode from PackageManager; callers catch the checked exception
	 * and treat a failure as version 0.
	 */
	private int getVersionCode() throws Exception {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				this.getPackageName(), 0);
		return packInfo.versionCode;
	}
}
