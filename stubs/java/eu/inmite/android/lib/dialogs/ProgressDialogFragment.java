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
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator with a message. The caller keeps the returned fragment and
 * dismisses it; a cancel calls the host's ISimpleDialogCancelListener with the request code.
 */
public class ProgressDialogFragment extends BaseDialogFragment {
	protected static final String ARG_MESSAGE = "message";
	protected static final String ARG_REQUEST_CODE = "request_code";

	public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
		return new ProgressDialogBuilder(context, fragmentManager);
	}

	@Override
	protected Builder build(Builder builder) {
		Context context = builder.getContext();
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setPadding(padding, 0, 0, 0);
		Bundle args = getArguments();
		text.setText(args == null ? null : args.getString(ARG_MESSAGE));
		layout.addView(text);
		builder.setView(layout);
		return builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Bundle args = getArguments();
		int requestCode = args == null ? 0 : args.getInt(ARG_REQUEST_CODE, 0);
		Fragment target = getTargetFragment();
		if (target instanceof ISimpleDialogCancelListener) {
			((ISimpleDialogCancelListener) target).onCancelled(requestCode);
		} else if (getActivity() instanceof ISimpleDialogCancelListener) {
			((ISimpleDialogCancelListener) getActivity()).onCancelled(requestCode);
		}
	}

	/**
	 * Collects the message and request code, then shows the dialog in the given FragmentManager.
	 */
	public static class ProgressDialogBuilder {
		private final FragmentManager fragmentManager;
		private final Bundle args = new Bundle();

		/**
		 * The context is ignored here, unlike the library's builder, which keeps it.
		 */
		protected ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public ProgressDialogBuilder setMessage(String message) {
			args.putString(ARG_MESSAGE, message);
			return this;
		}

		public ProgressDialogBuilder setRequestCode(int requestCode) {
			args.putInt(ARG_REQUEST_CODE, requestCode);
			return this;
		}

		public DialogFragment show() {
			ProgressDialogFragment fragment = new ProgressDialogFragment();
			fragment.setArguments(args);
			// The builder here has no setCancelable, so the dialog is always cancelable. The
			// library's builder lets the caller turn that off.
			fragment.show(fragmentManager, "progress_dialog");
			return fragment;
		}
	}
}
