/*
 * Tests fixed groups from the signed-in account's side. Every test starts with the bob peer
 * writing in group 10001 and the chat opened from the session row that line made. The tests cover
 * incoming and outgoing lines, the group settings, the member list, the server's rename, notice,
 * join, end and kick events, leaving the chat, opening a member's card, and the stored copy of the
 * group. Child screens return their results through Flow.returnTo, and App.leave and App.comeBack
 * pause and resume the chat around them.
 */
package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmGroupMemberActivity;
import com.pelvevik.mobile.activity.EmGroupSetActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmPromptActivity;
import com.pelvevik.mobile.activity.EmWarnActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** Fixed groups, from the session row a group message made. */
@RunWith(AppTestRunner.class)
public class GroupChatTest {
	private EmMainActivity main;
	private Peer bob;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = Flow.signIn();
		// The peer connects after the groups are loaded, so its first group line can make a
		// session row.
		bob = new Peer("13800138002", "bob123");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Receive: the chat opens with the group's name, its notice and bob's line. */
	@Test
	public void groupChatOpensWithNameNoticeAndIncomingText() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hello group");
		// Incoming group lines render as "nick: text"; the notice shows once it arrives, within
		// 5000 ms.
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li: hello group"));
		assertTrue(App.waitFor(() -> text(chat, R.id.publictext).equals("Kick-off on Monday 9:00"), 5000));
		assertEquals("Project Alpha", text(chat, R.id.groupname));
		bob.send(Flow.GROUP, org.jivesoftware.smack.packet.Message.Type.groupchat, "second line");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li: second line"));
	}

	/** Send: typed text reaches the other members; an empty field sends nothing. */
	@Test
	public void groupTextReachesMembers() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		// This first click comes with the field still empty; the final check on bob.got proves
		// that it sent nothing.
		chat.findViewById(R.id.sendbtn).performClick();
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		edit.setText("lunch at noon");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(App.waitFor(() -> bob.body("lunch at noon") != null, 5000));
		// The field is cleared after sending. The sender's own line is listed as bare text with no
		// nick prefix.
		assertEquals("", edit.getText().toString());
		assertTrue(Flow.rows(chat, R.id.chatlist).contains("lunch at noon"));
		// got holds every message the peer received, so a size of 1 means only the typed line was
		// sent.
		assertEquals(1, bob.got.size());
	}

	/** Settings show name and notice; switching receive off is kept and shown again. */
	@Test
	public void groupSettingsToggleReceive() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		chat.findViewById(R.id.groupoptionbtn).performClick();
		EmGroupSetActivity set = App.follow(5000);
		assertEquals("Project Alpha", text(set, R.id.groupname));
		assertTrue(text(set, R.id.publish_txt).endsWith("Kick-off on Monday 9:00"));
		set.findViewById(R.id.recvgroup).performClick();
		// Each click on recvgroup flips the stored receive setting, here from OPT_RECV_AND_SHOW to
		// OPT_RECV_NO_SHOW. The second settings screen flips it back.
		assertEquals("OPT_RECV_NO_SHOW", EmMainActivity.mapGroup.get("10001").getRcvMsgSet());
		// Back is sent through onKeyDown, so the settings screen closes through its own key
		// handling before the chat reopens it.
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chat.findViewById(R.id.groupoptionbtn).performClick();
		EmGroupSetActivity again = App.follow(5000);
		again.findViewById(R.id.recvgroup).performClick();
		assertEquals("OPT_RECV_AND_SHOW", EmMainActivity.mapGroup.get("10001").getRcvMsgSet());
	}

	/** The member list counts the members and shows alice by her vCard's nick; a member row opens a private chat. */
	@Test
	public void memberListOpensPrivateChat() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		chat.findViewById(R.id.groupmenberbtn).performClick();
		EmGroupMemberActivity members = App.follow(5000);
		// The count must end in "/4)", the four members that the stored group in
		// groupFromStoreKeepsRoles also holds.
		assertTrue(text(members, R.id.groupmembernum), text(members, R.id.groupmembernum).endsWith("/4)"));
		java.util.List<String> names = Flow.rows(members, R.id.listgroupmember);
		assertTrue(names.toString(), names.contains("Alice Wang") && names.contains("Bob Li") && names.contains("Carol Zhang"));
		android.widget.ListView lv = (android.widget.ListView) members.findViewById(R.id.listgroupmember);
		// No header offset is added: the index taken from rows is used as the list position, which
		// matches only while every item is a map and the list has no header.
		lv.performItemClick(lv, names.indexOf("Bob Li"), 0);
		EmPromptActivity prompt = App.follow(5000);
		// The prompt's result has to reach the member screen by hand; only then does it open the
		// private chat with the member's JID.
		prompt.findViewById(R.id.warnsessionok).performClick();
		Flow.returnTo(members, prompt);
		EmContactChatActivity one = App.follow(5000);
		assertEquals(Flow.BOB, one.getIntent().getStringExtra("jid"));
	}

	/** After a visit to the settings, rename and notice still reach the chat; the end closes it. */
	@Test
	public void groupNoticesReachTheChat() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		chat.findViewById(R.id.groupoptionbtn).performClick();
		// The chat is paused while settings are on top and resumed by comeBack, so the events
		// below test a chat that has been paused once.
		App.leave(chat);
		EmGroupSetActivity set = App.follow(5000);
		set.findViewById(R.id.back_btn).performClick();
		App.comeBack(chat, null);
		StandIns.xmpp().renameGroup("10001", "Project Beta");
		assertTrue(App.waitFor(() -> text(chat, R.id.groupname).equals("Project Beta"), 5000));
		StandIns.xmpp().setGroupNotice("10001", "Moved to Tuesday");
		assertTrue(App.waitFor(() -> text(chat, R.id.publictext).equals("Moved to Tuesday"), 5000));
		// the main screen files a joining member under its contact tree, which it builds after sign-in
		assertTrue(App.waitFor(() -> EmMainActivity.mapNode.containsKey("20000000000000000105@chatserver.example"), 10000));
		StandIns.xmpp().addGroupMember("10001", "20000000000000000105", "member");
		// sum counts the members: the four existing ones plus the one just added make 5.
		assertTrue(App.waitFor(() -> EmMainActivity.mapGroup.get("10001").sum == 5, 5000));
		StandIns.xmpp().endGroup("10001");
		EmWarnActivity warn = App.follow(5000);
		// The end warning begins with the group's current name, so it shows the rename from above.
		assertTrue(warn.getIntent().getStringExtra("content").startsWith("Project Beta"));
		warn.findViewById(R.id.warnok).performClick();
		Flow.returnTo(chat, warn);
		assertTrue(chat.isFinishing());
		// Once the group is ended, it is also gone from mapGroup.
		assertFalse(EmMainActivity.mapGroup.containsKey("10001"));
	}

	/** Kick: removed from the group, alice is told and the group is gone from her lists. */
	@Test
	public void kickClosesTheChat() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		// Removing the signed-in account's own id from the group is the kick.
		StandIns.xmpp().removeGroupMember("10001", "20000000000000000101");
		EmWarnActivity warn = App.follow(5000);
		warn.findViewById(R.id.warnok).performClick();
		Flow.returnTo(chat, warn);
		assertTrue(chat.isFinishing());
		assertNull(EmMainActivity.mapGroup.get("10001"));
	}

	/** Back leaves the chat; the next group line goes to the session row again. */
	@Test
	public void leaveGroupChat() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "hi");
		chat.findViewById(R.id.back_btn).performClick();
		assertTrue(chat.isFinishing());
		bob.send(Flow.GROUP, org.jivesoftware.smack.packet.Message.Type.groupchat, "after you left");
		// With the chat finished, the new line only updates the session row's sessioncontent and
		// is not added to the closed chat's list.
		assertTrue(App.waitFor(() -> String.valueOf(EmMainActivity.itemsseesion.get(Flow.row(Flow.GROUP)).get("sessioncontent")).contains("after you left"), 5000));
		assertFalse(Flow.rows(chat, R.id.chatlist).contains("Bob Li: after you left"));
	}

	/** Tapping a member's avatar on a group line opens that member's card. */
	@Test
	public void avatarOnGroupLineOpensCard() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "see my card");
		assertTrue(Flow.hasRow(chat, R.id.chatlist, "Bob Li: see my card"));
		android.widget.ListView lv = (android.widget.ListView) chat.findViewById(R.id.chatlist);
		int at = Flow.rows(chat, R.id.chatlist).indexOf("Bob Li: see my card");
		android.view.View row = lv.getAdapter().getView(at, null, lv);
		row.findViewById(R.id.chatPhotoImage).performClick();
		Activity card = App.follow(5000);
		assertEquals("EmVCardActivity", card.getClass().getSimpleName());
		assertEquals(Flow.BOB, card.getIntent().getStringExtra("jid"));
	}

	/** A group the app rebuilds from its store (no list reply yet) keeps its members' roles. */
	@Test
	public void groupFromStoreKeepsRoles() throws Exception {
		// Reads the group straight from EmDBOperator without opening any screen. The stored
		// members keep their roles: the signed-in account as OWNER, bob as ADMIN, four members in
		// all.
		com.pelvevik.mobile.bean.GroupInfo stored = com.pelvevik.mobile.dao.EmDBOperator.getInstance().getGroup("10001");
		java.util.Map<String, com.pelvevik.mobile.bean.GroupInfo.RosterType> roles = new java.util.HashMap<>();
		for (com.pelvevik.mobile.bean.GroupInfo.Member m : stored.getMemberList()) {
			roles.put(m.getJid(), m.getType());
		}
		assertEquals(com.pelvevik.mobile.bean.GroupInfo.RosterType.OWNER, roles.get(Flow.ALICE));
		assertEquals(com.pelvevik.mobile.bean.GroupInfo.RosterType.ADMIN, roles.get(Flow.BOB));
		assertEquals(4, roles.size());
	}
}
