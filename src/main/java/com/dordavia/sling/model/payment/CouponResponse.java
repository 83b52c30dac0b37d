/*
 * Parsed JSON reply with a transaction id, a group name, an order id, a rechargeTS long and a list
 * of CouponProductPlan, each grouping plans by product. transactionId and rechargeTS have getters
 * but no setters here; the other three fields can also be set in code.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CouponResponse {

    @SerializedName("transactionId")
    private String transactionId;

    @SerializedName("groupName")
    private String groupName;

    @SerializedName("orderId")
    private String orderId;

    /**
     * A long, so a missing key leaves 0.
     */
    @SerializedName("rechargeTS")
    private long rechargeTS;

    @SerializedName("productPlans")
    private ArrayList<CouponProductPlan> productPlans;

    public String getGroupName() {
        return groupName;
    }

    public String getOrderId() {
        return orderId;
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

    public void setProductPlans(ArrayList<CouponProductPlan> productPlans) {
        this.productPlans = productPlans;
    }
}
