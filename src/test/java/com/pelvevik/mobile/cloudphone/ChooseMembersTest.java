/*
 * Tests the conference member chooser: choosing friends, phone contacts, the org tree and search,
 * and the limit of 200 members. openChooser must run first. It opens a conference, goes through
 * the top-right menu, and hands the menu's result back by hand. It keeps the chooser in choose and
 * its request in chooseRequest. Tests tick rows through their check boxes and read the running
 * count from the Next label. next() finishes the chooser, passes its result to the conference
 * screen, and reads the numbers from the static EmConferenceMainUI.list.
 */
package com.pelvevik.mobile.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.comference.ConferencePerson;
import com.pelvevik.mobile.comference.EmConferenceChooseUI;
import com.pelvevik.mobile.comference.EmConferenceMainUI;
import com.pelvevik.mobile.comference.MainTopRightDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ContactsProvider;
import standin.StandIns;

/** Choose conference members: friends, phone contacts, org tree, search, the limit of 200. */
@RunWith(AppTestRunner.class)
public class ChooseMembersTest {
	private EmConferenceMainUI conf;
	private EmConferenceChooseUI choose;
	private Intent chooseRequest;

	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** Sign-in, the conference screen (alice as compere), right button → "choose members" → the chooser. */
	private void openChooser() throws Exception {
		conf = ConferenceTest.newConference();
		conf.findViewById(R.id.right).performClick();
		// Only peeked, which leaves the started intent for App.follow; it is kept so the menu's
		// result can be handed back against it.
		Intent request = shadowOf(conf).peekNextStartedActivityForResult().intent;
		MainTopRightDialog menu = (MainTopRightDialog) App.follow(5000);
		menu.findViewById(R.id.scr_top_right_choose).performClick();
		// The menu's result code goes back with no data; the conference screen then starts the
		// chooser for result.
		shadowOf(conf).receiveResult(request, shadowOf(menu).getResultCode(), null);
		chooseRequest = shadowOf(conf).peekNextStartedActivityForResult().intent;
		choose = (EmConferenceChooseUI) App.follow(5000);
		// The condition is always false, so this just gives the chooser 100 ms to fill its lists.
		App.waitFor(() -> false, 100);
	}

	/** The row on screen in the list that shows the text. */
	private static View row(ListView lv, String text) {
		App.waitFor(() -> false, 50);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (App.texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not on screen in " + lv);
	}

	/** Ticks the row's check box as a finger does. */
	private static void tick(ListView lv, String text) {
		((CheckBox) row(lv, text).findViewById(R.id.attend)).performClick();
		// A short run after the tick lets the check and the Next label update before the caller
		// reads them.
		App.waitFor(() -> false, 50);
	}

	private ListView list(int id) {
		return (ListView) choose.findViewById(id);
	}

	private String nextLabel() {
		App.waitFor(() -> false, 50);
		return ((TextView) choose.findViewById(R.id.txt)).getText().toString();
	}

	/** Next → the numbers are checked → result 2 → the conference screen's list; returns its numbers. */
	private List<String> next() {
		choose.findViewById(R.id.next).performClick();
		// Next may finish the chooser asynchronously, so the test waits up to 5 s before reading
		// its result code.
		assertTrue(App.waitFor(() -> choose.isFinishing(), 5000));
		shadowOf(conf).receiveResult(chooseRequest, shadowOf(choose).getResultCode(), null);
		List<String> numbers = new ArrayList<String>();
		for (ConferencePerson p : EmConferenceMainUI.list) {
			numbers.add(p.getPhoneNumber());
		}
		// The static list and the conference screen's list must agree in size, which shows the
		// screen was rebuilt from that list.
		assertEquals(numbers.size(), ((ListView) conf.findViewById(R.id.list_call_log)).getAdapter().getCount());
		return numbers;
	}

	/** A friend and a phone contact ticked, Next → both join the conference after the compere. */
	@Test
	public void friendsAndPhoneContacts() throws Exception {
		ContactsProvider.add("Henry Wu", "13700137001");
		openChooser();
		assertTrue(list(R.id.lv_friend).isShown());
		tick(list(R.id.lv_friend), "Grace Sun");
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(1)", nextLabel());
		choose.findViewById(R.id.rb_mobile).performClick();
		assertTrue(list(R.id.lv_mobile).isShown());
		tick(list(R.id.lv_mobile), "Henry Wu");
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(2)", nextLabel());
		List<String> numbers = next();
		// The compere's number comes first, then the ticked members in tick order, so the middle
		// number must be Grace Sun's.
		assertEquals("[13800138001, 13900139001, 13700137001]", numbers.toString());
	}

	/** Search finds a department, its page shows the tree; a sub-department and a person ticked; a person ticked in search. */
	@Test
	public void orgTreeAndSearch() throws Exception {
		openChooser();
		EditText search = (EditText) choose.findViewById(R.id.editsearch);
		// Lower-case input still has to find the row "Engineering".
		search.setText("engineering");
		ListView found = list(R.id.listsearch);
		View engineering = row(found, "Engineering");
		assertTrue(found.isShown());
		found.performItemClick(engineering, found.getPositionForView(engineering), 0);
		ListView tree = list(R.id.listall);
		tick(tree, "Bob Li");
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(1)", nextLabel());
		tick(tree, "Mobile");
		// Ticking a department ticks its members, which can take time, hence the wait for "(2)"
		// instead of a direct check.
		assertTrue(App.waitFor(() -> nextLabel().endsWith("(2)"), 5000));
		View mobile = row(tree, "Mobile");
		tree.performItemClick(mobile, tree.getPositionForView(mobile), 0);
		// Opening the ticked department shows its member already ticked.
		assertTrue(((CheckBox) row(tree, "Carol Zhang").findViewById(R.id.attend)).isChecked());
		// Back in the chooser goes up one level rather than closing it: Bob Li's row is back on
		// screen, still ticked.
		choose.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(((CheckBox) row(tree, "Bob Li").findViewById(R.id.attend)).isChecked());
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(2)", nextLabel());
		search.setText("Erin");
		tick(found, "Erin Zhao");
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(3)", nextLabel());
		List<String> numbers = next();
		// The compere plus the three people ticked, four numbers in all.
		assertEquals("[13800138001, 13800138002, 13800138003, 13800138005]", numbers.toString());
	}

	/** Check: 201 chosen → Next refuses (toast, the chooser stays); 200 → Next goes on, the compere's own number not twice. */
	@Test
	public void limitOf200() throws Exception {
		// A phone contact with Alice's own number, so the compere can also be ticked as a guest.
		ContactsProvider.add("Alice Home", "13800138001");
		for (int i = 0; i < 201; i++) {
			// Gives 201 guests, from "Guest 000" with 13700000000 to "Guest 200" with 13700000200;
			// with Alice Home that makes 202 rows.
			ContactsProvider.add(String.format("Guest %03d", i), String.format("1370000%04d", i));
		}
		openChooser();
		choose.findViewById(R.id.rb_mobile).performClick();
		ListView contacts = list(R.id.lv_mobile);
		// i advances only in the inner loop. Each pass scrolls row i into view and runs the app
		// for no extra time so the list lays out. It then ticks every child from row i to the last
		// one on screen.
		for (int i = 0; i < contacts.getAdapter().getCount();) {
			contacts.setSelection(i);
			App.waitFor(() -> false, 0);
			for (int c = i - contacts.getFirstVisiblePosition(); c < contacts.getChildCount(); c++, i++) {
				((CheckBox) contacts.getChildAt(c).findViewById(R.id.attend)).performClick();
			}
		}
		// Back to the top, so row() can find Guest 000 and Guest 001 on screen.
		contacts.setSelection(0);
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(202)", nextLabel());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		choose.findViewById(R.id.next).performClick();
		// The toast text and a chooser that is not finishing show that Next refused 202 choices.
		assertEquals(choose.getString(R.string.conference_exceed), ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());
		// Clicking a ticked box again unticks it: 202 - 2 = 200.
		tick(contacts, "Guest 000");
		tick(contacts, "Guest 001");
		assertEquals(EmConferenceChooseUI.NEXT_TXT + "(200)", nextLabel());
		List<String> numbers = next();
		assertEquals(200, numbers.size());
		// The 200 ticks include Alice Home, yet the compere's number appears once: the compere
		// plus 199 guests make 200.
		assertEquals(1, java.util.Collections.frequency(numbers, "13800138001"));
	}
}
