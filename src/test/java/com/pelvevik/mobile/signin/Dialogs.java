/*
 * Finds and clicks views by visible text in the dialog Robolectric last created, the way a user
 * picks a button by its label. Every lookup starts again from that dialog's decor view, so a
 * dialog that replaces another is picked up at once. A dialog that is missing, hidden or has no
 * window finds nothing.
 */
package com.pelvevik.mobile.signin;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevik.mobile.App;

import org.robolectric.shadows.ShadowDialog;

/** The latest dialog on screen, read and clicked as a user does. */
final class Dialogs {
	private Dialogs() {
	}

	/** Waits until the latest showing dialog holds the text. */
	static boolean waitText(String text, long ms) {
		// Polls for up to ms and returns false if the text never appears.
		return App.waitFor(() -> find(text) != null, ms);
	}

	/** Clicks the view of the latest showing dialog that shows this text. */
	static void click(String text) {
		View v = find(text);
		if (v == null) {
			// Throws right away rather than waiting, so callers wait with waitText first.
			throw new AssertionError("no dialog view with text " + text);
		}
		v.performClick();
		App.waitFor(() -> true, 0);
	}

	static View find(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.getWindow() == null) {
			return null;
		}
		return find(d.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first in child order; a view that is not visible hides its whole subtree, and the
	 * first match wins.
	 */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares characters, so text with spans still matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
