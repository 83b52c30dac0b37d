/*
 * Builds a confirmation dialog from the dlg_confirmation layout, in either a two-button or a
 * one-button form. Each constructor tags its buttons with the caller's tag so that one shared
 * click listener can tell which dialog a click came from. When the dialog is cancelable, the
 * button that closes it only dismisses and never reaches the caller's listener. In every other
 * case clicks go to that listener, which then has to dismiss the dialog itself.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.util.StringUtils;

@Deprecated
public class ConfirmationDialog extends ResizableDialog {

	@Deprecated
	public ConfirmationDialog(Context context, int tag, String message, String okBtnText, String noBtnText,
			boolean cancelable, final View.OnClickListener onClickListener) {
		super(context);

		setContentView(R.layout.dlg_confirmation);

		((TextView) findViewById(R.id.tvMessage)).setText(message);

		Button btnNegative = ((Button) findViewById(R.id.btnNegative));
		// The tag carries the caller's id into the shared listener, which can read it back through
		// the clicked view.
		btnNegative.setTag(tag);
		// Cancelable means the negative button only closes the dialog. Otherwise the caller's
		// listener gets the click and has to dismiss the dialog itself.
		if (cancelable) {
			btnNegative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			btnNegative.setOnClickListener(onClickListener);
		}
		// Null or empty button text leaves the label set by the layout.
		if (!StringUtils.isEmpty(noBtnText)) {
			btnNegative.setText(noBtnText);
		}

		Button btnPositive = ((Button) findViewById(R.id.btnPositive));
		btnPositive.setTag(tag);
		btnPositive.setOnClickListener(onClickListener);
		if (!StringUtils.isEmpty(okBtnText)) {
			btnPositive.setText(okBtnText);
		}
	}

	/**
	 * A blank or null message is ignored, so the current text stays.
	 */
	public void setMessage(String msg) {
		if (StringUtils.isNotBlank(msg)) {
			((TextView) findViewById(R.id.tvMessage)).setText(msg);
		}
	}
	@Deprecated
	public ConfirmationDialog(Context context, int tag, String message, String okBtnText, boolean cancelable,
			final View.OnClickListener onClickListener) {
		super(context);

		setContentView(R.layout.dlg_confirmation);
		// In the single-button form the negative button is hidden entirely, and the positive
		// button is the only way to act.
		findViewById(R.id.btnNegative).setVisibility(View.GONE);
		TextView tvMsg = (TextView) findViewById(R.id.tvMessage);
		tvMsg.setText(message);
		// Lets a long message scroll inside its TextView instead of being cut off.
		tvMsg.setMovementMethod(new ScrollingMovementMethod());

		Button btnPositive = ((Button) findViewById(R.id.btnPositive));
		btnPositive.setTag(tag);
		// In this form, cancelable makes the only button a plain dismiss, so the listener is never
		// attached and may be null.
		if (cancelable) {
			btnPositive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			btnPositive.setOnClickListener(onClickListener);
		}
		if (!StringUtils.isEmpty(okBtnText)) {
			btnPositive.setText(okBtnText);
		}
	}
}
