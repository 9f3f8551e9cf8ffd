/*
 * Shows a dialog for editing the yid, using a view the caller passes in. show() stores the view in
 * a static field, and build() places it under the title with OK and Cancel buttons. Both buttons
 * report request code 1 to the dialog listener, when there is one, and then dismiss the dialog.
 * That code lets a shared listener tell this dialog apart from the nick and forward dialogs, which
 * send 0.
 */
package com.pelvevik.mobile.util;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelvevik.mobile.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class DialogModifyYidFragment extends SimpleDialogFragment {

	public static String TAG = "jayne";
	private static View view;
	public static void show(FragmentActivity activity, View yidView){
		new DialogModifyYidFragment().show(activity.getSupportFragmentManager(), TAG);
		view = yidView;
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(R.string.dialog_edit_yid_tip);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISimpleDialogListener listener = getDialogListener();
				if(listener != null){
					listener.onPositiveButtonClicked(1);
				}
				dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISimpleDialogListener listener = getDialogListener();
				if(listener != null){
					listener.onNegativeButtonClicked(1);
				}
				dismiss();
			}
		});
		return builder;
	}
}
