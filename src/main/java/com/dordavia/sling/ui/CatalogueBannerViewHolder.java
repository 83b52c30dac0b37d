/*
 * Holds the views of one catalogue banner row and handles taps on its unlock button, reading the
 * CatalogueBannerItem that the caller stores as the button's tag.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.catalogue.CatalogueBannerItem;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;

class CatalogueBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    TextView planDescriptionView;
    TextView paymentMethodOfferView;
    Button unlockButton;

    public CatalogueBannerViewHolder(View itemView) {
        super(itemView);

        planDescriptionView = (TextView) itemView.findViewById(R.id.tvPlanDescription);
        unlockButton = (Button) itemView.findViewById(R.id.btnCatalogueUnlock);
        // The holder is the click listener, so onClick receives the unlock button itself and reads
        // that button's tag.
        unlockButton.setOnClickListener(this);
        paymentMethodOfferView = (TextView) itemView.findViewById(R.id.tvPaymentMethodOfferText);
    }

    @Override
    public void onClick(View v) {
        // With no tag set, the tap does nothing.
        if (v.getTag() == null) return;
        String actionTag = ((CatalogueBannerItem)v.getTag()).getActionTag();
        // Only the PAYMENT and OJS action tags act; any other tag falls through with no effect.
        switch (actionTag){
            case "PAYMENT":
                // Opens the plan screen with the analytics label for payment options reached from
                // the catalogue.
                ScrMyPlan.launch(
                        itemView.getContext(),
                        v.getContext().getString(R.string.anl_payment_options_from_catalogue),
                        2);
                break;

            case "OJS":
                // This tag only logs an event and opens no screen.
                EventLogger.notifyEvent(8,
                        309,
                        null);
                break;
        }
    }
}
