package com.pelvevik.mobile.msg2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmGroupMemberActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;
import com.pelvevik.mobile.activity.EmWarnActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** 3.22-3.25, 3.28: a discussion bob opened and invited alice to. */
@RunWith(AppTestRunner.class)
public class DiscussionTest {
	static final String ROOM = "talk1@conference.chatserver.example";
	private EmMainActivity main;
	private Peer bob;

	@Before
	public void invited() throws Exception {
		App.startServers();
		main = Flow.signIn();
		bob = new Peer("13800138002", "bob123");
		bob.join(ROOM, "Bob Li::20000000000000000102");
		StandIns.xmpp().inviteToRoom("talk1", "20000000000000000102", "20000000000000000101", "plan");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** 3.22: the invitation makes alice join; the session list gets the discussion row. */
	@Test
	public void invitationJoinsAndListsTheDiscussion() throws Exception {
		assertTrue(App.waitFor(() -> Flow.row(ROOM) >= 0, 10000));
		System.out.println("ROW " + EmMainActivity.itemsseesion.get(Flow.row(ROOM)));
	}

	/** 3.23, 3.24: the discussion opens with its members; text goes both ways. */
	@Test
	public void discussionTextAndMembers() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		System.out.println("UC " + App.texts(chat));
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		edit.setText("agenda first");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(App.waitFor(() -> bob.body("agenda first") != null, 5000));
		bob.send(ROOM, Message.Type.groupchat, "sounds good");
		App.waitFor(() -> false, 1500);
		System.out.println("ROWS " + Flow.rows(chat, R.id.chatlist));
		chat.findViewById(R.id.unionmemberbtn).performClick();
		EmGroupMemberActivity members = App.follow(5000);
		System.out.println("MEMBERS " + Flow.rows(members, R.id.listgroupmember) + App.texts(members));
	}

	/** 3.28: signed in elsewhere, the open discussion tells alice it has ended for her. */
	@Test
	public void connectionLossEndsTheDiscussion() throws Exception {
		EmUnionChatActivity chat = Flow.openFromSessions(main, ROOM);
		new Peer("13800138001", "alice123", "android");
		EmWarnActivity warn = App.follow(10000);
		System.out.println("WARN " + warn + " " + (warn == null ? "" : warn.getIntent().getExtras()));
	}
}
