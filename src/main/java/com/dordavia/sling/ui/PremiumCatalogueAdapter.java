/*
 * Binds premium catalogues into a RecyclerView, each card showing an image, a name and a
 * pluralised course count. getItemCount caps the list at MAX_CATALOGUE_COUNT items. The last slot
 * inside that cap becomes a "see more" cell: its card is hidden and seeMoreText is shown instead.
 * Both views are tagged with the catalogue id for click handling. When the list holds exactly one
 * catalogue, cards are inflated from a span layout.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium Catalogues rendering
 */
public class PremiumCatalogueAdapter extends RecyclerView.Adapter<CatalogueViewHolder> {

    /**
     * Example: with 12 catalogues getItemCount returns 8, positions 0 to 6 are cards and position
     * 7 is the see-more cell; with 5 catalogues the count is 5, position 7 is never bound, and no
     * see-more cell appears.
     */
    private static final int MAX_CATALOGUE_COUNT = 8;
    Context context;
    private List<CatalogueViewModel> catalogues;

    public PremiumCatalogueAdapter(Context context, ArrayList<CatalogueViewModel> catalogues) {
        this.context = context;
        this.catalogues = catalogues;
        context.getResources().getDimension(R.dimen.item_premium_catalogue);
    }

    @Override
    public void onBindViewHolder(CatalogueViewHolder viewHolder, int position) {
        CatalogueViewModel catalogueViewModel = catalogues.get(position);
        //set a tag for further use depending on user interaction
        viewHolder.seeMoreText.setTag(catalogueViewModel.getCatalogueId());
        viewHolder.parentLayout.setTag(catalogueViewModel.getCatalogueId());
        viewHolder.parentLayout.setVisibility(position == MAX_CATALOGUE_COUNT - 1 ? View.GONE : View.VISIBLE);
        if (position != MAX_CATALOGUE_COUNT - 1) {
            viewHolder.seeMoreText.setVisibility(View.GONE);
            viewHolder.parentLayout.setVisibility(View.VISIBLE);
            String image = null;
            // A blank URL is passed to Glide as null rather than as the blank string, so no load
            // is attempted and the placeholder drawable stands in.
            if (StringUtils.isNotBlank(catalogueViewModel.getImageURL()))
                image = catalogueViewModel.getImageURL();
            Glide.with(context)
                    .load(image)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.catalogue_item_placeholder))
                    .into(viewHolder.catalogueImage);

            viewHolder.nameText.setText(catalogueViewModel.getCatalogueName());
            // getQuantityString picks the plural form from productCount and also substitutes it as
            // the format argument, e.g. 1 selects the singular entry and 3 the plural one.
            int productCount = catalogueViewModel.getProductCount();
            viewHolder.categoryCountText.setText(context.getResources().
                    getQuantityString(R.plurals.lbl_plural_course, productCount, productCount));

        } else {
            viewHolder.seeMoreText.setVisibility(View.VISIBLE);
            viewHolder.parentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public CatalogueViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View catalogueItemView;
        // The layout is chosen from the list size, not from viewType. With exactly one catalogue,
        // every holder gets the span layout. Holders that RecyclerView already created keep
        // whichever layout they were inflated with.
        if (catalogues.size() == 1) {
            catalogueItemView = layoutInflater.inflate(R.layout.item_premium_catalogue_span, null);
        } else {
            catalogueItemView = layoutInflater.inflate(R.layout.item_premium_catalogue, null);
        }
        return new CatalogueViewHolder(catalogueItemView);
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 items, so neither bind nor create is called on it.
        if (catalogues == null) {
            return 0;
        }
        // Equivalent to min(size, MAX_CATALOGUE_COUNT).
        return catalogues.size() < MAX_CATALOGUE_COUNT ? catalogues.size() : MAX_CATALOGUE_COUNT;
    }
}
