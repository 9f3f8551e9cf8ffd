/*
 * Call-tab tests: the call log, the dial pad and the number chooser, all run after sign-in with
 * one phone-book contact present. Log rows are written straight into the app's content provider,
 * and the list is polled through its adapter count. Calls are checked by the intent the app starts
 * next, read with a polling helper that returns null when nothing starts. The dial pad is driven
 * by clicking digit keys one by one.
 */
package com.pelvevik.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmDialActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.call.EmCallManager;
import com.pelvevik.mobile.call.incall.CallInActivity;
import com.pelvevik.mobile.dao.EmDBOperator;
import com.pelvevik.mobile.provider.DBProvider;
import com.pelvevik.mobile.util.EmNetManager;

import com.alnedex.api.SipCallSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ContactsProvider;
import standin.StandIns;

@RunWith(AppTestRunner.class)
public class CallLogDialTest {
	private EmMainActivity main;

	/**
	 * The phone-book contact must exist before sign-in, so the app can find it when looking up
	 * numbers.
	 */
	@Before
	public void servers() throws Exception {
		App.startServers();
		ContactsProvider.add("Zhou Min", "13911112222");
		main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menucall));
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** A call-log row as the SIP side writes it. */
	private void logCall(String jid, String number, String name, int type, int state, long time) {
		ContentValues v = new ContentValues();
		v.put("jid", jid);
		v.put("number", number);
		v.put("name", name);
		v.put("time", time);
		v.put("call_type", type);
		v.put("call_state", state);
		main.getContentResolver().insert(DBProvider.CALL95040LOG_URI, v);
	}

	/** The next activity the app started, as an intent (null if none). */
	private static Intent started(long ms) {
		// A one-slot array lets the lambda keep the intent it took; the result stays null if
		// nothing starts within ms.
		Intent[] next = new Intent[1];
		App.waitFor(() -> (next[0] = App.nextStarted()) != null, ms);
		return next[0];
	}

	private static void dial(EmMainActivity main, String number) {
		// Index equals digit, so '7' - '0' = 7 selects button7.
		int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
				R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
		// The number must hold only digits; any other character gives an index outside 0..9 and
		// throws.
		for (char c : number.toCharArray()) {
			main.findViewById(keys[c - '0']).performClick();
		}
	}

	/**
	 * The call tab lists the own calls newest first; "missed" shows only missed calls; a row
	 * tap calls its number; long-press → delete removes the row; a call the call manager files
	 * shows up.
	 */
	@Test
	public void callLogListsFiltersCallsAndDeletes() throws Exception {
		App.touch(main.findViewById(R.id.menucall)); // the second touch unfolds the call log
		String me = EmNetManager.getInstance().getUserJid();
		// Times make the order Bob 60 s ago, Zhou 30 s ago, David now; David's row belongs to
		// another jid.
		long now = System.currentTimeMillis();
		logCall(me, "13800138002", "Bob Li", 1, 1, now - 60000);
		logCall(me, "13911112222", "Zhou Min", 1, 0, now - 30000);
		logCall("someone@chatserver.example", "13800138004", "David Chen", 1, 1, now);
		ListView log = (ListView) main.findViewById(R.id.list_call_log);
		// Only the two rows under the user's own jid are listed.
		assertTrue(App.waitFor(() -> log.getAdapter() != null && log.getAdapter().getCount() == 2, 5000));

		// The missed filter leaves one row, Zhou Min's, the only one written with call_state 0.
		main.findViewById(R.id.weijie).performClick();
		assertTrue(App.waitFor(() -> log.getAdapter().getCount() == 1, 5000));
		assertTrue(App.texts(main).contains("Zhou Min"));

		// Tapping the row calls the number it holds.
		log.performItemClick(log.getChildAt(0), 0, 0);
		Intent call = started(3000);
		assertEquals(CallInActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13911112222", call.getStringExtra("number"));

		// The long-click listener is called directly; idling shows the confirm dialog, and its
		// positive button deletes the row.
		log.getOnItemLongClickListener().onItemLongClick(log, log.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.waitFor(() -> log.getAdapter().getCount() == 0, 5000));
		// Back to all calls: Bob's row is the only one left, so the count is 1.
		main.findViewById(R.id.quanbu).performClick();
		assertTrue(App.waitFor(() -> log.getAdapter().getCount() == 1, 5000));

		// The call manager's own writer files an ended call under the user's jid.
		EmCallManager.getInstance(main).insert(main, new SipCallSession(1, 1, "13800138005", false));
		// The ended call filed by the call manager adds a second row.
		assertTrue(App.waitFor(() -> log.getAdapter().getCount() == 2, 5000));
	}

	/**
	 * Typed digits look the number up (colleague, then phone book); call opens the call
	 * screen with name and number; add opens the contact editor with the number; message opens an
	 * SMS chat to the phone-book number. An empty number places no call.
	 */
	@Test
	public void dialPadLooksUpCallsAddsAndMessages() throws Exception {
		// With no digits typed, the call button starts nothing within 300 ms.
		main.findViewById(R.id.dial_call).performClick();
		assertNull(started(300));

		dial(main, "13800138002");
		TextView name = (TextView) main.findViewById(R.id.call_contact_name);
		String shown = name.getText().toString();
		// The colleague's name is shown ahead of anything else on the label.
		assertTrue(shown, shown.startsWith("Bob Li"));
		main.findViewById(R.id.dial_call).performClick();
		Intent call = started(3000);
		assertEquals(CallInActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("13800138002", call.getStringExtra("number"));
		// The call carries the whole label as its name.
		assertEquals(shown, call.getStringExtra("name"));
		// The typed digits are cleared once the call is placed.
		assertEquals("", ((TextView) main.findViewById(R.id.digitsText)).getText().toString());

		dial(main, "13911112222");
		String book = name.getText().toString();
		// A phone-book match is shown as the name followed by "-".
		assertTrue(book, book.startsWith("Zhou Min-"));
		main.findViewById(R.id.dial_call_add).performClick();
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		// The contact editor is started for a result with request code 30.
		assertEquals(30, add.requestCode);
		assertEquals(Intent.ACTION_INSERT, add.intent.getAction());
		assertEquals("13911112222", add.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		main.findViewById(R.id.send_message).performClick();
		Intent sms = started(3000);
		assertEquals(EmContactChatActivity.class.getName(), sms.getComponent().getClassName());
		assertTrue(sms.getBooleanExtra("send263SMSToContact", false));
		// The chat gets the whole phone-book label as the contact.
		assertEquals(book, sms.getStringExtra("contact"));
		assertEquals("13911112222", sms.getStringExtra("number"));
	}

	/** A colleague with mobile and desk phone: chat → call → the chooser; its desk-phone row calls that number. */
	@Test
	public void dialChooserCallsTheChosenNumber() throws Exception {
		// The number is passed already wrapped in single quotes.
		String bob = EmDBOperator.getInstance().matchRosterItemByCellPhones("'13800138002'");
		Intent card = new Intent(main, EmVCardActivity.class);
		card.putExtra("jid", bob);
		Activity vcard = App.launch(card);
		// Card → chat → phone button → chooser, each screen taken up as it opens.
		vcard.findViewById(R.id.ll_session).performClick();
		Activity chat = App.follow(3000);
		chat.findViewById(R.id.phonebtn).performClick();
		Activity chooser = App.follow(3000);
		assertTrue(chooser instanceof EmDialActivity);
		assertTrue(App.texts(chooser).contains("13800138002"));
		assertTrue(App.texts(chooser).contains("01088880102"));
		chooser.findViewById(R.id.dialtotelephone).performClick();
		Intent call = started(3000);
		assertEquals(CallInActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("01088880102", call.getStringExtra("number"));
		// The chooser stays open after placing the call.
		assertFalse(chooser.isFinishing());
	}
}
