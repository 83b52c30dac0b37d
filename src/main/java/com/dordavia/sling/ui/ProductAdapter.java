/*
 * Binds catalogue items into product tiles in a RecyclerView, showing at most eight. Position 7 is
 * drawn as a see-more tile tagged with its view model instead of product details. Every other
 * position loads its thumbnail with Glide and sets badges, cost, promotional cost, session count
 * and progress from its ProductViewModel. Each item's view model is cast to ProductViewModel
 * without a check. The holder itself is the click listener, and it is set only on tiles that are
 * not coming soon.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.CatalogueListItem;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    /**
     * Held by reference as passed in, so changes to the caller's list show after a notify.
     */
    private List<CatalogueListItem> items;
    Context context;
    int itemWidth;
    /**
     * The constructor casts the context to Activity, so the adapter must be built with an
     * Activity.
     */
    WordHandler wordHandler;

    public ProductAdapter(Context context, List<CatalogueListItem> items) {
        this.context = context;
        this.items = items;
        wordHandler = new WordHandler((Activity) context);
        // The dimension in pixels, truncated to int. It is used as both width and height in the
        // Glide override, so thumbnails are square.
        itemWidth = (int) context.getResources().getDimension(R.dimen.item_product);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {

        ProductViewModel productViewModel = (ProductViewModel) items.get(position).getViewModel();
        // Set before the branch, so both the product tile and the see-more tile carry their model.
        holder.parentLayout.setTag(productViewModel);
        // The last tile shows the "more" view instead of a product
        if (position == 7) {
            holder.seeMoreView.setVisibility(View.VISIBLE);
            holder.seeMoreView.setTag(productViewModel);
            // Each branch sets both visibilities, because a recycled holder may arrive in the
            // other state.
            holder.parentLayout.setVisibility(View.GONE);
        } else {
            holder.seeMoreView.setVisibility(View.GONE);
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.nameView.setText(productViewModel.getProductName());
            // A blank URL stays null, so Glide gets no address to fetch and the placeholder
            // applies.
            String imageUrl = null;
            if (StringUtils.isNotBlank(productViewModel.getImageUrl())) {
                imageUrl = productViewModel.getImageUrl();
            }
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(imageUrl);

            RequestOptions requestOptions = new RequestOptions().centerCrop().override(itemWidth, itemWidth);
            requestOptions = requestOptions.placeholder(R.drawable.catalogue_item_placeholder);
            requestBuilder.apply(requestOptions).into(holder.thumbnail);

            if (productViewModel.isComingSoon()) {
                // Clears any listener left by a recycled holder, so coming-soon tiles do not
                // respond to taps.
                holder.parentLayout.setOnClickListener(null);
                holder.comingSoonLayout.setVisibility(View.VISIBLE);
            } else {
                holder.comingSoonLayout.setVisibility(View.GONE);
                holder.parentLayout.setOnClickListener(holder);
                holder.newBadgeView.setVisibility(productViewModel.isNew() ? View.VISIBLE : View.GONE);
                if (productViewModel.hasPaidPlans()) {
                    holder.premiumTagView.setVisibility(View.VISIBLE);
                    holder.premiumTagView.updatePremiumTextVisibility();
                } else {
                    holder.premiumTagView.setVisibility(View.GONE);
                }
                int topicCount = productViewModel.getTopicCount();
                if (productViewModel.isCurrentCatalogueSubscription() && topicCount > 0) {
                    holder.topicCountView.setVisibility(View.VISIBLE);
                    // The count is passed twice, once to choose the plural form and once as the
                    // format argument. For example, 1 gives the singular string and 3 the plural.
                    holder.topicCountView.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, topicCount, topicCount));
                } else {
                    holder.topicCountView.setVisibility(View.GONE);
                }
                holder.purchasedView.setVisibility(productViewModel.isPurchased(true) ? View.VISIBLE : View.GONE);
                String cost = productViewModel.getCost();
                // The cases are checked in order: a non-blank cost is shown; otherwise an
                // unsubscribed product with no plans shows the empty value; otherwise an
                // unsubscribed product with only free plans shows the free label; otherwise the
                // cost is hidden.
                if (StringUtils.isNotBlank(cost)) {
                    holder.costView.setVisibility(View.VISIBLE);
                    holder.costView.setText(cost);
                } else if (!productViewModel.isCurrentCatalogueSubscription() && !productViewModel.hasAnyPlans()) {
                    holder.costView.setText(R.string.str_empty_value);
                    holder.costView.setVisibility(View.VISIBLE);
                    holder.costView.setTextColor(context.getResources().getColor(R.color.black));
                } else if (!productViewModel.isCurrentCatalogueSubscription() && productViewModel.hasOnlyFreePlans()) {
                    holder.costView.setText(R.string.title_free);
                    holder.costView.setVisibility(View.VISIBLE);
                    holder.costView.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    holder.costView.setVisibility(View.GONE);
                }

                String costPromotional = productViewModel.getCostPromotional();
                // With a promotional price, the whole current cost text, from 0 to its length,
                // goes through WordHandler in black. In the else branch, the primary colour
                // replaces the black set by the cost branch above.
                if (!productViewModel.isCurrentCatalogueSubscription() && StringUtils.isNotBlank(costPromotional)) {
                    holder.promotionalCostView.setText(costPromotional);
                    holder.promotionalCostView.setVisibility(View.VISIBLE);
                    SelectedTextIndices selectedTextIndices = new SelectedTextIndices(0, holder.costView.getText().length());
                    ArrayList<SelectedTextIndices> selectedTextIndicesArrArrayList = new ArrayList<>();
                    selectedTextIndicesArrArrayList.add(selectedTextIndices);
                    wordHandler.highlightWords(holder.costView, selectedTextIndicesArrArrayList, R.color.black);
                } else {
                    holder.costView.setTextColor(context.getResources().getColor(R.color.primary));
                    holder.promotionalCostView.setVisibility(View.GONE);
                }
                String sessionCount = productViewModel.getSessionCount();
                if (StringUtils.isNotBlank(sessionCount)) {
                    holder.sessionsCountView.setVisibility(View.VISIBLE);
                    holder.sessionsCountView.setText(sessionCount);
                } else {
                    // INVISIBLE keeps the view's space in the layout, unlike GONE.
                    holder.sessionsCountView.setVisibility(View.INVISIBLE);
                }
                int productProgress = productViewModel.getProductProgress();
                // A progress of zero or less hides the bar entirely.
                if(productProgress>0){
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(productProgress);
                    holder.progressBar.setProgressDrawable(context.getResources().getDrawable(productViewModel.getProgressDrawableRes()));

                }else {
                    holder.progressBar.setVisibility(View.GONE);

                }

            }


        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the layout parameters on the item layout's root are not applied.
        View view = li.inflate(R.layout.item_product, null);
        return new ProductViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            // Example: 12 items give 8 tiles, positions 0 to 7, with 7 as see-more. 5 items give 5
            // tiles and no see-more.
            return Math.min(items.size(), 8);
        }
    }
}
