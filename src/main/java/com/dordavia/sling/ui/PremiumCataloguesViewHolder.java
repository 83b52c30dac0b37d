package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.ui.utils.views.TextView;

/**
 * ViewHolder that keeps references to view items(premium catalogue view)
 * which can be recycled for faster rendering
 */
class PremiumCataloguesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    RecyclerView cataloguesView;
    TextView seeAllView;

    PremiumCataloguesViewHolder(View itemView) {
        super(itemView);
        cataloguesView = (RecyclerView) itemView.findViewById(R.id.rvCataloguesPremium);
        seeAllView = (TextView) itemView.findViewById(R.id.ivSeeAll);
        seeAllView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSeeAll) {
            // The analytics event is sent before the see-all screen starts.
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue",
                            "BTN_CLICKED",
                            v.getContext().getResources().getString(R.string.anl_see_all_premium_catalogues_clicked))
                            .build()
            );
            Intent seeAllPremiumIntent = new Intent(v.getContext(), ScrSeeAll.class);
            // Opens the see-all screen with TYPE_ALL_CATALOGUES and no catalogue or category id, unlike the
            // category see-more in ProductViewHolder.
            seeAllPremiumIntent.putExtra(ScrSeeAll.EXTRA_SEE_ALL_TYPE, ScrSeeAll.TYPE_ALL_CATALOGUES);
            v.getContext().startActivity(seeAllPremiumIntent);
        }
    }
}
