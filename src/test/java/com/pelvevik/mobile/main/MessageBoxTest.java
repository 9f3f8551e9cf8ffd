/*
 * Covers what happens after a mail attachment has been downloaded. download() walks from the mail
 * tab through the WebView's download listener, the confirm dialog and DownloadService2's start
 * command to the EmPromptActivity that reports the file. attachmentPrompt confirms the prompt and
 * checks the ACTION_VIEW intent for the saved file. messageBox makes activity resolution strict,
 * so that intent finds no handler and the EmWarnActivity box appears. It then switches to WLAN and
 * expects the main screen to start EmLoginLoadingActivity for a result.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmLoginLoadingActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmPromptActivity;
import com.pelvevik.mobile.activity.EmWarnActivity;
import com.pelvevik.mobile.service.DownloadService2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.StandIns;

/** Two-button prompt (after a mail attachment download) and message box. */
@RunWith(AppTestRunner.class)
public class MessageBoxTest {
	/**
	 * URL handed to the download listener; its last path segment, client.apk, is the name the
	 * prompt and the saved file are expected to carry.
	 */
	static final String ATTACHMENT = "http://m2.mail.example/client.apk";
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

	/** Mail tab → an attachment link → download → the prompt names the file; OK opens it in a viewer. */
	@Test
	public void attachmentPrompt() throws Exception {
		EmPromptActivity prompt = download();
		assertTrue(App.texts(prompt).contains(main.getString(R.string.attach_download_done)));
		// The prompt view holds its content as separate lines: the file name first, then the open
		// question.
		assertEquals(java.util.Arrays.asList("client.apk", main.getString(R.string.attach_open_prompt)), lines(prompt));
		prompt.findViewById(R.id.warnsessionok).performClick();
		Intent view = App.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The intent's data is a file path; the file must exist and hold bytes, which shows the
		// service actually wrote the download.
		File file = new File(view.getData().getPath());
		assertEquals("client.apk", file.getName());
		assertTrue(file.length() > 0);
		// The listener was given application/octet-stream, yet the viewer intent is expected to
		// carry the package-archive type.
		assertEquals("application/vnd.android.package-archive", view.getType());
		// Result code 1 is what the prompt is expected to return after OK.
		assertEquals(1, shadowOf(prompt).getResultCode());
	}

	/**
	 * No program opens the file: a message box says so. While it is up the phone moves to WLAN: the
	 * app reconnects in the foreground, with the loading screen.
	 */
	@Test
	public void messageBox() throws Exception {
		EmPromptActivity prompt = download();
		// checkActivities(true) makes startActivity throw when no activity resolves the intent;
		// that is how this test reaches the "no program" case.
		shadowOf(main.getApplication()).checkActivities(true);
		prompt.findViewById(R.id.warnsessionok).performClick();
		Activity box = App.follow(2000);
		assertTrue(box instanceof EmWarnActivity);
		assertTrue(App.texts(box).contains(main.getString(R.string.cannotopen)));
		assertEquals(java.util.Collections.singletonList(main.getString(R.string.noprogram)), lines(box));
		Ui.switchToWlan(main);
		// A condition that never holds turns waitFor into a plain 300 ms pause, giving the
		// reconnect time to run.
		App.waitFor(() -> false, 300);
		org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(next);
		assertEquals(EmLoginLoadingActivity.class.getName(), next.intent.getComponent().getClassName());
		// The loading screen must be started for a result with request code 23.
		assertEquals(23, next.requestCode);
	}

	/** Mail tab → the page offers an attachment → confirm → the download service fetches it → the prompt. */
	private EmPromptActivity download() throws Exception {
		App.touch(main.findViewById(R.id.menumail));
		WebView mail = main.findViewById(R.id.emmail);
		assertTrue(App.waitFor(() -> shadowOf(mail).getDownloadListener() != null, 5000));
		// Calls the listener directly, as if the page had started a download, with content length
		// 0.
		shadowOf(mail).getDownloadListener().onDownloadStart(ATTACHMENT, "", "attachment", "application/octet-stream", 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirmdownloadattach), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button, including the
		// service start.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service;
		// Started services are drained in order until the DownloadService2 one is found, skipping
		// others and those without a component. If none matches, the loop ends on null and the
		// next assertion fails.
		do {
			service = shadowOf(main).getNextStartedService();
		} while (service != null && (service.getComponent() == null
				|| !DownloadService2.class.getName().equals(service.getComponent().getClassName())));
		assertNotNull(service);
		// Robolectric does not run a started service by itself, so the service is built from the
		// captured intent and its start command is run by hand (flags 0, start id 1).
		Robolectric.buildService(DownloadService2.class, service).create().startCommand(0, 1);
		Activity prompt = App.follow(10000);
		assertTrue(prompt instanceof EmPromptActivity);
		return (EmPromptActivity) prompt;
	}

	/** The lines the prompt view draws (content split on '*'). */
	private static java.util.List<String> lines(Activity a) {
		// Reads the private Items field of the prompt view by reflection; renaming that field
		// breaks these tests.
		return ReflectionHelpers.getField(a.findViewById(R.id.promptview), "Items");
	}
}
