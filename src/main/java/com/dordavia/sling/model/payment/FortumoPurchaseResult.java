/*
 * Purchase result mapped to JSON keys such as "planId", "paymentStatus" and "paymentStatusCode",
 * with its fields named in the m-prefix style. All eight fields are set only by the constructor,
 * and only userName has a getter here.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class FortumoPurchaseResult {
    @SerializedName("planId")
    private String mPlanId;

    @SerializedName("paymentMode")
    private String mPaymentMode;

    @SerializedName("paymentTS")
    private String mPaymentTS;

    @SerializedName("paymentStatus")
    private int mPaymentStatus;

    @SerializedName("orderId")
    private String mOrderId;

    @SerializedName("transactionId")
    private String mTransactionId;

    @SerializedName("userName")
    private String mUserName;

    @SerializedName("paymentStatusCode")
    private int mPaymentStatusCode;

    /**
     * The argument order differs from the field order: userName comes first and paymentTS last.
     * paymentStatus and paymentStatusCode are two separate ints, given as status then code.
     */
    public FortumoPurchaseResult(String userName, String planId, String paymentMode, int paymentStatus,int paymentStatusCode,
                                 String orderId, String transactionId, String paymentTS) {
        this.mPlanId = planId;
        this.mPaymentMode = paymentMode;
        this.mPaymentTS = paymentTS;
        this.mPaymentStatus = paymentStatus;
        this.mOrderId = orderId;
        this.mTransactionId = transactionId;
        this.mUserName = userName;
        this.mPaymentStatusCode=paymentStatusCode;
    }

    public String getUserName() {
        return mUserName;
    }
}
