/*
 * Binds a list of PVCViewModel items into a RecyclerView. Each item's own view type picks either a
 * chat card or a see-all row. Card binding sets the title, a Glide thumbnail, and optional state,
 * locked-time and premium labels. The see-all row opens ScrSeeAllPVC. The catalogue flag picks the
 * card layout and is read only when a holder is created.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.livechat.publicvideochat.PVCViewModel;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.List;

public class PvcAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<PVCViewModel> items;
    Context            context;
    boolean catalogue;

    public PvcAdapter (Context context, List<PVCViewModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            // Type 0 is a card and type 1 is the see-all row. Any other type falls back to the
            // plain card layout whatever the catalogue flag is.
            case 0 :
                int layoutId = isCatalogue() ? R.layout.item_pvc_catalogue : R.layout.item_pvc;
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(layoutId, parent, false);
                return new PVCViewHolder(view);
            case 1 :
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.item_pvc_see_all, parent, false);
                return new SeeAllViewHolder(view);
            default :
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.item_pvc, parent, false);
                return new PVCViewHolder(view);
        }
    }

    public boolean isCatalogue() {
        return catalogue;
    }

    public void setItems (List<PVCViewModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only holders inflated after this call use the new layout. Nothing is notified, so existing
     * rows keep theirs.
     */
    public void setCatalogue (boolean catalogue) {
        this.catalogue = catalogue;
    }

    @Override
    public int getItemCount () {
        // A null list counts as empty, so getItemViewType and onBindViewHolder are never reached
        // with null items.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType (int position) {
        // The model chooses its own row type, so a see-all row is just a list entry whose type is
        // 1.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only type 0 is bound. A type-2 item gets a card layout from the default branch but stays
        // unbound, and see-all rows need no data.
        if (holder.getItemViewType() == 0) {
            PVCViewModel model = items.get(position);
            PVCViewHolder viewHolder = (PVCViewHolder) holder;
            viewHolder.parentLayout.setTag(model);
            viewHolder.titleView.setText(model.getTitle());
            // A blank URL becomes null. Glide then shows the placeholder, because no fallback or
            // error drawable is set.
            String imageUrl = StringUtils.isNotBlank(model.getThumbnailUrl()) ? model.getThumbnailUrl() : null;
            Glide.with(context)
             .load(imageUrl)
             .apply(new RequestOptions()
                     .centerCrop()
                     .placeholder(R.drawable.catalogue_item_placeholder))
             .into(viewHolder.imageView);
            // The text, background and color are set only when the view is shown. A hidden view
            // may keep a recycled row's old values, but they are never seen.
            UiUtils.setViewVisible(viewHolder.stateView, model.isShowStateView());
            if (model.isShowStateView()) {
                viewHolder.stateView.setText(model.getStateTextRes());
                viewHolder.stateView.setBackgroundResource(model.getStateBgRes());
                viewHolder.stateView.setTextColor(ContextCompat.getColor(context, model.getStateTextColorRes()));
            }
            UiUtils.setViewVisible(viewHolder.streamInfoView, model.isLocked());
            if (model.isLocked()) {
                viewHolder.streamInfoView.setText(model.getLockedStateText(context, model.getEndTimeStamp()));
            }
            // The explicit GONE is needed because holders are recycled. Without it, a premium tag
            // from an earlier row would stay visible.
            if (model.isPremiumChat()) {
                viewHolder.premiumTagView.setVisibility(View.VISIBLE);
                viewHolder.premiumTagView.updatePremiumTextVisibility();
            } else {
                viewHolder.premiumTagView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The listener is set once in the constructor, since this row carries no per-item data.
     */
    private class SeeAllViewHolder extends RecyclerView.ViewHolder {

        TextView seeAllButton;

        public SeeAllViewHolder (@NonNull View itemView) {
            super(itemView);
            seeAllButton = (TextView) itemView.findViewById(R.id.tvSeeAll);
            seeAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    ScrSeeAllPVC.launch(v.getContext());
                }
            });
        }
    }
}
