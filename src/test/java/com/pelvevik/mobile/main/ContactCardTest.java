package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Contact card: from the friends page of the Contacts tab. */
@RunWith(AppTestRunner.class)
public class ContactCardTest {
	/**
	 * Grace's jid, the key for EmMainActivity.getPerson and the value the chat intent's "jid"
	 * extra must carry.
	 */
	static final String GRACE = "30000000000000000201@chatserver.example";
	EmMainActivity main;
	XMPPConnection grace;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
		grace = Ui.login("13900139001", "grace123", "android");
		Presence p = new Presence(Presence.Type.available);
		p.setStatus("Online");
		p.setSign("Gone fishing");
		grace.sendPacket(p);
		// Waiting here means every test opens the card only after the signature has arrived, so
		// the card's sign text does not race the presence.
		assertTrue(App.waitFor(() -> "Gone fishing".equals(EmMainActivity.getPerson(GRACE).getSign()), 5000));
	}

	@After
	public void stop() {
		grace.disconnect();
		StandIns.stop();
	}

	/** Contacts → friend row → card: name, mobile and the signature her presence carried; chat opens her chat. */
	@Test
	public void card() throws Exception {
		EmVCardActivity card = openGrace();
		assertEquals("Grace Sun", ((TextView) card.findViewById(R.id.vcardnickname)).getText().toString());
		assertEquals("13900139001", ((TextView) card.findViewById(R.id.mobileoptiontext)).getText().toString());
		assertEquals("Gone fishing", ((TextView) card.findViewById(R.id.sign_txt)).getText().toString());
		card.findViewById(R.id.ll_session).performClick();
		// nextStarted only reads the started intent and does not launch it, so no chat screen is
		// built; its class and extra are checked instead.
		Intent chat = App.nextStarted();
		assertEquals(EmContactChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(GRACE, chat.getStringExtra("jid"));
	}

	/** Mail to a contact without an e-mail address: the card says so and opens nothing. */
	@Test
	public void noEmail() throws Exception {
		EmVCardActivity card = openGrace();
		card.findViewById(R.id.ll_email).performClick();
		assertEquals(card.getString(R.string.contact_no_email), ShadowToast.getTextOfLatestToast());
		// Null shows that the click started no activity of any kind.
		assertEquals(null, App.nextStarted());
	}

	/** With a mobile and a telephone, the call choice opens on the number chosen last time. */
	@Test
	public void callChoiceKeepsTheNumberChosen() throws Exception {
		EmVCardActivity card = openGrace();
		card.findViewById(R.id.ll_emlive).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1, the second number in the choice, is picked and confirmed; the reopened
		// dialog must show that same position checked.
		choice.getListView().performItemClick(null, 1, 1);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		card.findViewById(R.id.ll_emlive).performClick();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, again.getListView().getCheckedItemPosition());
	}

	private EmVCardActivity openGrace() throws Exception {
		App.touch(main.findViewById(R.id.menucontact));
		ListView friends = main.findViewById(R.id.lv_friend);
		// Row 0 is opened; the card test's name and mobile checks confirm that this row is grace.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		// Follow waits up to 5 seconds for the started intent and launches its screen.
		Activity card = App.follow(5000);
		assertTrue(card instanceof EmVCardActivity);
		return (EmVCardActivity) card;
	}
}
