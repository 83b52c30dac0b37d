/*
 * Feeds a mixed RecyclerView list built from CatalogueListItem entries, where each item's type
 * picks both the row layout and how its view model is read. Type 1 is a category header holding a
 * String, type 2 a product row holding a ProductViewModel, and type 3 a certificate footer holding
 * an int catalogue id. JourneyCatalogueFragment builds these items off the UI thread, passes them
 * through setItems and then notifies the adapter. Product clicks go to EventLogger as event 312
 * with the product, the id that the fragment's eventNotify answers by opening that product. Footer
 * clicks launch ScrJourneyCertificate for the tagged catalogue.
 */
package com.dordavia.sling.ui.journey;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.utils.views.PremiumTagView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

class JourneyCatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The initial empty list is replaced by the constructor's argument. A null passed there or to
     * setItems would make getItemCount fail.
     */
    ArrayList<CatalogueListItem> items = new ArrayList<>();
    Context context;

    public JourneyCatalogueAdapter(Context context, ArrayList<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View v;
        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_jc_category_list_item, parent, false);
                viewHolder = new CategoryHolder(v);
                break;

            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_jc_product_list_item, parent, false);
                viewHolder = new ProductHolder(v);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_trendlist_footer, parent, false);
                viewHolder = new CertificateFooterHolder(v);
                break;
            // Any type other than 1, 2 or 3 returned by getItemViewType ends here in the
            // IllegalStateException.
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return viewHolder;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged, or the RecyclerView
     * keeps showing the old rows.
     */
    public void setItems(ArrayList<CatalogueListItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type, so it must match the cases in onCreateViewHolder
        // and onBindViewHolder.
        return items.get(position).getItemType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String categoryName;
        ProductViewModel product;
        // Switching on the holder's own view type keeps each cast in step with the holder class
        // created for that type.
        int itemType = holder.getItemViewType();
        switch (itemType) {
            case 1:
                categoryName = (String) items.get(position).getViewModel();
                ((CategoryHolder) holder).titleView.setText(categoryName);
                break;

            case 2:
                ProductHolder productHolder = (ProductHolder) holder;
                product = (ProductViewModel) items.get(position).getViewModel();
                // The tag carries the product to ProductHolder.onClick.
                productHolder.parentLayout.setTag(product);
                productHolder.nameView.setText(product.getProductName());
                // Blank URLs are passed to Glide as null rather than as the blank string.
                String imageUrl = null;
                if (StringUtils.isNotBlank(product.getImageUrl())) {
                    imageUrl = product.getImageUrl();
                }
                Glide.with(context).load(imageUrl).
                        apply(new RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder)).
                        into(productHolder.thumbnailView);

                // Grayscale is set on every bind from the product's own flag, so a recycled
                // thumbnail doesn't keep a previous row's filter.
                UiUtils.setGrayscale(productHolder.thumbnailView, product.showGreyScale());
                // Holders are recycled, so every branch sets visibility both ways. Coming-soon
                // items hide the score and the status icon.
                if (product.isComingSoon()) {
                    productHolder.comingSoonView.setVisibility(View.VISIBLE);
                    productHolder.comingSoonIndicator.setVisibility(View.VISIBLE);
                    productHolder.scoreView.setVisibility(View.GONE);
                    productHolder.statusIcon.setVisibility(View.GONE);
                } else {
                    productHolder.comingSoonView.setVisibility(View.GONE);
                    productHolder.comingSoonIndicator.setVisibility(View.GONE);
                    UiUtils.setTextIfVisible(productHolder.scoreView, StringUtils.isNotBlank(product.getScoreForUI()), product.getScoreForUI());
                    productHolder.statusIcon.setVisibility(View.VISIBLE);
                    productHolder.statusIcon.setImageResource(product.getStatusRes());
                }
                // Set both ways for the same recycling reason as the coming-soon views.
                if (product.showPremiumJourneyProductIcon()) {
                    productHolder.premiumTagView.setVisibility(View.VISIBLE);
                    productHolder.premiumTagView.updatePremiumTextVisibility();
                } else {
                    productHolder.premiumTagView.setVisibility(View.GONE);
                }
                // INVISIBLE keeps the connector's space so the timeline stays aligned. The first
                // product in the whole list has no upward line and the last has no downward line.
                productHolder.timelineUpView.setVisibility(product.isFirstItem() ? View.INVISIBLE : View.VISIBLE);
                productHolder.timelineDownView.setVisibility(product.isLastItem() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 3:
                // Unboxes the Integer the fragment stored for type 3. The footer's click listener
                // reads this tag back.
                int catalogueId = (int) items.get(position).getViewModel();
                ((CertificateFooterHolder) holder).certificateContainer.setTag(catalogueId);
                break;
        }
    }

    class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView, scoreView, comingSoonView;
        ImageView thumbnailView;
        ImageView statusIcon;
        View comingSoonIndicator;
        LinearLayout parentLayout;
        PremiumTagView premiumTagView;
        View timelineUpView;
        View timelineDownView;

        ProductHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            scoreView = itemView.findViewById(R.id.tvScore);
            comingSoonView = itemView.findViewById(R.id.tvComingSoon);
            thumbnailView = itemView.findViewById(R.id.ivProduct);
            comingSoonIndicator = itemView.findViewById(R.id.vComingSoon);
            parentLayout = itemView.findViewById(R.id.llParent);
            parentLayout.setOnClickListener(this);
            timelineDownView = itemView.findViewById(R.id.vTimelineDown);
            timelineUpView = itemView.findViewById(R.id.vTimelineUp);

            statusIcon = itemView.findViewById(R.id.ivStatus);
            premiumTagView = itemView.findViewById(R.id.vPremiumTag);
        }

        @Override
        public void onClick(View v) {
            // parentLayout is the only view wired to this listener, so the id check acts as a
            // guard rather than a dispatch.
            if (v.getId() == R.id.llParent) {
                ProductViewModel product = (ProductViewModel) v.getTag();
                EventLogger.notifyEvent(8, 312, product);
            }
        }
    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        CategoryHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
        }

    }

    class CertificateFooterHolder extends RecyclerView.ViewHolder {
        LinearLayout certificateContainer;

        CertificateFooterHolder(View itemView) {
            super(itemView);

            certificateContainer = itemView.findViewById(R.id.llCertificateContainer);
            certificateContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // onBindViewHolder sets the tag before the row can be clicked, so it holds the
                    // catalogue id of the bound footer.
                    int catalogueId = (int) v.getTag();
                    Bundle args = new Bundle();
                    args.putInt("EXTRA_JOURNEY_CATALOGUE_ID", catalogueId);
                    ScrJourneyCertificate.launch(context, args);

                }
            });
        }
    }

}
