/*
 * Shows the user's courses as a vertical RecyclerView list and refreshes that list each time the
 * screen resumes. onCreateView builds the adapter around the initially empty list. onResume
 * records a screen view and loads course view models from ProductProgressController. It then hands
 * the new list to the adapter. onPause closes the analytics screen that onResume opened, using the
 * same "FrgActiveCourses" tag.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ProductProgressController;
import com.dordavia.sling.model.viewmodel.CourseViewModel;

import java.util.ArrayList;

/**
 * Active Courses rendering
 */
public class ActiveCoursesFragment extends Fragment {

    RecyclerView coursesView;
    LinearLayoutManager layoutManager;
    View rootView;
    CourseListAdapter adapter;
    /**
     * The list starts empty so the adapter can be built before any data exists. onResume replaces it
     * with loaded courses.
     */
    ArrayList<CourseViewModel> courses = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout_* attributes are not resolved
        // against the fragment's container.
        rootView = inflater.inflate(R.layout.frg_active_courses, null);
        getActivity();
        coursesView = (RecyclerView) rootView.findViewById(R.id.rvCourseList);
        layoutManager = new LinearLayoutManager(getActivity());
        coursesView.setLayoutManager(layoutManager);
        adapter = new CourseListAdapter(getActivity(), courses, 2);
        coursesView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgActiveCourses");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
        builder.setScreenName(getString(R.string.anl_scr_recent_courses));
        // The screen name comes from a string resource, while "FrgActiveCourses" is the key that
        // stopScreen in onPause must match.
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgActiveCourses", builder.build());
        //reload the course list
        courses = ProductProgressController.getInstance().getCourseViewModels(getActivity());
        // The adapter exists only after onCreateView has run, so the refresh is skipped if no view
        // was built.
        if (adapter != null) {
            adapter.setCourses(courses);
            adapter.notifyDataSetChanged();
        }
    }
}
