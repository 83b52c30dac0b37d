/*
 * Opens the plan and payment screen and routes the results of external payment flows back to the
 * payment helpers. The static launch methods log analytics and pack screenType, the
 * catalogue-subscription flag and an optional plan id into the intent. onCreate reads those
 * values, or derives them for a catalogue payment deep link, and then shows PlanChooserFragment or
 * goes through openPaymentForPlan to show one chosen plan. The extras and screenType fields carry
 * state from onCreate into openPaymentForPlan, so they must be set before it runs.
 * onActivityResult decodes results for request codes 1235 and 1234 and hands them to
 * RazorPayHelper or FortumoHelper.
 */
package com.dordavia.sling.ui;

import core.framework.common.logging.Logger;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.payment.FortumoHelper;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.util.CatalogueDeepLinks;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;
import com.razorpay.Checkout;

import java.util.ArrayList;

import mp.PaymentResponse;

public class ScrMyPlan extends NavigationMenuActivity implements View.OnClickListener {

    private static final String TAG = "ScrMyPlan";
    /**
     * Selects the layout: 1 shows PlanChooserFragment and any other value goes through
     * openPaymentForPlan. For a deep link it stays 2 unless a flash plan subscription resets it.
     */
    private int screenType = 2;
    /**
     * Created near the end of onCreate with id 888, and onClick matches button tags against that
     * same id before dismissing it.
     */
    private ConfirmationDialog errorDialog;
    /**
     * Starts empty and is kept that way for a catalogue payment deep link, so EXTRA_PLAN_ID then
     * reads as -1. Otherwise onCreate replaces it with the intent's extras, and openPaymentForPlan
     * copies its catalogue flag into the fragment arguments.
     */
    Bundle extras = new Bundle();

    /**
     * Starts the screen with no preselected plan, because -1 is the value the launch code treats
     * as none.
     */
    public static void launch(final Context context, final String source, final int screenType) {
        launchForPlanId(context, source, screenType, -1);
    }

    /**
     * A blank source skips the custom event but is still passed to trackPaymentScreenVisited. The
     * catalogue flag is captured when the intent is built, not when the screen opens.
     */
    public static void launchForPlanId(final Context context, final String source, final int screenType, final int preSelectedPlanId) {
        if (StringUtils.isNotBlank(source)) {
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "ACTION_OPEN_PAYMENT_OPTIONS", source).build());
        }

        AnalyticsHelper.trackPaymentScreenVisited(context, source);

        final Intent intent = new Intent(context, ScrMyPlan.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("screenType", screenType);
        bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", SubscriptionController.getInstance().isSubscriptionCatalogue());
        // -1 means no plan, so the key is left out and the getInt default of -1 in onCreate
        // applies.
        if (preSelectedPlanId != -1) {
            bundle.putInt("EXTRA_PLAN_ID", preSelectedPlanId);
        }
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    public static void launchForResult(final int requestCode, final Activity activity, final String source, final int screenType, final int preSelectedPlanId) {
        if (StringUtils.isNotBlank(source)) {
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "ACTION_OPEN_PAYMENT_OPTIONS", source).build());
        }

        AnalyticsHelper.trackPaymentScreenVisited(activity, source);

        final Intent intent = new Intent(activity, ScrMyPlan.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("screenType", screenType);
        bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", SubscriptionController.getInstance().isSubscriptionCatalogue());
        if (preSelectedPlanId != -1) {
            bundle.putInt("EXTRA_PLAN_ID", preSelectedPlanId);
        }
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchForResultWithPlan(final int requestCode, final Activity activity, final String source) {
        if (StringUtils.isNotBlank(source)) {
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Payments", "ACTION_OPEN_PAYMENT_OPTIONS", source).build());
        }

        AnalyticsHelper.trackPaymentScreenVisited(activity, source);

        // With exactly one plan the screen opens straight on it. For example, a single plan with
        // id 7 gives screenType 2 and EXTRA_PLAN_ID 7, while three plans or none give screenType 1
        // and no plan id.
        final ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();
        final boolean shouldLoadMonthlyPlan = plans.size() == 1;
        final int screenType = shouldLoadMonthlyPlan ? 2 : 1;
        final int selectedPlanId = shouldLoadMonthlyPlan ? plans.get(0).getPlanId() : -1;

        final Intent intent = new Intent(activity, ScrMyPlan.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("screenType", screenType);
        bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", SubscriptionController.getInstance().isSubscriptionCatalogue());
        if (selectedPlanId != -1) {
            bundle.putInt("EXTRA_PLAN_ID", selectedPlanId);
        }
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Logger.log(Log.DEBUG, TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);

        // 1235 reads the extras that ScrRazorPayment puts in its result intent. A missing intent
        // is replaced by an empty one, so every extra falls back to its default and the status
        // becomes the PENDING ordinal.
        if (requestCode == 1235) {
            if (intent == null) intent = new Intent();
            int payStatus = intent.getIntExtra("EXTRA_PAYMENT_STATUS", PaymentController.PaymentStatus.PENDING.ordinal());
            String txnId = intent.getStringExtra("EXTRA_TXN_ID");
            String amount = intent.getStringExtra("EXTRA_AMOUNT");
            String orderId = intent.getStringExtra("EXTRA_ORDER_ID");
            Logger.log(Log.DEBUG, TAG, "onActivityResult( RZP: payStatus" + payStatus);
            // Statuses are compared as raw ordinal numbers, so reordering
            // PaymentController.PaymentStatus would change which branch runs. A value outside the
            // three cases does nothing.
            switch (payStatus) {
                case 2: {   // failure
                    RazorPayHelper.getInstance().sendFailureResult(orderId, amount);
                    break;
                }
                case 1: {   // success
                    RazorPayHelper.getInstance().sendSuccessResult(orderId, amount, txnId);
                    break;
                }
                case 0: {   // Pending
                    String sMessage = getString(R.string.err_paytm_back_or_cancel);
                    RazorPayHelper.getInstance().sendErrorResult(sMessage);
                    break;
                }
            }
        } else if (requestCode == 1234) {
            try {
                // Billing statuses 1 and 2 both count as success, and 3 or any other value is
                // reported as failure. If building or dispatching the response throws, the error
                // is logged and the support dialog is shown.
                PaymentResponse response = new PaymentResponse(intent);

                switch (response.getBillingStatus()) {

                    case 1:
                    case 2:
                        FortumoHelper.getInstance().onPaymentSuccess(response);
                        break;

                    case 3:
                        FortumoHelper.getInstance().onPaymentFailure(response);
                        break;
                    default:
                        FortumoHelper.getInstance().onPaymentFailure(response);
                }

            } catch (Exception e) {
                Logger.log(Log.ERROR, TAG, "onActivityResult fortumo exception " + e.getMessage());
                e.printStackTrace();
                errorDialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnPositive: {
                // The tag is cast straight to int, so these buttons must carry an Integer tag.
                // Only the 888 dialog is handled here.
                int popupId = (int) view.getTag();
                if (popupId == 888) {
                    errorDialog.dismiss();
                }
                break;
            }
            case R.id.btnNegative: {
                int popupId = (int) view.getTag();
                if (popupId == 888) {
                    // The negative button files a support report labelled for the Fortumo failure
                    // before closing the dialog.
                    SupportReporter.getInstance().reportIssue(ScrMyPlan.this, "Fortumo Crash Dialog");
                    errorDialog.dismiss();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_my_plan);

        // A catalogue payment deep link bypasses the launch extras. A paid user without a flash
        // plan closes the screen at once.
        final Uri data = getIntent().getData();
        boolean isCataloguePaymentLink = CatalogueDeepLinks.isCataloguePaymentLink(data);
        if (isCataloguePaymentLink) {
            boolean hasFlashPlan = SubscriptionController.getInstance().hasFlashPlanSubscription();

            if (SubscriptionController.getInstance().isPaidUser() && !hasFlashPlan) {
                finish();
                return;
            }
            extras.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", true);

            // With a flash plan the choice mirrors launchForResultWithPlan: one stored plan keeps
            // screenType 2, and more plans or none switch it to 1.
            if (hasFlashPlan) {
                final ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();
                final boolean shouldLoadMonthlyPlan = plans.size() == 1;

                screenType = shouldLoadMonthlyPlan ? 2 : 1;
            }

        } else {

            extras = getIntent().getExtras();
            // Defaults to 2 when the extra is absent, which leads to the single-plan path.
            screenType = extras.getInt("screenType", 2);
        }
        if (screenType == 1) {
            setTitle(R.string.title_add_live_sessions);
            loadFragment(new PlanChooserFragment(), R.id.flContainer);
        } else {
            setTitle(R.string.title_buy_course);
            if (extras.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION")) {
                findViewById(R.id.vShadow).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.vShadow).setVisibility(View.GONE);

            }
            // A stored id is looked up in PlanStore. An unknown id leaves plan null, and
            // openPaymentForPlan then picks a plan itself.
            int preSelectedPlanId = extras.getInt("EXTRA_PLAN_ID", -1);
            Plan plan = null;
            if (preSelectedPlanId != -1) {
                plan = PlanStore.getInstance().getPlan(preSelectedPlanId);
            }
            openPaymentForPlan(plan);
        }

        // Built after the fragment is loaded, so it already exists by the time onActivityResult or
        // onClick uses it.
        errorDialog = new ConfirmationDialog(this, 888, getString(R.string.msg_error_occured_contact_support), getString(R.string.dlg_btn_ok),
                getString(R.string.title_help), false, this);

        // When Google Play is enabled, pending purchases are queried and the in-app purchases for
        // all plan names are consumed. Razorpay checkout is preloaded only when Razorpay is
        // enabled.
        if (PaymentController.getInstance().isPaymentMethodEnabled(PaymentMethod.Google_Play)) {
            GiapHelper.getInstance().queryPurchases();
            GiapHelper.getInstance().consumeInAppPurchases(PlanStore.getInstance().getPlanNames());
        }
        if (PaymentController.getInstance().isPaymentMethodEnabled(PaymentMethod.RazorPay)) {
            Checkout.preload(this);
        }
    }

    /**
     * Resolves which plan to show and opens UpgradePlanFragment for it. A non-catalogue
     * subscription or an empty plan list shows an error toast and leaves the screen. A missing
     * current catalogue shows the same toast but keeps the screen open.
     */
    private void openPaymentForPlan(Plan plan) {
        if (!SubscriptionController.getInstance().isSubscriptionCatalogue()) {
            UiUtils.showToastWithDuration(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
            onBackPressed();
            return;
        }
        if (CatalogueController.getInstance().getCurrentCatalogue() == null) {
            UiUtils.showToastWithDuration(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
            return;
        }
        final ArrayList<Plan> plans = PlanStore.getInstance().getAllPlans();

        if (plans == null || plans.isEmpty()) {
            UiUtils.showToastWithDuration(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
            onBackPressed();
        } else {

            // With no plan given, a single stored plan is used directly. Several plans open
            // PlanSelectionFragment unless trials are blocked; if they are, a flash plan is picked
            // when there is no pending expiry and a non-flash plan when there is one.
            if (plan == null) {
                if (plans.size() == 1) {
                    plan = plans.get(0);
                } else if (plans.size() > 1) {
                    if (!SubscriptionController.getInstance().isTrialBlocked()) {
                        loadFragment(Fragment.instantiate(ScrMyPlan.this, PlanSelectionFragment.class.getName(), null), R.id.flContainer);
                        return;
                    }
                    if (!SubscriptionController.getInstance().getPendingExpiry()) {
                        plan = SubscriptionController.getInstance().findFlashPlan(plans);
                    } else {
                        plan = SubscriptionController.getInstance().findNonFlashPlan(plans);
                    }
                } else {
                    UiUtils.showToastWithDuration(getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT);
                    return;
                }
            }
            // Either finder can return null, which ends the method here with a long error toast.
            if (plan == null) {
                UiUtils.showToastWithDuration(getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG);
                return;
            }

            final Bundle bundle = new Bundle();
            // Amounts are formatted without decimals, and the fragment receives the plan id as a
            // String, unlike the int EXTRA_PLAN_ID read in onCreate.
            bundle.putString("EXTRA_PAYMENT_AMOUNT", StringUtils.formatDoubleNoDecimal(plan.getPlanAmount()));
            bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", StringUtils.formatDoubleNoDecimal(plan.getPromotionalPlanAmount()));
            bundle.putString("EXTRA_AVAILABLE_SESSIONS", "" + plan.getNoOfLiveSessions());

            bundle.putString("EXTRA_PLAN_DESCRIPTION", "" + plan.getPlanDescription());
            bundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
            bundle.putString("EXTRA_PLAN_ID", "" + plan.getPlanId());
            bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", extras.getBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION"));
            loadFragment(Fragment.instantiate(ScrMyPlan.this, UpgradePlanFragment.class.getName(), bundle), R.id.flContainer);

        }
    }

}
