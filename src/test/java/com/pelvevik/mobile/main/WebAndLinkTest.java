package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmMoreItemActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

import standin.StandIns;

/** Web pages, conflict, Back key: from the main screen after sign-in. */
@RunWith(AppTestRunner.class)
public class WebAndLinkTest {
	/**
	 * The user value expected in page URLs and the owner checked for every session key.
	 */
	static final String ALICE = "20000000000000000101";
	EmMainActivity main;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** The Mail tab loads the mail page with a session key the server issued. */
	@Test
	public void mailTab() throws Exception {
		App.touch(main.findViewById(R.id.menumail));
		WebView mail = main.findViewById(R.id.emmail);
		// The page loads asynchronously, so the test polls for up to 5 s until any URL is
		// recorded.
		assertTrue(App.waitFor(() -> shadowOf(mail).getLastLoadedUrl() != null, 5000));
		Uri url = Uri.parse(shadowOf(mail).getLastLoadedUrl());
		assertTrue(StandIns.xmpp().checkSessionKey(ALICE, url.getQueryParameter("sessionkey")));
	}

	/** More → balance opens the balance page with the user and a server session key. */
	@Test
	public void balancePage() throws Exception {
		App.touch(main.findViewById(R.id.menumore));
		main.findViewById(R.id.balance).performClick();
		// The balance entry opens its own screen; follow takes up the screen that opens next.
		EmMoreItemActivity page = App.follow(5000);
		WebView web = page.findViewById(R.id.web);
		assertTrue(App.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 5000));
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals(ALICE, url.getQueryParameter("user"));
		// The prefix pins host, path and lang=en as the first query parameter.
		assertTrue(url.toString().startsWith("http://cloud.example/pcloud/balance?lang=en&"));
		assertTrue(StandIns.xmpp().checkSessionKey(ALICE, url.getQueryParameter("sessionkey")));
	}

	/** The same account signs in elsewhere: the main screen goes offline and says why. */
	@Test
	public void conflict() throws Exception {
		// A second login on the same account makes the server drop the app's connection.
		XMPPConnection other = Ui.login("13800138001", "alice123", "android");
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE, 5000));
		// A condition that is never true turns this into a fixed 300 ms pause, letting the screen
		// apply the offline state.
		App.waitFor(() -> false, 300);
		// The header view is a static field, so it is read by reflection with a null target.
		Field f = EmMainActivity.class.getDeclaredField("session_lit_view_header_view");
		f.setAccessible(true);
		TextView msg = ((android.view.View) f.get(null)).findViewById(R.id.session_message_info_textview);
		assertEquals(main.getString(R.string.login_conflict), msg.getText().toString());
		assertEquals(main.getString(R.string.offline), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
		// The second client is closed so it does not outlive the test.
		other.disconnect();
	}

	/** Back on the main screen sends the app home and never finishes it. */
	@Test
	public void backGoesHome() throws Exception {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		// The next started intent must be a home intent while the main screen keeps running.
		android.content.Intent home = App.nextStarted();
		assertNotNull(home);
		assertTrue(home.hasCategory(android.content.Intent.CATEGORY_HOME));
	}
}
