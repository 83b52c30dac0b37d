/*
 * RecyclerView holder for a category title row; it only caches the title TextView found in the
 * item view, for the adapter to fill.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class CategoryTitleViewHolder extends RecyclerView.ViewHolder {

    TextView titleView;

    public CategoryTitleViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tvCategoryTitle);
    }
}
