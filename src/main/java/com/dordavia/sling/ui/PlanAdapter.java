/*
 * Shows the plan choices as selectable rows in a RecyclerView and tracks one selected position.
 * The constructor takes that position from the caller, or from the first plan marked default, and
 * keeps the models' default flags in line with it. Binding fills each row's description, summary
 * bullets, radio state and rounded background by position. A row tap records the new position,
 * puts it in the tapped view's tag and forwards the tap to the caller's listener.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.ui.utils.views.BulletTextView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.HtmlTagHandler;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;

class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    ArrayList<PlanItemViewModel> plans;
    View.OnClickListener clickListener;
    /**
     * -1 means nothing is selected, and it stays so when no position is passed and no plan is
     * default.
     */
    private int selectedPosition = -1;
    Context context;

    public PlanAdapter(Context context, ArrayList<PlanItemViewModel> plans, View.OnClickListener clickListener, int selectedPosition) {
        this.context = context;
        this.plans = plans;

        // With no explicit choice, the first plan marked default is selected and the flags are
        // left as they are.
        if (selectedPosition == -1) {
            //No explicit choice - use the default
            for (int i = 0; i < this.plans.size(); i++) {
                if (this.plans.get(i).isDefault()) {
                    this.selectedPosition = i;
                    break;
                }
            }
        } else {
            // An explicit position makes that plan the only default; position 1 of three plans
            // leaves the flags false, true, false.
            this.selectedPosition = selectedPosition;
            //If the selected position is explicitly passed, change the default view model accordingly
            for (int i = 0; i < this.plans.size(); i++) {
                this.plans.get(i).setDefault(i == this.selectedPosition);
            }
        }

        this.clickListener = clickListener;
    }

    private void applyBackground(int position, PlanViewHolder holder) {
        // A single plan is fully rounded; otherwise the first row is rounded at the top, the last
        // at the bottom, and middle rows only at the sides.
        if (plans.size() == 1) {
            holder.parentLayout.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_full);
        } else if (position == 0) {
            holder.parentLayout.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_top);
        } else if (position == plans.size() - 1) {
            holder.parentLayout.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_bottom);
        } else {
            holder.parentLayout.setBackgroundResource(R.drawable.recyclerview_item_bg_rounded_sides);
        }
    }

    @Override
    public void onBindViewHolder(final PlanViewHolder holder, final int position) {
        final PlanItemViewModel item = plans.get(position);

        holder.mostPopularView.setVisibility(item.isMostPopular() ? View.VISIBLE : View.GONE);
        // The listener is cleared before setChecked runs below, so a recycled row's old listener
        // cannot fire during binding.
        holder.defaultPlanRadio.setOnCheckedChangeListener(null);
        // The description is parsed as HTML, with HtmlTagHandler handling extra tags;
        // String.valueOf turns a null description into the text null.
        holder.descriptionView.setText(Html.fromHtml(String.valueOf(item.getPlan().getPlanDescription()), null, new HtmlTagHandler()));

        //If the last item, don't show divider
        holder.divider.setVisibility(position != plans.size() - 1 ? View.VISIBLE : View.GONE);

        // Clear bullet points left from a previously bound item, then add this item's list
        holder.summaryContainer.removeAllViews();
        if (holder.summaryContainer.getChildCount() <= 0) {

            ArrayList<PlanItemViewModel.SummaryPoint> pointsToRender = item.getSummaryPoints();

            for (int i = 0; i < pointsToRender.size(); i++) {
                BulletTextView bulletTextView = new BulletTextView(context);
                PlanItemViewModel.SummaryPoint summaryPoint = pointsToRender.get(i);

                // Blank points get no bullet view.
                if (StringUtils.isNotBlank(summaryPoint.getPoint())) {
                    bulletTextView.setPointText(summaryPoint.getPoint());
                    bulletTextView.setColor(summaryPoint.getHighlightColor());

                    // Add to view list
                    holder.summaryContainer.addView(bulletTextView);
                }
            }
        }

        // A row shows as checked if its model is default or it sits at the selected position.
        holder.defaultPlanRadio.setChecked(item.isDefault() || position == selectedPosition);

        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already selected does nothing; position is the value
                // captured when this row was bound.
                if (position == selectedPosition) {
                    return;
                }
                // Only the tapped model's flag and radio are changed here; other rows keep their
                // state until they are bound again.
                if (item.isDefault()) {
                    item.setDefault(false);
                    holder.defaultPlanRadio.setChecked(false);
                } else {
                    item.setDefault(true);
                    holder.defaultPlanRadio.setChecked(true);
                }
                selectedPosition = position;
                // The new position goes in the view's tag so the caller's listener can read which
                // plan was chosen.
                v.setTag(selectedPosition);
                clickListener.onClick(v);
            }
        });
        applyBackground(position, holder);
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.item_catalogue_plans, parent, false);
        return new PlanViewHolder(view);
    }

    /**
     * Replaces the list without notifying the adapter or recomputing selectedPosition, so the
     * caller must do both as needed.
     */
    public void setPlans(ArrayList<PlanItemViewModel> plans) {
        this.plans = plans;
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    /**
     * Finds a plan row's views once, when the row's view is created.
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView descriptionView;
        TextView mostPopularView;
        LinearLayout parentLayout;
        RadioButton defaultPlanRadio;
        View divider;
        LinearLayout summaryContainer;

        public PlanViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.tvPlanDescription);
            mostPopularView = (TextView) itemView.findViewById(R.id.tvMostPopular);
            divider = itemView.findViewById(R.id.vDivider);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.llParent);
            summaryContainer = (LinearLayout) itemView.findViewById(R.id.summaryContainer);
            defaultPlanRadio = (RadioButton) itemView.findViewById(R.id.rbDefaultPlan);
        }
    }
}
