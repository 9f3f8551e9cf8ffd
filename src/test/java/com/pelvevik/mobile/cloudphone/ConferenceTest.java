/*
 * Tests the phone conference screen: number entry with its checks, launch, the polled state
 * changes up to finish and end, and reopening a past conference from the call tab's history. The
 * static helpers build the starting screen and are shared with ConferenceRelaunchTest. Results of
 * child screens are passed back by hand with receiveResult, so each helper follows a started
 * activity and then returns its result to the one that started it.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.comference.ConferenceRemeberLog;
import com.pelvevik.mobile.comference.ConferenceTextView;
import com.pelvevik.mobile.comference.EmConferenceMainUI;
import com.pelvevik.mobile.comference.MainTopRightDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Phone conference, its history and re-launch. */
@RunWith(AppTestRunner.class)
public class ConferenceTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** The conference screen's right button → "type a number" → the number dialog → typed number → affirm. */
	static String addNumber(EmConferenceMainUI conf, String number) throws Exception {
		conf.findViewById(R.id.right).performClick();
		// The request intent is taken before the menu is followed, so receiveResult below answers
		// the exact request the conference screen made.
		Intent request = shadowOf(conf).peekNextStartedActivityForResult().intent;
		MainTopRightDialog menu = (MainTopRightDialog) App.follow(5000);
		menu.findViewById(R.id.scr_top_right_number).performClick();
		// The menu's result code is handed back with no data intent, so the code alone tells the
		// conference screen which item was picked. The number dialog opens in response.
		shadowOf(conf).receiveResult(request, shadowOf(menu).getResultCode(), null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etname)).setText(number);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 50 ms pause lets the validation toast post. The return value is the text of the
		// newest toast shown so far.
		App.waitFor(() -> false, 50);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sign-in, call tab → conference pane → its entry (no history yet): a new conference with alice as compere. */
	static EmConferenceMainUI newConference() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		// isRosterRefreshEnd is a static flag on the main activity. Waiting up to 20000 ms makes
		// sure the contacts are loaded before the conference screen opens.
		assertTrue(App.waitFor(() -> EmMainActivity.isRosterRefreshEnd, 20000));
		App.touch(main.findViewById(R.id.menucall));
		App.touch(main.findViewById(R.id.menucall));
		main.findViewById(R.id.huiyi).performClick();
		// nocall_log_conference is the entry shown while there is no conference history yet, so
		// this path relies on starting from a fresh sign-in.
		main.findViewById(R.id.nocall_log_conference).performClick();
		return (EmConferenceMainUI) App.follow(5000);
	}

	/** A new conference with bob's typed number added. */
	static EmConferenceMainUI conferenceWithBob() throws Exception {
		EmConferenceMainUI conf = newConference();
		addNumber(conf, "13800138002");
		return conf;
	}

	/** Launch → the server dials (polled: launching, started) → end → finished. Checks: bad and repeated numbers. */
	@Test
	public void launchPollAndEnd() throws Exception {
		EmConferenceMainUI conf = conferenceWithBob();
		// "12345" is refused with phone_number_error, and adding the same number again is refused
		// with phone_number_repeat. Neither adds a row, so the list holds two rows: the compere
		// and the added number.
		assertEquals(conf.getString(R.string.phone_number_error), addNumber(conf, "12345"));
		assertEquals(conf.getString(R.string.phone_number_repeat), addNumber(conf, "13800138002"));
		assertEquals(2, ((ListView) conf.findViewById(R.id.list_call_log)).getAdapter().getCount());
		ConferenceTextView launch = (ConferenceTextView) conf.findViewById(R.id.launch);
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_CALLING, 5000));
		// No tap comes between these two waits. The polling alone moves the button from
		// STATE_CALLING to STATE_FINISH; the tap after that ends the conference and returns the
		// button to STATE_INIT.
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_FINISH, 10000));
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_INIT, 5000));
	}

	/** The call tab's conference list shows the past conference; its row re-opens it with its members. */
	@Test
	public void historyReopensConference() throws Exception {
		EmConferenceMainUI conf = conferenceWithBob();
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> ((ConferenceTextView) conf.findViewById(R.id.launch)).getState()
				== ConferenceTextView.STATE_CALLING, 5000));
		// Leaving with the left button while calling goes back to the main screen. Its conference
		// history should then hold exactly one row.
		conf.findViewById(R.id.left).performClick();

		// The static instance is used because this test never held a reference to the main screen;
		// newConference kept it local.
		EmMainActivity main = EmMainActivity.instance;
		ListView history = (ListView) main.findViewById(R.id.conference_list_call_log);
		assertTrue(App.waitFor(() -> history.getAdapter().getCount() == 1, 5000));
		// getView builds a fresh row for position 0 with its listeners attached, so both the row
		// click and its tag click can be fired directly.
		View row = history.getAdapter().getView(0, null, history);
		row.performClick();
		EmConferenceMainUI again = (EmConferenceMainUI) App.follow(5000);
		// The reopened conference lists the same two rows it was launched with.
		assertEquals(2, ((ListView) again.findViewById(R.id.list_call_log)).getAdapter().getCount());
		// The row's tag view opens the ConferenceRemeberLog screen instead of reopening the
		// conference.
		row.findViewById(R.id.tag).performClick();
		assertTrue(App.follow(5000) instanceof ConferenceRemeberLog);
	}
}
