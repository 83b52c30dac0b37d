/*
 * Request body for carrier billing: CarrierBillingHelper serializes it to JSON, nesting the
 * PurchaseRequest under "inAppPurchaseRequest".
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class CarrierBillingConfig {

    @SerializedName("inAppPurchaseRequest")
    private PurchaseRequest purchaseRequest;

    public CarrierBillingConfig(PurchaseRequest purchaseRequest) {
        this.purchaseRequest = purchaseRequest;
    }
}
