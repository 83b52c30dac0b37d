/*
 * Gson-mapped response holding a group name, an order id, a plan id, a transaction id, a recharge
 * timestamp and a list of CouponProductPlan entries. Every field is filled from the JSON key named
 * in its annotation.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.payment.CouponProductPlan;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CatalogueUnlockCouponResponse {
    @SerializedName("groupName")
    private String groupName;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("planId")
    private int planId;

    @SerializedName("transactionId")
    private String transactionId;

    /**
     * This field and transactionId have getters but no setters, so they get values only through
     * Gson deserialization.
     */
    @SerializedName("rechargeTS")
    private long rechargeTS;

    /**
     * Declared as an ArrayList, so getProductPlans hands callers that concrete type. It is null
     * when the key is absent.
     */
    @SerializedName("productPlans")
    private ArrayList<CouponProductPlan> productPlans;

    public String getGroupName() {
        return groupName;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPlanId() {
        return planId;
    }

    public ArrayList<CouponProductPlan> getProductPlans() {
        return productPlans;
    }

    public long getRechargeTS() {
        return rechargeTS;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setProductPlans(ArrayList<CouponProductPlan> productPlans) {
        this.productPlans = productPlans;
    }
}
