/*
 * Builder records a text resource and a listener per button; create makes a title-less dialog from
 * the screen_custom_dialog layout and hands each button to setButton, which shows it and wires its
 * click.
 */
package com.pelvevik.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelvevik.mobile.R;

/**
 * Plain prompt dialog with up to two buttons, built by its Builder. A button calls its listener
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE; the listener dismisses it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		/**
		 * A text id of 0 means the button was never set.
		 */
		private int positiveText = 0;
		private int negativeText = 0;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			this.positiveText = textId;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			this.negativeText = textId;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The no-title feature must be requested before setContentView; Android refuses window
			// features once content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.screen_custom_dialog);
			setButton(dialog, (Button) dialog.findViewById(R.id.scr_dialog_positive), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) dialog.findViewById(R.id.scr_dialog_negative), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/** Shows the button only when its text was set. */
		private void setButton(final CustomDialog dialog, Button button, int textId,
				final DialogInterface.OnClickListener listener, final int which) {
			// An unset button keeps whatever visibility the layout gives it and gets no click
			// handler.
			if (textId == 0) {
				return;
			}
			button.setVisibility(View.VISIBLE);
			button.setText(textId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener the dialog stays open until the listener closes it; without
					// one the click only dismisses.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
