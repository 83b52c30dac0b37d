/*
 * Shows the user's payment history list and, in a subscription catalogue, a subscription panel
 * above it. The list comes from PaymentController. When the list is empty while a subscription is
 * active, a loader is shown and a fetch starts, and eventNotify reloads the list when the success
 * event arrives. The panel is built by updateSubscriptionUi from stored subscriptions and plans.
 * It is rebuilt when plan data arrives through eventNotify or onEvent, and onEvent may first show
 * a wait dialog with a 10 second timeout. Cancelling a renewing subscription runs through a
 * confirmation dialog, a progress dialog and a result event.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.payment.PaymentHistoryItem;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.Currency;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

public class PaymentHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, EventListener, EventCallback {

    /**
     * Holds the row's views, found once when the row is inflated. It is stored as the row's tag so
     * that reused rows skip findViewById.
     */
    public static class PaymentHistoryViewHolder {
        ImageView icon;
        TextView orderNoView;
        TextView dateTimeView;
        TextView amountView;
        View dividerView;
    }

    private class PaymentHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the fragment's list field directly. After that field is replaced, the adapter
            // needs notifyDataSetChanged, as the history success event does. A null list counts as
            // zero rows.
            return paymentHistoryItems != null ? paymentHistoryItems.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. Every field is set again
            // below, so a reused row shows nothing from its earlier item.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.payment_history_list_item, parent, false);

                PaymentHistoryViewHolder viewHolder = new PaymentHistoryViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.ivIcon);
                viewHolder.orderNoView = convertView.findViewById(R.id.tvOrderNo);
                viewHolder.dateTimeView = convertView.findViewById(R.id.tvDateTime);
                viewHolder.amountView = convertView.findViewById(R.id.tvAmount);
                viewHolder.dividerView = convertView.findViewById(R.id.divider);

                convertView.setTag(viewHolder);
            }



            PaymentHistoryViewHolder viewHolder = (PaymentHistoryViewHolder) convertView.getTag();
            PaymentHistoryItem item = paymentHistoryItems.get(position);

            viewHolder.icon.setImageResource(paymentMethodIconRes(item.getPaymentMethodId()));
            viewHolder.orderNoView.setText(String.format(getString(R.string.payment_trasaction_order_no), item.getOrderId()));
            viewHolder.dateTimeView.setText(TimeUtils.formatMillis("dd MMM yyyy h:mm aa", item.getPaymentTS()));

            String amount = String.valueOf(item.getAmount());
            // The default symbol comes from the stored USER_COUNTRY setting. Google Play items
            // that carry a currency code use that code's symbol instead; for example, an item with
            // code "EUR" gets the Currency symbol for EUR rather than the country one.
            // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
            // 4217.
            String currencySymbol = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
            if(item.getPaymentMethodId() == PaymentMethod.Google_Play.getValue() && StringUtils.isNotBlank(item.getCurrencyCode())) {
                currencySymbol = Currency.getInstance(item.getCurrencyCode()).getSymbol();
            }
            viewHolder.amountView.setText(currencySymbol + StringUtils.formatNoDecimalString(amount));

            // The divider shows only on the first row, and only in a subscription catalogue.
            boolean showDivider = SubscriptionController.getInstance().isSubscriptionCatalogue() && position == 0;
            viewHolder.dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private int paymentMethodIconRes(int paymentMethodId) {
            // An id that matches no branch gets the coupon icon. Fortumo and the three methods
            // listed with it share one icon.
            int iconRes = R.drawable.payment_coupon_icon;
            if(paymentMethodId == PaymentMethod.Coupon.getValue()) {
                iconRes = R.drawable.payment_coupon_icon;
            } else if(paymentMethodId == PaymentMethod.Paytm.getValue()) {
                iconRes = R.drawable.payment_paytm_icon;
            } else if(paymentMethodId == PaymentMethod.Google_Play.getValue()) {
                iconRes = R.drawable.payment_googleplay_icon;
            } else if(paymentMethodId == PaymentMethod.Fortumo.getValue() ||
                        paymentMethodId == PaymentMethod.Robi.getValue() ||
                        paymentMethodId == PaymentMethod.OoredooIMIMobile.getValue() ||
                        paymentMethodId == PaymentMethod.OoredooKuwait.getValue()) {
                iconRes = R.drawable.payment_fortumo_icon;
            } else if(paymentMethodId == PaymentMethod.RazorPay.getValue()) {
                iconRes = R.drawable.drawer_ic_payments;
            }

            return iconRes;
        }

    }

    ListView historyListView;
    TextView emptyListTitleView;
    TextView emptyListSubTitle;
    LinearLayout subscriptionBanner;
    LinearLayout activeSubscriptionLayout;
    LinearLayout gppSubscriptionLayout;
    RelativeLayout cancelSubscriptionLayout;
    Button unlockButton;
    Button topupSessionsButton;
    TextView subscriptionDateView;
    TextView remainingSessionsView;
    TextView emptyListSubTitleView;
    private ConfirmationDialog cancelDialog;
    private PaymentHistoryAdapter adapter;
    private View rootView;
    private UserPlanSubscription subscription;
    private ArrayList<PaymentHistoryItem> paymentHistoryItems;
    private LoadingProgressDialog progressDialog;
    private LoadingProgressDialog progressCancelDialog;
    /**
     * Bound to the thread that creates the fragment. timeoutRunnable is posted to it and removed
     * from it.
     */
    private Handler handler = new Handler();

    /**
     * Hides the wait dialog if plan data has not arrived within 10 s of onEvent showing it. It is
     * cancelled when plan data arrives and in onDestroy.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissDialog(progressDialog);
        }
    };

    /**
     * Counterpart of startPlanListening. Called in onDestroy so the fragment stops getting dispatcher
     * events once onDestroy has run.
     */
    private void stopPlanListening() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    private void startPlanListening() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Picks one of three list states. With no items and an active subscription, it shows the
     * loader and starts a fetch whose result arrives as an event. With no items otherwise, it
     * shows the empty view. With any items, it shows the list. A null list counts as empty.
     */
    private void loadPaymentHistory() {
        paymentHistoryItems = PaymentController.getInstance().getPaymentHistory();
        if ((paymentHistoryItems == null || paymentHistoryItems.isEmpty()) &&
                SubscriptionController.getInstance().hasActiveSubscription()) {
            showListState(true, false, false);
            PaymentController.getInstance().fetchPaymentHistory();
        } else if(paymentHistoryItems == null || paymentHistoryItems.isEmpty()) {
            showListState(false, false, true);
        } else {
            showListState(false, true, false);
        }
    }

    /**
     * Outside a subscription catalogue, it only hides the banner. Inside one, a store subscription
     * shows the active panel, hasGppPurchase shows the GPP panel, and otherwise the banner with
     * the unlock button is shown.
     */
    private void updateSubscriptionUi() {
        if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
            emptyListSubTitleView.setVisibility(View.GONE);

            if (SubscriptionController.getInstance().hasStoreSubscription()) {

                subscriptionBanner.setVisibility(View.GONE);
                activeSubscriptionLayout.setVisibility(View.VISIBLE);

                // Cleared so that each call searches afresh. The cancel flow in onClick and
                // eventNotify later reads the subscription picked here.
                subscription = null;
                ArrayList<UserPlanSubscription> subscriptions;
                Plan plan;

                // take the first subscription of status 2, else of status 3, else of status 4
                subscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(2);
                if (!subscriptions.isEmpty()) {
                    subscription = subscriptions.get(0);
                }

                if (subscription == null) {
                    subscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(3);
                    if (!subscriptions.isEmpty()) {
                        subscription = subscriptions.get(0);
                    }
                }

                if (subscription == null) {
                    subscriptions = PlanSubscriptionRepository.getInstance().getSubscriptionsByUser(4);
                    if (!subscriptions.isEmpty()) {
                        subscription = subscriptions.get(0);
                    }
                }

                // If no subscription is found, or no plan is stored for it, the panel keeps the
                // visibility set above and its texts are left unchanged.
                if (subscription != null) {
                    plan = PlanStore.getInstance().getPlan(subscription.getPlanId());
                    if (plan != null) {

                        // Counts the digits of the validity. A validity of 365 gives "365", length
                        // 3, and fills the panel. A validity of 1000 gives length 4 and hides both
                        // the banner and the panel.
                        if (String.valueOf(plan.getPlanValidity()).length() < 4) {
                            int planType = plan.getPlanTypeId();
                            subscriptionBanner.setVisibility(View.GONE);
                            activeSubscriptionLayout.setVisibility(View.VISIBLE);

                            int msgRes = R.string.msg_subscription_expires_on;
                            // A renewing subscription gets a clickable cancel row and the "renews
                            // on" text. Otherwise the row is hidden, its listener is removed, and
                            // the "expires on" text is used.
                            if (subscription.isRenewal()) {
                                cancelSubscriptionLayout.setVisibility(View.VISIBLE);
                                cancelSubscriptionLayout.setOnClickListener(this);
                                msgRes = R.string.msg_subscription_renews_on;
                            } else {
                                cancelSubscriptionLayout.setVisibility(View.GONE);
                                cancelSubscriptionLayout.setOnClickListener(null);
                            }

                            subscriptionDateView.setText(String.format(getString(msgRes),
                                    TimeUtils.formatMillis("dd MMMM yyyy", subscription.getSubscriptionExipryTs())));
                            // Session counts are shown only for plan types 3 and 4, and only when
                            // the plan's session count is not 9999.
                            if (plan.getNoOfLiveSessions() != 9999 &&
                                    (planType == 4 || planType == 3)) {
                                UiUtils.setViewVisible(remainingSessionsView, plan.getNoOfLiveSessions() != 0); //hide if session count is zero

                                int completedSessionCount = subscription.getCompletedLiveSessionCount();
                                // Example: a plan with 10 sessions and 12 completed gives -2,
                                // which is clamped to 0, so the top-up button shows and the date
                                // gets margin_20. With 3 completed the result is 7, so the button
                                // is hidden and the margin is margin_30.
                                int remainingLiveSessions = plan.getNoOfLiveSessions() - completedSessionCount;


                                if (remainingLiveSessions < 0) {
                                    remainingLiveSessions = 0;
                                }

                                if (remainingLiveSessions < 0) {
                                    remainingLiveSessions = 0;
                                }

                                remainingSessionsView.setText(String.format(getString(R.string.lbl_expert_sessions_remaining),
                                        remainingLiveSessions, plan.getNoOfLiveSessions()));

                                //hide topup button when there are remaining sessions except zero number of sessions
                                UiUtils.setViewVisible(topupSessionsButton, remainingLiveSessions == 0);
                                int bottomGap = remainingLiveSessions == 0 ? R.dimen.margin_20 : R.dimen.margin_30;
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subscriptionDateView.getLayoutParams();
                                params.bottomMargin = (int) getResources().getDimension(bottomGap);
                                subscriptionDateView.setLayoutParams(params);
                                topupSessionsButton.setOnClickListener(this);
                            } else {
                                UiUtils.setViewVisible(remainingSessionsView, false);
                            }

                        } else {
                            subscriptionBanner.setVisibility(View.GONE);
                            activeSubscriptionLayout.setVisibility(View.GONE);
                        }
                    }

                }
            } else  if(GiapHelper.getInstance().hasGppPurchase()) {
                subscriptionBanner.setVisibility(View.GONE);
                gppSubscriptionLayout.setVisibility(View.VISIBLE);
            } else {
                subscriptionBanner.setVisibility(View.VISIBLE);

                // With no current catalogue, the plan check is skipped and the banner stays
                // visible. If there are no stored plans, the empty subtitle replaces the banner.
                // Otherwise the banner text is set and the offer text is hidden.
                if (CatalogueController.getInstance().getCurrentCatalogue() != null) {
                    ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();
                    if (plans == null || plans.isEmpty()) {
                        subscriptionBanner.setVisibility(View.GONE);
                        emptyListSubTitleView.setVisibility(View.VISIBLE);
                    } else if (plans.size() >= 1) {

                        TextView catalogueSubscriptionStatusView = subscriptionBanner.findViewById(R.id.tvCatalogueSubscriptionStatus);

                        catalogueSubscriptionStatusView.setText(getString(R.string.lbl_get_access_to_all_topics));

                        subscriptionBanner.findViewById(R.id.tvPaymentMethodOfferText).setVisibility(View.GONE);
                    } else {
                        UiUtils.showToastWithDuration(getResources()
                                .getString(R.string.error_occurred), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // Reached after every plan outcome above except the error toast, so in those cases
                // the active panel is hidden and the unlock button is shown and wired.
                activeSubscriptionLayout.setVisibility(View.GONE);
                unlockButton.setVisibility(View.VISIBLE);
                unlockButton.setOnClickListener(this);

            }
        } else {
            subscriptionBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the three views from rootView on every call, so it does not depend on the fields
     * filled in initViews. Every caller passes exactly one true flag.
     */
    private void showListState(boolean showLoader, boolean showList, boolean showEmptyList) {
        ProgressBar loadingView = rootView.findViewById(R.id.ivLoadingList);
        ListView listView = rootView.findViewById(R.id.lvPaymentHistory);
        View emptyListView = rootView.findViewById(R.id.llEmptyList);

        loadingView.setVisibility(showLoader ? View.VISIBLE : View.GONE);
        listView.setVisibility(showList ? View.VISIBLE : View.GONE);
        emptyListView.setVisibility(showEmptyList ? View.VISIBLE : View.GONE);
    }

    /**
     * The host activity must be a ScrPayment or the cast throws ClassCastException. The fragment
     * registers itself there as the payment listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((ScrPayment)getActivity()).setPaymentListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with stopPlanListening in onDestroy.
        startPlanListening();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_payment_history, container, false);
        getActivity().setTitle(R.string.option_payment_history);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlanListening();

        // The pending timeout is removed so it cannot run after the fragment is destroyed, and
        // then any open wait dialog is closed.
        handler.removeCallbacks(timeoutRunnable);
        dismissDialog(progressDialog);
    }

    @Override
    public void onPause() {
        super.onPause();

        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgPaymentHistory");
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgPaymentHistory", (new AnalyticsEvent.Builder()).setScreenName(getString(R.string.anl_scr_payment_history)).build());
    }

    @Override
    public int eventNotify(int eventType, Object data) {
        // The event codes are named by the log lines below. The history and plan cases return 2;
        // the cancellation cases and any other code return 3.
        switch (eventType) {
            case 178:
                Logger.log(Log.DEBUG, "FrgPaymentHistory", "eventNotify(): GET_PAYMENT_HISTORY_SUCCESS");

                // Runs on the UI thread because loading the list changes view visibility and
                // refreshes the adapter.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPaymentHistory();
                        adapter.notifyDataSetChanged();
                    }
                });

                return 2;
            case 179:
                Logger.log(Log.DEBUG, "FrgPaymentHistory", "eventNotify(): GET_PAYMENT_HISTORY_FAILURE");

                // A failed fetch replaces the loader with the empty view.
                showListState(false, false, true);
                return 2;
            case 108:
                Logger.log(Log.DEBUG, "FrgPaymentHistory", "eventNotify(): GET_PLAN_SUCCESS");

                // Plan data has arrived, so the pending timeout is dropped and the wait dialog is
                // closed before the panel is rebuilt.
                handler.removeCallbacks(timeoutRunnable);
                dismissDialog(progressDialog);
                updateSubscriptionUi();
                return 2;
            // progressCancelDialog is created when the cancellation is confirmed in onClick. Both
            // cancellation events close it before showing their result dialog.
            case 218:
                // subscription cancellation failed
                progressCancelDialog.dismiss();
                new ConfirmationDialog(getActivity(), 102, getString(R.string.msg_subscription_failure), null, true, null).show();
                return 3;

            case 217:
                // subscription cancelled
                progressCancelDialog.dismiss();
                // Puts the panel into the same state that updateSubscriptionUi gives a
                // non-renewing subscription: no cancel row, and the "expires on" text with the
                // same expiry date.
                cancelSubscriptionLayout.setVisibility(View.GONE);
                cancelSubscriptionLayout.setOnClickListener(null);
                subscriptionDateView.setText(
                        String.format(getString(R.string.msg_subscription_expires_on), TimeUtils.formatMillis("dd MMMM yyyy", subscription.getSubscriptionExipryTs())));

                new ConfirmationDialog(getActivity(), 102, getString(R.string.msg_subscription_success), null, true, null).show();
                return 3;
            default:
                return 3;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Opens the plan screen for a result with request code 6523, the same code the top-up
            // button uses.
            case R.id.btnCatalogueUnlock:
                Context context = v.getContext();
                ScrMyPlan.launchForResult(6523, getActivity(),
                        context.getString(R.string.anl_payment_options_from_payment_history),
                        2,
                        -1);
                break;

            case R.id.btnPositive:
                // The positive button's tag holds the dialog id. 101 is the id given to the
                // cancellation dialog built in the rlSubscriptionCancellation case; any other id
                // falls through to the break.
                int id = (int) v.getTag();
                switch (id) {
                    case 101:
                        cancelDialog.dismiss();
                        // Starts the unsubscribe for the displayed subscription's plan. The result
                        // comes back as a cancellation event, which closes the progress dialog
                        // shown here.
                        SubscriptionController.getInstance().unsubscribePlan(UserSessionManager.getInstance().getUserName(), subscription.getPlanId());
                        progressCancelDialog = UiUtils.createProgressDialog(getActivity(), getString(R.string.str_progress_cancelling_msg));
                        progressCancelDialog.show();
                        return;

                }
                break;
            case R.id.btnTopupSessions:
                Context context2 = v.getContext();
                ScrMyPlan.launchForResultWithPlan(6523, getActivity(),
                        context2.getString(R.string.anl_payment_options_from_payment_history));
                break;

            case R.id.rlSubscriptionCancellation:
                // The confirmation message contains the displayed subscription's expiry date. The
                // dialog gets id 101 and this fragment as its listener, and the btnPositive case
                // checks that id.
                String message = String.format(getString(R.string.msg_payment_sub_cancelation_cnf), TimeUtils.formatMillis("dd MMMM yyyy", subscription.getSubscriptionExipryTs()));
                cancelDialog = new ConfirmationDialog(getActivity(), 101, message,
                                                        getString(R.string.lbl_yes), getString(R.string.lbl_no), true, this);
                cancelDialog.show();
                return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes paymentHistoryItems directly, because the adapter's rows follow the
        // same order.
        PaymentHistoryItem item = paymentHistoryItems.get(i);
        int methodId = item.getPaymentMethodId();

        String paymentMethod = "";
        PaymentMethod[] methods = PaymentMethod.values();
        // Finds the enum constant whose value matches the item's method id. If none matches, the
        // method string stays empty.
        for (PaymentMethod method : methods) {
            if(method.getValue() == methodId) {
                paymentMethod = method.toString();
                break;
            }
        }

        Bundle bundle = new Bundle();

        bundle.putBoolean("EXTRA_RESULT", true);
        // The timestamp and plan id are passed as strings, and the product id as an int.
        bundle.putString("EXTRA_TS" , "" + item.getPaymentTS());
        bundle.putString("EXTRA_METHOD" , paymentMethod);
        bundle.putString("EXTRA_AMOUNT" , String.valueOf(item.getAmount()));
        bundle.putString("EXTRA_CURRENCY_CODE" , item.getCurrencyCode());
        bundle.putString("EXTRA_ORDER_ID" , item.getOrderId());
        bundle.putString("EXTRA_TRANSACTION_ID" , item.getTransactionId());
        bundle.putString("EXTRA_PLAN_ID" , "" + item.getPlanId());
        bundle.putInt("EXTRA_PRODUCT_ID" , item.getProductId());

        // The host must be a PermissionActivity; the summary fragment is pushed into its
        // flContainer.
        Fragment fragment = new PaymentHistorySummaryFragment();
        fragment.setArguments(bundle);

        ((PermissionActivity)getActivity()).pushFragment(fragment, R.id.flContainer);
    }

    @Override
    public void onEvent(int i, Object o) {
        // The payload is cast to Intent before the event code is checked. A null payload is
        // ignored.
        Intent intent = (Intent) o;
        switch (i) {
            case 89763:
                if (intent != null)  {
                    // If subscription data has already been fetched, the panel is rebuilt after
                    // 200 ms. Otherwise a wait dialog stays up until a plan event or the timeout
                    // closes it.
                    if(intent.getBooleanExtra("EXTRA_IS_SUBSCRIPTION_DATA_FETCHED", false)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateSubscriptionUi();
                            }
                        }, 200);
                    } else {
                        if(progressDialog == null) {
                            progressDialog = new LoadingProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.msg_please_wait));
                        }

                        showDialog(progressDialog);

                        // Removing the callback first means a repeated event restarts the 10 s
                        // timeout instead of queueing several.
                        handler.removeCallbacks(timeoutRunnable);
                        handler.postDelayed(timeoutRunnable, 10000);
                    }
                }
                break;
        }
    }

    /**
     * loadPaymentHistory runs before the adapter is attached and needs only rootView.
     * updateSubscriptionUi runs last because it uses every panel field found above.
     */
    void initViews() {
        historyListView = rootView.findViewById(R.id.lvPaymentHistory);
        adapter = new PaymentHistoryAdapter();
        emptyListSubTitleView = rootView.findViewById(R.id.tvEmptyListSubTitle);

        loadPaymentHistory();

        historyListView.setAdapter(adapter);
        emptyListSubTitleView.setText(getString(R.string.msg_no_payment_history_text));
        emptyListTitleView = rootView.findViewById(R.id.tvEmptyListTitle);
        emptyListSubTitle = rootView.findViewById(R.id.tvEmptyListSubTitle);
        emptyListTitleView.setVisibility(View.GONE);
        emptyListSubTitle.setVisibility(View.VISIBLE);
        historyListView.setOnItemClickListener(this);

        subscriptionBanner = rootView.findViewById(R.id.llCatalogueSubscriptionBanner);
        activeSubscriptionLayout = rootView.findViewById(R.id.llCatalogueSubscriptionActive);
        cancelSubscriptionLayout = rootView.findViewById(R.id.rlSubscriptionCancellation);
        // These three views are looked up inside the active panel rather than in the whole root.
        subscriptionDateView = activeSubscriptionLayout.findViewById(R.id.tvCatalogueSubscriptionDate);
        remainingSessionsView = activeSubscriptionLayout.findViewById(R.id.tvRemainingLiveSessionsCount);
        unlockButton = rootView.findViewById(R.id.btnCatalogueUnlock);
        topupSessionsButton = activeSubscriptionLayout.findViewById(R.id.btnTopupSessions);
        gppSubscriptionLayout = rootView.findViewById(R.id.llGPPSubscriptionActive);

        updateSubscriptionUi();
    }
}
