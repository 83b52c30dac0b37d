/*
 * Holds one course card and, when the card is tapped, sends an analytics click labelled by where
 * the list was opened from, then opens the home screen for that course. The adapter is expected to
 * set the card's tag to its CourseViewModel and may call setSource to change the label.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.ui.utils.views.TextView;

public class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView   courseImage;
    TextView    courseName;
    TextView    courseStatus;
    ProgressBar progressBar;
    LinearLayout parentLayout;

    // 1 = opened from the catalogue, 2 = opened from "see all"
    int source = 1;

    public CourseViewHolder(View itemView) {
        super(itemView);

        courseImage  = itemView.findViewById(R.id.ivCourseImage);
        courseName   = itemView.findViewById(R.id.tvCourseName);
        courseStatus = itemView.findViewById(R.id.tvCourseStatus);
        progressBar  = itemView.findViewById(R.id.pbCourseProgress);
        parentLayout = itemView.findViewById(R.id.llParent);
        parentLayout.setOnClickListener(this);
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llParent:

                // Source 2 selects the see-all label; any other value, including the default 1,
                // keeps the catalogue label.
                String from_type  = v.getContext().getResources().getString(R.string.anl_recent_course_item_clicked_from_catalogue);
                String sValue     = from_type;

                if (source == 2) {
                    sValue = v.getContext().getResources().getString(R.string.anl_recent_course_item_clicked_from_see_all);
                }

                AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder("Catalogue", "BTN_CLICKED", sValue);
                AnalyticsHelper.getInstance().sendEvent(builder.build());

                // The tag must hold this card's CourseViewModel; the product id it carries tells
                // ScrHome which course to show.
                CourseViewModel vm = (CourseViewModel) v.getTag();

                Intent intent = new Intent(v.getContext(), ScrHome.class);
                intent.putExtra("EXTRA_PRODUCT_ID", vm.getProductId());
                v.getContext().startActivity(intent);

                break;
        }
    }
}
