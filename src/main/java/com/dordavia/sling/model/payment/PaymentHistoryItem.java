/*
 * Describes one past payment as received in the payment history list, with Gson mapping each
 * annotated field from the JSON key of the same name. It is a plain holder: getters read fields
 * and setters overwrite them one at a time, with no checks on any value. The amount is a double
 * and the payment time a long, both taken as sent with no conversion.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class PaymentHistoryItem {
    @SerializedName("amount")
    private double amount;
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("currencyCode")
    private String currencyCode;
    @SerializedName("orderId")
    private String orderId;
    @SerializedName("paymentMethodId")
    private int paymentMethodId;
    @SerializedName("paymentMode")
    private String paymentMode;
    @SerializedName("paymentStatus")
    private String paymentStatus;
    /**
     * paymentStatus is the text form and paymentStatusCode the numeric form; both are stored as
     * received, and nothing here keeps the two consistent.
     */
    @SerializedName("paymentStatusCode")
    private int paymentStatusCode;
    @SerializedName("paymentTS")
    private long paymentTS;
    @SerializedName("planId")
    private int planId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("slingTxnId")
    private String slingTxnId;
    @SerializedName("transactionId")
    private String transactionId;
    private String userName;

    /**
     * Assigns positionally; planId, paymentMethodId, paymentStatusCode, catalogueId, categoryId
     * and productId are all int, and transactionId, orderId, paymentMode and the other text values
     * are String, so swapped arguments compile and show up only as wrong values.
     */
    public PaymentHistoryItem(String userName, int planId, int paymentMethodId, String transactionId, double amount, String currencyCode, String orderId, String paymentMode, long paymentTS, String paymentStatus, int paymentStatusCode, String slingTxnId, int catalogueId, int categoryId, int productId) {
        this.planId = planId;
        this.paymentMethodId = paymentMethodId;
        this.transactionId = transactionId;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.orderId = orderId;
        this.paymentMode = paymentMode;
        this.paymentTS = paymentTS;
        this.paymentStatus = paymentStatus;
        this.paymentStatusCode = paymentStatusCode;
        this.slingTxnId = slingTxnId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
    }

    /**
     * Returned as a double, so sums of amounts can show binary rounding; for example, 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    public double getAmount() {
        return amount;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public int getPaymentStatusCode() {
        return paymentStatusCode;
    }

    /**
     * Returns the raw paymentTS value; no unit or time zone is applied here.
     */
    public long getPaymentTS() {
        return paymentTS;
    }

    public int getPlanId() {
        return planId;
    }

    public int getProductId() {
        return productId;
    }

    public String getSlingTxnId() {
        return slingTxnId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Null unless it was set through setUserName or read by Gson from a userName key.
     */
    public String getUserName() {
        return userName;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setPaymentStatusCode(int paymentStatusCode) {
        this.paymentStatusCode = paymentStatusCode;
    }

    public void setPaymentTS(long paymentTS) {
        this.paymentTS = paymentTS;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSlingTxnId(String slingTxnId) {
        this.slingTxnId = slingTxnId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
