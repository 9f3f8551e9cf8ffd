/*
 * show packs the title and items into the fragment's arguments and shows it under TAG;
 * onCreateDialog rebuilds the AlertDialog from those arguments, and its click listener reports the
 * chosen item and closes.
 */
package com.pelvevik.mobile.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * List dialog with a title. A picked item is handed to the host activity, which must implement
 * IFavoriteCharacterDialogListener, as onListItemSelected(item, index).
 */
public class FavoriteCharacterDialogFragment extends DialogFragment {

	public static String TAG = "favorite_character";

	public static void show(FragmentActivity activity, String title, String[] items) {
		FavoriteCharacterDialogFragment fragment = new FavoriteCharacterDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("items", items);
		// Arguments, unlike fields, come back when the system re-creates the fragment, so the same
		// dialog is rebuilt after a rotation.
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] items = getArguments().getStringArray("items");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A host without the listener interface hears nothing, but the dialog still
				// closes.
				if (getActivity() instanceof IFavoriteCharacterDialogListener) {
					((IFavoriteCharacterDialogListener) getActivity()).onListItemSelected(items[which], which);
				}
				dismiss();
			}
		});
		return builder.create();
	}
}
