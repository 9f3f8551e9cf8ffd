/*
 * Walks a phone-sized app from launch through its sign-in screens into the main screen and a state
 * screen, checking each control it needs. The shown helper finds a view, checks that it is
 * visible, has a size and lies wholly inside the window. The tap helper builds on shown and sends
 * a down and up to the middle of the view through the window's root view, so a view covering that
 * point would take the touch. The next helper asserts which screen opened.
 */
package com.pelvevik.mobile.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmLoginSettingActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmStateActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.activity.PersonalPolicyActivity;
import com.pelvevik.mobile.activity.PersonalRegisterPhoneActivity;
import com.pelvevik.mobile.activity.PersonalShowActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * On a phone of 360 by 740 dp, from the start, each control on the way in is on the screen, has a
 * size, and a finger on its middle reaches it (no other view lies over it).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class WalkTest {
	/**
	 * Runs after every test, whether it passed or failed.
	 */
	@After
	public void stop() {
		StandIns.stop();
	}

	/** The view is shown whole inside the window and has a size. */
	private static View shown(Activity a, int id) {
		View v = a.findViewById(id);
		String name = a.getResources().getResourceEntryName(id);
		App.waitFor(() -> false, 0);
		assertTrue(name + " shown", v.isShown());
		int[] p = new int[2];
		v.getLocationInWindow(p);
		View root = a.getWindow().getDecorView();
		assertTrue(name + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
		// Edges are in window pixels, so a 100-pixel-wide view at x 1000 in a 1080-pixel window
		// ends at 1100 and fails.
		assertTrue(name + " on the screen", p[0] >= 0 && p[1] >= 0 && p[0] + v.getWidth() <= root.getWidth() && p[1] + v.getHeight() <= root.getHeight());
		return v;
	}

	/** A finger down and up on the middle of the control, given to the window as the screen gives it. */
	private static void tap(Activity a, int id) {
		View v = shown(a, id);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// The middle point; a 280 by 48 view at (40, 600) is hit at (180, 624), and dividing by 2f
		// keeps half pixels.
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Both events share the down time t, and the up comes 50 ms later, so the pair reads as
		// one short press.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the work queued on the main thread, such as the click the view posts on the finger
		// up, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T next(Class<T> cls) throws Exception {
		Activity a = App.follow(20000);
		// The message names whatever screen opened instead, to show where the walk went off
		// course.
		assertTrue(cls.getSimpleName() + " opened, not " + a, cls.isInstance(a));
		return cls.cast(a);
	}

	@Test
	public void walkInFromTheStart() throws Exception {
		App.startServers();
		App.launch(PersonalMobileActivity.class);
		Activity show = next(PersonalShowActivity.class);
		tap(show, R.id.btn_show_register);
		Activity register = next(PersonalRegisterPhoneActivity.class);
		shown(register, R.id.et_personal_phoneNo);
		shown(register, R.id.btn_personal_next);
		shown(register, R.id.tv_Personal_email_login);
		tap(register, R.id.tv_personal_clause);
		next(PersonalPolicyActivity.class);
		// The back control is tapped on the register screen, not on the policy screen opened just
		// before.
		tap(register, R.id.rl_personal_back);
		show = next(PersonalShowActivity.class);
		tap(show, R.id.btn_show_login);
		Activity login = next(PersonalLoginActivity.class);
		tap(login, R.id.rl_personal_forget_pwd);
		next(PersonalRegisterPhoneActivity.class);
		tap(login, R.id.rl_personal_login_register);
		next(PersonalRegisterPhoneActivity.class);
		tap(login, R.id.LogOption);
		next(EmLoginSettingActivity.class);
		shown(login, R.id.rl_personal_login_back);
		((EditText) shown(login, R.id.username)).setText("13800138001");
		((EditText) shown(login, R.id.pwd)).setText("alice123");
		tap(login, R.id.btnlogin);
		// The kind of this screen is not checked, only that it has the try button.
		Activity intro = App.follow(20000);
		tap(intro, R.id.btn_try);
		EmMainActivity main = next(EmMainActivity.class);
		// Each row holds the menu control, the tab it should show, and a control inside that tab.
		int[][] tabs = { { R.id.menucontact, R.id.tabcontact, R.id.rb_mobile }, { R.id.menucall, R.id.tabcall, R.id.dial_delete },
				{ R.id.menumore, R.id.tabmore, R.id.userstate }, { R.id.menusession, R.id.tabsession, R.id.listsession } };
		for (int[] tab : tabs) {
			tap(main, tab[0]);
			shown(main, tab[1]);
			shown(main, tab[2]);
		}
		// After the loop the session tab is showing, so the more tab is opened again to reach the
		// state control.
		tap(main, R.id.menumore);
		tap(main, R.id.userstate);
		Activity state = next(EmStateActivity.class);
		shown(state, R.id.rl_state_online);
		tap(state, R.id.rl_state_back);
		assertTrue("state screen left", state.isFinishing());
	}
}
