/*
 * Gathers the values of a PurchaseRequest one setter at a time, each setter returning this so
 * calls can be chained, and build then creates the request in one step. Values never set keep the
 * Java defaults: null for the Double and String fields and 0 for the int fields. The builder keeps
 * its values after build, so calling build again gives a new request with the same data.
 */
package com.dordavia.sling.model.payment;

public class PurchaseRequestBuilder {
    /**
     * Double rather than double, so an unset amount is passed on as null instead of 0.
     */
    private Double amount;
    private int catalogueId;
    private int categoryId;

    private String checksumhash;
    private String countryCode;
    private String currencyCode;
    private int inAppPaymentGatewayType;

    private String orderId;
    private String paymentMode;
    private int paymentStatus;
    private int paymentStatusCode;
    private String paymentTS;
    private String planId;
    private int productId;

    private String transactionId;
    private String userName;

    /**
     * Arguments must follow the PurchaseRequest constructor's parameter order exactly; orderId and
     * transactionId, and the int fields, sit next to others of the same type, so a swap here would
     * compile and send values under the wrong keys.
     */
    public PurchaseRequest build() {
        return new PurchaseRequest(userName, planId, paymentMode,
                amount, currencyCode, countryCode, paymentStatus,
                paymentStatusCode, orderId, transactionId,
                paymentTS, inAppPaymentGatewayType, catalogueId,
                categoryId, productId, checksumhash);
    }

    public PurchaseRequestBuilder setAmount(Double amount) {
        this.amount = amount;
        return this;
    }

    public PurchaseRequestBuilder setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
        return this;
    }

    public PurchaseRequestBuilder setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public PurchaseRequestBuilder setChecksumhash(String checksumhash) {
        this.checksumhash = checksumhash;
        return this;
    }

    public PurchaseRequestBuilder setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public PurchaseRequestBuilder setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PurchaseRequestBuilder setInAppPaymentGatewayType(int inAppPaymentGatewayType) {
        this.inAppPaymentGatewayType = inAppPaymentGatewayType;
        return this;
    }

    public PurchaseRequestBuilder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public PurchaseRequestBuilder setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
        return this;
    }

    public PurchaseRequestBuilder setPaymentStatus(int paymentStatus) {
        this.paymentStatus = paymentStatus;
        return this;
    }

    public PurchaseRequestBuilder setPaymentStatusCode(int paymentStatusCode) {
        this.paymentStatusCode = paymentStatusCode;
        return this;
    }

    public PurchaseRequestBuilder setPaymentTS(String paymentTS) {
        this.paymentTS = paymentTS;
        return this;
    }

    public PurchaseRequestBuilder setPlanId(String planId) {
        this.planId = planId;
        return this;
    }

    public PurchaseRequestBuilder setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    /**
     * An empty id set here is turned into the failure code by the PurchaseRequest constructor when
     * build runs.
     */
    public PurchaseRequestBuilder setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public PurchaseRequestBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }
}
