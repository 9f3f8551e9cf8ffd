/*
 * Shows a loading screen while a login, roster load or offline login runs in the background, and
 * turns the outcome into an activity result for the screen that started it. While loading, it
 * installs itself as EmNetManager's net status, login and roster listener and restores the earlier
 * net status listener when it finishes. A 100 ms ticker (run) posts animation frames to uiHandler
 * on the main thread. Setting handler to null marks that loading has ended, and the callbacks
 * check for that. onCreate saves the old listener before replacing it, and creates uiHandler and
 * the ticker before any background task starts.
 */
package com.pelvevik.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.mobile.R;
import com.pelvevik.mobile.inter.EmLoginResultInterface;
import com.pelvevik.mobile.inter.EmNetStatusInterface;
import com.pelvevik.mobile.inter.EmRosterInterface;
import com.pelvevik.mobile.packet.EmCompanyName;
import com.pelvevik.mobile.service.ConnService;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.EmSystemFunction;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.LogTool;
import com.pelvevik.mobile.util.NetMonitorReceiver;
import com.pelvevik.mobile.util.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * Implementing Runnable lets the activity post itself on handler as the ticker, and the three
 * listener interfaces receive EmNetManager's connection, login and roster callbacks while loading
 * runs.
 */
public class EmLoginLoadingActivity extends Activity implements
		EmNetStatusInterface, Runnable, EmLoginResultInterface,
		EmRosterInterface {
	public static final int BIND_PHONE = 0x0801;

	private static final String TAG = EmLoginLoadingActivity.class
			.getSimpleName();
	/**
	 * Current animation frame, cycling 1 through 8; in auto login the prompt text changes on
	 * frames 1, 3, 5 and 7.
	 */
	int index = 1;
	/**
	 * Posts run every 100 ms; each finishing path sets it to null, and run and
	 * HandleConnectionClosed test for null to know loading has already ended.
	 */
	private Handler handler;
	Thread t;
	/**
	 * Created on the main thread in initHandler, so messages sent to it from callbacks run UI
	 * updates and finish on that thread.
	 */
	public static Handler uiHandler;
	boolean stop = false;
	/**
	 * Passed to initType but replaced there by the "type" extra whenever extras exist.
	 */
	int type = 0;
	boolean onlylogin = false;
	/**
	 * Stays 0 until a successful login sets it to 1, after which run counts ticks toward the
	 * limit.
	 */
	int tickcount = 0;

	/**
	 * Presence taken from the intent extras, or the current one for type 1; it is applied and
	 * saved once login or the roster succeeds.
	 */
	IndividualSetting.IndividualState state;
	/**
	 * The listener installed before this screen opened; the result paths put it back so
	 * EmNetManager returns to it.
	 */
	EmNetStatusInterface oldNetStatusInterface;

	/**
	 * Static, so these flags keep their values across launches of this screen.
	 */
	public static boolean isPersonalLoign = false;
	public static boolean isDLogin = false;

	public static boolean isCodeLogin = false;
	public static boolean isAutoLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginloading);
		handler = new Handler();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ImageView iv = (ImageView) findViewById(R.id.login_toast);
		TextView tv = (TextView) findViewById(R.id.loginpromtetext);

		Bundle bundle = getIntent().getExtras();

		// Runs first so isAutoLogin is settled before the ticker starts sending animation frames.
		judgeifLoginAuto(bundle, iv, tv);

		// The previous listener is read before this activity replaces it, so the exit paths can
		// restore it.
		oldNetStatusInterface = EmNetManager.getInstance()
				.getNetStatusInterface();

		EmNetManager.getInstance().setNetStatusInterface(this);

		initHandler();
		// initHandler goes before initType, so uiHandler and the ticker exist before any
		// background task can call back.
		initType(type, bundle, tv, onlylogin);

	}

	@Override
	public void run() {
		// Counting starts only after HandleLogin(0) sets tickcount to 1; from there, 5999 more
		// ticks of about 100 ms give roughly ten minutes of waiting for the roster.
		if (tickcount > 0) {
			tickcount++;
		}
		// once the login has succeeded, give up after the tick limit
		if (tickcount >= 6000) {

			// The timeout tears the connection down and reports -1, the same result as a login
			// error.
			handler.removeCallbacks(this);
			handler = null;
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().LogOffAndDestroyConn();
			EmNetManager.getInstance().setNetStatusInterface(oldNetStatusInterface);
			this.setResult(-1);
			finish();
		} else {

			Message message = new Message();
			message.what = 0;
			uiHandler.sendMessage(message);
			// A null handler means a callback already ended loading, so the ticker stops
			// rescheduling itself.
			if (handler != null) {
				handler.postDelayed(this, 100);
			}
		}
	}

	@Override
	public void HandleLogin(int ret, String msg) {
		LogTool.d(TAG, "HandleLogin  ret=" + ret + ",msg=" + msg);
		// ret 2 finishes with result 2 and keeps the chosen presence state.
		if (ret == 2)
		{
			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);
			NetMonitorReceiver.needprompt = true;

			EmNetManager.getInstance().setOnlineState(state);
			setResult(2);
			finish();
		} else if (ret == 1) {

			// Result 1 needs a logged-in JID; without one the call returns early, leaving the
			// ticker running and EmNetManager.connecting unchanged.
			if (EmNetManager.getInstance().getUserJid() == null) {
				return;
			}

			NetMonitorReceiver.needprompt = true;

			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setOnlineState(state);
			// Unlike ret 0, this path sends the presence itself and finishes without waiting for
			// the roster.
			EmNetManager.getInstance().sendUserPresence();
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);
			EmNetManager.getInstance().getUserJid();
			IndividualSetting.getInstance().setState(state,
					EmNetManager.getInstance().getUserJid());
			setResult(1);
			finish();

		}
		// This is a separate if, so after ret 1 or 2 the chain matches nothing and only connecting
		// is reset below.
		if (ret == 0)// 登陆成功
		{
			String jid = EmNetManager.getInstance().getUserJid();
			// A success without a JID is reported as -4, the same result as ret -4.
			if(jid == null)
			{
				if (handler != null) {
					handler.removeCallbacks(this);
					handler = null;
				}
				EmNetManager.getInstance().setRosterInterface(null);
				EmNetManager.getInstance().setNetStatusInterface(
						oldNetStatusInterface);
				this.setResult(-4);
				finish();
				return;
			}
			NetMonitorReceiver.needprompt = true;
			EmNetManager.getInstance().setOnlineState(state);
			IndividualSetting.getInstance().setState(state,
					EmNetManager.getInstance().getUserJid());
			// Success does not close the screen: it waits for HandleRosterInfo, and tickcount 1
			// starts the timeout in run. With onlylogin it finishes at once with result 1.
			tickcount = 1;

			if (onlylogin) {
				setResult(1);
				finish();
				return;
			}
		} else if (ret == -1)// 登陆异常
		{
			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);
			this.setResult(-1);
			finish();
		} else if (ret == -2) {
			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);
			this.setResult(-2);
			finish();
		} else if (ret == -4) {
			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);
			this.setResult(-4);
			finish();
		}
		else if (ret == 5) {
			Intent connIntent = new Intent(this, ConnService.class);
			startService(connIntent);
		}
		// Reached by every code except the early returns above.
		EmNetManager.connecting = false;
	}

	/**
	 * Called when the roster arrives; it always ends the screen with result 2. Company extras are
	 * attached only on a first roster load, with an online-type state and company data present.
	 */
	@Override
	public void HandleRosterInfo(Roster roster, Collection<RosterEntry> rosters) {

		EmNetManager.getInstance().setOnlineState(state);
		Bundle bundle = null;

		// A non-null rosterEntries means a roster was loaded before, so only the presence is
		// resent and the company data is not read again.
		if (EmMainActivity.rosterEntries != null) {
			EmNetManager.getInstance().sendUserPresence();
			EmMainActivity.rosterEntries = rosters;
		} else {
			EmMainActivity.rosterEntries = rosters;

			if (state != IndividualSetting.IndividualState.OFFLINE
			        && state != IndividualSetting.IndividualState.NONELOGIN) {
				// Any exception while copying company data is only printed; a bundle created
				// before the failure is still returned.
				try {
					EmCompanyName emsaas = EmNetManager.getInstance()
					        .getCompanyName();
					if (emsaas != null) {
						bundle = new Bundle();
						bundle.putInt("Domaintype", emsaas.getDomaintype());
						bundle.putString("Companyname", emsaas.getCompanyName());

						EmMainActivity.basemailUrl = emsaas.getMailUrl();
						EmMainActivity.balanceUrl = emsaas.getBalanceUrl();
						EmMainActivity.bindUrl = emsaas.getBindUrl();
						EmMainActivity.chargeUrl = emsaas.getChargeUrl();
						EmMainActivity.globalUrl = emsaas.getGlobalUrl();
						EmMainActivity.detailUrl = emsaas.getDetailUrl();
						EmMainActivity.acctQueryUrl = emsaas.getAcctQueryUrl();
						EmMainActivity.conferenceUrl = emsaas
						        .getConferenceUrl();

						// 设置全局变量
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
					e.printStackTrace();

				}

			}
		}

		if (roster != null) {
			EmMainActivity.rosterGroups = roster.getGroups();
		}

		// Stopping the ticker here keeps the ten-minute timeout from firing after success.
		if (handler != null) {
			handler.removeCallbacks(this);
			handler = null;
		}

		EmNetManager.getInstance().setNetStatusInterface(oldNetStatusInterface);

		// With company data, offlineToLine_init is set and the extras go back with result 2;
		// otherwise destory detaches the listeners before finishing.
		if (bundle != null) {
			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			EmMainActivity.offlineToLine_init = true;

			this.setResult(2, mIntent);
			finish();
		} else {
			this.setResult(2);
			destory();
			finish();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result;
		// Any press closes the screen with whatever result was last set, or RESULT_CANCELED if
		// none was.
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			finish();
			result = true;
		} else
			result = super.onTouchEvent(event);
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Home launches the launcher and flags EmMainActivity.runInBackGround, which onResume
		// clears again.
		if (keyCode == KeyEvent.KEYCODE_HOME) {

			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			EmMainActivity.runInBackGround = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void HandleConnectionClosed() {
		// Acts only while the ticker is alive, so a close that arrives after loading has ended is
		// ignored.
		if (handler != null) {
			handler.removeCallbacks(this);
			handler = null;
			// A logged-in state drops to OFFLINE; if it was already offline or not logged in, the
			// connection is recycled instead.
			if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.NONELOGIN
					&& EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE) {
				EmNetManager.getInstance().setOnlineState(
						IndividualSetting.IndividualState.OFFLINE);
			} else {
				EmNetManager.getInstance().recyleConnection();
			}
			EmNetManager.getInstance().setRosterInterface(null);
			EmNetManager.getInstance().setNetStatusInterface(
					oldNetStatusInterface);

			// The -3 result goes through uiHandler so setResult and finish run on the main thread.
			Message message = new Message();
			message.what = 3;
			uiHandler.sendMessage(message);
		}
	}

	/**
	 * Login conflicts are ignored while this screen is loading.
	 */
	@Override
	public void HandleLoginConflict() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		NotificationManager nm = (NotificationManager) (this
				.getSystemService(NOTIFICATION_SERVICE));
		// Cancels this app's notification with id 0 and marks the app as being in the foreground
		// again.
		nm.cancel(0);
		EmMainActivity.runInBackGround = false;
	}

	@Override
	protected void onPause() {
		LogTool.out(TAG, "onPause System.currentTimeMillis()="
				+ System.currentTimeMillis());
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		LogTool.out(TAG, "onStop System.currentTimeMillis()="
				+ System.currentTimeMillis());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogTool.out(TAG, "onDestroy System.currentTimeMillis()="
				+ System.currentTimeMillis());
		super.onDestroy();
	}

	private void destory() {
		// Net effect: the login and roster listeners are cleared and the saved net status listener
		// is put back.
		EmNetManager.getInstance().setNetStatusInterface(null);
		EmNetManager.getInstance().setLoginInterface(null);
		EmNetManager.getInstance().setRosterInterface(null);
		EmNetManager.getInstance().setNetStatusInterface(oldNetStatusInterface);
	}

	private void initHandler() {
		// Message 0 animates, 1 and 2 show the roster-loading text, and 3 to 6 finish with results
		// -3, 4, 5 and -5.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (!isAutoLogin) {
						ImageView iv = (ImageView) findViewById(R.id.loginicon);
						switch (index) {
						case 1:
							iv.setImageResource(R.drawable.loading1);
							break;
						case 2:
							iv.setImageResource(R.drawable.loading2);
							break;
						case 3:
							iv.setImageResource(R.drawable.loading3);
							break;
						case 4:
							iv.setImageResource(R.drawable.loading4);
							break;
						case 5:
							iv.setImageResource(R.drawable.loading5);
							break;
						case 6:
							iv.setImageResource(R.drawable.loading6);
							break;
						case 7:
							iv.setImageResource(R.drawable.loading7);
							break;
						case 8:
							iv.setImageResource(R.drawable.loading8);
							break;
						}

						// Keeps index in 1..8: from 7, (7+1)%8 is 0, which becomes 8; from 8, 9%8
						// gives 1.
						index = (index + 1) % 8;
						if (index == 0) {
							index = 8;
						}
					} else if (isAutoLogin) {
						TextView tv = (TextView) findViewById(R.id.loginpromtetext);
						// Only odd frames change the text, so each of the four texts stays for two
						// ticks, about 200 ms.
						switch (index) {
						case 1:
							tv.setText(R.string.loginloading2);
							break;
						case 3:
							tv.setText(R.string.loginloading3);
							break;
						case 5:
							tv.setText(R.string.loginloading4);
							break;
						case 7:
							tv.setText(R.string.loginloading);
							break;
						}

						index = (index + 1) % 8;
						if (index == 0) {
							index = 8;
						}
					}
					break;
				case 1:
				{
					TextView tv = (TextView) findViewById(R.id.loginpromtetext);
					tv.setText((EmLoginLoadingActivity.this
							.getString(R.string.rosterloading)).toString());
				}
					break;
				case 2:
				{
					TextView tv = (TextView) findViewById(R.id.loginpromtetext);
					tv.setText((EmLoginLoadingActivity.this
							.getString(R.string.rosterloading)).toString());
				}
					break;
				// Message 3 (connection closed) ends with result -3.
				case 3:
					setResult(-3);
					finish();
					break;
				case 4:
					setResult(4);
					finish();
					break;
				case 5:
					setResult(5);
					finish();
					break;
				case 6:
					setResult(-5);
					finish();
					break;
				}
				super.handleMessage(msg);
			}
		};
		// uiHandler was just assigned, so message 6 is always queued; nothing in this class
		// removes it, and after ten seconds it finishes the screen with -5.
		if (uiHandler != null) {
			uiHandler.sendEmptyMessageDelayed(6, 10 * 1000);
		}
		handler.postDelayed(this, 100);
	}

	private void initType(int type, Bundle bundle, TextView tv,
			boolean onlyconnect) {
		LogTool.out(TAG, "type=" + type);
		boolean z = false;
		Bundle extras = this.getIntent().getExtras();
		// The type argument is replaced by the "type" extra, which reads 0 when that key is
		// absent; with no extras at all, the caller's value is kept.
		if (extras != null) {
			type = extras.getInt("type");
		}
		// Types other than 0, 1 and 2 start no task, so only message 6, a tap or a callback ends
		// the screen.
		if (type == 0) {
			// Without a "state" extra the state is 0. Any "state" value other than 0–3 leaves
			// state unchanged.
			int stat = getIntent().getIntExtra("state", 0);
			LogTool.out(TAG, "state = " + state);

			switch (stat) {
			case 0:
				state = IndividualSetting.IndividualState.ONLINE;
				break;
			case 1:
				state = IndividualSetting.IndividualState.HIDE;
				break;
			case 2:
				state = IndividualSetting.IndividualState.BUSY;
				break;
			case 3:
				state = IndividualSetting.IndividualState.OFFLINE;
				break;
			}

			tv.setText(getString(R.string.loginloading));
			EmNetManager.getInstance().setLoginInterface(this);
			// A full login also registers for the roster, so success waits for HandleRosterInfo;
			// onlylogin uses the shared thread pool instead of a new thread.
			if (!onlylogin) {
				EmNetManager.getInstance().setRosterInterface(this);

				t = new Thread(new LoginThread());
				t.start();
			} else {
				ThreadPoolManager.getInstance().addTask(
						new OnlyLoginThread(z));
			}

		} else if (type == 1) {
			// Type 1 keeps the current presence and only reloads the roster.
			state = EmNetManager.getInstance().getOnlineState();
			tv.setText((getString(R.string.rosterloading)).toString());
			ThreadPoolManager.getInstance().addTask(new RosterThread(this));

		} else if (type == 2) {

			// extras is non-null here, since type can only be 2 if it was read from them; a
			// missing "state" reads as 0, which selects ONLINE.
			int stat = extras.getInt("state");
			switch (stat) {
			case 0:
				state = IndividualSetting.IndividualState.ONLINE;
				break;
			case 1:
				state = IndividualSetting.IndividualState.HIDE;
				break;
			case 2:
				state = IndividualSetting.IndividualState.BUSY;
				break;
			case 3:
				state = IndividualSetting.IndividualState.OFFLINE;
				break;
			}

			tv.setText(getString(R.string.loginofflineloading));
			ThreadPoolManager.getInstance().addTask(
					new LoginOfflineThread(this));

		}
	}

	private void judgeifLoginAuto(Bundle bundle, ImageView iv, TextView tv) {
		// The personal flag changes only when the extra is present; otherwise the static keeps its
		// value from an earlier launch.
		if (bundle != null && bundle.get("personal") != null) {
			isPersonalLoign = bundle.getBoolean("personal");
		}

		// In a personal login isAutoLogin follows PersonalMobileActivity.isAutoLog; otherwise it
		// keeps its static value.
		if (isPersonalLoign) {
			EmLoginLoadingActivity.isAutoLogin = PersonalMobileActivity.isAutoLog;
		}

		if (isAutoLogin) {
			setTheme(android.R.style.Theme_Translucent);
		}

		// for 不弹出进度条
		if (isAutoLogin) {
			// Auto login blanks both images, so no spinner is shown.
			iv.setImageBitmap(null);

			ImageView iv1 = (ImageView) findViewById(R.id.loginicon);
			iv1.setImageBitmap(null);

			// Width scales from 220 px at 240 dpi: 480 dpi gives 440 px, and 160 dpi gives
			// 35200/240 = 146 px after integer division.
			tv.setWidth(220 * EmSystemFunction.getdensityDpi() / 240);
			// Screens 480 px tall or less get 35 px of left padding.
			if (EmSystemFunction.getHeightPixs() <= 480) {
				tv.setPadding(35, 50, 0, 0);
			} else {
				tv.setPadding(0, 50, 0, 0);
			}

			tv.setTextColor(Color.GRAY);
			tv.setTextSize(13);

			tv.setVisibility(View.GONE);

		}
	}

}
