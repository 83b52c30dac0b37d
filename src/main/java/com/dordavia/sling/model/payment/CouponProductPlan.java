/*
 * One product in a coupon reply: a product id and the CouponPlan entries under "subscribedPlans".
 * CouponResponse holds a list of these under "productPlans".
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.model.CouponPlan;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CouponProductPlan {

    @SerializedName("productId")
    private int productId;

    @SerializedName("subscribedPlans")
    private ArrayList<CouponPlan> subscribedPlans;

    public int getProductId() {
        return productId;
    }

    public ArrayList<CouponPlan> getSubscribedPlans() {
        return subscribedPlans;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSubscribedPlans(ArrayList<CouponPlan> subscribedPlans) {
        this.subscribedPlans = subscribedPlans;
    }
}
