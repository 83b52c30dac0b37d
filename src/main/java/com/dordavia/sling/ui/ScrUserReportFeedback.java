/*
 * Hosts UserReportFeedbackFragment in flContainer under the detailed test report title. The
 * launching intent's extras are passed on as the fragment's arguments, and the fragment back stack
 * is cleared first.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;

public class ScrUserReportFeedback extends NavigationMenuActivity {

    // ================== << [ Lifecycle Method(s) ] >> ========================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scr_user_report_feedback);
        setTitle(getString(R.string.lbl_detailed_test_report));
        UserReportFeedbackFragment fragment = new UserReportFeedbackFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceFragmentClearingBackStack(fragment, R.id.flContainer);
    }

}
