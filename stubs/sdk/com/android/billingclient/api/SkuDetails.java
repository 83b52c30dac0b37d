package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's SkuDetails: the stand-in store knows a product only by the SKU it
 * was asked for, so it has no price (empty price and currency, 0 micros).
 */
public class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return "";
    }

    public long getPriceAmountMicros() {
        return 0;
    }

    public String getPriceCurrencyCode() {
        return "";
    }
}
