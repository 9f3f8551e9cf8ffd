/*
 * Stand-in for the styled-dialog library (eu.inmite.android.lib.dialogs), which no registry
 * serves: a small replacement on support-v4 DialogFragment and AlertDialog, written from the
 * app's calls only.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Implemented by the host activity (or target fragment): a dialog was cancelled (Back or a touch
 * outside).
 */
public interface ISimpleDialogCancelListener {

	public void onCancelled(int requestCode);
}
