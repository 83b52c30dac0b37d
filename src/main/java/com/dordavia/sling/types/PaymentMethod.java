/*
 * Payment methods whose Gson names differ from the 1-based numeric codes used by the two methods
 * below.
 */
package com.dordavia.sling.types;

import com.google.gson.annotations.SerializedName;

public enum PaymentMethod {
    @SerializedName("coupons") Coupon,
    @SerializedName("paytm") Paytm,
    @SerializedName("Google") Google_Play,
    @SerializedName("Fortumo") Fortumo,
    @SerializedName("FreeCharge") FreeCharge,
    @SerializedName("Robi") Robi,
    @SerializedName("IMIMobile") OoredooIMIMobile,
    @SerializedName("OoredooKuwait") OoredooKuwait,
    @SerializedName("RazorPay") RazorPay;

    /**
     * Maps a 1-based code to a constant: 1 gives Coupon, 9 gives RazorPay, and 0 or 10 gives null.
     */
    public static PaymentMethod getPaymentMethodType(final int value) {
        if (value > 0 && values().length > (value - 1)) {
            return values()[value - 1];
        }

        return null;
    }

    public int getValue() {
        return ordinal() + 1;
    }
}
