/*
 * Shows a dialog whose body is a view the caller passes in. show() opens a new fragment and stores
 * the view in a static field, and build() reads that field to set the title, body and OK/Cancel
 * buttons. Each button reports request code 0 to the dialog listener, when getDialogListener
 * returns one, and then dismisses the dialog.
 */
package com.pelvevik.mobile.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelvevik.mobile.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class DialogForwardNoFragment extends SimpleDialogFragment {

	public static String TAG = "jayne";
	/**
	 * Shared by every instance, so the view from the latest show() call is the one any later
	 * build() uses.
	 */
	private static View view;
	public static void show(FragmentActivity activity, View istView){
		new DialogForwardNoFragment().show(activity.getSupportFragmentManager(), TAG);
		view = istView;
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(R.string.dialog_no_tip);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISimpleDialogListener listener = getDialogListener();
				if(listener != null){
					listener.onPositiveButtonClicked(0);
				}
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISimpleDialogListener listener = getDialogListener();
				if(listener != null){
					listener.onNegativeButtonClicked(0);
				}
				dismiss();
			}
		});
		return builder;
	}
}
