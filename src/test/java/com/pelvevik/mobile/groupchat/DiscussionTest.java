package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmGroupMemberActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmSessionOptionActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;
import com.pelvevik.mobile.activity.EmWarnActivity;
import com.pelvevik.mobile.bean.ChatItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** A discussion bob opened and invited alice to. */
@RunWith(AppTestRunner.class)
public class DiscussionTest {
	static final String ROOM = "talk1@conference.chatserver.example";
	private EmMainActivity main;
	/** Alice's nick in the room: her vCard's nick (not the mobile she signed in with), "::", her id. */
	private String aliceName;
	private String aliceInRoom;
	private Peer bob;
	private MultiUserChat bobRoom;

	@Before
	public void invited() throws Exception {
		App.startServers();
		main = Flow.signIn();
		bob = new Peer("13800138002", "bob123");
		bobRoom = bob.join(ROOM, "Bob Li::20000000000000000102");
		aliceName = "Alice Wang";
		aliceInRoom = ROOM + "/" + aliceName + "::20000000000000000101";
		StandIns.xmpp().inviteToRoom("talk1", "20000000000000000102", "20000000000000000101", "plan");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** The invitation makes alice join; the session list gets the discussion row with both members. */
	@Test
	public void invitationJoinsAndListsTheDiscussion() throws Exception {
		assertTrue(App.waitFor(() -> Flow.row(ROOM) >= 0, 10000));
		assertTrue(App.waitFor(() -> bobRoom.getOccupant(aliceInRoom) != null, 5000));
		HashMap<String, Object> row = EmMainActivity.itemsseesion.get(Flow.row(ROOM));
		assertEquals(EmMainActivity.RECORDTYPE.MULT, row.get("chattype"));
		assertEquals(2, ((List<?>) row.get("unionjids")).size());
	}

	/** The discussion opens with its head count; text goes both ways; the member list shows both. */
	@Test
	public void discussionTextAndMembers() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		assertTrue(((TextView) chat.findViewById(R.id.conferencetitle)).getText().toString().contains("2"));
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		edit.setText("agenda first");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(App.waitFor(() -> bob.body("agenda first") != null, 5000));
		bob.send(ROOM, Message.Type.groupchat, "sounds good");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li : sounds good"));
		chat.findViewById(R.id.unionmemberbtn).performClick();
		EmGroupMemberActivity members = App.follow(5000);
		assertEquals(Arrays.asList(aliceName, "Bob Li"), Flow.rows(members, R.id.listgroupmember));
		assertEquals("(2/2)", ((TextView) members.findViewById(R.id.groupmembernum)).getText().toString());
	}

	/** With the discussion open, a notice from the room itself and a new member's join show at once. */
	@Test
	public void roomNoticeAndJoinShowInTheOpenDiscussion() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		StandIns.xmpp().roomNotice("talk1", "closing at six");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, " : closing at six"));
		new Peer("13800138003", "carol123").join(ROOM, "Carol Zhang::20000000000000000103");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Carol Zhang" + chat.getString(R.string.joinconference)));
		ListView lv = chat.findViewById(R.id.chatlist);
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
	}

	/** A discussion screen the system ended no longer takes the room's lines; the session list still does. */
	@Test
	@SuppressWarnings("unchecked")
	public void anEndedDiscussionScreenStopsListening() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		App.end(chat);
		bob.send(ROOM, Message.Type.groupchat, "anyone there");
		assertTrue(App.waitFor(() -> {
			for (ChatItem item : (List<ChatItem>) EmMainActivity.itemsseesion.get(Flow.row(ROOM)).get("chatitems")) {
				if ("anyone there".equals(item.msg)) {
					return true;
				}
			}
			return false;
		}, 5000));
		App.waitFor(() -> false, 200);
		assertFalse(Flow.rows(chat, R.id.chatlist).contains("Bob Li : anyone there"));
	}

	/** Deleting the discussion's session row leaves the room. */
	@Test
	public void deletingTheSessionLeavesTheDiscussion() throws Exception {
		assertTrue(App.waitFor(() -> Flow.row(ROOM) >= 0 && bobRoom.getOccupant(aliceInRoom) != null, 10000));
		ListView lv = (ListView) main.findViewById(R.id.listsession);
		int at = Flow.row(ROOM);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, at + lv.getHeaderViewsCount(), at);
		EmSessionOptionActivity menu = App.follow(5000);
		menu.findViewById(R.id.scr_option_delete).performClick();
		Flow.returnTo(main, menu);
		assertEquals(-1, Flow.row(ROOM));
		assertTrue(App.waitFor(() -> bobRoom.getOccupant(aliceInRoom) == null, 5000));
	}

	/** A second discussion's notification, tapped with the discussion screen on top, shows its own members and leaves the first one's intact. */
	@Test
	public void secondDiscussionOnTheOpenScreen() throws Exception {
		String room2 = "talk2@conference.chatserver.example";
		bob.join(room2, "Bob Li::20000000000000000102");
		new Peer("13800138003", "carol123").join(room2, "Carol Zhang::20000000000000000103");
		StandIns.xmpp().inviteToRoom("talk2", "20000000000000000102", "20000000000000000101", "budget");
		assertTrue(App.waitFor(() -> Flow.row(room2) >= 0 && ((List<?>) EmMainActivity.itemsseesion.get(Flow.row(room2)).get("unionjids")).size() == 3, 10000));
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		chat.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		App.leave(chat);
		App.background();
		bob.send(room2, Message.Type.groupchat, "budget first");
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] notice = new Notification[1];
		assertTrue(App.waitFor(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (room2.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("jid"))) {
					notice[0] = n;
				}
			}
			return notice[0] != null;
		}, 5000));
		assertTrue(App.nextStarted().hasCategory(Intent.CATEGORY_HOME));
		notice[0].contentIntent.send();
		App.comeBack(chat, App.nextStarted());
		assertEquals(2, ((List<?>) EmMainActivity.itemsseesion.get(Flow.row(ROOM)).get("unionjids")).size());
		ListView lv = chat.findViewById(R.id.chatlist);
		HashMap<?, ?> header = (HashMap<?, ?>) lv.getAdapter().getItem(0);
		assertTrue(String.valueOf(header.get("numberofpeople")).startsWith("3"));
		// its stored lines and its moderator show; a long press on the header copies nothing
		assertEquals(chat.getString(R.string.beginpeople) + " : Bob Li", header.get("beginpeople"));
		assertTrue(Flow.rows(chat, R.id.chatlist).contains("Bob Li : budget first"));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		assertEquals(null, App.nextStarted());
		// a new line keeps its sender, as a picture's download needs
		bob.send(room2, Message.Type.groupchat, "and travel");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li : and travel"));
		HashMap<?, ?> line = (HashMap<?, ?>) lv.getAdapter().getItem(Flow.rows(chat, R.id.chatlist).indexOf("Bob Li : and travel"));
		assertEquals(Flow.BOB, line.get("jid"));
	}

	/** Signed in elsewhere, the open discussion tells alice she has left it. */
	@Test
	public void connectionLossEndsTheDiscussion() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		new Peer("13800138001", "alice123", "android");
		EmWarnActivity warn = App.follow(10000);
		assertEquals(chat.getString(R.string.conferencenotifyleave), warn.getIntent().getStringExtra("content"));
	}
}
