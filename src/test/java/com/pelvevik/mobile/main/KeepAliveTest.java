/*
 * Covers the background work that runs after sign-in: the keep-alive alarm and the reaction to
 * losing the network. keepAlive reads the first scheduled alarm and checks its timing and target.
 * It then fires the alarm, finds the EmPingService start it caused, runs that service by hand and
 * waits for the server's empty IQ result. networkLost removes the active network, broadcasts the
 * connectivity change, and checks the online state, the dialog text and the status label.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.service.EmPingManager;
import com.pelvevik.mobile.service.EmPingService;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;

import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** Keep-alive and the network monitor, after sign-in. */
@RunWith(AppTestRunner.class)
public class KeepAliveTest {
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

	/** The keep-alive alarm (20 s, then every 110 s) reaches the ping service, whose ping the server answers. */
	@Test
	public void keepAlive() throws Exception {
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// Index 0: the keep-alive alarm must be the first one scheduled after sign-in.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
		// The trigger of 20000 is the 20 s first delay and the interval of 110000 the 110 s
		// repeat, both read from Robolectric's scheduled-alarm record.
		assertEquals(20000, alarm.getTriggerAtMs());
		assertEquals(110000, alarm.getIntervalMs());
		// The alarm targets EmPingManager, not the service, so the ping service is reached only
		// after the alarm is handled; hence the search below.
		assertEquals(EmPingManager.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		shadowOf(am).fireAlarm(alarm);
		// The result is discarded; the call only gives the fired alarm 100 ms to start the
		// service.
		App.waitFor(() -> false, 100);
		Intent started;
		// Other services may have been started since sign-in, so this skips them until
		// EmPingService is found or the queue returns null.
		do {
			started = shadowOf(main.getApplication()).getNextStartedService();
		} while (started != null && !EmPingService.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
		assertNotNull(started);
		List<IQ> answers = new ArrayList<IQ>();
		// The listener is added before the service runs, so the reply cannot slip by. It keeps
		// only result IQs from the server that have no child element, the form of the ping reply.
		EmNetManager.getInstance().getConnection().addPacketListener(p -> {
			if (p instanceof IQ && ((IQ) p).getType() == IQ.Type.RESULT && "chatserver.example".equals(p.getFrom())
					&& ((IQ) p).getChildElementXML() == null) {
				answers.add((IQ) p);
			}
		}, null);
		// Robolectric only records startService calls, so the service is built and its start
		// command is run here with the recorded intent.
		Robolectric.buildService(EmPingService.class, started).create().startCommand(0, 1);
		assertTrue(App.waitFor(() -> !answers.isEmpty(), 5000));
	}

	/** The network goes away while online: the main screen hears it at once, goes offline and says so. */
	@Test
	public void networkLost() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the state the app reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The shadow change above sends no broadcast by itself, so the connectivity action is sent
		// by hand.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(App.waitFor(() -> EmNetManager.getInstance().getOnlineState() == IndividualState.OFFLINE, 3000));
		// The latest alert dialog must carry the network-interrupted message.
		assertEquals(main.getString(R.string.netinterrupttooffline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.offline), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
	}
}
