/*
 * Records whether one plan is offered for one product, keeping availability as an int.
 */
package com.dordavia.sling.model.catalogue;

public class ProductPlanMapping {
    private int isAvailable;
    private int planId;
    private int productId;

    /**
     * Takes planId before productId, while DeviceProductPlan's constructor puts productId first.
     */
    public ProductPlanMapping(int planId, int productId, int isAvailable) {
        this.planId = planId;
        this.productId = productId;
        this.isAvailable = isAvailable;
    }

    public int getPlanId() {
        return planId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Returns true only for 1; 0 or any other value means not available.
     */
    public boolean isAvailable() {
        return isAvailable == 1;
    }

    public void setIsAvailable(int isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
