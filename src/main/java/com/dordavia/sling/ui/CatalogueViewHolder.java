/*
 * Binds a catalogue card and sends both of its click targets to ScrSeeAll. Tapping the card opens
 * a single catalogue by the id held in its tag. Tapping the see-more text logs an analytics event
 * and then opens the list of all catalogues. One listener, this holder, serves both views and
 * tells them apart by view id.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.ui.utils.views.TextView;

public class CatalogueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  ImageView catalogueImage;
  TextView nameText;
  TextView categoryCountText;
  TextView seeMoreText;
  LinearLayout parentLayout;

  public CatalogueViewHolder(View itemView) {
    super(itemView);
    catalogueImage = itemView.findViewById(R.id.ivCatalogue);
    nameText = itemView.findViewById(R.id.tvCatalogueName);
    categoryCountText = itemView.findViewById(R.id.tvNoOfCategories);
    ImageView lockIcon = itemView.findViewById(R.id.ivCatalogueLock);
    seeMoreText = itemView.findViewById(R.id.tvSeeMore);
    parentLayout = itemView.findViewById(R.id.llItemCatalogueParent);
    parentLayout.setOnClickListener(this);
    seeMoreText.setOnClickListener(this);
  }

  /**
   * Starts ScrSeeAll in single-catalogue mode, passing the id under the "EXTRA_CATALOGUE_ID" key;
   * the caller supplies the view's context so the activity starts from the screen hosting the row.
   */
  private void openCatalogue(Context context, int catalogueId) {
    Intent intent = new Intent(context, ScrSeeAll.class);
    intent.putExtra(ScrSeeAll.EXTRA_SEE_ALL_TYPE, ScrSeeAll.TYPE_CATALOGUE);
    intent.putExtra("EXTRA_CATALOGUE_ID", catalogueId);
    context.startActivity(intent);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.llItemCatalogueParent:
        // The card layout's tag must hold an Integer catalogue id; a missing or non-Integer tag
        // throws here.
        openCatalogue(view.getContext(), (int) view.getTag());
        break;
      case R.id.tvSeeMore:
        // The analytics event uses category "Catalogue" and action "BTN_CLICKED" and is sent
        // before navigation, so it is logged even if the activity start fails.
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED",
            view.getContext().getResources()
                .getString(R.string.anl_see_all_premium_catalogues_clicked)).build());

        // No catalogue id is passed because this mode lists every catalogue.
        Intent intent = new Intent(view.getContext(), ScrSeeAll.class);
        intent.putExtra(ScrSeeAll.EXTRA_SEE_ALL_TYPE, ScrSeeAll.TYPE_ALL_CATALOGUES);
        view.getContext().startActivity(intent);
        break;
    }
  }
}
