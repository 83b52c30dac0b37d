/*
 * Holds one horizontal row of public video chats: a title, a beta label tinted with the primary
 * color, a see-all link, and a nested list with its own PvcAdapter. The adapter starts empty and
 * shows nothing until items reach it through the adapter field. Tapping see-all opens
 * ScrSeeAllPVC.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.TextView;

import java.util.ArrayList;

class PvcCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView seeAllView;
    RecyclerView itemsList;
    PvcAdapter adapter;
    LinearLayoutManager layoutManager;
    TextView betaLabel;

    PvcCategoryViewHolder (View itemView) {
        super(itemView);
        TextView title = (TextView) itemView.findViewById(R.id.tvPVCCategoryName);
        betaLabel = (TextView) itemView.findViewById(R.id.tv_beta);
        betaLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.primary));
        seeAllView = (TextView) itemView.findViewById(R.id.ivSeeAll);
        // The holder is its own listener, and onClick tells sources apart by view id.
        seeAllView.setOnClickListener(this);
        itemsList = (RecyclerView) itemView.findViewById(R.id.rvPVC);
        layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        itemsList.setLayoutManager(layoutManager);
        // Starts with an empty list, so the nested list shows zero rows until items are supplied.
        adapter = new PvcAdapter(itemView.getContext(), new ArrayList<>());
        itemsList.setAdapter(adapter);
    }

    @Override
    public void onClick (View v) {
        // Only ivSeeAll acts. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.ivSeeAll :
                ScrSeeAllPVC.launch(v.getContext());
                break;
            default :
                break;
        }
    }
}
