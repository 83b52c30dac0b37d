/*
 * Holds one purchase as SKU, token, purchase time and order id, with equality defined over all
 * four fields.
 */
package com.dordavia.sling.payment.billing;

/**
 * Class holding information about a single purchase record
 */
public class PurchaseRecord {

    String sku;
    String token;
    long purchaseTime;
    String orderId;

    public PurchaseRecord(String sku, String token, long purchaseTime, String orderId) {
        this.sku = sku;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || PurchaseRecord.class != obj.getClass()) {
            return false;
        }

        final PurchaseRecord that = (PurchaseRecord) obj;
        // Records are equal only when all four fields match; this record's string fields must be
        // non-null, because equals is called on them.
        return sku.equals(that.sku)
                && token.equals(that.token)
                && (purchaseTime == that.purchaseTime)
                && orderId.equals(that.orderId);
    }
}
