/*
 * Checks signing in against the servers that App.startServers brings up before each test and
 * StandIns.stop takes down after it. The cases are manual login to the main screen, the
 * phone-contact match that reloads the roster through a loading screen, the server dying during
 * that reload, sign-in on the next launch, offline sign-in with no network, and the refusals of
 * the login form. The tests share helpers that take the network away, open the contacts tab to
 * look for a roster friend, and hand the loading screen's result to the main screen by hand.
 */
package com.pelvevik.mobile.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmLoginLoadingActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.PersonalLoginActivity;
import com.pelvevik.mobile.activity.PersonalMobileActivity;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(AppTestRunner.class)
public class SignInTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/**
	 * Passing false clears the active network in Robolectric's ConnectivityManager shadow, so
	 * getActiveNetworkInfo returns null as it does with no network; true changes nothing.
	 */
	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** Once the roster is handled, the contacts tab shows the user's friend from the roster. */
	static void assertDepartments(Activity main) {
		// EmMainActivity.isRosterRefreshEnd is a static flag, polled for up to 15 s before the
		// contacts are looked at.
		assertTrue(App.waitFor(() -> EmMainActivity.isRosterRefreshEnd, 15000));
		android.view.View tab = main.findViewById(R.id.menucontact);
		// The tab gets a raw touch-down and touch-up pair rather than performClick, which drives
		// its touch handling rather than its click listener.
		tab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		tab.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		main.findViewById(R.id.rb_friend).performClick();
		// The failure message is built before the wait starts, so on failure it shows the screen
		// text as it was when polling began, not when the wait ran out.
		assertTrue(App.texts(main).toString(), App.waitFor(() -> App.texts(main).contains("Grace Sun"), 5000));
	}

	/** The main screen's loading screen (roster reload after the phone contacts went up) ends with a success code for it. */
	static void loadingScreen(Activity main) throws Exception {
		// The loading screen is the next activity the main screen starts.
		Activity loading = App.follow(15000);
		assertTrue(String.valueOf(loading), loading instanceof EmLoginLoadingActivity);
		assertTrue(App.waitFor(loading::isFinishing, 15000));
		// Any positive result code counts as success; the server-down test expects -3 instead.
		assertTrue(shadowOf(loading).getResultCode() > 0);
		// Robolectric does not deliver the result by itself. It is passed in with the loading
		// screen's own intent as the request, so the main screen's handling runs before
		// assertDepartments looks at the roster.
		shadowOf(main).receiveResult(loading.getIntent(), shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
	}

	/** Entry screen → Login → typed mobile and password → intro → main screen, signed in as that user, showing the roster. */
	@Test
	public void manualLoginReachesMainScreen() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		assertNotNull(main);
		// The main screen's intent carries the signed-in name as the extra "name".
		assertEquals("13800138001", main.getIntent().getStringExtra("name"));
		// The name is also stored as the default user that later launches start from.
		assertEquals("13800138001", IndividualSetting.getInstance().getDefaultUserName());
		assertDepartments(main);
	}

	/** Agreeing to match phone contacts uploads them; the loading screen reloads the roster and the main screen rebuilds its tree. */
	@Test
	public void contactMatchReloadsRosterThroughLoadingScreen() throws Exception {
		EmMainActivity main = signInAgreeingToMatch();
		loadingScreen(main);
		assertDepartments(main);
	}

	/** The server goes down while the loading screen reloads the roster; the main screen gets no success code (above 0). */
	@Test
	public void serverDownWhileLoadingIsNoSuccess() throws Exception {
		signInAgreeingToMatch();
		// A one-element array lets the lambda store the intent it finds, since locals captured by
		// a lambda must be effectively final.
		android.content.Intent[] next = new android.content.Intent[1];
		// Polls until the main screen has asked to start another activity; the test then launches
		// that intent itself, inside the lock below.
		assertTrue(App.waitFor(() -> (next[0] = App.nextStarted()) != null, 15000));
		Activity loading;
		// Holding the stand-in's lock keeps it from answering while the screen comes up: the roster is still loading when it goes down.
		synchronized (StandIns.xmpp()) {
			loading = App.launch(next[0]);
			assertTrue(String.valueOf(loading), loading instanceof EmLoginLoadingActivity);
			StandIns.xmpp().crash();
		}
		// The exact code -3 is asserted, not merely a code that is not positive.
		assertTrue(App.waitFor(loading::isFinishing, 15000));
		assertEquals(-3, shadowOf(loading).getResultCode());
	}

	/** Bob is in the phone book; alice signs in and agrees to match her phone contacts. */
	private static EmMainActivity signInAgreeingToMatch() throws Exception {
		// Adds a phone contact before sign-in, so the match prompt has something to upload.
		standin.ContactsProvider.add("Bob", "13800138002");
		EmMainActivity main = App.signIn("13800138001", "alice123");
		assertTrue(Dialogs.waitText(main.getString(R.string.dialog_agree), 5000));
		// Agreeing starts the upload; callers then expect the loading screen to follow.
		Dialogs.click(main.getString(R.string.dialog_agree));
		return main;
	}

	/** After one sign-in, the next launch signs in with the saved account and opens the main screen. */
	@Test
	public void nextLaunchSignsInWithSavedAccount() throws Exception {
		App.signIn("13800138001", "alice123");
		// A second launch of the entry activity, with the name and password saved by the first
		// sign-in.
		App.launch(PersonalMobileActivity.class);
		Activity next = App.follow(20000);
		assertTrue(String.valueOf(next), next instanceof EmMainActivity);
		// The automatic sign-in passes the saved name on just as the manual one does.
		assertEquals("13800138001", next.getIntent().getStringExtra("name"));
		assertDepartments(next);
	}

	/** The saved account signs in offline when the phone has no network. */
	@Test
	public void launchWithoutNetworkSignsInOffline() throws Exception {
		App.signIn("13800138001", "alice123");
		// The network goes off only after the first sign-in, so a saved account exists.
		network(false);
		App.launch(PersonalMobileActivity.class);
		Activity next = App.follow(20000);
		// Without network the launch still reaches the main screen, not the login screen.
		assertTrue(String.valueOf(next), next instanceof EmMainActivity);
	}

	/** Checks: an empty name is refused with a toast; a wrong password gets the wrong-info dialog. */
	@Test
	public void loginRefusesEmptyNameAndWrongPassword() throws Exception {
		App.launch(PersonalMobileActivity.class);
		App.follow(5000).findViewById(R.id.btn_show_login).performClick();
		Activity login = App.follow(5000);
		((EditText) login.findViewById(R.id.username)).setText("");
		((EditText) login.findViewById(R.id.pwd)).setText("alice123");
		login.findViewById(R.id.btnlogin).performClick();
		// The toast is checked right after the click with no wait, so the refusal has to come
		// straight away.
		assertEquals(login.getString(R.string.login_null_username), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.username)).setText("13800138001");
		((EditText) login.findViewById(R.id.pwd)).setText("wrong1");
		login.findViewById(R.id.btnlogin).performClick();
		String wrong = login.getString(R.string.dialog_login_wrong_info);
		// A wrong password needs the server's answer, so the dialog gets up to 20 s.
		assertTrue(Dialogs.waitText(wrong, 20000));
		// The screen typed into stays the login screen.
		assertTrue(login instanceof PersonalLoginActivity);
	}
}
