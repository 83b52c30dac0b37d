/*
 * Runs one Razorpay Checkout for an order and returns the outcome to the caller as an activity
 * result. onCreate builds the checkout options from the intent extras and opens Checkout. Razorpay
 * then calls onPaymentSuccess or onPaymentError. Each returns RESULT_OK with the amount, the order
 * id and a PaymentController.PaymentStatus ordinal, then finishes, so the caller must read
 * EXTRA_PAYMENT_STATUS rather than the result code.
 */
package com.dordavia.sling.ui;

import core.framework.common.logging.Logger;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONObject;

public class ScrRazorPayment extends PermissionActivity implements PaymentResultListener {

    public static String TAG = "ScrRazorPayment";
    /**
     * Kept from onCreate so the result callbacks can echo them back to the caller.
     */
    private String amount;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Checkout checkout = new Checkout();
        checkout.setImage(R.mipmap.ic_launcher);

        // The intent must carry extras, because the bundle is used without a null check.
        Bundle bundle = getIntent().getExtras();

        orderId = bundle.getString("EXTRA_ORDER_ID");
        amount = bundle.getString("EXTRA_AMOUNT");
        String email = bundle.getString("EXTRA_EMAIL_ID");
        String mobile = bundle.getString("EXTRA_CONTACT");
        int paymentMethodOrdinal = bundle.getInt("EXTRA_PAYMENT_METHOD");

        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(R.string.app_name));
            // This order-id description is replaced just below by either the upgrade label or an
            // empty string.
            options.put("description", orderId);
            options.put("currency", "INR");
            // The amount string goes to Checkout as given, with currency INR.
            options.put("amount", amount);
            if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {
                options.put("description", getString(R.string.lbl_upgrade_to_premium_sentence_case));
            } else {
                options.put("description", "");
            }

            JSONObject preFill = new JSONObject();
            // A blank email or contact becomes an empty string, so both prefill keys are always
            // present.
            preFill.put("email", (StringUtils.isNotBlank(email)) ? email : "");
            preFill.put("contact", (StringUtils.isNotBlank(mobile)) ? mobile : "");

            options.put("prefill", preFill);

            // The order id always goes into notes, and the user id only when it is not blank.
            JSONObject notes = new JSONObject();
            notes.put("utterOrderId", orderId);
            String userId = UserSessionManager.getInstance().getUserName();
            if (StringUtils.isNotBlank(userId)) {
                notes.put("utterUserId", userId);
            }
            options.put("notes", notes);
            checkout.open(ScrRazorPayment.this, options);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(Log.DEBUG, TAG, e.getMessage());
            UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
            finish();

        }

    }

    @Override
    public void onPaymentError(int n, String s) {
        Intent data = new Intent();
        data.putExtra("EXTRA_AMOUNT", amount);
        data.putExtra("EXTRA_ORDER_ID", orderId);
        // Error code 0 is reported as pending and any other code as failed.
        int payStatus = (n != 0) ? PaymentController.PaymentStatus.FAILED.ordinal() : PaymentController.PaymentStatus.PENDING.ordinal();
        data.putExtra("EXTRA_PAYMENT_STATUS", payStatus);
        Logger.log(Log.DEBUG, TAG, "onPaymentError: code" + n + "| s:" + s);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onPaymentSuccess(String s) {
        Intent data = new Intent();
        data.putExtra("EXTRA_AMOUNT", amount);
        data.putExtra("EXTRA_ORDER_ID", orderId);
        data.putExtra("EXTRA_PAYMENT_STATUS", PaymentController.PaymentStatus.SUCCESS.ordinal());
        data.putExtra("EXTRA_TXN_ID", s);
        Logger.log(Log.DEBUG, TAG, "onPaymentSuccess");
        setResult(RESULT_OK, data);
        finish();
    }

}
