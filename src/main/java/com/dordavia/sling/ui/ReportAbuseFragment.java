/*
 * Fragment that only inflates the static report-abuse layout and returns it; it keeps no state
 * beyond the root view and sets no listeners.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordavia.sling.R;

public class ReportAbuseFragment extends BaseFragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.report_abuse_screen_fragment, null);
        return rootView;
    }
}
