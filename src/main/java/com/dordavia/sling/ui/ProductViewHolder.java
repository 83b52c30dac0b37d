/*
 * Holds the views of one product card and handles its clicks. The constructor looks up every child
 * view and registers this holder as the click listener for the card and for the see-more text. It
 * also sets the progress bar maximum so that adapter values are read on a 0 to 100 scale. onClick
 * casts the clicked view's tag to ProductViewModel and opens either ScrSeeAll for a category or
 * ScrHome for the product.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.views.PremiumTagView;
import com.dordavia.sling.ui.utils.views.TextView;

/**
 * ViewHolder that keeps references to view items
 * which can be recycled for faster rendering
 */
public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    ImageView thumbnail;
    TextView purchasedView, nameView, promotionalCostView, costView, newBadgeView, sessionsCountView, seeMoreView, topicCountView;
    LinearLayout parentLayout, comingSoonLayout;
    ProgressBar progressBar;
    PremiumTagView premiumTagView;

    public ProductViewHolder(View itemView) {
        super(itemView);
        thumbnail = (ImageView) itemView.findViewById(R.id.ivProduct);
        purchasedView = (TextView) itemView.findViewById(R.id.tvProductPurchased);
        promotionalCostView = (TextView) itemView.findViewById(R.id.tvProductCostPromotional);
        costView = (TextView) itemView.findViewById(R.id.tvProductCost);
        nameView = (TextView) itemView.findViewById(R.id.tvProductName);
        seeMoreView = (TextView) itemView.findViewById(R.id.tvSeeMore);
        newBadgeView = (TextView) itemView.findViewById(R.id.tvProductNew);
        sessionsCountView = (TextView) itemView.findViewById(R.id.tvProductSessionsCount);
        topicCountView = (TextView) itemView.findViewById(R.id.tvProductTopicCount);
        parentLayout = (LinearLayout) itemView.findViewById(R.id.llItemProductParent);
        // ProductGridAdapter sets or clears this listener again on each bind, depending on whether
        // the product is coming soon.
        parentLayout.setOnClickListener(this);
        // The see-more branch of onClick reads this view's own tag, so whoever shows it must first
        // tag it with a ProductViewModel.
        seeMoreView.setOnClickListener(this);
        comingSoonLayout = (LinearLayout) itemView.findViewById(R.id.llComingSoon);
        premiumTagView = (PremiumTagView) itemView.findViewById(R.id.vPremiumTag);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pbCourseProgress);
        // With a maximum of 100, a progress value such as 40 fills 40 percent of the bar.
        progressBar.setMax(100);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvSeeMore) {
            // The tag must be a ProductViewModel; a missing tag makes the getter calls below throw
            // NullPointerException.
            ProductViewModel productViewModel = (ProductViewModel) v.getTag();
            Intent seeAllCategoryIntent = new Intent(v.getContext(), ScrSeeAll.class);
            // Catalogue and category ids are passed under literal keys, and the see-all type
            // selects the category listing in ScrSeeAll.
            seeAllCategoryIntent.putExtra("EXTRA_CATALOGUE_ID", productViewModel.getCatalogueId());
            seeAllCategoryIntent.putExtra("EXTRA_CATEGORY_ID", productViewModel.getCategoryId());
            seeAllCategoryIntent.putExtra(ScrSeeAll.EXTRA_SEE_ALL_TYPE, ScrSeeAll.TYPE_CATEGORY);
            v.getContext().startActivity(seeAllCategoryIntent);
        } else if (id == R.id.llItemProductParent) {
            ProductViewModel productViewModel = (ProductViewModel) v.getTag();
            // ScrHome receives only the product id, and resolves the product from it.
            Intent productIntent = new Intent(v.getContext(), ScrHome.class);
            productIntent.putExtra("EXTRA_PRODUCT_ID", productViewModel.getProductId());
            v.getContext().startActivity(productIntent);
        }
    }
}
