package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmGroupChatActivity;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmPicPreviewActivity;
import com.pelvevik.mobile.activity.EmUnionChatActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** Group and discussion pictures: a gallery picture through the preview to the other members. */
@RunWith(AppTestRunner.class)
public class PictureTest {
	private EmMainActivity main;
	private Peer bob;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = Flow.signIn();
		bob = new Peer("13800138002", "bob123");
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** picbtn → gallery pick → preview → complete: returns the UUID the members got. */
	private String sendFromGallery(Activity chat) throws Exception {
		// A real 320x240 JPEG on disk backs the Uri handed to the app. The loop colours one pixel
		// per column at y = x mod 240, so for example x = 250 lands at y = 10.
		File jpg = File.createTempFile("photo", ".jpg");
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++) {
			img.setRGB(x, x % 240, 0xff8800);
		}
		ImageIO.write(img, "jpg", jpg);
		chat.findViewById(R.id.picbtn).performClick();
		App.nextStarted();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The picture button must ask to pick an existing image, not take a new one.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the file back to the chat as if the gallery had returned it with RESULT_OK.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		EmPicPreviewActivity preview = App.follow(5000);
		preview.findViewById(R.id.complete_btn).performClick();
		Flow.returnTo(chat, preview);
		// Waits for bob's newest message to be 36 characters of lowercase hex and dashes, the UUID
		// form; earlier text messages such as "send the plan" do not match.
		assertTrue(App.waitFor(() -> bob.got.size() > 0 && bob.got.get(bob.got.size() - 1).getBody().matches("[0-9a-f-]{36}"), 10000));
		return bob.got.get(bob.got.size() - 1).getBody();
	}

	private static Activity openPicture(Activity chat, String uuid) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the group chat shows its own picture 500 ms late
		assertTrue(Flow.hasRow(chat, R.id.chatlist, uuid));
		android.widget.ListView lv = (android.widget.ListView) chat.findViewById(R.id.chatlist);
		// The item position is the row's index in Flow.rows, so the rows and the list positions
		// must line up.
		lv.performItemClick(lv, Flow.rows(chat, R.id.chatlist).indexOf(uuid), 0);
		return App.follow(5000);
	}

	private static void assertSent(String uuid) throws Exception {
		// The file name is the UUID with a "#1" suffix, and the file is polled for up to 3 s
		// rather than checked once.
		File thumb = new File("/mnt/sdcard/.263EM/20000000000000000101/images/" + uuid + "#1.jpg");
		assertTrue("thumbnail where the chat list reads it", App.waitFor(thumb::exists, 3000));
		// The URL carries the UUID plus uploader and downloader values; the same uploader value
		// reappears in the discussion viewer's extras.
		URL url = new URL("http://images.chat.example/fileupload/uploadpic.do?picname=" + uuid
				+ "&uploader=20000000000000000101&downloader=20000000000000000102&type=1");
		// Polled for up to 10 s; an I/O error counts as not yet uploaded, so a refused connection
		// does not end the wait early.
		assertTrue("uploaded", App.waitFor(() -> {
			try {
				return ((HttpURLConnection) url.openConnection()).getResponseCode() == 200;
			} catch (java.io.IOException e) {
				return false;
			}
		}, 10000));
	}

	/** The group picture reaches bob as a group message and is uploaded. */
	@Test
	public void groupPictureReachesMembers() throws Exception {
		EmGroupChatActivity chat = Flow.openGroupChat(main, bob, "send the plan");
		String uuid = sendFromGallery(chat);
		// bob's newest message is the picture, and even from a group chat it must arrive with the
		// groupchat type.
		assertEquals("groupchat", bob.got.get(bob.got.size() - 1).getType().name());
		assertSent(uuid);
		// A tap on the picture row opens the viewer
		assertEquals(uuid, openPicture(chat, uuid).getIntent().getStringExtra("content"));
	}

	/** The discussion picture reaches the room as a discussion message. */
	@Test
	public void discussionPictureReachesTheRoom() throws Exception {
		// bob joins the room before anything is sent, so he receives the picture; his nickname
		// uses the "name::id" form.
		bob.join(DiscussionTest.ROOM, "Bob Li::20000000000000000102");
		// Invites the signed-in user into talk1 so the room can be opened from the session list on
		// the next line.
		StandIns.xmpp().inviteToRoom("talk1", "20000000000000000102", "20000000000000000101", "plan");
		EmUnionChatActivity chat = Flow.openFromSessions(main, DiscussionTest.ROOM);
		String uuid = sendFromGallery(chat);
		assertEquals("groupchat", bob.got.get(bob.got.size() - 1).getType().name());
		assertSent(uuid);
		// Tapping the own picture opens the viewer for it
		Activity viewer = openPicture(chat, uuid);
		assertEquals(uuid, viewer.getIntent().getStringExtra("content"));
		// The viewer receives the same uploader value that assertSent put in the upload URL.
		assertEquals("20000000000000000101", viewer.getIntent().getStringExtra("uploader"));
	}
}
