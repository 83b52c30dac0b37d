/*
 * Starts a payment through the mp library and turns its success or failure response into a result
 * Bundle for a PaymentController callback. startPayment stores the activity and callback in the
 * shared singleton, builds the request and launches it. The success and failure handlers later
 * read those same two fields, so startPayment must run before either handler.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.os.Bundle;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.model.payment.FortumoConfig;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoHelper
{
    /**
     * There is one shared instance, so a second startPayment replaces the activity and callback
     * stored by the first.
     */
    private static final FortumoHelper instance = new FortumoHelper();
    private Activity activity;
    private PaymentController.PaymentCallback listener;

    public static FortumoHelper getInstance()
    {
        return instance;
    }

    public final void startPaymentActivity(PaymentRequest paymentRequest)
    {
        // The launching activity receives request code 1234 in its result callback.
        activity.startActivityForResult(paymentRequest.toIntent(activity), 1234);
    }

    public void onPaymentFailure(PaymentResponse paymentResponse)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("RESULT", false);
        bundle.putString("PAY_METHOD", PaymentController.FORTUMO_METHOD);
        bundle.putString("TXN_TS", System.currentTimeMillis() + "");
        bundle.putString("TXN_ID", paymentResponse.getPaymentCode());
        // The payment code fills both TXN_ID and ORDER_ID here, whereas the success path takes
        // TXN_ID from the message id.
        bundle.putString("ORDER_ID", paymentResponse.getPaymentCode());
        bundle.putString("PAYMENT_FAILURE_REASON", activity.getString(R.string.error_something_went_wrong));
        listener.onFailure(activity.getString(R.string.error_something_went_wrong), bundle);
    }

    public void startPayment(Activity activity, FortumoConfig fortumoConfig, PaymentController.PaymentCallback callback)
    {
        this.activity = activity;
        listener = callback;
        // The permission name is the app package plus a fixed suffix and is passed when enabling
        // the library's payment broadcast.
        final String permission = UtterApp.appContext.getPackageName() + ".PAYMENT_BROADCAST_PERMISSION";
        MpUtils.enablePaymentBroadcast(this.activity, permission);
        int request = 0;
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setProductName(fortumoConfig.getProductName());
        builder.setService(fortumoConfig.getServiceId(), fortumoConfig.getAppSecret());
        // Request type 0 is passed as is from the local variable above.
        builder.setType(request);
        int icon;
        icon = R.mipmap.ic_launcher;
        builder.setIcon(icon);
        PaymentRequest paymentRequest = builder.build();
        this.startPaymentActivity(paymentRequest);
    }

    public void onPaymentSuccess(PaymentResponse paymentResponse)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("RESULT", true);
        bundle.putString("PAY_METHOD", PaymentController.FORTUMO_METHOD);
        bundle.putString("TXN_TS", System.currentTimeMillis() + "");
        // Appending an empty string converts the message id to its string form.
        bundle.putString("TXN_ID", paymentResponse.getMessageId() + "");
        bundle.putString("ORDER_ID", paymentResponse.getPaymentCode());
        bundle.putString("AMOUNT", paymentResponse.getPriceAmount());
        listener.onSuccess(bundle);
    }
}
