/*
 * Taps the conference launch button three times on a new conference with one added number and
 * follows ConferenceTextView's state through calling, finish and init. It then requires the init
 * state to hold.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.comference.ConferenceTextView;
import com.pelvevik.mobile.comference.EmConferenceMainUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** Rule: a launch tapped again while dialling replaces the first; once ended, the screen stays ended. */
@RunWith(AppTestRunner.class)
public class ConferenceRelaunchTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** The first launch's poll stops when the second starts, so it cannot turn the ended screen back to "end". */
	@Test
	public void relaunchWhileDiallingThenEnd() throws Exception {
		EmConferenceMainUI conf = ConferenceTest.conferenceWithBob();
		ConferenceTextView launch = (ConferenceTextView) conf.findViewById(R.id.launch);
		// The first tap launches the conference, and the server's dialling puts the button in
		// STATE_CALLING.
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_CALLING, 5000));
		// The second tap comes while the first launch is still calling. The state must then reach
		// STATE_FINISH within 10000 ms.
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_FINISH, 10000));
		// This third tap ends the conference, which must bring the button back to STATE_INIT.
		conf.findViewById(R.id.launch_parent).performClick();
		assertTrue(App.waitFor(() -> launch.getState() == ConferenceTextView.STATE_INIT, 5000));
		// assertFalse requires the state to stay STATE_INIT for the whole 2500 ms. A poll left
		// over from the first launch that set the state again would make waitFor return true and
		// fail the test.
		assertFalse(App.waitFor(() -> launch.getState() != ConferenceTextView.STATE_INIT, 2500));
	}
}
