/*
 * Notification dialog built entirely in its constructor from resource ids, where -1 hides that
 * part. For the message, -1 shows a placeholder string instead. The optional close icon and action
 * button are tagged with the given id. Each calls its supplied listener, or this dialog's onClick,
 * which dismisses, when that listener is null. Cancelling is routed through the close icon's
 * click.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.util.UiUtils;

public class TextNotifyDialog extends Dialog implements View.OnClickListener {

    private ImageView illustrationView;

    /**
     * Same as the full constructor, but with the default dlg_text_notify layout.
     */
    public TextNotifyDialog (Context context, int id, int messageRes, int subMessageRes, int actionTextRes,
                             boolean actionBtnDark, int illustrationRes, boolean cancelable, boolean isShowClose,
                             View.OnClickListener actionCallback, View.OnClickListener closeCallback) {
        this(context, id, R.layout.dlg_text_notify, messageRes, subMessageRes, actionTextRes, actionBtnDark,
             illustrationRes, cancelable, isShowClose, actionCallback, closeCallback);
    }

    /**
     * The layout must contain tvMessage, ivCancel and every other id used below, in the custom
     * TextView and Button types the casts expect.
     */
    public TextNotifyDialog (Context context, int id, int layout, int messageRes, int subMessageRes, int actionTextRes,
                             boolean actionBtnDark, int illustrationRes, boolean cancelable, boolean isShowClose,
                             View.OnClickListener actionCallback, View.OnClickListener closeCallback) {
        super(context);
        setContentView(layout);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        TextView message = (com.dordavia.sling.ui.utils.views.TextView) findViewById(R.id.tvMessage);
        message.setVisibility(View.VISIBLE);
        // The message is always shown. For example, a messageRes of -1 displays
        // lbl_empty_text_data_placeholder.
        int messageText = messageRes == -1 ? R.string.lbl_empty_text_data_placeholder : messageRes;
        message.setText(messageText);
        if (subMessageRes != -1) {
            TextView subMessage = (com.dordavia.sling.ui.utils.views.TextView) findViewById(R.id.tvSubMessage);
            subMessage.setVisibility(View.VISIBLE);
            subMessage.setText(subMessageRes);
        }
        if (illustrationRes != -1) {
            illustrationView = (ImageView) findViewById(R.id.ivIllustration);
            illustrationView.setVisibility(View.VISIBLE);
            illustrationView.setImageResource(illustrationRes);
        }
        if (isShowClose) {
            ImageView close = (ImageView) findViewById(R.id.ivCancel);
            close.setVisibility(View.VISIBLE);
            // Tagging with id lets one listener shared by several dialogs read which dialog the
            // click came from.
            close.setTag(id);
            close.setOnClickListener(closeCallback == null ? this : closeCallback);
        }
        if (actionTextRes != -1) {
            Button actionBtn = (com.dordavia.sling.ui.utils.views.Button) findViewById(R.id.btnAction);
            if (actionBtnDark) {
                actionBtn.setBackground(context.getResources().getDrawable(R.drawable.btn_dark_selector));
                actionBtn.setTextColor(context.getResources().getColorStateList(R.color.btn_dark_text_selector));
                // The cast requires the button's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) actionBtn.getLayoutParams();
                // Sets left and right to margin_16 and bottom to margin_20. The top is margin_20
                // only when a sub message is shown, and 0 when subMessageRes is -1.
                lp.setMargins((int) context.getResources().getDimension(R.dimen.margin_16), subMessageRes == -1 ? 0 : (int) context
                        .getResources().getDimension(R.dimen
                                .margin_20), (int) context.getResources().getDimension(R.dimen.margin_16), (int) context.getResources()
                                                                                                                       .getDimension(R.dimen
                                                                                                                                             .margin_20));
                actionBtn.setLayoutParams(lp);
            }
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setTag(id);
            actionBtn.setText(actionTextRes);
            // With a null callback, this dialog's onClick dismisses it.
            actionBtn.setOnClickListener(actionCallback == null ? this : actionCallback);
        }
        // cancelling the dialog behaves like tapping the close button
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                // When isShowClose is false, the icon has no listener and this click does nothing
                // beyond the cancel itself. Otherwise closeCallback or onClick runs.
                findViewById(R.id.ivCancel).performClick();
            }
        });
    }

    /**
     * Sets the illustration to a fixed 100 by 100 dp square. It acts only when an illustration was
     * set in the constructor, since illustrationView is otherwise null.
     */
    public void resizeIllustration () {
        if (illustrationView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) illustrationView.getLayoutParams();
            params.width = (int) UiUtils.dpToPx(getContext(), 100);
            params.height = (int) UiUtils.dpToPx(getContext(), 100);
            illustrationView.setLayoutParams(params);
        }
    }

    @Override
    public void onClick (View v) {
        // Runs only when the matching callback was null. Both the action button and the close icon
        // just dismiss.
        switch (v.getId()) {
            case R.id.btnAction :
            case R.id.ivCancel :
                dismiss();
                break;
            default :
                break;
        }
    }
}
