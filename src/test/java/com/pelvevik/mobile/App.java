package com.pelvevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;

import com.pelvevik.mobile.util.IndividualSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;
import standin.StandIns;

/** Runs the app as a user would under Robolectric: starts screens, follows the ones they open, waits, reads the screen. */
public final class App {
	/** The lifecycle of each screen launched, for the user's leaving it and coming back. */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	private App() {
	}

	/** Starts the stand-in servers and points the app's server settings at them. */
	public static void startServers() throws Exception {
		StandIns.start();
		ContactsProvider.install();
		IndividualSetting.getInstance(RuntimeEnvironment.getApplication()).setServPort(StandIns.xmppPort());
	}

	/**
	 * Signs in as a user does on a fresh install: entry screen → Login → name and password →
	 * product intro → its try button; returns the main screen.
	 */
	public static EmMainActivity signIn(String name, String password) throws Exception {
		launch(PersonalMobileActivity.class);
		follow(5000).findViewById(R.id.btn_show_login).performClick();
		Activity login = follow(5000);
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.pwd)).setText(password);
		login.findViewById(R.id.btnlogin).performClick();
		Activity intro = follow(20000);
		intro.findViewById(R.id.btn_try).performClick();
		return (EmMainActivity) follow(5000);
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return kept(Robolectric.buildActivity(cls).setup());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return kept(Robolectric.buildActivity(cls, intent).setup());
	}

	private static <T extends Activity> T kept(ActivityController<T> screen) {
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** The user leaves the screen (for another screen or the home screen): the system pauses and stops it. */
	public static void leave(Activity a) {
		screens.get(a).pause().stop();
	}

	/** The screen ends by another way than Back: the system pauses, stops and destroys it. */
	public static void end(Activity a) {
		screens.get(a).pause().stop().destroy();
	}

	/** The system now ranks the app's process as cached (what Home or Back lead to). */
	public static void background() {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/**
	 * The user comes back to the screen: it is restarted and resumed; an intent sent to it as the
	 * single-top screen on top (a notification tap) reaches it before it resumes.
	 */
	public static void comeBack(Activity a, Intent intent) {
		ActivityController<?> screen = screens.get(a).restart();
		if (intent != null) {
			screen.newIntent(intent);
		}
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the app starts an activity and launches it. */
	public static <T extends Activity> T follow(long timeoutMs) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		// Intents to other apps (no component) are passed over.
		waitFor(() -> (next[0] = nextStarted()) != null && next[0].getComponent() != null, timeoutMs);
		return next[0] == null || next[0].getComponent() == null ? null : launch(next[0]);
	}

	/**
	 * Runs posted work on the main looper while background threads go on, until the condition holds
	 * or time runs out; the looper's clock moves on with the time waited, so delayed work comes due.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The texts shown on the activity's window, in tree order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible views under v, in tree order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	/** A finger down and up on the view (the main screen's tabs act on the touch, not on a click). */
	public static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
