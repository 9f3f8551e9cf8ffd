/*
 * Stand-in for the styled-dialog library (eu.inmite.android.lib.dialogs), which no registry
 * serves: a small replacement on support-v4 DialogFragment and AlertDialog, written from the
 * app's calls only.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A dialog with a title, a message and up to two buttons. The buttons call the host's
 * ISimpleDialogListener and a cancel its ISimpleDialogCancelListener, with the request code.
 * Everything it shows is kept in the arguments, so it survives the activity's recreation.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
	protected static final String ARG_TITLE = "title";
	protected static final String ARG_MESSAGE = "message";
	protected static final String ARG_POSITIVE = "positive_button";
	protected static final String ARG_NEGATIVE = "negative_button";
	protected static final String ARG_REQUEST_CODE = "request_code";

	public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new SimpleDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		Bundle args = getArguments();
		if (args == null) {
			return builder;
		}
		builder.setTitle(args.getCharSequence(ARG_TITLE));
		builder.setMessage(args.getCharSequence(ARG_MESSAGE));
		CharSequence positive = args.getCharSequence(ARG_POSITIVE);
		if (positive != null) {
			builder.setPositiveButton(positive, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onPositiveButtonClicked(getRequestCode());
					}
					dismiss();
				}
			});
		}
		CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
		if (negative != null) {
			builder.setNegativeButton(negative, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ISimpleDialogListener listener = getDialogListener();
					if (listener != null) {
						listener.onNegativeButtonClicked(getRequestCode());
					}
					dismiss();
				}
			});
		}
		return builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		ISimpleDialogCancelListener listener = getCancelListener();
		if (listener != null) {
			listener.onCancelled(getRequestCode());
		}
	}

	protected int getRequestCode() {
		Bundle args = getArguments();
		return args == null ? 0 : args.getInt(ARG_REQUEST_CODE, 0);
	}

	/**
	 * The target fragment when it listens, else the host activity when it does, else null.
	 */
	protected ISimpleDialogListener getDialogListener() {
		Fragment target = getTargetFragment();
		if (target instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) target;
		}
		if (getActivity() instanceof ISimpleDialogListener) {
			return (ISimpleDialogListener) getActivity();
		}
		return null;
	}

	protected ISimpleDialogCancelListener getCancelListener() {
		Fragment target = getTargetFragment();
		if (target instanceof ISimpleDialogCancelListener) {
			return (ISimpleDialogCancelListener) target;
		}
		if (getActivity() instanceof ISimpleDialogCancelListener) {
			return (ISimpleDialogCancelListener) getActivity();
		}
		return null;
	}

	/**
	 * Collects the dialog's texts and request code, then shows it in the given FragmentManager.
	 */
	public static class SimpleDialogBuilder {
		private final Context context;
		private final FragmentManager fragmentManager;
		private final Bundle args = new Bundle();
		private boolean cancelable = true;

		protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
			this.context = context;
			this.fragmentManager = fragmentManager;
		}

		public SimpleDialogBuilder setTitle(int titleResId) {
			args.putCharSequence(ARG_TITLE, context.getText(titleResId));
			return this;
		}

		public SimpleDialogBuilder setMessage(int messageResId) {
			args.putCharSequence(ARG_MESSAGE, context.getText(messageResId));
			return this;
		}

		public SimpleDialogBuilder setMessage(CharSequence message) {
			args.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		public SimpleDialogBuilder setPositiveButtonText(int textResId) {
			args.putCharSequence(ARG_POSITIVE, context.getText(textResId));
			return this;
		}

		public SimpleDialogBuilder setNegativeButtonText(int textResId) {
			args.putCharSequence(ARG_NEGATIVE, context.getText(textResId));
			return this;
		}

		public SimpleDialogBuilder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public SimpleDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * This builder has no neutral button, no setTitle(CharSequence) and no setTargetFragment,
		 * which the library's SimpleDialogBuilder offers.
		 */
		public DialogFragment show() {
			SimpleDialogFragment fragment = new SimpleDialogFragment();
			fragment.setArguments(args);
			fragment.setCancelable(cancelable);
			fragment.show(fragmentManager, "simple_dialog");
			return fragment;
		}
	}
}
