/*
 * Shows the outcome of a payment. onCreate reads the result, amounts, ids, plan details and method
 * from the fragment arguments, and onCreateView fills the summary screen from them, looking up
 * product and plan and choosing labels, amount text and icon by payment method. While started, the
 * fragment is the hosting activity's back-press handler. On back, a success returns RESULT_OK with
 * a flag and finishes the activity, and a failure replaces the container with the upgrade plan
 * screen, handing the plan details back to it. The host must be a PermissionActivity, and onCreate
 * must run before onCreateView.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.Currency;

import core.framework.common.logging.Logger;

public class PaymentSummaryFragment extends BaseFragment implements PermissionActivity.BackPressHandler {

    /**
     * Used as the log tag and as the screen key for analytics start and stop.
     */
    private static final String TAG = "FrgPaymentSummary";

    private TextView titleView;
    private TextView descriptionView;
    private TextView timeStampView;
    private TextView courseNameView;
    private TextView paymentMethodView;
    private TextView amountView;
    private TextView orderNoView;
    private TextView transactionNumberView;
    private TextView transactionNumberStaticView;
    private TextView courseNameLabelView;
    private ImageView paymentMethodIcon;

    private View rootView;
    private View endSeparatorView;
    private Button startLearningButton;

    /**
     * Decides the title, the start learning button, and whether back finishes the activity or
     * opens the upgrade screen.
     */
    boolean resultSuccess;
    private String timeStamp;
    private String paymentMethod;
    private String amount;
    private String failureReason;
    private String transactionId;
    private String orderId;
    private String currencyCode;
    private String promotionalAmount;
    private String availableSessions;
    private String planDescription;
    private String planId;
    /**
     * Defaults to -1 when the arguments carry no product id.
     */
    private int productId;
    private int planValidity;

    /**
     * Set in onCreate and returned to the caller on a successful back press as
     * EXTRA_IS_SUBSCRIPTION_DATA_FETCHED.
     */
    boolean subscriptionDataFetched = false;


    /**
     * Used only on failure, to make the tail of the description a link that acts like pressing
     * back.
     */
    private void setDescriptionWithLink(String description) {
        SpannableString spanTxt = new SpannableString(description);
        // The span covers the last ten characters, so a 40-character text links characters 30 to
        // 40; the description must be at least ten characters long, since a negative start makes
        // setSpan throw.
        spanTxt.setSpan(new BackLinkSpan(getActivity()), description.length() - 10, description.length(), 0);

        descriptionView.setText(spanTxt, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the span's onClick would not receive taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads the arguments before onCreateView, which shows them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.title_payment_summary));

        // Hides a shadow view that belongs to the activity layout, not to this fragment's view.
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            resultSuccess = bundle.getBoolean("EXTRA_RESULT");
            // Each string read supplies an empty default, so later equalsIgnoreCase, isEmpty and
            // trim calls get a non-null value when a key is absent.
            timeStamp = bundle.getString("EXTRA_TS", "");
            paymentMethod = bundle.getString("EXTRA_METHOD", "");
            amount = bundle.getString("EXTRA_AMOUNT", "");
            currencyCode = bundle.getString("EXTRA_CURRENCY_CODE", "");
            promotionalAmount = bundle.getString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", "");
            availableSessions = bundle.getString("EXTRA_AVAILABLE_SESSIONS", "");
            orderId = bundle.getString("EXTRA_ORDER_ID", "");
            transactionId = bundle.getString("EXTRA_TRANSACTION_ID", "");
            failureReason = bundle.getString("EXTRA_PAYMENT_FAILURE_REASON", "");
            planId = bundle.getString("EXTRA_PLAN_ID", "");
            planDescription = bundle.getString("EXTRA_PLAN_DESCRIPTION", "");
            planValidity = bundle.getInt("EXTRA_PLAN_VALIDITY", 0);
            productId = bundle.getInt("EXTRA_PRODUCT_ID", -1);

            // Only successful payments by PAYTM_METHOD, RAZORPAY_METHOD or GOOGLE_PLAY_METHOD set
            // the flag; any other method or a failure leaves it false.
            if (resultSuccess && (paymentMethod.equalsIgnoreCase(PaymentController.PAYTM_METHOD) ||
                    paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD) ||
                    paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)))
                subscriptionDataFetched = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so this screen shows no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_payment_summary, container, false);

        titleView = (TextView) rootView.findViewById(R.id.tvSummaryTitle);
        descriptionView = (TextView) rootView.findViewById(R.id.tvSummaryDesc);
        timeStampView = (TextView) rootView.findViewById(R.id.tvTimeStamp);
        courseNameView = (TextView) rootView.findViewById(R.id.tvCourseName);
        paymentMethodView = (TextView) rootView.findViewById(R.id.tvPaymentMethod);
        amountView = (TextView) rootView.findViewById(R.id.tvAmount);
        orderNoView = (TextView) rootView.findViewById(R.id.tvOrderNo);
        transactionNumberStaticView = (TextView) rootView.findViewById(R.id.tvTransactionNumberStatic);
        transactionNumberView = (TextView) rootView.findViewById(R.id.tvTransactionNumber);
        paymentMethodIcon = (ImageView) rootView.findViewById(R.id.ivPaymentMethod);
        courseNameLabelView = (TextView) rootView.findViewById(R.id.tvLabelCourseName);
        endSeparatorView = rootView.findViewById(R.id.viewSummaryEndSeperator);
        startLearningButton = (Button) rootView.findViewById(R.id.btnStartLearning);

        if (resultSuccess) {
            // On success the payment history is fetched again and a button is shown that restarts
            // the app at the splash screen.
            PaymentController.getInstance().fetchPaymentHistory();

            startLearningButton.setVisibility(View.VISIBLE);
            startLearningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.restartToSplash(getActivity());
                }
            });
        }

        if (resultSuccess) {
            titleView.setText(getString(R.string.lbl_payment_success));
            descriptionView.setVisibility(View.GONE);
            titleView.setTextColor(getResources().getColor(R.color.green));
        } else {
            titleView.setText(getString(R.string.lbl_payment_failure));
            titleView.setTextColor(getResources().getColor(R.color.primary));
            // The generic failure text is set first and is replaced just below when a failure
            // reason was passed.
            setDescriptionWithLink(getString(R.string.lbl_payment_desc_failure_generic));


            if (!StringUtils.isEmpty(failureReason)) {
                String failureReasonFinalMessage = String.format(getString(R.string.lbl_payment_desc_failure), failureReason);
                // For OOREDOO_MYANMAR_METHOD the message is set as plain text, so it carries no
                // back link.
                if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)) {
                    failureReasonFinalMessage = String.format(getString(R.string.lbl_payment_desc_failure_ooredoo_myanmar), failureReason);
                    descriptionView.setText(failureReasonFinalMessage);
                } else {
                    setDescriptionWithLink(failureReasonFinalMessage);
                }
            }
        }

        if (StringUtils.isEmpty(timeStamp)) {
            timeStampView.setVisibility(View.GONE);
        } else {
            // The timestamp must be a numeric string; it is parsed as a long and formatted as
            // milliseconds into day, short month, year and 12-hour time.
            long timeStampValue = Long.parseLong(timeStamp);
            String formattedValue = TimeUtils.formatMillis("dd MMM yyyy h:mm aa", timeStampValue);
            timeStampView.setText(formattedValue);
        }

        String productName = "";
        // If no product is found for the id, the name stays empty.
        Product product = CatalogueController.getInstance().getProduct(productId);
        if (product != null) {
            productName = product.getProductName();
        }
        String slingPremiumLabel = "";
        // planId must hold an integer string for Integer.parseInt; a plan with type id 3 gets the
        // expert sessions label, and any other plan, or no plan, gets the premium label.
        Plan plan = SubscriptionController.getInstance().getPlan(Integer.parseInt(planId));
        if (plan != null && plan.getPlanTypeId() == 3) {
            slingPremiumLabel = getString(R.string.lbl_payment_summary_expert_sessions);
        } else {
            slingPremiumLabel = getString(R.string.lbl_payment_summary_sling_premium);
        }
        // A subscription catalogue relabels the row as an item and shows the plan label; otherwise
        // the product name is shown, and the whole row is hidden when there is none.
        if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
            courseNameLabelView.setText(R.string.lbl_payment_summary_item);
            courseNameView.setText(slingPremiumLabel);
        } else if (!StringUtils.isEmpty(productName)) {
            courseNameView.setText(productName);
        } else {
            rootView.findViewById(R.id.llCourseNameContainer).setVisibility(View.GONE);
        }

        // FORTUMO_METHOD and ROBI_METHOD share one label, and any method not listed here is shown
        // as its raw string.
        if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_fortumo));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_myanmar));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_kuwait));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_in_app));
        } else {
            paymentMethodView.setText(paymentMethod);
        }

        // For RAZORPAY_METHOD the method label, its container and the divider are all hidden.
        if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
            rootView.findViewById(R.id.tvPaymentMethodLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.rlPaymentMethodContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.vPaymentMethodDivider).setVisibility(View.GONE);
        }

        String amountString = "";
        // An empty promotional amount counts as 0, and any non-zero promotional amount replaces
        // the regular one; for example, amount 499 with promotional 299 shows 299.
        double promotionalAmountValue = StringUtils.isEmpty(promotionalAmount) ? 0f : Double.parseDouble(promotionalAmount);
        if (promotionalAmountValue == 0.0) {
            amountString = amount;
        } else {
            amountString = promotionalAmount;
        }

        String amountToShow = "";

        // Currency symbol for the stored USER_COUNTRY setting; it prefixes the amount for every
        // method except Google Play when a SKU price or a currency code is available.
        String userCountryDummy = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));

        if (paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)) {
            // ROBI_METHOD appends a tax string to the amount text before formatting.
            amountString+=getString(R.string.robi_tax_string);
        }

        if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            // For Google Play a non-blank SKU price replaces the amount text and leaves
            // amountToShow empty, so nothing is prefixed; plan must be non-null here to give the
            // SKU id.
            String priceString = GiapHelper.getInstance().getSkuPrice(plan.getSkuId());
            if (StringUtils.isNotBlank(priceString)) {
                Logger.log(Log.INFO, TAG, "In-App Amount from sku details : " + priceString);
                amountString = priceString;
            } else {
                // Without a SKU price, the prefix is the symbol of the passed currency code,
                // falling back to the country symbol when no code was passed.
                if (StringUtils.isNotBlank(currencyCode)) {
                    Currency currency = Currency.getInstance(currencyCode);
                    amountToShow = currency.getSymbol();
                } else {
                    amountToShow = userCountryDummy;
                }
                Logger.log(Log.INFO, TAG, "In-App Amount from Plan info : " + amountString);
            }
        } else {
            amountToShow = userCountryDummy;
        }

        // The prefix is joined to the formatted amount text, which may include the tax suffix or
        // be the SKU price.
        amountView.setText(amountToShow + StringUtils.formatNoDecimalString(amountString));

        // A blank order id shows the empty-value placeholder instead.
        if (!StringUtils.isEmpty(orderId.trim())) {
            orderNoView.setText(orderId);
        } else {
            orderNoView.setText(getActivity().getString(R.string.str_empty_value));
        }


        // Drops everything from the first dot, so 12345.0 becomes 12345.
        String formatTransactionId = transactionId;
        if (transactionId.contains(".")) {
            formatTransactionId = transactionId.substring(0, transactionId.indexOf("."));
        }

        // A blank id or exactly -1 hides both transaction rows and the end separator; any other id
        // shows them with the shortened value.
        if (!StringUtils.isEmpty(transactionId.trim())) {
            if (transactionId.equals("-1")) {
                transactionNumberStaticView.setVisibility(View.GONE);
                transactionNumberView.setVisibility(View.GONE);
                endSeparatorView.setVisibility(View.GONE);
            } else {
                transactionNumberStaticView.setVisibility(View.VISIBLE);
                transactionNumberView.setVisibility(View.VISIBLE);
                endSeparatorView.setVisibility(View.VISIBLE);
                transactionNumberView.setText(formatTransactionId);
            }
        } else {
            transactionNumberStaticView.setVisibility(View.GONE);
            transactionNumberView.setVisibility(View.GONE);
            endSeparatorView.setVisibility(View.GONE);
        }
        paymentMethodIcon.setImageResource(UiUtils.getPaymentIcon(paymentMethod));
        return rootView;
    }


    /**
     * Clickable text that triggers the host activity's back handling, so its context must be a
     * PermissionActivity.
     */
    public static class BackLinkSpan extends ClickableSpan {

        Context ctx;

        public BackLinkSpan(Context context) {
            ctx = context;
        }

        @Override
        public void onClick(View widget) {
            ((PermissionActivity) ctx).onBackPressed();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replacing updateDrawState without calling super drops the default link style, so the
            // text is drawn bold in the primary color and not underlined.
            Typeface boldTypeface = FontLoader.loadTypeface(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
            ds.setColor(ctx.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(boldTypeface);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the screen tracking that onResume starts under the same TAG.
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        setUserVisibleHint(false);
        String screenName = getString(R.string.anl_scr_payment_summary);

        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG,
                new AnalyticsEvent.Builder()
                        .setScreenName(screenName).build());
    }

    @Override
    public void onStart() {
        // The fragment receives back presses only while started; onStop clears the handler, so a
        // stopped fragment no longer receives them.
        super.onStart();
        ((PermissionActivity) getActivity()).setBackPressHandler(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((PermissionActivity) getActivity()).setBackPressHandler(null);
    }


    @Override
    public boolean handleBackPress() {
        // Success hands the fetched-data flag back to the caller and closes the activity.
        if (resultSuccess) {
            Logger.log(Log.DEBUG, TAG, "onBackPressed: Payment Successful");
            Intent intent = new Intent();
            intent.putExtra("EXTRA_IS_SUBSCRIPTION_DATA_FETCHED", subscriptionDataFetched);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
                // For OOREDOO_KUWAIT_METHOD, back stack entries are popped up to and including one
                // named with an empty string; if no entry has that name, nothing is popped.
                getActivity().getSupportFragmentManager().popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            Logger.log(Log.DEBUG, TAG, "onBackPressed: Payment Not Successful");
            // Hands the plan details read in onCreate to the upgrade screen; the amount goes out
            // as EXTRA_PAYMENT_AMOUNT, though it arrived as EXTRA_AMOUNT.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_PAYMENT_AMOUNT", amount);
            bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", promotionalAmount);
            bundle.putString("EXTRA_AVAILABLE_SESSIONS", availableSessions);
            bundle.putString("EXTRA_PLAN_DESCRIPTION", planDescription);
            bundle.putInt("EXTRA_PLAN_VALIDITY", planValidity);
            bundle.putString("EXTRA_PLAN_ID", planId);
            bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", SubscriptionController.getInstance().isSubscriptionCatalogue());
            Fragment upgradeFragment = Fragment.instantiate(getActivity(), UpgradePlanFragment.class.getName(), bundle);
            FragmentTransaction tx = getActivity().getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.flContainer, upgradeFragment);
            tx.commit();
        }

        ((PermissionActivity) getActivity()).setBackPressHandler(null);
        // The handler has just been cleared, so later back presses no longer reach this fragment;
        // true reports this press as handled.
        return true;
    }
}
