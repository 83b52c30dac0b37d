/*
 * Holds the result of unlocking a course: the product and catalogue ids plus a CouponResponse.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.payment.CouponResponse;
import com.google.gson.annotations.SerializedName;

public class UnlockCourseResponse {
    @SerializedName("productId")
    private int productId;
    @SerializedName("catalogueId")
    private int catalogueId;
    /**
     * Read from the JSON key "rechargeCouponResponse", which differs from the field name, and left
     * null when that key is absent.
     */
    @SerializedName("rechargeCouponResponse")
    private CouponResponse couponResponse;

    public int getCatalogueId() {
        return catalogueId;
    }

    public CouponResponse getCouponResponse() {
        return couponResponse;
    }

    public int getProductId() {
        return productId;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCouponResponse(CouponResponse couponResponse) {
        this.couponResponse = couponResponse;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
