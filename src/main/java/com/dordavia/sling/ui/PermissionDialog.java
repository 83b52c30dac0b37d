/*
 * A permission prompt built on ConfirmationDialog that can always be cancelled by touching outside
 * it. When asked, it treats cancelling as a press of its negative button.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dordavia.sling.R;

public class PermissionDialog extends ConfirmationDialog {

    public PermissionDialog(Context context, int type, String message, String okText, String cancelText, boolean isDismissable, View.OnClickListener eventListener, boolean negativeBtnOnCancel) {
        super(context, type, message, okText, cancelText, isDismissable, eventListener);

        setupDialog(negativeBtnOnCancel);
    }

    private void setupDialog(boolean negativeBtnOnCancel) {
        setCanceledOnTouchOutside(true);
        // Cancelling, by a back press or an outside touch, then clicks the view with id
        // btnNegative, so the same negative-button logic runs.
        if (negativeBtnOnCancel) {
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    findViewById(R.id.btnNegative).performClick();
                }
            });
        }
    }
}
