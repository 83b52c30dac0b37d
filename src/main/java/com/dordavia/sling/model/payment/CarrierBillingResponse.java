/*
 * JSON body parsed from carrier billing and consent page replies, extending Response, which
 * supplies the error message. CarrierBillingHelper uses paymentMethodId to pick a method tag and
 * copies transactionTS, orderId, consentUrl and amount into the result bundle. It compares
 * paymentStatus with PaymentController.PaymentStatus.SUCCESS's ordinal.
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.model.Response;
import com.google.gson.annotations.SerializedName;

public class CarrierBillingResponse extends Response {
    @SerializedName("planId")
    private int planId;
    @SerializedName("planName")
    private String planName;
    /**
     * A double, so the bundle gets its string form, such as "49.0".
     */
    @SerializedName("amount")
    private double amount;
    @SerializedName("userName")
    private String userName;
    @SerializedName("contactNo")
    private String contactNo;
    @SerializedName("transactionTimeStamp")
    private String transactionTS;
    @SerializedName("orderId")
    private String orderId;
    @SerializedName("paymentMethodId")
    private int paymentMethodId;
    /**
     * Matched against an enum ordinal, so its meaning follows the declaration order of
     * PaymentStatus.
     */
    @SerializedName("paymentStatus")
    private int paymentStatus;
    @SerializedName("consentUrl")
    private String consentUrl;

    public double getAmount() {
        return amount;
    }

    public String getConsentUrl() {
        return consentUrl;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public int getPlanId() {
        return planId;
    }

    public String getPlanName() {
        return planName;
    }

    public String getTransactionTS() {
        return transactionTS;
    }

    public String getUserName() {
        return userName;
    }
}
