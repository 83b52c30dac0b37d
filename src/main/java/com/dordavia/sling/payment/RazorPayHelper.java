/*
 * Launches the RazorPay checkout screen and reports its outcome as a PaymentResult through the
 * same EventLogger event used for other payments. launchCheckout starts ScrRazorPayment with the
 * order details, and the send methods post an error (result 0), a failure (result 2) or a success
 * (result 1).
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.content.Intent;

import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.types.PaymentMethod;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrRazorPayment;

public class RazorPayHelper {
    private static RazorPayHelper instance = new RazorPayHelper();

    public static RazorPayHelper getInstance() {
        return instance;
    }

    /**
     * Codes 0 to 3 get a suffix, so 2 gives RazorPay_Wallet; any other code gives plain RazorPay.
     */
    public String getPaymentMethodName(int method) {
        switch (method) {
            case 0:
                return "RazorPay" + "_Card";
            case 1:
                return "RazorPay" + "_Net_Banking";
            case 2:
                return "RazorPay" + "_Wallet";
            case 3:
                return "RazorPay" + "_UPI";
        }

        return "RazorPay";
    }

    public void sendErrorResult(String message) {
        EventLogger.notifyEvent(18, 257, new PaymentResult(0, PaymentMethod.RazorPay, message));
    }

    /**
     * The amount string is divided by 100, so "49900" becomes 499.0; the timestamp is the moment
     * the result is reported, not a time from the payment.
     */
    public void sendFailureResult(String razorPayOrderId, String amount) {
        PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderId(razorPayOrderId);
        paymentResult.setTxnTs(System.currentTimeMillis());
        paymentResult.setPaymentMethod(PaymentMethod.RazorPay);
        paymentResult.setAmount(Double.valueOf(amount) / 100);
        paymentResult.setResult(2);

        EventLogger.notifyEvent(18, 257, paymentResult);
    }

    public void sendSuccessResult(String razorPayOrderId, String amount, String paymentId) {
        PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderId(razorPayOrderId);
        paymentResult.setTxnId(paymentId);
        paymentResult.setTxnTs(System.currentTimeMillis());
        paymentResult.setPaymentMethod(PaymentMethod.RazorPay);
        paymentResult.setAmount(Double.valueOf(amount) / 100);
        paymentResult.setResult(1);

        EventLogger.notifyEvent(18, 257, paymentResult);
    }

    public void launchCheckout(Activity activity, PaymentRecord paymentRecord, int paymentMethod) {
        Intent intent = new Intent(activity, ScrRazorPayment.class);
        intent.putExtra("EXTRA_ORDER_ID", paymentRecord.getOrderId());
        // EXTRA_AMOUNT is taken from getPurchaseTime, and the contact and email come from the
        // payment code and purchase token; the result returns with request code 1235.
        intent.putExtra("EXTRA_AMOUNT", paymentRecord.getPurchaseTime());
        intent.putExtra("EXTRA_CONTACT", paymentRecord.getPaymentCode());
        intent.putExtra("EXTRA_EMAIL_ID", paymentRecord.getPurchaseToken());
        intent.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);

        activity.startActivityForResult(intent, 1235);
    }
}
