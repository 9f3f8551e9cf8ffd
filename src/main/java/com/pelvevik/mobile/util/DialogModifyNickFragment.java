/*
 * Shows a dialog for editing the nickname, using a view the caller passes in. show() opens a new
 * fragment and keeps the view in a static field, and build() reads it when the dialog is built. OK
 * and Cancel report request code 0 to the dialog listener, the same code the forward dialog sends,
 * and then dismiss the dialog.
 */
package com.pelvevik.mobile.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelvevik.mobile.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class DialogModifyNickFragment extends SimpleDialogFragment {

	public static String TAG = "jayne";
	/**
	 * Static, so each show() call replaces the view for whichever instance builds next.
	 */
	private static View view;
	public static void show(FragmentActivity activity, View nickView){
		new DialogModifyNickFragment().show(activity.getSupportFragmentManager(), TAG);
		view = nickView;
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(R.string.dialog_edit_nick_tip);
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
