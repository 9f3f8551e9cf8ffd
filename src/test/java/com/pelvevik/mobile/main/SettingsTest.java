/*
 * Walks the More-tab screens for language, notifications, refresh, About and feedback. Each screen
 * is opened by a click and taken from App.follow. Results are passed back with Ui.result,
 * innermost first, so a chooser's choice reaches its settings screen and that screen's result
 * reaches main. Assertions check what ends up in IndividualSetting, in the labels of the parent
 * screens and, for feedback, in what the XMPP server collected.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmAboutActivity;
import com.pelvevik.mobile.activity.EmFeedBackActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmMoreItemActivity;
import com.pelvevik.mobile.activity.EmProductActivity;
import com.pelvevik.mobile.util.IndividualSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Settings, About, intro, update and feedback, from the More tab. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
	EmMainActivity main;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menumore));
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Language chosen, chooser reopened and cancelled, back: stored, and the screen reports the change. */
	@Test
	public void language() throws Exception {
		main.findViewById(R.id.ilanguage).performClick();
		Activity lang = App.follow(5000);
		lang.findViewById(R.id.setlanguage).performClick();
		Activity sel = App.follow(5000);
		// The traditional choice is expected to be stored as language 1, checked after back.
		sel.findViewById(R.id.layouttraditional).performClick();
		sel.findViewById(R.id.btnlanguageok).performClick();
		Ui.result(lang, sel);
		// The chooser is reopened and cancelled; the earlier choice must stay.
		lang.findViewById(R.id.setlanguage).performClick();
		Activity again = App.follow(5000);
		again.findViewById(R.id.btnlanguagecancel).performClick();
		Ui.result(lang, again);
		lang.findViewById(R.id.back_btn).performClick();
		assertEquals(1, IndividualSetting.getInstance().getLanguage());
		// The language screen is expected to return result code 1. After that result reaches main,
		// the About label reads in traditional script.
		assertEquals(1, shadowOf(lang).getResultCode());
		Ui.result(main, lang);
		assertEquals("關於", ((TextView) main.findViewById(R.id.abouttext)).getText().toString());
	}

	/** Sound off in the notification settings; "WLAN only" in the refresh chooser, shown on the save screen. */
	@Test
	public void notifyAndRefresh() throws Exception {
		// The sound setting is read first, so the test holds whichever way it starts; a click on
		// rl_voice must flip it at once, without any OK.
		boolean voice = IndividualSetting.getInstance().getVoice();
		main.findViewById(R.id.inotify).performClick();
		Activity notify = App.follow(5000);
		notify.findViewById(R.id.rl_voice).performClick();
		assertEquals(!voice, IndividualSetting.getInstance().getVoice());
		main.findViewById(R.id.isave).performClick();
		Activity save = App.follow(5000);
		save.findViewById(R.id.netrefresh).performClick();
		Activity refresh = App.follow(5000);
		// The WLAN-only refresh choice is expected to be stored as 1.
		refresh.findViewById(R.id.layoutwifirefresh).performClick();
		refresh.findViewById(R.id.btnrefreshok).performClick();
		Ui.result(save, refresh);
		assertEquals(1, IndividualSetting.getInstance().getContactRefresh());
		assertEquals(save.getString(R.string.wifirefresh), ((TextView) save.findViewById(R.id.refreshtext)).getText().toString());
	}

	/**
	 * About → update check ("no update" toast), portal page, product intro and its button; closing About
	 * leaves the session header hidden while online.
	 */
	@Test
	public void about() throws Exception {
		main.findViewById(R.id.aboutbtn).performClick();
		Activity about = App.follow(5000);
		assertTrue(about instanceof EmAboutActivity);
		about.findViewById(R.id.updatebtn).performClick();
		// The wait's result is ignored; the assertEquals after it reports a missing toast.
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
		assertEquals(about.getString(R.string.umeng_no_update), ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.visitbtn).performClick();
		// App.follow's result is assigned straight to EmMoreItemActivity, so a different activity
		// fails with a cast error.
		EmMoreItemActivity portal = App.follow(5000);
		assertEquals("http://portal.example/", shadowOf((WebView) portal.findViewById(R.id.web)).getLastLoadedUrl());
		about.findViewById(R.id.introbtn).performClick();
		Activity intro = App.follow(5000);
		assertTrue(intro instanceof EmProductActivity);
		intro.findViewById(R.id.btn_try).performClick();
		assertTrue(intro.isFinishing());
		// btn_try must only finish the intro, starting no other activity.
		assertEquals(null, App.nextStarted());
		about.findViewById(R.id.back_btn).performClick();
		Ui.result(main, about);
		// session_listview_header_container is a static field, hence f.get(null); it is read by
		// reflection.
		java.lang.reflect.Field f = EmMainActivity.class.getDeclaredField("session_listview_header_container");
		f.setAccessible(true);
		assertEquals(View.GONE, ((View) f.get(null)).getVisibility());
	}

	/** The feedback form sends the typed text in a feedback IQ, unescaped once. */
	@Test
	public void feedbackForm() throws Exception {
		// The form is started directly with App.launch after imoreback is clicked, instead of
		// being taken from App.follow.
		main.findViewById(R.id.imoreback).performClick();
		Activity form = App.launch(EmFeedBackActivity.class);
		((EditText) form.findViewById(R.id.feedbackedit)).setText("Calls & chats <fine>");
		form.findViewById(R.id.btnfeedok).performClick();
		assertTrue(App.waitFor(() -> !StandIns.xmpp().feedback().isEmpty(), 5000));
		String got = StandIns.xmpp().feedback().get(0);
		// The typed text must come back with & and < > restored. It sits between the [android]
		// prefix and the name and mobile fields of the feedback text.
		assertTrue(got, got.contains("[android]Calls & chats <fine>[ name : ") && got.contains(",mobile: 13800138001"));
	}
}
