/*
 * Shows the active courses under the your-courses title. It inflates its layout and puts a new
 * ActiveCoursesFragment into flContainer through replaceFragmentClearingBackStack.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;

public class ScrActiveCourses extends NavigationMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_active_courses);
        setTitle(getString(R.string.lbl_your_courses));

        ActiveCoursesFragment journeyListFragment = new ActiveCoursesFragment();
        replaceFragmentClearingBackStack(journeyListFragment, R.id.flContainer);
    }
}
