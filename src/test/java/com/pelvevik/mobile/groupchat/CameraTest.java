/*
 * Runs the camera screen on its own. Exit does nothing before a shot. The preview surface
 * callbacks are fired by hand, a shot must write picture.jpeg to external storage, and the shoot
 * button then turns into reshoot with exit shown.
 */
package com.pelvevik.mobile.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.pelvevik.mobile.App;
import com.pelvevik.mobile.AppTestRunner;
import com.pelvevik.mobile.R;
import com.pelvevik.mobile.activity.EmCameraActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Nothing in the app starts this screen (chats use the system camera), so it is
 * launched on its own; Robolectric's camera gives an empty JPEG.
 */
@RunWith(AppTestRunner.class)
public class CameraTest {
	@Test
	public void shootSavesPictureAndOffersReshoot() throws Exception {
		EmCameraActivity cam = App.launch(EmCameraActivity.class);
		Button shoot = (Button) cam.findViewById(R.id.photograph_button);
		View exit = cam.findViewById(R.id.exit_photograph);
		exit.performClick();
		assertFalse("exit is ignored before a shot", cam.isFinishing());
		// The fake holder calls back no one by itself. surfaceCreated and a 480x640 surfaceChanged
		// are sent by hand so the screen's preview callbacks run before shooting.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 480, 640);
		File picture = new File(Environment.getExternalStorageDirectory(), "picture.jpeg");
		// The old file is deleted first so that exists() proves this shot wrote it.
		picture.delete();
		shoot.performClick();
		assertTrue(App.waitFor(picture::exists, 5000));
		// Advances the main looper's clock by 2000 ms so delayed main-thread work runs before the
		// button text and exit visibility are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(cam.getString(R.string.rephotograph), shoot.getText().toString());
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		assertTrue(cam.isFinishing());
	}

	/** Back always cancels. */
	@Test
	public void backCancels() throws Exception {
		EmCameraActivity cam = App.launch(EmCameraActivity.class);
		// Back is pressed with no surface callbacks at all, so cancelling does not depend on the
		// preview having started.
		cam.findViewById(R.id.back_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cam).getResultCode());
		assertTrue(cam.isFinishing());
	}
}
