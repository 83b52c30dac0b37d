/*
 * Holds the Paytm settings nested under the Paytm key of PaymentConfig, with Gson mapping each
 * upper-case JSON key onto a camelCase field. Every value, the amount included, is kept as a
 * String and passed on unchanged; nothing here parses, trims or checks a field, and any key
 * missing from the JSON leaves its field null.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class PaytmPSConfig {
    @SerializedName("CALLBACK_URL")
    private String callbackUrl;
    @SerializedName("CHANNEL_ID")
    private String channelId;
    /**
     * The checksum is stored as received; its getter and setter neither compute nor verify it.
     */
    @SerializedName("CHECKSUMHASH")
    private String checksumHash;
    @SerializedName("CUST_ID")
    private String custId;
    @SerializedName("EMAIL")
    private String email;
    @SerializedName("INDUSTRY_TYPE_ID")
    private String industryTypeId;
    @SerializedName("MID")
    private String mid;
    @SerializedName("MOBILE_NO")
    private String mobileNo;
    @SerializedName("ORDER_ID")
    private String orderId;
    /**
     * Kept as text, so a value such as 10.00 keeps its exact written form and is never turned into
     * a floating-point number here.
     */
    @SerializedName("TXN_AMOUNT")
    private String txnAmount;
    @SerializedName("WEBSITE")
    private String website;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChecksumHash() {
        return checksumHash;
    }

    public String getCustId() {
        return custId;
    }

    public String getEmail() {
        return email;
    }

    public String getIndustryTypeId() {
        return industryTypeId;
    }

    public String getMid() {
        return mid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Every field has a setter, so a config read from JSON can be changed in place, and any caller
     * holding the same instance sees the change.
     */
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setChecksumHash(String checksumHash) {
        this.checksumHash = checksumHash;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIndustryTypeId(String industryTypeId) {
        this.industryTypeId = industryTypeId;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
