/*
 * Shows the report-abuse screen. It inflates its layout and places a new ReportAbuseFragment in
 * flContainer through replaceFragmentClearingBackStack.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;

public class ReportAbuseScreenActivity extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_abuse_screen_activity);

        ReportAbuseFragment speakerFragment = new ReportAbuseFragment();
        replaceFragmentClearingBackStack(speakerFragment, R.id.flContainer);
    }
}
