/*
 * Lists a product's stored user reports in two titled groups: those needing improvement and those
 * rated proficient. At view creation it reads the product id from the arguments and fetches the
 * local report map from ProductTopicReportController. It then refills the items list that the
 * RecyclerView adapter was given, so one data-set notification shows the result. Screen tracking
 * runs from onResume to onPause.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserReportFeedbackFragment extends BaseFragment {

	View rootView;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	UserReportFeedbackAdapter adapter;
	private int productId;
	/**
	 * A staging copy only. loadReports fills it from the controller and empties it again while
	 * grouping, so it is empty after each load.
	 */
	HashMap<Integer, UserReports> reports = new HashMap<>();
	/**
	 * This same list object is handed to the adapter, so loads clear and refill it in place
	 * instead of replacing it.
	 */
	ArrayList<Item> items = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_user_report_feedback, null);
		recyclerView = rootView.findViewById(R.id.rvScoreList);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new UserReportFeedbackAdapter(getActivity(), items);
		recyclerView.setAdapter(adapter);
		// The arguments must not be null here, because getInt is called on them directly.
		Bundle argBundle = getArguments();
		// If the extra is missing, productId is -1 and is passed to getLocalReports unchanged.
		productId = argBundle.getInt("EXTRA_PRODUCT_ID", -1);
		loadReports();
		return rootView;
	}

	private void loadReports() {
		if (reports != null) {
			HashMap<Integer, UserReports> map = ProductTopicReportController.getInstance().getLocalReports(productId);
			// When the controller returns null, the previously shown items stay unchanged.
			if (map != null) {
				reports.clear();
				reports.putAll(map);
				items.clear();
				ArrayList<UserReports> needsImprovement =  new ArrayList<>();
				ArrayList<UserReports> hasProficient = new ArrayList<>();
				for (Iterator<Map.Entry<Integer, UserReports>> it = reports.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Integer, UserReports> entry = it.next();
					// A normalized right count strictly above 5.0 counts as proficient. For
					// example, 5.0 goes to needsImprovement and 5.1 goes to hasProficient.
					if (entry.getValue().getRightCountNormalized() > 5.0f) {
						hasProficient.add(entry.getValue());
					} else {
						needsImprovement.add(entry.getValue());
					}
					// Removing through the iterator empties reports while it is being walked,
					// without a ConcurrentModificationException.
					it.remove();
				}
				// A group and its title row are added only when the group has entries, and the
				// needs-improvement group always comes first. The order inside each group follows
				// HashMap iteration, which is unspecified.
				if (!needsImprovement.isEmpty()) {
					items.add(new UserReportFeedbackTitle(getActivity().getString(R.string.lbl_improvement_needed), 0));
					items.addAll(needsImprovement);
				}
				if (!hasProficient.isEmpty()) {
					items.add(new UserReportFeedbackTitle(getActivity().getString(R.string.lbl_proficient), 1));
					items.addAll(hasProficient);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
		builder.setScreenName(getString(R.string.anl_scr_user_report_feedback));
		AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgUserReportFeedback", builder.build());
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgUserReportFeedback");
	}
}
