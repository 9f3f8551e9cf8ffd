/*
 * Tests the More-tab items that change the signed-in user's own profile: online state, signature
 * and avatar. signIn leaves the main screen on the More tab. Each test clicks an item, takes the
 * child activity from App.follow, acts on it and passes its result back with Ui.result. The effect
 * is checked in the app's singletons (EmNetManager, IndividualSetting), in the main screen's
 * labels, and in what a second XMPP login sees of the account's vCard and presence.
 */
package com.pelvevik.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmMainActivity;
import com.pelvevik.mobile.activity.EmSignActivity;
import com.pelvevik.mobile.activity.EmStateActivity;
import com.pelvevik.mobile.util.EmNetManager;
import com.pelvevik.mobile.util.IndividualSetting;
import com.pelvevik.mobile.util.IndividualSetting.IndividualState;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;

/** Own state, own avatar, signature: from the More tab of the main screen. */
@RunWith(AppTestRunner.class)
public class OwnProfileTest {
	EmMainActivity main;

	@Before
	public void signIn() throws Exception {
		App.startServers();
		main = App.signIn("13800138001", "alice123");
		App.touch(main.findViewById(R.id.menumore));
	}

	@After
	public void stop() {
		StandIns.stop();
	}

	/** More → state → "hide" → back: the connection goes invisible and the label says so. */
	@Test
	public void stateHide() throws Exception {
		main.findViewById(R.id.userstate).performClick();
		Activity st = App.follow(5000);
		assertTrue(st instanceof EmStateActivity);
		st.findViewById(R.id.rl_state_hide).performClick();
		// The state is chosen first and back then closes the screen; the assertions run only after
		// Ui.result has handed its result to main.
		st.findViewById(R.id.rl_state_back).performClick();
		Ui.result(main, st);
		assertEquals(IndividualState.HIDE, EmNetManager.getInstance().getOnlineState());
		assertEquals(main.getString(R.string.hide), ((TextView) main.findViewById(R.id.ifonline)).getText().toString());
	}

	/** More → signature → typed text → OK: the vCard on the server and the presence others get carry it, the More tab shows it. */
	@Test
	public void signature() throws Exception {
		main.findViewById(R.id.mysign).performClick();
		Activity sign = App.follow(5000);
		assertTrue(sign instanceof EmSignActivity);
		((EditText) sign.findViewById(R.id.editsign)).setText("Out fishing & back soon");
		sign.findViewById(R.id.btnsignok).performClick();
		// The sign screen finishes asynchronously after OK; its result is passed back only once it
		// is finishing, with up to 10 s allowed.
		assertTrue(App.waitFor(sign::isFinishing, 10000));
		Ui.result(main, sign);
		assertEquals("Out fishing & back soon", ((TextView) main.findViewById(R.id.mysign)).getText().toString());
		XMPPConnection bob = Ui.login("13800138002", "bob123", "test");
		// Loading the vCard over a separate connection shows that the signature reached the
		// server, not just the local label.
		VCard card = new VCard().load(bob, "20000000000000000101@chatserver.example");
		assertEquals("Out fishing & back soon", card.getDescription());
		// The collector is created before the presence is sent, so presences from any resource of
		// the signed-in account are caught; getSign reads the signature they carry.
		PacketCollector presences = bob.createPacketCollector((Packet p) -> p instanceof Presence && p.getFrom().startsWith("20000000000000000101@"));
		bob.sendPacket(new Presence(Presence.Type.available));
		Presence seen = (Presence) presences.nextResult(5000);
		assertEquals("Out fishing & back soon", seen.getSign());
		bob.disconnect();
	}

	/** The More tab shows the server's avatar; More → photo → camera picture: the vCard on the server gets the new avatar, stored locally too. */
	@Test
	public void avatar() throws Exception {
		View photo = main.findViewById(R.id.myeditphoto);
		// Waits until the photo view's background is a BitmapDrawable, that is until the server's
		// avatar has been shown, before the photo chooser is opened.
		assertTrue(App.waitFor(() -> photo.getBackground() instanceof BitmapDrawable, 5000));
		main.findViewById(R.id.myeditphoto).performClick();
		Activity sel = App.follow(5000);
		sel.findViewById(R.id.scr_image_camera).performClick();
		Intent camera = shadowOf(sel).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A camera result without an output file carries its picture as a bitmap in the "data"
		// extra; a 300x240 ARGB bitmap is supplied here.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(300, 240, Bitmap.Config.ARGB_8888));
		shadowOf(sel).receiveResult(camera, Activity.RESULT_OK, data);
		Ui.result(main, sel);
		// The avatar is stored locally as Base64 text. Decoded with the MIME decoder, which skips
		// line breaks, it must equal the avatar bytes held on the server.
		String stored = IndividualSetting.getInstance().getAvatar(main.ownjid);
		assertTrue(stored != null && stored.length() > 0);
		XMPPConnection bob = Ui.login("13800138002", "bob123", "test");
		VCard card = new VCard().load(bob, "20000000000000000101@chatserver.example");
		assertTrue(java.util.Arrays.equals(java.util.Base64.getMimeDecoder().decode(stored), card.getAvatar()));
		bob.disconnect();
	}
}
