package com.pelvevik.mobile.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvevik.mobile.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Like App.waitFor/follow, but the main looper's clock moves on with real time, so delayed messages (the 1 s hand-overs of the sign-in screens) arrive. */
final class Clock {
	private Clock() {
	}

	static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	static <T extends Activity> T follow(long timeoutMs) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = App.nextStarted()) != null, timeoutMs);
		return next[0] == null ? null : App.launch(next[0]);
	}
}
