/*
 * Builds a modal notification dialog with a banner image, a message, an action button and a cancel
 * icon, all configured in the constructor. Both buttons carry the request code as a tag and use
 * the given listeners, falling back to onClick, which just dismisses. setActionAllCaps and
 * resizeBanner adjust the built views afterwards.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

public class NotifyDialog extends Dialog implements View.OnClickListener {

    ImageView                   cancel;
    TextView                    message;
    ImageView                   banner;
    Button                      action;


    public NotifyDialog(Context context, int requestCode, String messageText, String actionText, boolean isActionButtonDark, int bannerResource, boolean isCanceledOnTouchOutside
                        , View.OnClickListener actionListener, View.OnClickListener cancelListener) {
        super(context);
        // The one flag governs both back-press cancel and touch-outside cancel, so they are always
        // turned on or off together.
        setCancelable(isCanceledOnTouchOutside);
        setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        setContentView(R.layout.dlg_notify);

        // The window animation must be set after setContentView, because that call is what gives
        // the dialog a window with its attributes.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        //set banner image
        banner  = (ImageView) findViewById(R.id.ivBanner);
        banner.setImageResource(bannerResource);

        message = (TextView)findViewById(R.id.tvMessage);
        message.setText(StringUtils.isNotBlank(messageText) ? messageText : "");

        cancel = (ImageView)findViewById(R.id.ivCancel);
        // Tagging both buttons with the request code lets one shared listener tell which dialog a
        // click came from.
        cancel.setTag(requestCode);
        // A supplied listener replaces dismissal entirely, so that listener has to dismiss the
        // dialog itself if it should close.
        cancel.setOnClickListener(cancelListener != null ? cancelListener: this);


        action = (Button)findViewById(R.id.btnAction);
        action.setTag(requestCode);
        action.setText(StringUtils.isNotBlank(actionText) ? actionText : "");
        action.setOnClickListener(actionListener != null ? actionListener : this);

        //set dark button if opted for
        if (isActionButtonDark) {
            action.setBackground(context.getResources().getDrawable(R.drawable.btn_dark_selector));
            action.setTextColor(context.getResources().getColorStateList(R.color.btn_dark_text_selector));

            //set margins
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) action.getLayoutParams();
            params.setMargins((int)context.getResources().getDimension(R.dimen.margin_16),
                    (int)context.getResources().getDimension(R.dimen.margin_20),
                    (int)context.getResources().getDimension(R.dimen.margin_16),
                    (int)context.getResources().getDimension(R.dimen.margin_20));
            action.setLayoutParams(params);
        }
    }

    public void setActionAllCaps(boolean isAllCaps) {
        action.setAllCaps(isAllCaps);
    }

    /**
     * Sets the banner to a square of 100 dp on each side, converted to pixels for the current
     * display.
     */
    public void resizeBanner() {
        banner          = (ImageView) findViewById(R.id.ivBanner);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();

        float resizeFactor = 100.0F;

        int newWidth = (int)(UiUtils.dpToPx(getContext(), resizeFactor));
        int newHeight = (int)(UiUtils.dpToPx(getContext(), resizeFactor));

        params.width = newWidth;
        params.height = newHeight;

        banner.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnAction || id == R.id.ivCancel) {
            this.dismiss();
        }
    }
}
