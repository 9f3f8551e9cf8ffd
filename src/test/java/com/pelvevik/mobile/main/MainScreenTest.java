package com.pelvevik.mobile.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmSessionMenuActivity;
import com.pelvevik.mobile.activity.EmSessionOptionActivity;
import com.pelvevik.mobile.activity.EmVCardActivity;
import com.pelvevik.mobile.dao.EmDBOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.StandIns;

/** Main screen: each job from the signed-in main screen, as a user runs it. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	private Peer bob;
	private EmMainActivity main;

	@Before
	public void servers() throws Exception {
		App.startServers();
	}

	@After
	public void stop() {
		if (bob != null) {
			bob.close();
		}
		StandIns.stop();
	}

	private void signIn() throws Exception {
		main = App.signIn("13800138001", "alice123");
		assertTrue("groups arrive", App.waitFor(() -> EmMainActivity.mapGroup.size() == 2, 5000));
	}

	private boolean shows(String text) {
		return App.waitFor(() -> App.texts(main).contains(text), 5000);
	}

	private ListView list(int id) {
		return main.findViewById(id);
	}

	/** The row of the list (after its headers) whose texts include the text. */
	private int row(ListView lv, String text) {
		App.waitFor(() -> false, 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (v != null && App.texts(v).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private void click(ListView lv, String text) {
		int i = row(lv, text);
		assertTrue(text + " in list", i >= 0);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
	}

	private AlertDialog confirm() {
		App.waitFor(() -> false, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> false, 0);
		return dialog;
	}

	private static void deliver(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		App.waitFor(() -> false, 0);
	}

	private void bobSays(String text) throws Exception {
		if (bob == null) {
			bob = Peer.bob();
		}
		bob.say(Peer.ALICE, text);
		assertTrue(text, shows(text));
	}

	/** After sign-in the main screen shows the Session tab, the own state and the groups fetched at start. */
	@Test
	public void startShowsSessionTabStateAndGroups() throws Exception {
		signIn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabsession).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menubk).getVisibility());
		assertEquals(main.getString(R.string.online), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
		assertEquals("Project Alpha", EmMainActivity.getGroupName("10001"));
		assertEquals(Peer.ALICE, EmMainActivity.ownjid);
	}

	/** The bottom bar switches tabs; the Contacts tab opens on the friends pane, the radio flips to phone contacts. */
	@Test
	public void tabsSwitchPages() throws Exception {
		signIn();
		App.touch(main.findViewById(R.id.menucontact));
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabcontact).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tabsession).getVisibility());
		assertTrue(shows("Grace Sun"));
		assertFalse("org list hidden in personal mode", App.texts(main).contains("Head Office"));
		main.findViewById(R.id.rb_mobile).performClick();
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, ((View) main.findViewById(R.id.lv_mobile).getParent()).getVisibility());
		assertEquals(View.INVISIBLE, ((View) main.findViewById(R.id.lv_friend).getParent()).getVisibility());
		App.touch(main.findViewById(R.id.menumore));
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabmore).getVisibility());
		App.touch(main.findViewById(R.id.menusession));
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabsession).getVisibility());
	}

	/** A session row opens its chat and clears its unread count. */
	@Test
	public void sessionRowOpensChat() throws Exception {
		signIn();
		bobSays("lunch at noon?");
		assertEquals("1", ((TextView) main.findViewById(R.id.sessiontextnum)).getText().toString());
		click(list(R.id.listsession), "Bob Li");
		Activity chat = App.follow(5000);
		assertTrue(chat instanceof EmContactChatActivity);
		assertEquals(Peer.BOB, chat.getIntent().getStringExtra("jid"));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.sessiontextnum).getVisibility());
	}

	/** Long-press a session → option screen → delete: the row goes, the stored session too. */
	@Test
	public void sessionLongPressDeletes() throws Exception {
		signIn();
		bobSays("first");
		bob.sayToGroup("10001", "to the group");
		assertTrue(shows("Project Alpha"));
		ListView lv = list(R.id.listsession);
		int i = row(lv, "Bob Li");
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, lv.getAdapter().getItemId(i));
		Activity option = App.follow(5000);
		assertTrue(option instanceof EmSessionOptionActivity);
		option.findViewById(R.id.scr_option_delete).performClick();
		deliver(main, option);
		assertFalse(App.texts(main).contains("Bob Li"));
		assertTrue(App.texts(main).contains("Project Alpha"));
		assertFalse(new com.pelvevik.mobile.dao.SessionDao(main).getSessionJidList().contains(Peer.BOB));
	}

	/** Edit mode → select all → delete → confirm: the session list empties. */
	@Test
	public void sessionEditModeDeletesSelected() throws Exception {
		signIn();
		bobSays("one");
		main.findViewById(R.id.title_edit_btnRL).performClick();
		App.waitFor(() -> false, 0);
		assertTrue(EmMainActivity.isEditing);
		main.findViewById(R.id.selectallesession_btn).performClick();
		main.findViewById(R.id.delete_session_btn).performClick();
		confirm();
		assertTrue(App.waitFor(() -> EmMainActivity.itemsseesion.isEmpty(), 3000));
		assertFalse(App.texts(main).contains("Bob Li"));
	}

	/** Menu on the Session tab → close all sessions → confirm: the list empties. */
	@Test
	public void sessionMenuClosesAll() throws Exception {
		signIn();
		bobSays("two");
		main.onCreateOptionsMenu(new RoboMenu(main));
		Activity menu = App.follow(5000);
		assertTrue(menu instanceof EmSessionMenuActivity);
		menu.findViewById(R.id.scr_menu_close_sessions).performClick();
		deliver(main, menu);
		confirm();
		assertTrue(App.waitFor(() -> EmMainActivity.itemsseesion.isEmpty(), 3000));
	}

	/** Messages from a colleague and to a group become session rows, newest first, with the unread badge. */
	@Test
	public void incomingMessagesBecomeRows() throws Exception {
		signIn();
		bobSays("hello alice");
		bob.sayToGroup("10001", "hello group");
		assertTrue(shows("Bob Li: hello group"));
		List<String> texts = App.texts(main);
		assertTrue(texts.indexOf("Project Alpha") < texts.indexOf("hello alice"));
		assertEquals("2", ((TextView) main.findViewById(R.id.sessiontextnum)).getText().toString());
		assertTrue(new com.pelvevik.mobile.dao.SessionDao(main).getSessionJidList().contains(Peer.BOB));
	}

	/** A message typed in a chat opened from the session list reaches the other side and heads the row. */
	@Test
	public void outgoingMessageRecorded() throws Exception {
		signIn();
		bobSays("ping");
		click(list(R.id.listsession), "Bob Li");
		Activity chat = App.follow(5000);
		((EditText) chat.findViewById(R.id.chatedit)).setText("pong from alice");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(App.waitFor(() -> !bob.received.isEmpty(), 5000));
		assertEquals("pong from alice", bob.received.get(0).getBody());
		assertTrue(shows("pong from alice"));
	}

	/** A colleague's presence reaches his card and his session row's state icon. */
	@Test
	public void presenceShown() throws Exception {
		signIn();
		bobSays("status?");
		bob.presence("Busy");
		assertTrue(App.waitFor(() -> EmMainActivity.getPerson(Peer.BOB).getState() == com.pelvevik.mobile.bean.PersonInfo.STATETYPE.BUSY, 5000));
		App.waitFor(() -> false, 200);
		assertEquals(R.drawable.busy, EmMainActivity.itemsseesion.get(0).get("sessionstateImage"));
	}

	/** The friends list shows each friend under a letter; a row opens the card. */
	@Test
	public void friendsListOpensCard() throws Exception {
		signIn();
		App.touch(main.findViewById(R.id.menucontact));
		assertTrue(shows("Grace Sun"));
		ListView lv = list(R.id.lv_friend);
		assertTrue(App.texts(lv.getAdapter().getView(row(lv, "Grace Sun"), null, lv)).contains("G"));
		click(lv, "Grace Sun");
		Activity card = App.follow(5000);
		assertTrue(card instanceof EmVCardActivity);
		assertEquals("30000000000000000201@chatserver.example", card.getIntent().getStringExtra("jid"));
	}

	/** Typed text finds colleagues by name; a hit opens the card. */
	@Test
	public void contactSearchFindsColleague() throws Exception {
		signIn();
		search("Carol");
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutsearch).getVisibility());
		assertTrue(shows("Carol Zhang"));
		click(list(R.id.listsearch), "Carol Zhang");
		Activity card = App.follow(5000);
		assertTrue(card instanceof EmVCardActivity);
		assertEquals("20000000000000000103@chatserver.example", card.getIntent().getStringExtra("jid"));
	}

	/** While the stored contacts are written anew, a colleague without a signature still opens from search. */
	@Test
	public void cardWhileStoredContactsAreRewritten() throws Exception {
		signIn();
		search("David");
		EmDBOperator.getInstance().deleteRosterItems();
		click(list(R.id.listsearch), "David Chen");
		Activity card = App.follow(5000);
		assertEquals("David Chen", ((TextView) card.findViewById(R.id.vcardnickname)).getText().toString());
	}

	/** Types into the contact search once the contact list has loaded, as a user waits for it. */
	private void search(String text) {
		assertTrue(App.waitFor(() -> EmMainActivity.isRosterRefreshEnd, 10000));
		App.touch(main.findViewById(R.id.menucontact));
		App.touch(main.findViewById(R.id.contactsearch));
		App.waitFor(() -> false, 600);
		((EditText) main.findViewById(R.id.editsearch)).setText(text);
		App.waitFor(() -> false, 0);
	}

	/** Rule: a phone number matches from its first 3 digits only; a shorter one finds nobody. */
	@Test
	public void searchMatchesMobileFromThreeDigits() throws Exception {
		signIn();
		search("13800138003");
		assertTrue(shows("Carol Zhang"));
		assertEquals(1, EmMainActivity.itemssearch.size());
		((EditText) main.findViewById(R.id.editsearch)).setText("13");
		App.waitFor(() -> false, 0);
		// Only the own row may stay: its name is the login mobile until the own card arrives.
		for (java.util.Map<String, Object> row : EmMainActivity.itemssearch) {
			assertEquals(String.valueOf(row), EmNetManager.getInstance().getUserJid(), row.get("personjid"));
		}
	}

	/** A department found by search opens the tree page; sub-department, member card, Back up a level. */
	@Test
	public void orgTreeFromSearch() throws Exception {
		signIn();
		search("engineering");
		click(list(R.id.listsearch), "Engineering");
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, list(R.id.listall).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutsearch).getVisibility());
		assertTrue(shows("Bob Li"));
		click(list(R.id.listall), "Mobile");
		assertTrue(shows("Carol Zhang"));
		assertFalse(App.texts(main).contains("Bob Li"));
		click(list(R.id.listall), "Carol Zhang");
		Activity card = App.follow(5000);
		assertTrue(card instanceof EmVCardActivity);
		assertEquals("20000000000000000103@chatserver.example", card.getIntent().getStringExtra("jid"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shows("Bob Li"));
	}

	/** The recent tag shows the people just talked to; the group tag shows the server's groups (one opens a group chat), the union tag the union list. */
	@Test
	public void recentAndGroupLists() throws Exception {
		signIn();
		bobSays("see recent");
		App.touch(main.findViewById(R.id.menucontact));
		App.touch(main.findViewById(R.id.taglatest));
		App.waitFor(() -> false, 0);
		assertEquals(View.VISIBLE, ((View) list(R.id.listlatest).getParent()).getVisibility());
		assertTrue(App.texts((View) list(R.id.listlatest).getParent()).contains("Bob Li"));
		App.touch(main.findViewById(R.id.taggroup));
		assertTrue(shows("Lunch Club"));
		assertEquals(View.INVISIBLE, ((View) list(R.id.lv_friend).getParent()).getVisibility());
		App.touch(main.findViewById(R.id.tagunion));
		assertEquals(View.VISIBLE, list(R.id.listunion).getVisibility());
		assertEquals(View.INVISIBLE, ((View) list(R.id.listgroup).getParent()).getVisibility());
		App.touch(main.findViewById(R.id.taggroup));
		ListView groups = list(R.id.listgroup);
		assertTrue(row(groups, "Lunch Club") >= 0);
		assertTrue(App.texts(groups.getAdapter().getView(row(groups, "Project Alpha"), null, groups)).contains("(4)"));
		click(groups, "Project Alpha");
		Activity chat = App.follow(5000);
		assertTrue(chat instanceof EmGroupChatActivity);
		assertEquals("10001", chat.getIntent().getStringExtra("gid"));
	}

	/** In the background: each sender gets a notification of its own. */
	@Test
	public void backgroundMessagesNotifyPerSender() throws Exception {
		signIn();
		android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
		p.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((android.app.ActivityManager) main.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(p));
		bobSays("are you there?");
		Peer carol = new Peer("13800138003", "carol123");
		carol.presence("Online");
		carol.say(Peer.ALICE, "me too");
		assertTrue(shows("me too"));
		carol.close();
		android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}
}
