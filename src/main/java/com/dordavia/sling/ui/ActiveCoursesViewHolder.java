/*
 * Holds the views of the active courses section of a list: a nested RecyclerView for the courses,
 * a See All label and its divider. Only the See All label gets this holder as its click listener,
 * so onClick handles just that id: it sends a Catalogue analytics event, then opens
 * ScrActiveCourses from the clicked view's context.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.ui.utils.views.TextView;

/**
 * View Holder for the active courses section
 */
public class ActiveCoursesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	RecyclerView courseList;
	TextView seeAllText;
	View seeAllDivider;

	/**
	 * Initialize and bind views to view holder
	 * @param row the root view to bind to
	 */
	public ActiveCoursesViewHolder(View row) {
		super(row);

		TextView titleView = (TextView) row.findViewById(R.id.tvActiveCourses);
		seeAllText = (TextView) row.findViewById(R.id.ivSeeAll);
		courseList = (RecyclerView) row.findViewById(R.id.rvActiveCourses);
		seeAllDivider = row.findViewById(R.id.vSeeAllDivider);

		seeAllText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivSeeAll:
				// The event goes out before the screen starts, labelled with the see-all string
				// resource.
				AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Catalogue","BTN_CLICKED" ,v.getContext().getResources().getString(R.string.anl_recent_course_see_all_clicked)).build());
				Intent activeCoursesIntent = new Intent(v.getContext(), ScrActiveCourses.class);
				v.getContext().startActivity(activeCoursesIntent);

				break;

		}

	}
}
