/*
 * RecyclerView holder for a catalogue category row with a name, a nested product list and a
 * see-all control. Clicking see-all opens ScrSeeAll for that category, using the CategoryViewModel
 * stored in the clicked view's tag, so binding code must tag the see-all view before it can be
 * clicked.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.ui.utils.views.TextView;

class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView categoryNameView;
    TextView seeAllButton;
    androidx.recyclerview.widget.RecyclerView productsList;

    CategoryViewHolder(View itemView) {
        super(itemView);
        categoryNameView = itemView.findViewById(R.id.tvCatalogueCategoryName);
        seeAllButton = itemView.findViewById(R.id.ivSeeAll);
        seeAllButton.setOnClickListener(this);
        productsList = itemView.findViewById(R.id.rvProducts);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // Only the see-all view is registered with this listener, but any other id is ignored
        // anyway.
        if (id != R.id.ivSeeAll) {
            return;
        }

        // The tag must hold this row's CategoryViewModel; its catalogue id and category id become
        // the extras below.
        CategoryViewModel category = (CategoryViewModel)view.getTag();

        Intent onLaunch = new Intent(view.getContext(), ScrSeeAll.class);
        onLaunch.putExtra(ScrSeeAll.EXTRA_SEE_ALL_TYPE, ScrSeeAll.TYPE_CATEGORY);
        onLaunch.putExtra("EXTRA_CATALOGUE_ID", category.getCatalogueId());
        onLaunch.putExtra("EXTRA_CATEGORY_ID", category.getCategoryId());
        view.getContext().startActivity(onLaunch);
    }
}
