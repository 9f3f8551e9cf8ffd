/*
 * Gives the account screens a fixed start-up order: it sets the layout (unless 0), then calls
 * findView, then setView. Because of that order, subclasses can look up views in findView and wire
 * them in setView. showWaitingDialog hands back a dialog that is already showing, and the caller
 * must dismiss it.
 */
package com.pelvevik.mobile.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelvevik.mobile.util.AlertUtils;

/**
 * Base of the account screens: onCreate asks the subclass for its layout (0 = none), sets it, then
 * lets the subclass look up its views and fill them.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayoutId() comes first: a subclass may request window features in it.
		int layoutId = getLayoutId();
		if (layoutId != 0) {
			setContentView(layoutId);
		}
		findView();
		setView();
	}

	protected abstract int getLayoutId();

	/**
	 * Called after setContentView, so lookups here find the views of the layout returned above.
	 */
	protected abstract void findView();

	protected abstract void setView();

	/**
	 * Plain pass-through to findViewById; callers cast the View themselves.
	 */
	protected View findViewId(int id) {
		return findViewById(id);
	}

	/**
	 * Shows the loading dialog with the given message and returns it, so the caller can dismiss it.
	 */
	protected Dialog showWaitingDialog(int msgRes) {
		Dialog dialog = AlertUtils.getLoadingDialog(this, msgRes);
		dialog.show();
		return dialog;
	}
}
