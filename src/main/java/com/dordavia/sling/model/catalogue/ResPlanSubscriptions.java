/*
 * Holds a catalogue's plan offer parsed from JSON: the PlanSubscription list, the default and
 * popular plan values, a catalogue-subscription flag, an ever-paid flag and three session labels.
 * Several accessors work in pairs on one field. The default and popular plans each have a plain
 * getter and setter and an "Id" getter and setter, and the catalogue-subscription flag has two
 * setters, so either name reads or writes the same value.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.PlanSubscription;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResPlanSubscriptions {
    @SerializedName("catalogueId")
    private int catalogueId;
    /**
     * Unlike the int flags elsewhere in this package, this field and isEverPaid are JSON booleans,
     * so Gson needs true or false in the payload rather than 1 or 0.
     */
    @SerializedName("isCatalogueSubscription")
    private boolean isCatalogueSubscription;
    @SerializedName("isEverPaid")
    private boolean isEverPaid;
    @SerializedName("planList")
    private ArrayList<PlanSubscription> planList;
    /**
     * Both getDefaultPlan and getDefaultPlanId read this field, and both setDefaultPlan and
     * setDefaultPlanId write it. A missing JSON key leaves it 0.
     */
    @SerializedName("defaultPlan")
    private int defaultPlan;
    /**
     * Works the same way as defaultPlan, through getPopularPlan/getPopularPlanId and
     * setPopularPlan/setPopularPlanId.
     */
    @SerializedName("popularPlan")
    private int popularPlan;
    @SerializedName("topupSessionLabel")
    private String topupSessionLabel;
    @SerializedName("paidSessionLabel")
    private String paidSessionLabel;
    @SerializedName("trialSessionLabel")
    private String trialSessionLabel;

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getDefaultPlan() {
        return defaultPlan;
    }

    /**
     * Returns the same field as getDefaultPlan.
     */
    public int getDefaultPlanId() { return defaultPlan; }

    public String getPaidSessionLabel() {
        return paidSessionLabel;
    }

    public ArrayList<PlanSubscription> getPlanList() {
        return planList;
    }

    public int getPopularPlan() {
        return popularPlan;
    }

    public int getPopularPlanId() { return popularPlan; }

    public String getTopupSessionLabel() {
        return topupSessionLabel;
    }

    public String getTrialSessionLabel() {
        return trialSessionLabel;
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    public boolean isEverPaid() {
        return isEverPaid;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    /**
     * Has the same effect as setIsCatalogueSubscription below; both assign the one field.
     */
    public void setCatalogueSubscription(boolean isCatalogueSubscription) {
        this.isCatalogueSubscription = isCatalogueSubscription;
    }

    public void setDefaultPlan(int defaultPlan) {
        this.defaultPlan = defaultPlan;
    }

    public void setDefaultPlanId(int defaultPlanId) { this.defaultPlan = defaultPlanId; }

    public void setEverPaid(boolean everPaid) {
        isEverPaid = everPaid;
    }

    public void setIsCatalogueSubscription(boolean isCatalogueSubscription) {
        this.isCatalogueSubscription = isCatalogueSubscription;
    }

    public void setPaidSessionLabel(String paidSessionLabel) {
        this.paidSessionLabel = paidSessionLabel;
    }

    public void setPlanList(ArrayList<PlanSubscription> planList) {
        this.planList = planList;
    }

    public void setPopularPlan(int popularPlan) {
        this.popularPlan = popularPlan;
    }

    public void setTopupSessionLabel(String topupSessionLabel) {
        this.topupSessionLabel = topupSessionLabel;
    }

    public void setTrialSessionLabel(String trialSessionLabel) {
        this.trialSessionLabel = trialSessionLabel;
    }

    /**
     * Writes the same field as setPopularPlan.
     */
    public void setPopularPlanId(int popularPlanId) { this.popularPlan = popularPlanId; }
}
