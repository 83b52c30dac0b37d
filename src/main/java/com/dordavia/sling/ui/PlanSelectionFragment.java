/*
 * Shows the plans on offer for the current catalogue, lets the user pick one, and opens
 * UpgradePlanFragment with that plan's details. For users whose stored country is KW, onCreateView
 * asks CarrierBillingHelper for carrier data, registers on event channel 8 and shows a progress
 * dialog that cannot be cancelled. When event 215 or 216 arrives, eventNotify dismisses the dialog
 * and calls loadPlans. Other users go to loadPlans at once. loadPlans reads the plan items,
 * filters KW plans by carrier subscription type, picks a starting selection and installs a
 * PlanAdapter whose row clicks come back through onClick. onResume hides the host's action bar and
 * shadow, and onDestroyView shows them again.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CarrierSubscriptionType;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;

import core.framework.app.events.EventListener;
import core.framework.app.events.EventCenter;

public class PlanSelectionFragment extends BaseFragment implements View.OnClickListener, EventListener {
    View rootView;
    PlanAdapter plansAdapter;
    RecyclerView plansRecyclerView;
    LinearLayoutManager layoutManager;
    Button continueButton;
    LoadingProgressDialog progressDialog;
    /**
     * Set by filterPlansByCarrier from CarrierBillingHelper, and only for KW users.
     */
    int userCarrierSubscriptionType;
    /**
     * Starts empty and is replaced only when a current catalogue exists. The carrier filters then
     * rewrite this same list in place.
     */
    private ArrayList<PlanItemViewModel> planItems = new ArrayList<>();
    /**
     * -1 means nothing is chosen yet. Once set, the value survives later reloads, because
     * selectDefaultPlan only acts on -1.
     */
    private int selectedPlanIndex = -1;
    private Toolbar toolbar;
    private ImageView helpButton;
    private ImageView upgradeIcon;
    private TextView personalisedLearningView;
    private TextView titleView;
    private AppBarLayout appBarLayout;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so this screen adds none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.frg_catalogue_plans, container, false);
        initViews();
        // On this path the plans are loaded only from eventNotify. Until then, the dialog that
        // cannot be cancelled keeps the empty list from being used.
        if (isKuwaitUser()) {
            CarrierBillingHelper.getInstance().getHEForKuwait();
            subscribeEvents();
            progressDialog = new LoadingProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.str_progress_loading_msg));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            showDialog(progressDialog);
        } else {
            loadPlans();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ScrMyPlan) getActivity()).getSupportActionBar().show();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
        // Runs for every user, including those who never registered on the channel.
        unsubscribeEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgCataloguePlans");
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScrMyPlan) getActivity()).getSupportActionBar().hide();
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        // Makes the system call onCreateOptionsMenu, which empties the menu for this screen.
        setHasOptionsMenu(true);
        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_multiple_plan_selection));
        // Uses the same screen key as stopScreen in onPause, so each visible period is opened and
        // closed under one name.
        AnalyticsHelper.getInstance().trackScreen(
                getActivity(),
                "FrgCataloguePlans",
                screenEvent.build()
        );
    }


    private void unsubscribeEvents() {
        EventCenter.getInstance()
                .getChannel(8)
                .unregister(this);
    }

    private void subscribeEvents() {
        // After this call, eventNotify receives the events posted on channel 8 until
        // unsubscribeEvents runs.
        EventCenter.getInstance()
                .getChannel(8)
                .register(this, 1000);
    }

    private void initViews() {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        plansRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvPlans);
        plansRecyclerView.setLayoutManager(layoutManager);



        continueButton = (Button) rootView.findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);

        personalisedLearningView = (TextView) rootView.findViewById(R.id.tvPersonalisedLearning);
        CollapsingToolbarLayout cpCollapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.cpCollapsingToolbar);
        toolbar = (Toolbar) rootView.findViewById(R.id.tbBar);
        toolbar.setNavigationIcon(R.drawable.chat_ab_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        helpButton = (ImageView) toolbar.findViewById(R.id.ivHelp);
        upgradeIcon = (ImageView) rootView.findViewById(R.id.ivUpgradeIcon);


        helpButton.setOnClickListener(this);
        titleView.setText(getString(R.string.lbl_upgrade_to_premium));

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.cpAppBar);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged (AppBarLayout appBarLayout, int verticalOffset){
                // Fade the header out as the toolbar collapses
                float alpha = 1 - ((float) Math.abs(verticalOffset) ) / appBarLayout.getTotalScrollRange();
                upgradeIcon.setAlpha(alpha);
                personalisedLearningView.setAlpha(alpha);

            }
        });


    }


    private boolean isKuwaitUser() {
        // The empty default means a missing country setting never counts as KW.
        return SettingsManager.getInstance().getString("USER_COUNTRY", "").equalsIgnoreCase("KW");
    }

    @Override
    public int eventNotify(int eventId, Object eventData) {
        // Both ids end the wait the same way. Any other id is ignored, apart from the returned
        // value.
        if (eventId == 215
                || eventId == 216) {
            dismissDialog(progressDialog);
            loadPlans();
        }
        return 2;
    }

    public void loadPlans() {
        // With no current catalogue, planItems keeps its previous contents, which is empty on
        // first load.
        if (CatalogueController.getInstance().getCurrentCatalogue() != null) {
            planItems = PlanStore.getInstance().getAvailablePlanItems("ASC");
        }

        // Same test as isKuwaitUser. Only KW users get the carrier filtering.
        if (SettingsManager.getInstance().getString("USER_COUNTRY", "").equalsIgnoreCase("KW")) {
            filterPlansByCarrier();
        }
        setupPlansAdapter();
    }

    private void selectDefaultPlan() {

        // Example: for rows [A, B(default), C] the index becomes 1. If no row is a default, the
        // index becomes 0, even when the list is empty.
        if (selectedPlanIndex == -1) {
            for (int i = 0; i < planItems.size(); i++) {
                if (planItems.get(i).isDefault()) {
                    selectedPlanIndex = i;
                    break;
                }
            }
            if (selectedPlanIndex == -1) {//If no default plan select starting plan by default
                selectedPlanIndex = 0;
            }
        }

    }

    private void setupPlansAdapter() {
        selectDefaultPlan();
        // Passes this fragment as the row click listener, along with the index to show as
        // selected.
        plansAdapter = new PlanAdapter(getActivity(), planItems, this, selectedPlanIndex);
        plansRecyclerView.setAdapter(plansAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                // Rejects -1 and any stale index. For example, 0 on an empty list shows the toast
                // instead of throwing.
                if (selectedPlanIndex != -1 && selectedPlanIndex < planItems.size()) {
                    showPlanDetails(planItems.get(selectedPlanIndex).getPlan());
                } else {
                    UiUtils.showToastWithDuration(getString(R.string.msg_select_plan), Toast.LENGTH_SHORT);
                }

                break;
            case R.id.llParent:
                // Rows carry their position as an Integer tag. A null tag would fail when unboxed.
                selectedPlanIndex = (int) v.getTag();
                selectPlan(selectedPlanIndex);
                break;
            case R.id.ivHelp:
                SupportReporter.getInstance().reportIssue(getContext(), "Payment Options");
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "BTN_CLICKED", getString(R.string.anl_payment_faq_btn_clicked)).build());
                break;
        }
    }

    private void showPlanDetails(Plan plan) {
        Bundle bundle = new Bundle();
        // Amounts go out as strings formatted without decimals. Sessions, description and id
        // become strings through concatenation, while validity stays an int.
        bundle.putString("EXTRA_PAYMENT_AMOUNT", StringUtils.formatDoubleNoDecimal(plan.getPlanAmount()));
        bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", StringUtils.formatDoubleNoDecimal(plan.getPromotionalPlanAmount()));
        bundle.putString("EXTRA_AVAILABLE_SESSIONS", plan.getNoOfLiveSessions() + "");
        bundle.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription() + "");
        bundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
        bundle.putString("EXTRA_PLAN_ID", plan.getPlanId() + "");
        bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);
        bundle.putBoolean("EXTRA_IS_MULTIPLAN", true);
        // The bundle becomes the new fragment's arguments. The host must be a PermissionActivity
        // to push it into flContainer.
        Fragment frgEcom = Fragment.instantiate(getActivity(), UpgradePlanFragment.class.getName(), bundle);
        ((PermissionActivity) getActivity()).pushFragment(frgEcom, R.id.flContainer);
    }

    private void filterPlansByCarrier() {
        // Read before the empty check, so the field is set even when there is nothing to filter.
        userCarrierSubscriptionType = CarrierBillingHelper.getInstance().getUserCarrierSubscriptionType();
        if (planItems.isEmpty()) {
            return;
        }
        // Any type other than PREPAID falls through to the same postpaid filter.
        switch (CarrierSubscriptionType.get(userCarrierSubscriptionType)) {
            case POSTPAID:
                filterPostpaidPlans(planItems);
                break;
            case PREPAID:
                filterPrepaidPlans(planItems);
                break;
            default:
                filterPostpaidPlans(planItems);
                break;
        }
    }


    /**
     * Keeps only plans whose validity is 1 or 7. For example, validities [1, 7, 30] leave [1, 7].
     */
    private void filterPrepaidPlans(ArrayList<PlanItemViewModel> filteredPlans) {
        ArrayList<PlanItemViewModel> planItemViewModels = new ArrayList<>();
        for (PlanItemViewModel planItemViewModel : filteredPlans) {
            if (planItemViewModel.getPlan().getPlanValidity() == 1 ||
                    (planItemViewModel.getPlan().getPlanValidity() == 7)) {
                planItemViewModels.add(planItemViewModel);
            }
        }
        // The argument is planItems itself, so the matches are first copied to a separate list.
        // Clearing first would throw them away before they were read.
        planItems.clear();
        planItems.addAll(planItemViewModels);
    }

    private void filterPostpaidPlans(ArrayList<PlanItemViewModel> filteredPlans) {
        ArrayList<PlanItemViewModel> planItemViewModels = new ArrayList<>();
        for (PlanItemViewModel planItemViewModel : filteredPlans) {
            // Keeps validities from 28 to 31 inclusive. For example, [1, 7, 30] leaves [30].
            if (planItemViewModel.getPlan().getPlanValidity() >= 28 && planItemViewModel.getPlan().getPlanValidity() <= 31) {
                planItemViewModels.add(planItemViewModel);
            }
        }
        planItems.clear();
        planItems.addAll(planItemViewModels);
    }


    private void selectPlan(int index) {
        for (int i = 0; i < planItems.size(); i++) {
            if (i != index) {
                planItems.get(i).setDefault(!planItems.get(selectedPlanIndex).isDefault());
            }
        }
        planItems.get(selectedPlanIndex).setDefault(planItems.get(selectedPlanIndex).isDefault());

        // Hands the list back and rebinds every row, because several rows' default flags may have
        // changed.
        plansAdapter.setPlans(planItems);
        plansAdapter.notifyDataSetChanged();
    }
}
