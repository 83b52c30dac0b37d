/*
 * Fills a product grid from CatalogueListItem entries, each expected to wrap a ProductViewModel.
 * Binding tags the card with its view model and loads the thumbnail with Glide. It then takes one
 * of two paths: a coming-soon overlay with clicks removed, or the full card with badge, premium
 * tag, topic count, purchased marker, price, promotional price, session count and progress bar.
 * ProductViewHolder reads the tag in its click handler to open the product. Holders are recycled,
 * so state set for one product can remain on a holder reused for another.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

/**
 * Product Details Grid rendering and user interaction handling
 */
public class ProductGridAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    Context context;
    WordHandler wordHandler;
    private ArrayList<CatalogueListItem> catalogueItems;

    public ProductGridAdapter(Context context, ArrayList<CatalogueListItem> catalogueItems) {
        this.context = context;
        this.catalogueItems = catalogueItems;
        // The context is cast to Activity for WordHandler, so this adapter must be built with an
        // Activity; any other Context throws ClassCastException here.
        wordHandler = new WordHandler((Activity) context);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, int position) {
        // Every item must wrap a ProductViewModel; any other view model type throws
        // ClassCastException on bind.
        ProductViewModel productViewModel = (ProductViewModel) catalogueItems.get(position).getViewModel();
        //set a tag for further use depending on user interaction
        viewHolder.parentLayout.setTag(productViewModel);
        viewHolder.nameView.setText(productViewModel.getProductName());
        String productImageUrl = null;
        if (StringUtils.isNotBlank(productViewModel.getImageUrl())) {
            productImageUrl = productViewModel.getImageUrl();
        }
        Glide.with(context)
                .load(productImageUrl)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.catalogue_item_placeholder))
                .into(viewHolder.thumbnail);
        if (productViewModel.isComingSoon()) {
            //disable click on coming soon products
            viewHolder.parentLayout.setOnClickListener(null);
            viewHolder.comingSoonLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.comingSoonLayout.setVisibility(View.GONE);
            viewHolder.parentLayout.setOnClickListener(viewHolder);
            viewHolder.newBadgeView.setVisibility(productViewModel.isNew() ? View.VISIBLE : View.GONE);
            if (productViewModel.hasPaidPlans()) {
                viewHolder.premiumTagView.setVisibility(View.VISIBLE);
                viewHolder.premiumTagView.updatePremiumTextVisibility();
            } else {
                viewHolder.premiumTagView.setVisibility(View.GONE);
            }
            int topicCount = productViewModel.getTopicCount();
            // The topic count shows only for products in the current catalogue subscription with
            // at least one topic, e.g. 3 gives the plural label and 0 hides the view.
            if (productViewModel.isCurrentCatalogueSubscription() && topicCount > 0) {
                viewHolder.topicCountView.setVisibility(View.VISIBLE);
                viewHolder.topicCountView.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, topicCount, topicCount));
            } else {
                viewHolder.topicCountView.setVisibility(View.GONE);
            }
            viewHolder.purchasedView.setVisibility(productViewModel.isPurchased(true) ? View.VISIBLE : View.GONE);
            String cost = productViewModel.getCost();
            // Cost selection: a non-blank cost is shown as is. Otherwise, outside a subscription,
            // a product with no plans shows the empty-value string in black, and one with only
            // free plans shows the free title in black. Every other case hides the cost.
            if (StringUtils.isNotBlank(cost)) {
                viewHolder.costView.setVisibility(View.VISIBLE);
                viewHolder.costView.setText(cost);
            } else {
                //show the empty value if there are no pricing plans
                if (!productViewModel.isCurrentCatalogueSubscription() && !productViewModel.hasAnyPlans()) {
                    viewHolder.costView.setText(R.string.str_empty_value);
                    viewHolder.costView.setVisibility(View.VISIBLE);
                    viewHolder.costView.setTextColor(context.getResources().getColor(R.color.black));
                } else if (!productViewModel.isCurrentCatalogueSubscription()) {
                    if (productViewModel.hasOnlyFreePlans()) {
                        viewHolder.costView.setText(R.string.title_free);
                        viewHolder.costView.setVisibility(View.VISIBLE);
                        viewHolder.costView.setTextColor(context.getResources().getColor(R.color.black));
                    } else {
                        viewHolder.costView.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.costView.setVisibility(View.GONE);
                }

            }
            //set promotional cost if we have one
            String promotionalCost = productViewModel.getCostPromotional();
            // A promotional cost is shown only outside the current catalogue subscription and only
            // when it is non-blank.
            if (!productViewModel.isCurrentCatalogueSubscription() && StringUtils.isNotBlank(promotionalCost)) {
                viewHolder.promotionalCostView.setText(promotionalCost);
                viewHolder.promotionalCostView.setVisibility(View.VISIBLE);

                //highlight the whole normal cost text
                SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, viewHolder.costView.getText().length());
                ArrayList<SelectedTextIndices> list = new ArrayList<>();
                list.add(selectedTextIndices);
                wordHandler.highlightWords(viewHolder.costView, list, R.color.black);
            } else {
                // This colour replaces the black set in the branches above, e.g. a free-only
                // product with no promotional cost ends with the free title in the primary colour.
                viewHolder.costView.setTextColor(context.getResources().getColor(R.color.primary));
                viewHolder.promotionalCostView.setVisibility(View.GONE);
            }
            String sessionCount = productViewModel.getSessionCount();
            if (StringUtils.isNotBlank(sessionCount)) {
                viewHolder.sessionsCountView.setVisibility(View.VISIBLE);
                viewHolder.sessionsCountView.setText(sessionCount);
            } else {
                // INVISIBLE, unlike GONE, keeps the view's space in the layout when there is no
                // session count.
                viewHolder.sessionsCountView.setVisibility(View.INVISIBLE);
            }
            int productProgress = productViewModel.getProductProgress();
            // Zero or negative progress hides the bar; positive values are read against the
            // maximum of 100 set in ProductViewHolder.
            if (productProgress > 0) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setProgress(productProgress);
                viewHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(productViewModel.getProgressDrawableRes()));
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent with attachToRoot false resolves the item's layout params,
        // while RecyclerView does the attaching itself.
        View view = layoutInflater.inflate(R.layout.item_product_grid, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // catalogueItems must not be null, because there is no null check here.
        return catalogueItems.size();
    }
}
