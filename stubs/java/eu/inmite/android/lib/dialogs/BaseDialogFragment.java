/*
 * Stand-in for the styled-dialog library (eu.inmite.android.lib.dialogs), which no registry
 * serves: a small replacement on support-v4 DialogFragment and AlertDialog, written from the
 * app's calls only.
 */
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog fragment whose dialog is described by build(Builder) and shown as an AlertDialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The styled-dialog library lays the content out in its own styled dialog; here it is a
		// plain platform AlertDialog, so the app's dialogs take the platform look.
		return build(new Builder(getActivity())).create();
	}

	/**
	 * Fills the builder with what the dialog shows.
	 */
	protected abstract Builder build(Builder initialBuilder);

	/**
	 * What the dialog shows: title, message, a custom view and up to two buttons. A button's
	 * listener gets the button view; the dialog closes after it.
	 */
	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private View.OnClickListener positiveListener;
		private CharSequence negativeText;
		private View.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}

		public Builder setTitle(int titleId) {
			title = context.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(int textId, View.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, View.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Dialog create() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (title != null) {
				builder.setTitle(title);
			}
			if (message != null) {
				builder.setMessage(message);
			}
			if (view != null) {
				// A view kept from a dialog that was closed or recreated leaves its old parent.
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				builder.setView(view);
			}
			if (positiveText != null) {
				builder.setPositiveButton(positiveText, forward(positiveListener));
			}
			if (negativeText != null) {
				builder.setNegativeButton(negativeText, forward(negativeListener));
			}
			return builder.create();
		}

		private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// AlertDialog closes itself once this returns, whatever the listener does. In
					// the library a button listener's own code has to call dismiss().
					if (listener != null) {
						listener.onClick(((AlertDialog) dialog).getButton(which));
					}
				}
			};
		}
	}
}
