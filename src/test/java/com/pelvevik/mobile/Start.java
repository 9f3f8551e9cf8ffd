/*
 * Drives the app from its launcher screen through each screen it opens by itself, then prints the
 * last screen's texts and saves its picture. The servers must be running before launch, and they
 * are stopped in the finally block even when a step throws.
 */
package com.pelvevik.mobile;

import android.app.Activity;

import com.pelvevik.mobile.activity.PersonalMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandIns;

/**
 * The start: runs the stand-in servers, points the app at them, launches the launcher activity and
 * follows the screens it opens; prints each screen's texts and writes target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	public void start() throws Exception {
		App.startServers();
		try {
			Activity screen = App.launch(PersonalMobileActivity.class);
			// App.follow returns null once no new screen starts within five seconds, which ends
			// the loop; if the launcher opens nothing, the launcher itself is reported.
			for (Activity next; (next = App.follow(5000)) != null;) {
				screen = next;
			}
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			for (String text : App.texts(screen)) {
				System.out.println("  " + text);
			}
			// The relative path resolves against the working directory of the test run.
			File png = new File("target/start.png");
			App.screenshot(screen, png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			StandIns.stop();
		}
	}
}
