/*
 * Carries the outcome of one payment attempt: a result code, the method used, and transaction
 * details such as amount, ids, checksum and timestamp, each filled through its setter. Either
 * constructor leaves statusCode at STATUS_CODE_NOT_SET until setStatusCode runs, so callers can
 * tell an unset status from a real one.
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.types.PaymentMethod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PaymentResult {
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILURE = 2;
    public static final int STATUS_CODE_NOT_SET = -8149361;
    /**
     * A boxed Double, so it stays null until setAmount is called, and unboxing it before then
     * throws NullPointerException.
     */
    private Double amount;
    private String checksumHash;
    private String countryCode;
    private String currencyCode;
    private String errorMsg;
    private String orderId;
    private PaymentMethod paymentMethod;
    /**
     * Defaults to 0, which equals RESULT_ERROR, so a result built with the no-argument constructor
     * reads as an error until setResult is called.
     */
    private int result;
    private int statusCode = STATUS_CODE_NOT_SET;
    private String txnId;
    private long txnTs;


    public PaymentResult() {
    }

    public Double getAmount() {
        return amount;
    }

    public String getChecksumHash() {
        return checksumHash;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getOrderId() {
        return orderId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public int getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getTxnId() {
        return txnId;
    }

    public long getTxnTs() {
        return txnTs;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setChecksumHash(String checksumHash) {
        this.checksumHash = checksumHash;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public void setTxnTs(long txnTs) {
        this.txnTs = txnTs;
    }

    /**
     * Sets only the result, method and message; the other fields keep their defaults, for example
     * amount null, txnTs 0 and statusCode STATUS_CODE_NOT_SET.
     */
    public PaymentResult(int result, PaymentMethod paymentMethod, String errorMsg) {
        this.result = result;
        this.paymentMethod = paymentMethod;
        this.errorMsg = errorMsg;
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time and cannot be seen through
     * reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentResultStatus {
    }

}
