package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Stand-in for Razorpay Checkout (a payment service), answering unpaid: opening the checkout ends
 * in the activity's onPaymentError with NETWORK_ERROR, the payment service being out of reach.
 */
public class Checkout {

    private static final int NETWORK_ERROR = 2;

    public static void preload(Context context) {
    }

    public static void clearUserData(Context context) {
    }

    public void setImage(int drawableResource) {
    }

    /** The activity must implement PaymentResultListener. */
    public void open(final Activity activity, JSONObject options) {
        new Handler(Looper.getMainLooper()).post(() -> ((PaymentResultListener) activity)
                .onPaymentError(NETWORK_ERROR, "Payment service unavailable"));
    }
}
