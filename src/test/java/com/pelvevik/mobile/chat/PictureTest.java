/*
 * Tests pictures in both directions between the app, signed in as Alice, and a Peer signed in as
 * Bob. In the outgoing test a fixed noise JPEG goes through the gallery-pick and preview results,
 * which are handed back by hand with Robolectric shadows. Bob's message body must be a UUID, and
 * download() is polled until the server serves the picture under it. In the incoming test Bob
 * uploads through EmNetManager and waits until the picture can be fetched before sending its id.
 * Then the chat row, the saved files and the viewer are checked. Each test starts the servers,
 * then signs Bob in, and tears down in the reverse order.
 */
package com.pelvevik.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmContactChatActivity;
import com.pelvevik.mobile.activity.EmPicPreviewActivity;
import com.pelvevik.mobile.activity.EmShowPicActivity;
import com.pelvevik.mobile.util.EmNetManager;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.UUID;

import standin.StandIns;

/** Pictures between Alice (the app) and Bob (Smack replacement), through the HTTP stand-in. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
	/**
	 * Local parts of Peer.ALICE and Peer.BOB; they serve as uploader and downloader in picture
	 * URLs and as Alice's folder name on the sd card.
	 */
	private static final String ALICE_ID = "20000000000000000101";
	private static final String BOB_ID = "20000000000000000102";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Peer bob;

	@Before
	public void servers() throws Exception {
		// The servers must be up before Peer is built, because its constructor connects and logs
		// in straight away.
		App.startServers();
		bob = new Peer("13800138002", "bob123");
	}

	@After
	public void stop() {
		// Bob disconnects while the servers are still running, before StandIns.stop() shuts them
		// down.
		bob.close();
		StandIns.stop();
	}

	/** A 640x480 photo of noise: its JPEG is some hundred KB, as camera pictures are. */
	private static byte[] photo() {
		// A fixed seed gives the same picture on every run, so the size check at the start of the
		// outgoing test always sees the same JPEG.
		Random r = new Random(7);
		int[] px = new int[640 * 480];
		for (int i = 0; i < px.length; i++) {
			// The alpha byte is forced to 0xFF and the low 24 bits are random RGB; noise like this
			// compresses badly, which keeps a quality-90 JPEG above 100000 bytes.
			px[i] = 0xFF000000 | r.nextInt(0x1000000);
		}
		Bitmap b = Bitmap.createBitmap(px, 640, 480, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** GET from the picture server as Bob would; null until it holds the picture. */
	private static byte[] download(String guid, String uploader, int type) throws Exception {
		// The downloader is always BOB_ID; the caller picks the uploader and the type.
		URL url = new URL("http://images.chat.example/fileupload/uploadpic.do?picname=" + guid + "&uploader=" + uploader
				+ "&downloader=" + BOB_ID + "&type=" + type);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Any status other than 200 means not there yet, so callers poll this inside App.waitFor.
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Gallery button → picked JPEG → preview → its send button: Bob gets the picture message,
	 * the picture server holds the picture under that id, and the chat shows a sent-picture row
	 * that opens in the viewer.
	 */
	@Test
	public void pictureFromGalleryReachesPeer() throws Exception {
		File jpeg = tmp.newFile("holiday.jpg");
		byte[] bytes = photo();
		assertTrue(bytes.length > 100000);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			out.write(bytes);
		}
		EmContactChatActivity chat = Peer.openChat(App.signIn("13800138001", "alice123"), "Bob Li", "Head Office", "Engineering");

		chat.findViewById(R.id.picbtn).performClick();
		// The gallery button must start an ACTION_PICK for result on the external images URI; the
		// test answers it with the JPEG's file URI, as a user picking the photo would.
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		IntentForResult preview = shadowOf(chat).getNextStartedActivityForResult();
		// The chat then asks for the preview for result; the test builds that activity itself from
		// the same intent, because Robolectric does not launch started activities.
		EmPicPreviewActivity pre = (EmPicPreviewActivity) Robolectric.buildActivity(EmPicPreviewActivity.class, preview.intent).setup().get();
		pre.findViewById(R.id.complete_btn).performClick();
		assertTrue(pre.isFinishing());
		// The preview's result code and intent are passed back to the chat by hand; that step is
		// what makes the chat send the picture.
		shadowOf(chat).receiveResult(preview.intent, shadowOf(pre).getResultCode(), shadowOf(pre).getResultIntent());

		Message got = bob.next(10000);
		assertNotNull(got);
		String guid = got.getBody();
		// Throws IllegalArgumentException when the body is not a UUID, which fails the test.
		UUID.fromString(guid);
		byte[][] pic = new byte[1][];
		// Upload may lag behind the message, so the download is retried for up to 15 s; exceptions
		// such as a refused connection count as not ready yet.
		assertTrue(App.waitFor(() -> {
			try {
				return (pic[0] = download(guid, ALICE_ID, 1)) != null;
			} catch (Exception e) {
				return false;
			}
		}, 15000));
		// Decoding the downloaded bytes and finding 640x480 shows the server got the full picture,
		// not a reduced copy.
		Bitmap received = BitmapFactory.decodeByteArray(pic[0], 0, pic[0].length);
		assertEquals(640, received.getWidth());
		assertEquals(480, received.getHeight());
		assertTrue(ChatTest.contents(chat).contains(guid));
		// assertEquals on objects boxes 9 to Integer, so the row's "type" must be stored as an
		// Integer for this to pass.
		assertEquals(9, Peer.rows(chat).get(Peer.rows(chat).size() - 1).get("type"));

		// A tap on the picture's row opens the viewer with the picture kept at sending
		while (App.nextStarted() != null) {
			// the gallery and preview, handled above
		}
		ListView list = (ListView) chat.findViewById(R.id.chatlist);
		// Clicks the newest row, the picture just sent, with 0 as its id.
		list.performItemClick(null, Peer.rows(chat).size() - 1, 0);
		EmShowPicActivity viewer = App.follow(2000);
		assertNotNull(viewer);
		ImageView full = (ImageView) viewer.findViewById(R.id.scr_pic_image);
		// The viewer loads the image asynchronously, so the test waits until the ImageView holds a
		// BitmapDrawable.
		assertTrue(App.waitFor(() -> full.getDrawable() instanceof BitmapDrawable, 10000));
		assertEquals(640, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}

	/**
	 * Bob uploads a picture and sends its id: the chat shows it (downloaded and kept in the
	 * images folder); a tap opens the viewer with the full picture.
	 */
	@Test
	public void pictureFromPeerShowsAndOpens() throws Exception {
		EmContactChatActivity chat = Peer.openChat(App.signIn("13800138001", "alice123"), "Bob Li", "Head Office", "Engineering");
		String guid = UUID.randomUUID().toString();
		byte[] encoded = EmNetManager.getInstance().encode(photo(), "jpeg");
		String[] md5code = EmNetManager.ontainMd5AndCode(encoded);
		EmNetManager.uploadPic("http://pic.chat-host.example/fileupload/uploadpic.do", guid, BOB_ID, 1, md5code[1], md5code[0], encoded);
		// Waiting until the picture can be downloaded before Bob sends its id means the app never
		// asks for a picture that is not there yet.
		assertTrue(App.waitFor(() -> {
			try {
				return download(guid, BOB_ID, 0) != null;
			} catch (Exception e) {
				return false;
			}
		}, 15000));
		// The message body is only the id; the app has to turn it into a picture row.
		bob.say(Peer.ALICE, guid);

		assertTrue(App.waitFor(() -> ChatTest.contents(chat).contains(guid), 10000));
		assertEquals(8, Peer.rows(chat).get(Peer.rows(chat).size() - 1).get("type"));
		// Alice's images folder is keyed by her id, and the file name is the id followed by
		// "#1.jpg".
		File thumb = new File("/mnt/sdcard/.263EM/" + ALICE_ID + "/images/" + guid + "#1.jpg");
		assertTrue(App.waitFor(thumb::exists, 15000));

		ImageView[] shown = new ImageView[1];
		// pictureView finds nothing until the row is laid out and its ImageView tagged with the
		// id, so it is polled.
		assertTrue(App.waitFor(() -> (shown[0] = pictureView((ListView) chat.findViewById(R.id.chatlist), guid)) != null, 10000));
		shown[0].performClick();
		EmShowPicActivity viewer = App.follow(5000);
		ImageView full = (ImageView) viewer.findViewById(R.id.scr_pic_image);
		assertTrue(App.waitFor(() -> full.getDrawable() instanceof BitmapDrawable, 15000));
		assertEquals(640, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
		// After the viewer showed the full picture, a second file with "#0.jpg" in place of
		// "#1.jpg" exists.
		assertTrue(new File("/mnt/sdcard/.263EM/" + ALICE_ID + "/images/" + guid + "#0.jpg").exists());
	}

	/**
	 * Only rows that have child views can be searched, so the list is scrolled to its last row and
	 * laid out by hand first; the match is the row whose chatcontent view is an ImageView tagged
	 * with the id.
	 */
	private static ImageView pictureView(ListView list, String guid) {
		list.setSelection(list.getCount() - 1);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(R.id.chatcontent);
			if (v instanceof ImageView && guid.equals(v.getTag())) {
				return (ImageView) v;
			}
		}
		return null;
	}
}
