/*
 * Shows the outcome of one payment. onCreate reads it from the fragment arguments, and
 * onCreateView renders it once into a fixed layout: a success or failure heading, the product or
 * premium label, the payment method name and icon, the amount with its currency symbol, and the
 * order and transaction numbers. On failure the description ends in a clickable back link, built
 * by setLinkedDescription and BackLinkSpan, which calls the host's onBackPressed. onStart and
 * onStop install and remove the fragment as the host PermissionActivity's back handler. onResume
 * and onPause open and close the analytics screen under TAG.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.Currency;

import core.framework.common.logging.Logger;

public class PaymentHistorySummaryFragment extends BaseFragment implements PermissionActivity.BackPressHandler {

    private static final String TAG = "FrgPaymentHistorySummary";

    private TextView courseNameLabelView;
    boolean paymentSuccess;
    private View rootView;

    private TextView titleView;
    private TextView descriptionView;
    private TextView timestampView;
    private TextView courseNameView;
    private TextView paymentMethodView;
    private TextView amountView;
    private TextView orderNumberView;
    private TextView transactionNumberView;
    private TextView transactionNumberLabelView;
    private ImageView paymentMethodIcon;

    private String timestamp;
    private String paymentMethod;

    private String amount;
    private String currencyCode;
    private String promotionalAmount;
    private String orderId;
    private String transactionId;
    private String failureReason;
    private int productId;

    /**
     * Makes only the last ten characters of the text a BackLinkSpan, so the caption must end in
     * its link wording and be at least ten characters long for the span range to be valid.
     * LinkMovementMethod is what lets taps on the span reach its onClick.
     */
    private void setLinkedDescription(String description) {
        SpannableString sCaption = new SpannableString(description);
        sCaption.setSpan(new BackLinkSpan(getActivity()), description.length() - 10, description.length(), 0);
        descriptionView.setText(sCaption, TextView.BufferType.SPANNABLE);
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_payment_summary));

        // Each string key falls back to an empty string when absent, and productId falls back to
        // -1. If no arguments are set at all, the strings stay null, although onCreateView calls
        // methods on paymentMethod, orderId and transactionId directly.
        Bundle bundle = getArguments();
        if (bundle != null) {
            paymentSuccess = bundle.getBoolean("EXTRA_RESULT");
            timestamp = bundle.getString("EXTRA_TS", "");
            paymentMethod = bundle.getString("EXTRA_METHOD", "");
            amount = bundle.getString("EXTRA_AMOUNT", "");
            currencyCode = bundle.getString("EXTRA_CURRENCY_CODE", "");
            promotionalAmount = bundle.getString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", "");
            bundle.getString("EXTRA_AVAILABLE_SESSIONS", "");
            orderId = bundle.getString("EXTRA_ORDER_ID", "");
            transactionId = bundle.getString("EXTRA_TRANSACTION_ID", "");
            failureReason = bundle.getString("EXTRA_PAYMENT_FAILURE_REASON", "");
            productId = bundle.getInt("EXTRA_PRODUCT_ID", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(Log.DEBUG, TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.frg_payment_history_summary, container, false);
        titleView = (TextView) rootView.findViewById(R.id.tvSummaryTitle);
        descriptionView = (TextView) rootView.findViewById(R.id.tvSummaryDesc);
        timestampView = (TextView) rootView.findViewById(R.id.tvTimeStamp);
        courseNameView = (TextView) rootView.findViewById(R.id.tvCourseName);
        paymentMethodView = (TextView) rootView.findViewById(R.id.tvPaymentMethod);
        amountView = (TextView) rootView.findViewById(R.id.tvAmount);
        orderNumberView = (TextView) rootView.findViewById(R.id.tvOrderNo);
        transactionNumberLabelView = (TextView) rootView.findViewById(R.id.tvTransactionNumberStatic);
        transactionNumberView = (TextView) rootView.findViewById(R.id.tvTransactionNumber);
        paymentMethodIcon = (ImageView) rootView.findViewById(R.id.ivPaymentMethod);
        courseNameLabelView = (TextView) rootView.findViewById(R.id.tvLabelCourseName);

        if (paymentSuccess) {
            titleView.setText(getString(R.string.lbl_payment_success));
            descriptionView.setVisibility(View.GONE);
            titleView.setTextColor(getResources().getColor(R.color.green));
        } else {
            titleView.setText(getString(R.string.lbl_payment_failure));
            titleView.setTextColor(getResources().getColor(R.color.primary));
            // The generic failure text with its back link is set first, and is replaced below only
            // when a failure reason was passed in.
            setLinkedDescription(getString(R.string.lbl_payment_desc_failure_generic));

            if (!StringUtils.isEmpty(failureReason)) {
                String description = String.format(getString(R.string.lbl_payment_desc_failure), failureReason);
                // Ooredoo Myanmar gets its own message, set as plain text without the trailing
                // back link; every other method keeps the link.
                if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)) {
                    description = String.format(getString(R.string.lbl_payment_desc_failure_ooredoo_myanmar), failureReason);
                    descriptionView.setText(description);
                } else
                    setLinkedDescription(description);
            }
        }

        if (StringUtils.isEmpty(timestamp)) {
            timestampView.setVisibility(View.GONE);
        } else {
            // The timestamp is parsed as decimal epoch milliseconds; non-numeric text makes
            // parseLong throw NumberFormatException.
            timestampView.setText(TimeUtils.formatMillis("dd MMM yyyy h:mm aa", Long.parseLong(timestamp)));
        }

        String courseName = "";
        Product product = CatalogueController.getInstance().getProduct(productId);
        if (product != null)
            courseName = product.getProductName();

        // A premium subscription overrides this row with the premium label, whatever product was
        // bought. Otherwise the product name is shown, or the whole row is hidden when no name was
        // found.
        if (SubscriptionController.getInstance().isPremium()) {
            courseNameLabelView.setText(R.string.lbl_payment_summary_item);
            courseNameView.setText(R.string.lbl_payment_summary_sling_premium);

        } else if (!StringUtils.isEmpty(courseName)) {
            courseNameView.setText(courseName);
        } else {
            rootView.findViewById(R.id.llCourseNameContainer).setVisibility(View.GONE);
        }

        // Fortumo, Robi and Ooredoo Kuwait share one display label, and all comparisons ignore
        // case. Any unrecognised method shows its raw method string.
        if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD) ||
                paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD) || paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_fortumo));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_myanmar));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_in_app));
        } else {
            paymentMethodView.setText(paymentMethod);
        }


        // Razorpay hides the method label, its row and the divider; the icon is still set at the
        // end.
        if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
            rootView.findViewById(R.id.tvPaymentMethodLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.rlPaymentMethodContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.vPaymentMethodDivider).setVisibility(View.GONE);
        }


        // A promotional amount replaces the base amount unless it is missing or parses to zero.
        // For example, "0.00" shows amount, while "49" shows "49". Non-numeric promotional text
        // makes parseDouble throw.
        double amountDouble = 0.0;
        String amountToShow;
        if (!StringUtils.isEmpty(promotionalAmount))
            amountDouble =  Double.parseDouble(promotionalAmount);

        if (amountDouble == 0.0)
            amountToShow = amount;
        else
            amountToShow = promotionalAmount;

        String currencySymbol = "";
        // An ISO 4217 code gives the symbol through java.util.Currency for the default locale, and
        // an unknown code throws IllegalArgumentException. Without a code, the symbol is looked up
        // from the saved USER_COUNTRY.
        if (StringUtils.isNotBlank(currencyCode)) {
            Currency currency = Currency.getInstance(currencyCode);
            currencySymbol = currency.getSymbol();
        } else {
            String countryName = SettingsManager.getInstance().getString("USER_COUNTRY", "");
            currencySymbol = LoginController.getInstance().getCurrencySymbol(countryName);
        }


        //set tax
        if (paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)){
            // The suffix is appended before formatting, so formatNoDecimalString receives the
            // amount and the suffix as one string.
            amountToShow = amountToShow + getString(R.string.robi_tax_string);
        }


        amountView.setText(currencySymbol + StringUtils.formatNoDecimalString(amountToShow));

        // Emptiness is tested on the trimmed id, but the untrimmed orderId is what gets displayed;
        // a blank id shows the placeholder string.
        String order = orderId.trim();
        if (!StringUtils.isEmpty(order)) {
            orderNumberView.setText(orderId);
        } else {
            orderNumberView.setText(getActivity().getString(R.string.str_empty_value));
        }

        String txnId = transactionId;

        // Only the part before the first dot is shown; for example, "81234.0" becomes "81234".
        if (txnId.contains(".")) {
            txnId = txnId.substring(0, txnId.indexOf("."));
        }

        // The row is hidden for a blank id or the exact value "-1". Both checks use the original
        // transactionId, not the truncated txnId.
        if (StringUtils.isEmpty(transactionId.trim())) {
            transactionNumberLabelView.setVisibility(View.GONE);
            transactionNumberView.setVisibility(View.GONE);
        } else {
            if (transactionId.equals("-1")) {
                transactionNumberLabelView.setVisibility(View.GONE);
                transactionNumberView.setVisibility(View.GONE);
            } else {
                transactionNumberLabelView.setVisibility(View.VISIBLE);
                transactionNumberView.setVisibility(View.VISIBLE);
                transactionNumberView.setText(txnId);
            }

        }

        // The icon is chosen from the raw method string, including for methods whose text label
        // was replaced above.
        paymentMethodIcon.setImageResource(UiUtils.getPaymentIcon(paymentMethod));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics screen opened under the same TAG in onResume.
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
        builder.setScreenName(getString(R.string.anl_scr_payment_history_summary));
        analyticsHelper.trackScreen(getActivity(), TAG, builder.build());
    }

    /**
     * Installs this fragment as the back handler; the host must be a PermissionActivity for the
     * cast. onStop clears it again.
     */
    @Override
    public void onStart() {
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
        ((PermissionActivity) getActivity()).setBackPressHandler(null);
        return false;
    }

    /**
     * Clickable span that acts as a back press on the host. Its context must be a
     * PermissionActivity, or the cast in onClick throws ClassCastException.
     */
    public static class BackLinkSpan extends ClickableSpan {

        Context context;

        public BackLinkSpan(Context context) {
            this.context = context;
        }

        public void onClick(View widget) {
            ((PermissionActivity) context).onBackPressed();
        }

        /**
         * Because super.updateDrawState is not called, ClickableSpan's default link colour and
         * underline are skipped: the text gets the primary colour and bold Roboto without an
         * underline. The typeface is loaded from assets on every draw-state update.
         */
        public void updateDrawState(TextPaint ds) {
            Typeface mTypeface = FontLoader.loadTypeface(context.getAssets(), "fonts/Roboto-Bold.ttf");
            ds.setColor(context.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(mTypeface);
        }
    }
}
