/*
 * Holds a category's product plans as Gson parses them. The "deviceProductPlans" and "categoryId"
 * JSON keys fill the two fields, and each DeviceProductPlan pairs a product id with its plan list.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceCategoryPlanResponse {
    @SerializedName("deviceProductPlans")
    private ArrayList<DeviceProductPlan> deviceProductPlans;
    @SerializedName("categoryId")
    private int categoryId;

    /**
     * Sets only the plan list, so categoryId stays 0 until setCategoryId is called.
     */
    public DeviceCategoryPlanResponse(ArrayList<DeviceProductPlan> deviceProductPlans) {
        this.deviceProductPlans = deviceProductPlans;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public ArrayList<DeviceProductPlan> getDeviceProductPlans() {
        return deviceProductPlans;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDeviceProductPlans(ArrayList<DeviceProductPlan> deviceProductPlans) {
        this.deviceProductPlans = deviceProductPlans;
    }
}
