/*
 * Pairs one product id with the PlanSubscription entries offered for it, matching the "productId"
 * and "planList" JSON keys. DeviceCategoryPlanResponse holds a list of these.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.PlanSubscription;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceProductPlan {
    @SerializedName("productId")
    private int productId;
    @SerializedName("planList")
    private ArrayList<PlanSubscription> planList;

    /**
     * Keeps the given list reference as it is, so later changes to that list show through
     * getPlanList.
     */
    public DeviceProductPlan(int productId, ArrayList<PlanSubscription> planList) {
        this.productId = productId;
        this.planList = planList;
    }

    public ArrayList<PlanSubscription> getPlanList() {
        return planList;
    }

    public int getProductId() {
        return productId;
    }

    public void setPlanList(ArrayList<PlanSubscription> planList) {
        this.planList = planList;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
