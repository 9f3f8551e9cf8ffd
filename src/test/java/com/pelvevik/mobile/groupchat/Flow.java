/*
 * Shared steps for the group-chat and discussion tests: signing in until the fixed groups are
 * loaded, finding and opening rows in the main screen's static session list, reading list rows as
 * text, and passing a finished child's result back to its parent. The constants are the fixed
 * group's JID and the two accounts' JIDs that the tests compare against.
 */
package com.pelvevik.mobile.groupchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.ListView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.dao.ChatHistoryDao;
import com.pelvevik.mobile.widget.EmContactChatView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.robolectric.shadows.ShadowActivity;

/** Steps of this area's jobs as a user takes them. */
final class Flow {
	static final String GROUP = "10001@group.chatserver.example";
	static final String ALICE = "20000000000000000101@chatserver.example";
	static final String BOB = "20000000000000000102@chatserver.example";

	private Flow() {
	}

	/** Signs in as alice and waits until her fixed groups are known. */
	static EmMainActivity signIn() throws Exception {
		EmMainActivity main = App.signIn("13800138001", "alice123");
		// mapGroup is keyed by the bare group id "10001", not by the full JID in GROUP. A timeout
		// throws instead of returning false, so a caller never gets a screen without its groups.
		if (!App.waitFor(() -> EmMainActivity.mapGroup.containsKey("10001"), 10000)) {
			throw new AssertionError("group list not loaded");
		}
		return main;
	}

	/** Bob writes in Project Alpha; alice opens the session row it made. */
	static <T extends Activity> T openFromSessions(EmMainActivity main, String jid) throws Exception {
		App.waitFor(() -> row(jid) >= 0, 10000);
		ListView lv = (ListView) main.findViewById(R.id.listsession);
		// performItemClick takes the view position, so the header count is added to the session
		// index found by row.
		lv.performItemClick(lv, lv.getHeaderViewsCount() + row(jid), 0);
		return App.follow(5000);
	}

	static <T extends Activity> T openGroupChat(EmMainActivity main, Peer bob, String text) throws Exception {
		bob.send(GROUP, Message.Type.groupchat, text);
		// the chat opens on the stored lines: wait until the line is stored, as it is before a user can tap
		ChatHistoryDao history = new ChatHistoryDao(main);
		App.waitFor(() -> {
			// Checks up to 20 stored lines of group 10001 for the exact text.
			for (EmContactChatView.ITEMRECORD r : history.getChatHistoryByGid("10001", 20)) {
				if (text.equals(r.text)) {
					return true;
				}
			}
			return false;
		}, 10000);
		// A timed-out wait is not reported here; openFromSessions then waits for the session row
		// itself.
		return openFromSessions(main, GROUP);
	}

	static int row(String jid) {
		// Locks the static session list, which the app changes from its own threads. An index
		// returned here can shift once the lock is released.
		synchronized (EmMainActivity.itemsseesion) {
			for (int i = 0; i < EmMainActivity.itemsseesion.size(); i++) {
				if (jid.equals(EmMainActivity.itemsseesion.get(i).get("jid"))) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The "content" of each row of a list on screen. */
	@SuppressWarnings("unchecked")
	static List<String> rows(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		Adapter ad = ((ListView) a.findViewById(listId)).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof HashMap) {
				HashMap<String, Object> m = (HashMap<String, Object>) o;
				// Chat lines keep their text under content, and member rows under deparmentname.
				// String.valueOf turns a missing value into "null". Items that are not HashMaps
				// are skipped.
				out.add(String.valueOf(m.containsKey("content") ? m.get("content") : m.get("deparmentname")));
			}
		}
		return out;
	}

	static boolean hasRow(Activity a, int listId, String text) {
		if (!App.waitFor(() -> rows(a, listId).contains(text), 5000)) {
			// Prints the current rows on a miss, so a failed assertion shows what the list held.
			System.out.println("rows " + rows(a, listId));
			return false;
		}
		return true;
	}

	/** The child finished (with its result); the parent gets that result. */
	static void returnTo(Activity parent, Activity child) {
		ShadowActivity c = shadowOf(child);
		// Robolectric does not route a finished child's result to its parent. This passes on the
		// child's code and data, with the child's own intent standing as the request.
		shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
		App.waitFor(() -> true, 0);
	}
}
