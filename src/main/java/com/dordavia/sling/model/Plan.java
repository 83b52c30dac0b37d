/*
 * Holds a purchasable plan built from all its values in one constructor call, with amounts as
 * doubles and counts as ints. The constructor also resolves a Fortumo payment configuration
 * through the FortumoConfigManager singleton, so the manager must be usable before any Plan is
 * created. The getters return the stored values, and isExpertChatTopUpPlan classifies the plan by
 * its type id.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.database.FortumoConfigManager;
import com.dordavia.sling.model.payment.FortumoConfig;

public class Plan {
    private int noOfLiveSessions;
    private int planId;
    private int noOfBotSessions;
    private String planName;
    private String planDescription;
    private String skuId;
    private double promotionalPlanAmount;
    private double planAmount;
    private int planValidity;
    private String offer;
    private String summary;
    private int sortKey;

    private int planTypeId;

    /**
     * The config is looked up once at construction from an id; the id itself is not kept, so the
     * config cannot be looked up again later.
     */
    private FortumoConfig fortumoConfig;

    /**
     * Arguments must be passed in exactly this order; several neighbours share a type (the String
     * texts and the many int counts), so a swap still compiles without error.
     */
    public Plan(int planId, String planName, String planDescription, int validity, double planAmount,
                int noOfLiveSessions, int planTypeId, String SkuId,double promotionalPlanAmount,int noOfBotSessions,
                int fortumoConfigId,String offer,String summary,int sortKey) {
        this.planId = planId;
        this.planName = planName;
        this.planDescription = planDescription;
        this.planValidity = validity;
        this.planAmount = planAmount;
        this.noOfLiveSessions = noOfLiveSessions;
        this.planTypeId = planTypeId;
        this.skuId=SkuId;
        this.promotionalPlanAmount=promotionalPlanAmount;
        this.noOfBotSessions=noOfBotSessions;
        // Resolving here means the plan keeps the config returned at construction, instead of
        // asking the manager again on each getFortumoConfig call.
        this.fortumoConfig = FortumoConfigManager.getInstance().getConfig(fortumoConfigId);
        this.offer=offer;
        this.summary=summary;
        this.sortKey=sortKey;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    public int getNoOfBotSessions() {
        return noOfBotSessions;
    }

    public int getNoOfLiveSessions() {
        return noOfLiveSessions;
    }

    public String getOffer() {
        return offer;
    }

    public double getPlanAmount() {
        return planAmount;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public int getPlanId() {
        return planId;
    }

    public String getPlanName() {
        return planName;
    }

    public int getPlanTypeId() {
        return planTypeId;
    }

    public int getPlanValidity() {
        return planValidity;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getSortKey() {
        return sortKey;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Type id 3 marks an expert chat top-up plan, and any other id returns false.
     */
    public boolean isExpertChatTopUpPlan() {
        return getPlanTypeId() == 3;
    }

    public void setNoOfBotSessions(int noOfBotSessions) {
        this.noOfBotSessions = noOfBotSessions;
    }

    public void setNoOfLiveSessions(int noOfLiveSessions) {
        this.noOfLiveSessions = noOfLiveSessions;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    /**
     * Takes an int and widens it into the double field, so a fractional amount can be set only
     * through the constructor.
     */
    public void setPlanAmount(int planAmount) {
        this.planAmount = planAmount;
    }

    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setPlanTypeId(int planTypeId) {
        this.planTypeId = planTypeId;
    }

    public void setPlanValidity(int planValidity) {
        this.planValidity = planValidity;
    }

    /**
     * Widens an int into the double field in the same way as setPlanAmount.
     */
    public void setPromotionalPlanAmount(int promotionalPlanAmount) {
        this.promotionalPlanAmount = promotionalPlanAmount;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
