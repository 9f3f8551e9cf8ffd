package com.pelvevik.mobile.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmAutoMatchActivity;
import com.pelvevik.mobile.activity.EmContactActivity;
import com.pelvevik.mobile.activity.EmContactItemActivity;
import com.pelvevik.mobile.activity.EmLoginLoadingActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.ContactsProvider;
import standin.StandIns;

@RunWith(AppTestRunner.class)
public class PhoneContactsTest {
	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/**
	 * Contacts → phone page lists the phone book; a row holding a colleague's mobile opens
	 * the colleague's card, another row the contact's card with its numbers and e-mail; the add
	 * button opens the system editor and its result reloads the list.
	 */
	@Test
	public void phoneBookListCardAndAdd() throws Exception {
		// The returned contact id is needed to attach the e-mail address.
		long zhou = ContactsProvider.add("Zhou Min", "13911112222", "01066667777");
		ContactsProvider.addEmail(zhou, "zhou@mail.example");
		ContactsProvider.add("Amy Lin", "13922223333");
		// This mobile belongs to the colleague David Chen, so the row should lead to the
		// colleague's card.
		ContactsProvider.add("Chen Dave", "13800138004");
		EmMainActivity main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menucontact));
		main.findViewById(R.id.rb_mobile).performClick();
		ListView list = (ListView) main.findViewById(R.id.lv_mobile);
		// The list fills asynchronously; all three rows must be present.
		assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000));
		assertTrue(App.texts(main).containsAll(Arrays.asList("Amy Lin", "Chen Dave", "Zhou Min")));

		// getView builds the row for position 1, which is Chen Dave's, so the order is Amy, Chen,
		// Zhou and not insertion order.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Activity david = App.follow(3000);
		assertTrue(david instanceof EmVCardActivity);
		assertTrue(App.texts(david).contains("David Chen"));

		// Zhou Min's row is started for a result with request code 29 and is launched by hand.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		ShadowActivity.IntentForResult card = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(29, card.requestCode);
		Activity item = App.launch(card.intent);
		assertTrue(item instanceof EmContactItemActivity);
		assertTrue(App.texts(item).containsAll(Arrays.asList("Zhou Min", "13911112222", "01066667777", "zhou@mail.example")));

		main.findViewById(R.id.ib_add_contact).performClick();
		ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(30, add.requestCode);
		assertEquals(Intent.ACTION_INSERT, add.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, add.intent.getData());
		// The new contact is added before the result arrives, so the reload finds four rows.
		ContactsProvider.add("Wu Lei", "13933334444");
		shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, null);
		assertTrue(App.waitFor(() -> list.getAdapter().getCount() == 4, 5000));
		assertTrue(App.texts(main).contains("Wu Lei"));
	}

	/** The stand-alone phone-contact screen lists the phone book; the first row opens that contact's card. */
	@Test
	public void contactScreenRowOpensItsContact() throws Exception {
		// No sign-in is needed; the screen is launched directly.
		ContactsProvider.add("Zhou Min", "13911112222");
		ContactsProvider.add("Amy Lin", "13922223333");
		Activity screen = App.launch(EmContactActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertTrue(App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
		// Row 0 is Amy Lin, although she was added second.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity item = App.follow(5000);
		assertTrue(String.valueOf(item), item instanceof EmContactItemActivity);
		assertTrue(App.texts(item).toString(), App.texts(item).containsAll(Arrays.asList("Amy Lin", "13922223333")));
	}

	/**
	 * More → match contacts → agree: the phone book's mobiles (spaces dropped) go to the
	 * server, which links the colleague among them as a friend; the label reads "open" and the
	 * roster loading screen runs again.
	 */
	@Test
	public void matchContactsUploadsMobiles() throws Exception {
		// The spaces are dropped before upload, so the server gets 13800138003.
		ContactsProvider.add("Carol at work", "138 0013 8003");
		EmMainActivity main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menumore));
		main.findViewById(R.id.automatchcontacts).performClick();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		// Request code 26 marks the matching screen.
		assertEquals(26, open.requestCode);
		EmAutoMatchActivity match = (EmAutoMatchActivity) App.launch(open.intent);
		match.findViewById(R.id.rl_off_on).performClick();
		// The agree dialog must be showing before its positive button is clicked.
		assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) match.findViewById(R.id.off_on)).isChecked());
		// The matching screen sets result code 1, which is handed back to the main screen after it
		// finishes.
		assertEquals(1, shadowOf(match).getResultCode());
		match.finish();
		shadowOf(main).receiveResult(open.intent, shadowOf(match).getResultCode(), null);

		assertEquals(main.getString(R.string.is_open),
				((TextView) main.findViewById(R.id.automatchcontacts).findViewById(R.id.ifstart)).getText().toString());
		// Each nextStarted call takes one intent, so intents for other screens are skipped until
		// the loading screen appears.
		Intent[] reload = new Intent[1];
		assertTrue(App.waitFor(() -> (reload[0] = App.nextStarted()) != null
				&& reload[0].getComponent().getClassName().equals(EmLoginLoadingActivity.class.getName()), 10000));
		// Type 1 is passed to the loading screen.
		assertEquals(1, reload[0].getIntExtra("type", 0));
		assertTrue(StandIns.xmpp().friendMobiles("13800138001").contains("13800138003"));
		Activity loading = App.launch(reload[0]);
		assertTrue(App.waitFor(loading::isFinishing, 10000));
		// The loading screen ends with a positive result code.
		assertTrue(shadowOf(loading).getResultCode() > 0);
	}
}
