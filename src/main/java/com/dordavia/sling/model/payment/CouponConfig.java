/*
 * Coupon settings parsed from JSON. When the keys are absent, coupons are off and the code length
 * is 10.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class CouponConfig {

    @SerializedName("couponEnabled")
    private int couponEnabled = 0;

    @SerializedName("couponCodeLength")
    private int couponCodeLength = 10;

    public int getCouponCodeLength() {
        return couponCodeLength;
    }

    public boolean isCouponEnabled() {
        // Only a stored 1 counts as enabled; a value such as 2 gives false. The setter writes back
        // 1 or 0.
        return (couponEnabled == 1) ? true : false;
    }

    public void setCouponCodeLength(int couponCodeLength) {
        this.couponCodeLength = couponCodeLength;
    }

    public void setCouponEnabled(boolean couponEnabled) {
        this.couponEnabled = (couponEnabled) ? 1 : 0;
    }
}
