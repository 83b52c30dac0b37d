/*
 * Is the body sent to record a purchase, with Gson writing each field under its annotated key. It
 * is made through PurchaseRequestBuilder.build, which passes every builder value to the
 * constructor; after that, only the checksum and the order id can be changed. Besides copying
 * values, the constructor replaces an empty order or transaction id with the failure code, so
 * those two keys carry that code rather than an empty value.
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.util.StringUtils;
import com.google.gson.annotations.SerializedName;

public class PurchaseRequest {
    private static final String FORTUMO_FAILURE_CODE = "-1";
    @SerializedName("amount")
    private Double amount;
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("checksumhash")
    private String checksumhash;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("currencyCode")
    private String currencyCode;
    @SerializedName("inAppPaymentGatewayType")
    private int inAppPaymentGatewayType;
    @SerializedName("paymentMode")
    private String mPaymentMode;
    /**
     * paymentStatus is an int here, while PaymentHistoryItem holds it as a String under the same
     * key.
     */
    @SerializedName("paymentStatus")
    private int mPaymentStatus;
    @SerializedName("paymentStatusCode")
    private int mPaymentStatusCode;
    /**
     * The time is a String here, unlike the long paymentTS of PaymentHistoryItem, so the caller
     * picks its format before building.
     */
    @SerializedName("paymentTS")
    private String mPaymentTS;
    /**
     * planId is a String here but an int in PaymentHistoryItem; the same JSON key carries a
     * different type in each class.
     */
    @SerializedName("planId")
    private String mPlanId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("transactionId")
    private String mTransactionId;
    @SerializedName("userName")
    private String mUserName;

    /**
     * Parameter order differs from field order, and many neighbouring parameters share a type, so
     * callers should go through PurchaseRequestBuilder rather than call this directly.
     */
    public PurchaseRequest(String mUserName, String planId, String paymentMode, Double amount,
                           String currencyCode, String countryCode, int paymentStatus,
                           int paymentStatusCode, String orderId, String transactionId,
                           String paymentTS, int inAppPaymentGatewayType, int catalogueId,
                           int categoryId, int productId, String checksumhash) {

        mPlanId = planId;
        mPaymentMode = paymentMode;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        mPaymentTS = paymentTS;
        mPaymentStatus = paymentStatus;
        // Missing ids are sent as the failure code
        mOrderId = StringUtils.isEmpty(orderId) ? FORTUMO_FAILURE_CODE : orderId;
        // For example, a transactionId of "" is stored as "-1", while "abc" is stored unchanged.
        mTransactionId = StringUtils.isEmpty(transactionId) ? FORTUMO_FAILURE_CODE : transactionId;
        this.mUserName = mUserName;
        mPaymentStatusCode = paymentStatusCode;
        this.inAppPaymentGatewayType = inAppPaymentGatewayType;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.checksumhash = checksumhash;
    }

    public Double getAmount() {
        return amount;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getChecksumhash() {
        return checksumhash;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getInAppPaymentGatewayType() {
        return inAppPaymentGatewayType;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Returns the same field as getmUserName.
     */
    public String getUserName() {
        return mUserName;
    }

    public String getmOrderId() {
        return mOrderId;
    }

    public String getmPaymentMode() {
        return mPaymentMode;
    }

    public int getmPaymentStatus() {
        return mPaymentStatus;
    }

    public int getmPaymentStatusCode() {
        return mPaymentStatusCode;
    }

    public String getmPaymentTS() {
        return mPaymentTS;
    }

    public String getmPlanId() {
        return mPlanId;
    }

    public String getmTransactionId() {
        return mTransactionId;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setChecksumhash(String checksumhash) {
        this.checksumhash = checksumhash;
    }

    /**
     * Assigns directly and skips the constructor's check, so an empty id set here is stored as
     * given instead of becoming the failure code.
     */
    public void setmOrderId(String orderId) {
        mOrderId = orderId;
    }
}
