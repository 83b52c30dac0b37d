/*
 * Shows a crown icon and a premium label, inflated from a layout, and hides them for paid users.
 * Visibility is read from SubscriptionController only when a caller invokes one of the update
 * methods, so callers must call them again after the subscription state changes.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.util.UiUtils;

public class PremiumTagView extends LinearLayout {
    private ImageView crownIcon;
    private TextView premiumText;

    public PremiumTagView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.premium_tag_view, this);

        crownIcon = (ImageView) findViewById(R.id.ivCrown);
        premiumText = (TextView) findViewById(R.id.tvPremium);
    }

    public void showCatalogueTag(){
        // Controls only the crown; the label is handled separately by updatePremiumTextVisibility.
        UiUtils.setViewVisible(crownIcon,!SubscriptionController.getInstance().isPaidUser());
    }

    public void updatePremiumTextVisibility(){
        UiUtils.setViewVisible(premiumText,!SubscriptionController.getInstance().isPaidUser());
    }
}
