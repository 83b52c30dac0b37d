/*
 * Shows the purchasable live-session plans and opens the payment screen for the one tapped.
 * onCreateView loads plans from PlanStore, closes the activity when there are none, and otherwise
 * builds one inflated row per plan through addPlanOptions and addPlanOption. Each row's button
 * carries its index into plans as a tag, which onClick uses to find the plan and pass its details
 * to UpgradePlanFragment. onResume and onPause start and stop analytics screen tracking under the
 * same key.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

public class PlanChooserFragment extends BaseFragment implements View.OnClickListener {
	View rootView;

	private ArrayList<PlanItemViewModel> plans = new ArrayList<>();
	LayoutInflater inflater;
	/**
	 * Read from SubscriptionController in onCreateView and forwarded to the payment screen.
	 */
	boolean isCatalogueSubscription = false;

	private void openPaymentFragment(final Plan plan) {

		AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
		AnalyticsEvent.Builder event = new AnalyticsEvent.Builder(
				"PaymentOptions",
				"ITEM_CLICKED",
				String.format(getString(R.string.anl_topup_option_clicked),
						plan.getPlanId() + ""));
		event.addCustomDimension(
				4,
				plan.getPlanId() + "");
		analyticsHelper.sendEvent(event.build());

		Bundle args = new Bundle();
		// Amounts are formatted without decimals and passed as strings, along with session count,
		// description, validity, plan id and the catalogue flag.
		args.putString("EXTRA_PAYMENT_AMOUNT",
				StringUtils.formatDoubleNoDecimal(plan.getPlanAmount()));
		args.putString(
				"EXTRA_PAYMENT_PROMOTIONAL_AMOUNT",
				StringUtils.formatDoubleNoDecimal(plan
						.getPromotionalPlanAmount()));
		args.putString("EXTRA_AVAILABLE_SESSIONS",
				plan.getNoOfLiveSessions() + "");
		args.putString("EXTRA_PLAN_DESCRIPTION",
				plan.getPlanDescription() + "");
		args.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
		args.putString("EXTRA_PLAN_ID", plan.getPlanId()
				+ "");
		args.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", isCatalogueSubscription);

		Fragment frg = Fragment.instantiate(getActivity(),
				UpgradePlanFragment.class.getName(), args);
		// The hosting activity must be a PermissionActivity, which pushes the payment fragment
		// into flContainer.
		PermissionActivity activity = (PermissionActivity) getActivity();
		activity.pushFragment(frg, R.id.flContainer);
	}

	private void addPlanOptions() {
		// Kept in the field because addPlanOption inflates rows through it, so this must run
		// before any addPlanOption call.
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0, planCount = plans.size(); i < planCount; i++) {
			Plan plan = plans.get(i).getPlan();
			double discountAmount = plan.getPromotionalPlanAmount();
			double actualAmount = plan.getPlanAmount();
			String description = plan.getPlanDescription() != null ? plan.getPlanDescription() : "-";

			// A positive promotional amount becomes the button price and the regular amount is
			// shown beside it; otherwise the regular amount is the price and -1 tells
			// addPlanOption to hide the second amount. Promotional 49 with regular 99 gives a
			// button of 49 and 99 shown; promotional 0 gives a button of 99 only.
			double displayAmount = discountAmount > 0 ? discountAmount : actualAmount;
			double discountDisplayAmount = discountAmount > 0 ? actualAmount : -1;

			addPlanOption(description, displayAmount, discountDisplayAmount);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frg_choose_plan, container, false);
		getActivity().setTitle(getString(R.string.title_add_live_sessions));
		getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
		isCatalogueSubscription = SubscriptionController.getInstance().isSubscriptionCatalogue();
		plans = PlanStore.getInstance().getPlanItems("ASC", 3);

		// With no plans there is nothing to choose, so an error toast shows and the activity
		// finishes; a missing current catalogue only shows a toast and the plans are still listed.
		if (plans.isEmpty()) {
			UiUtils.showToastResource(R.string.error_occurred,
					Toast.LENGTH_SHORT);
			getActivity().finish();
			return rootView;
		} else if (CatalogueController.getInstance().getCurrentCatalogue() == null) {
			UiUtils.showToastWithDuration(getString(R.string.error_occurred),
					Toast.LENGTH_SHORT);
		}

		addPlanOptions();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgChoosePlan");
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsEvent.Builder event = new AnalyticsEvent.Builder();
		event.setScreenName(
				getString(R.string.anl_scr_payment_live_tutor_top_up));
		AnalyticsHelper
				.getInstance()
				.trackScreen(
						getActivity(),
						"FrgChoosePlan",
						event.build());
	}

	public void addPlanOption(String title, double amount, double overrideAmount) {

		LinearLayout parent = rootView.findViewById(R.id.llTopUpOptions);
		View child = inflater.inflate(R.layout.top_up_plan_item, null);
		parent.addView(child);

		TextView noOfLiveSessions = child.findViewById(R.id.tvNoOfLiveSessions);
		noOfLiveSessions.setText(title);
		Button btnTopUp = child.findViewById(R.id.btnTopUp);
		String planAmountString = StringUtils.formatDoubleNoDecimal(amount) + "";
		btnTopUp.setText(LoginController.getInstance().getCurrencySymbol(
				SettingsManager.getInstance().getString("USER_COUNTRY", ""))
				+ planAmountString);
		// The tag is the row's index in llTopUpOptions, which matches the plan's index in plans
		// because rows are appended in plan order into a container that holds only these rows.
		btnTopUp.setTag(parent.getChildCount() - 1);
		btnTopUp.setOnClickListener(this);

		TextView tvActualAmount = child.findViewById(R.id.tvActualAmt);

		// -1 is the marker addPlanOptions passes for a plan without a promotion.
		if (overrideAmount == -1) {
			tvActualAmount.setVisibility(View.GONE);
		} else {
			tvActualAmount.setVisibility(View.VISIBLE);

			String promotionalAmount = StringUtils.formatDoubleNoDecimal(overrideAmount) + "";
			tvActualAmount.setText(LoginController.getInstance().getCurrencySymbol(
					SettingsManager.getInstance().getString("USER_COUNTRY", ""))
					+ promotionalAmount);
			WordHandler wh = new WordHandler(getActivity());
			// Highlights the whole regular-amount text, from index 0 to its length, in black
			// through WordHandler.
			SelectedTextIndices selectedtext = new SelectedTextIndices(0, tvActualAmount.getText().length());
			ArrayList<SelectedTextIndices> textToHighlight = new ArrayList<>();
			textToHighlight.add(selectedtext);
			wh.highlightWords(tvActualAmount, textToHighlight, R.color.black);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnTopUp:
				// Turns the row tag back into an index into plans to pick the plan that was
				// tapped.
				int index = (Integer) v.getTag();
				Plan plan = plans.get(index).getPlan();
				openPaymentFragment(plan);
				break;
		}
	}

}
