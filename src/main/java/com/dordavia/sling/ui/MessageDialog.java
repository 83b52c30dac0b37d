/*
 * Builds a message dialog from the layout dlg_button_text, with a scrollable text body and up to
 * two buttons. MessageDialog.Builder collects the options and hands them all to the constructor.
 * Each button carries the dialog as its tag, so one shared click listener can tell which dialog
 * was clicked by reading getDialogId(). A blank negative text hides that button, and
 * dismissOnNegative makes the dialog close itself instead of calling the listener.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.util.StringUtils;

public class MessageDialog extends ResizableDialog {

	/**
	 * Starts at -1, but the constructor always overwrites it with the caller's id.
	 */
	private int dialogId = -1;

	public MessageDialog(Context context, int dialogId, String message, String positiveBtnText, String negativeBtnText,
						  final boolean dismissOnNegative, View.OnClickListener clickListener, boolean cancelable, boolean canceledOnTouchOutside) {
		super(context);
		this.dialogId = dialogId;
		setContentView(R.layout.dlg_button_text);
		//region    [ Set if cancelable/cancelable on touch outside ]
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		//endregion [ Set if cancelable/cancelable on touch outside ]

		//region    [ Set message ]
		TextView messageView = (TextView) findViewById(R.id.tvMessage);
		messageView.setText(message);
        // Lets the message scroll inside the text view when it is taller than the view.
        messageView.setMovementMethod(new ScrollingMovementMethod());
		//endregion [ Set message ]

		//region    [ Set/Hide/Handle negative button BUTTON ]
		final Button negativeBtn = (Button) findViewById(R.id.btnNegativeDlgBtnText);
		boolean hasNegativeBtn = StringUtils.isNotBlank(negativeBtnText);
		if (hasNegativeBtn) {
			// The tag lets a shared listener call ((MessageDialog) view.getTag()).getDialogId() to
			// tell dialogs apart.
			negativeBtn.setTag(this);

			if (dismissOnNegative) {
				negativeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageDialog.this.dismiss();
					}
				});
			} else {
				// Without dismissOnNegative the dialog stays open after this click; the shared
				// listener must dismiss it if needed.
				negativeBtn.setOnClickListener(clickListener);
			}
			negativeBtn.setText(negativeBtnText);
		} else {
			negativeBtn.setVisibility(View.GONE);
		}
		//endregion [ Set/Hide/Handle negative button BUTTON ]

		//region    [ Set positive button text and listener; dismiss on click if there is no negative button ]
		Button positiveBtn = (Button) findViewById(R.id.btnPositiveDlgBtnText);
		// A blank positive text keeps whatever label the layout gives. The positive button is
		// never hidden.
		if (StringUtils.isNotBlank(positiveBtnText)) {
			positiveBtn.setText(positiveBtnText);
		}
		positiveBtn.setTag(this);
		positiveBtn.setOnClickListener(clickListener);

		// With no negative button, dismissOnNegative moves the self-dismiss onto the positive
		// button and replaces the listener set just above, so clickListener then receives no
		// clicks at all.
		if (!hasNegativeBtn && dismissOnNegative) {
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MessageDialog.this.dismiss();
				}
			});
		}
		//endregion [ Set positive button text and listener; dismiss on click if there is no negative button ]
		if (cancelable && hasNegativeBtn) {
			// A cancel by back press or outside touch replays a negative click, so it either
			// dismisses or reaches clickListener exactly as that button would. With no negative
			// button, a cancel just closes the dialog.
			setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					negativeBtn.performClick();
				}
			});
		}
	}

	public int getDialogId() {
		return dialogId;
	}

	public static class Builder {
		private Context context;
		private String message, positiveText, negativeText;
		private int dialogId;
		private boolean dismissOnNegative;
		private View.OnClickListener clickListener;

		/**
		 * Defaults: cancelable is true, canceledOnTouchOutside and dismissOnNegative are false,
		 * and the texts and listener stay null until set.
		 */
		boolean cancelable = true;
        boolean canceledOnTouchOutside;

		public Builder(Context c, int id) {
			this.context = c;
			this.dialogId = id;
		}

		/**
		 * Creates a new dialog on each call. The builder keeps its values, so calling it again
		 * builds another copy.
		 */
		public MessageDialog build() {
			return new MessageDialog(context, dialogId, message, positiveText, negativeText, dismissOnNegative, clickListener, cancelable, canceledOnTouchOutside);
		}

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setClickListener(View.OnClickListener clickListener) {
			this.clickListener = clickListener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setDismissOnNegative(boolean dismissOnNegative) {
			this.dismissOnNegative = dismissOnNegative;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setNegativeText(String negativeText) {
			this.negativeText = negativeText;
			return this;
		}

		public Builder setPositiveText(String positiveText) {
			this.positiveText = positiveText;
			return this;
		}
	}

}
