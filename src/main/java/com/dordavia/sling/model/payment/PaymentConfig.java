/*
 * Holds the payment switches and the nested Paytm and coupon settings that Gson reads from JSON,
 * where each @SerializedName gives the key a field is read from. Keys absent from the JSON leave
 * the booleans false, the production flag 0 and the nested objects null, so callers should check
 * getPaytmPSConfig and getCouponConfig for null.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class PaymentConfig {

    @SerializedName("isOoredooKuwaitEnabled")
    private boolean isOoredooKuwaitEnabled;
    @SerializedName("isGoogleInAppEnabled")
    private boolean isGoogleInAppEnabled;
    @SerializedName("isRobiEnabled")
    private boolean isRobiEnabled;
    @SerializedName("Paytm")
    private PaytmPSConfig mPaytmPSConfig;
    /**
     * The Java name differs from its JSON key, so the key can only be renamed in the annotation,
     * not through the field name.
     */
    @SerializedName("isODMMEnabled")
    private boolean isOoredooMMEnabled;
    /**
     * Kept as an int to match the JSON number; isProduction() treats only 1 as true, so both 0 and
     * 2 read as false.
     */
    @SerializedName("isProduction")
    private int isProduction;
    @SerializedName("Coupon")
    private CouponConfig mCouponConfig;
    @SerializedName("isRazorEnabled")
    private boolean isRazorEnabled;
    @SerializedName("isFortumoEnabled")
    private boolean fortumoEnabled;

    public CouponConfig getCouponConfig() {
        return mCouponConfig;
    }

    public PaytmPSConfig getPaytmPSConfig() {
        return mPaytmPSConfig;
    }

    public boolean isFortumoEnabled() {
        return fortumoEnabled;
    }

    public boolean isGoogleInAppEnabled() {
        return isGoogleInAppEnabled;
    }

    public boolean isOoredooKuwaitEnabled() {
        return isOoredooKuwaitEnabled;
    }

    public boolean isOoredooMMEnabled() {
        return isOoredooMMEnabled;
    }

    public boolean isProduction() {
        return isProduction == 1;
    }

    public boolean isRazorEnabled() {
        return isRazorEnabled;
    }

    public boolean isRobiEnabled() {
        return isRobiEnabled;
    }

    public void setCouponConfig(CouponConfig couponConfig) {
        mCouponConfig = couponConfig;
    }

    public void setIsProduction(boolean isProduction) {
        this.isProduction = isProduction ? 1 : 0;
    }

    public void setPaytmPSConfig(PaytmPSConfig paytmPSConfig) {
        mPaytmPSConfig = paytmPSConfig;
    }
}
