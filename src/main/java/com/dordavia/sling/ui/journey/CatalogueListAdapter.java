/*
 * Renders a list of JourneyCatalogue rows in a RecyclerView, each with name, thumbnail, optional
 * progress, topic count, recommended tag and premium tag. Binding stores the row's catalogue as
 * the tag of its parent layout. The holder's click listener reads that tag back and passes the
 * catalogue, with the adapter's context, to JourneyController to open it. The list is held by
 * reference, so changes to it show only after the owner notifies the adapter.
 */
package com.dordavia.sling.ui.journey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.ui.utils.views.PremiumTagView;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.UiUtils;

import java.util.List;
import java.util.Locale;

public class CatalogueListAdapter extends RecyclerView.Adapter<CatalogueListAdapter.CatalogueHolder> {

    /**
     * This is the constructor's context, not the parent view's. It is used for resources, for
     * Glide and for the open call on click.
     */
    Context context;
    List<JourneyCatalogue> catalogues;

    public CatalogueListAdapter(Context context, List<JourneyCatalogue> items) {
        this.context = context;
        this.catalogues = items;
    }

    @Override
    public CatalogueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_journey_catalogue_item, parent, false);
        return new CatalogueHolder(v);
    }

    @Override
    public void onBindViewHolder(CatalogueHolder holder, int position) {
        JourneyCatalogue catalogue = catalogues.get(position);
        // The tag is reset on every bind, so a recycled row's click opens the catalogue last bound
        // to it.
        holder.parentLayout.setTag(catalogue);

        holder.nameView.setText(catalogue.getCatalogueName());
        // Progress of zero or less hides both the bar and the percentage text, and their content
        // is only set when they are shown.
        boolean showProgress = catalogue.getProgress() > 0;

        UiUtils.setViewVisible(holder.percentageView, showProgress);
        UiUtils.setViewVisible(holder.progressBar, showProgress);

        if (showProgress) {
            int progressBarDrawable = R.drawable.course_progressbar_selector_bg;
            if (catalogue.isCompleted()) {
                progressBarDrawable = R.drawable.course_progressbar_complete_selector_bg;
            }

            holder.progressBar.setProgress(catalogue.getProgress());
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(progressBarDrawable));

            // A completed catalogue shows the bullet and the completed label. Otherwise, with
            // progress 40 for example, the text is the bullet, then getProgressForUI()'s string,
            // then the percent-complete label.
            holder.percentageView.setText(catalogue.isCompleted() ? " \u2022 " + context.getResources().getString(R.string.lbl_course_completed) :
                    String.format(Locale.US, " \u2022 %s%s", catalogue.getProgressForUI(), context.getResources().getString(R.string.lbl_percent_complete)));
        }

        // The same hide-when-zero rule as progress applies. The count is passed twice: once to
        // pick the plural form and once as the format argument.
        boolean showTopicCount = catalogue.getTopicCount() > 0;
        UiUtils.setViewVisible(holder.topicCountView, showTopicCount);
        if (showTopicCount) {
            holder.topicCountView.setText(context.getResources().getQuantityString(R.plurals.lbl_plural_topic, catalogue.getTopicCount(), catalogue.getTopicCount()));
        }

        Glide.with(context).load(catalogue.getImageURL()).
                apply(new RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder)).
                into(holder.thumbnailView);

        UiUtils.setViewVisible(holder.recommendedTagView, catalogue.isRecommendedJourney());

        // Visibility is set in both branches because holders are reused across rows.
        if (catalogue.isPremiumCatalogue()) {
            holder.premiumTagView.setVisibility(View.VISIBLE);
            holder.premiumTagView.showCatalogueTag();
        } else {
            holder.premiumTagView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return catalogues == null ? 0 : catalogues.size();
    }

    public class CatalogueHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView, percentageView, topicCountView, recommendedTagView;
        ImageView thumbnailView;
        ProgressBar progressBar;
        LinearLayout parentLayout;
        PremiumTagView premiumTagView;

        public CatalogueHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            percentageView = itemView.findViewById(R.id.tvPercentageCompleted);
            topicCountView = itemView.findViewById(R.id.tvTopicCount);

            thumbnailView = itemView.findViewById(R.id.ivThumbnail);
            progressBar = itemView.findViewById(R.id.pbCatalogueProgress);
            premiumTagView = itemView.findViewById(R.id.vPremiumTag);

            recommendedTagView = itemView.findViewById(R.id.tvRecommendedTag);

            parentLayout = itemView.findViewById(R.id.llParent);
            parentLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Relies on onBindViewHolder having set this view's tag; v is parentLayout, the only
            // view this listener is attached to.
            JourneyCatalogue catalogue = (JourneyCatalogue) v.getTag();
            JourneyController.getInstance().openJourneyCatalogue(context, catalogue);
        }
    }

}
