/*
 * Drives the main screen's options menu. Each test signs in against the servers started in signIn
 * and switches tab by touching a tab button. It then opens the menu through openOptionsMenu and
 * takes the menu activity that App.follow returns. Ui.result hands the menu's result back to the
 * main screen, which acts on the chosen item. The assertions check that effect, either a WebView
 * reload or a "no update" toast. StandIns.stop runs after each test, so every test starts from a
 * fresh sign-in.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMailMenuActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmMoreMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Menus: the menu key on the Mail and More tabs, and what the main screen does with each item. */
@RunWith(AppTestRunner.class)
public class MenuTest {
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

	/** Mail tab → menu → refresh reloads the mail page; menu → the update item asks for an update. */
	@Test
	public void mailMenu() throws Exception {
		App.touch(main.findViewById(R.id.menumail));
		WebView mail = main.findViewById(R.id.emmail);
		// The mail WebView must have loaded a page before the refresh item is used; the reload
		// counter checked below is then expected to be exactly 1.
		assertTrue(App.waitFor(() -> shadowOf(mail).getLastLoadedUrl() != null, 5000));
		Activity menu = openMenu();
		assertTrue(menu instanceof EmMailMenuActivity);
		menu.findViewById(R.id.menuFresh).performClick();
		Ui.result(main, menu);
		assertEquals(1, shadowOf(mail).getReloadInvocations());
		// A fresh menu activity is opened for the second item, because the first one has already
		// handed its result to main.
		menu = openMenu();
		menu.findViewById(R.id.menuSearch).performClick();
		Ui.result(main, menu);
		// The toast shows up asynchronously, so its text is polled for up to 2000 ms before it is
		// compared with umeng_no_update.
		assertTrue(App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000));
		assertEquals(main.getString(R.string.umeng_no_update), ShadowToast.getTextOfLatestToast());
	}

	/** More tab → menu → the update item asks for an update. */
	@Test
	public void moreMenu() throws Exception {
		App.touch(main.findViewById(R.id.menumore));
		Activity menu = openMenu();
		assertTrue(menu instanceof EmMoreMenuActivity);
		menu.findViewById(R.id.menuSearch).performClick();
		Ui.result(main, menu);
		assertTrue(App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000));
		assertEquals(main.getString(R.string.umeng_no_update), ShadowToast.getTextOfLatestToast());
	}

	/** The menu key, as the window calls it. */
	private Activity openMenu() throws Exception {
		// openOptionsMenu is expected to start a separate menu activity rather than a native menu;
		// App.follow waits up to 2000 ms for it.
		main.openOptionsMenu();
		return App.follow(2000);
	}
}
