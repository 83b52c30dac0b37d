/*
 * Holds a Gson-mapped record of a subscription sent by the server, with plan text, timing, session
 * counts, product lists and a Fortumo configuration. Gson fills the fields from the SerializedName
 * keys, so a Java name can differ from its wire name, as planState does from subscriptionStatus. A
 * subscription can hold further subscriptions of the same type in subscribedProducts, which forms
 * a tree.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.payment.FortumoConfig;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model object for user's plan subscription
 */
public class PlanSubscription {

    /**
     * Integer codes 1 to 4 for free and paid plan kinds; no method in this class compares any
     * field against them, so callers must do that matching.
     */
    public static final int FREE = 1;
    public static final int PAID = 2;
    public static final int PAID_ONLY_LIVE_CHAT = 3;
    public static final int PAID_ONLY_BOT_CHAT = 4;

    @SerializedName("planId") private String planId;
    @SerializedName("subscriptionStartTS") private long subscriptionStartTS;
    @SerializedName("subscriptionEndTS") private long subscriptionEndTS;
    @SerializedName("categoryId") private String categoryId;
    @SerializedName("productId") private String productId;
    /**
     * The JSON key subscriptionStatus maps to planState as a plain int; the nested
     * UserPlanSubscriptionStatus enum is not used for it, so the value is handled as a raw number.
     */
    @SerializedName("subscriptionStatus") private int planState;
    /**
     * This field has the same type as the class, so a subscription can hold child subscriptions to
     * any depth; it stays null when the key is absent.
     */
    @SerializedName("subscribedProducts") private ArrayList<PlanSubscription> subscribedProducts;
    @SerializedName("paymentMethodIdList") private ArrayList<Integer> paymentMethodIdList;
    /**
     * Used and allowed live session counts arrive as separate fields, and the class keeps both
     * without deriving anything from them.
     */
    @SerializedName("completedLiveSessionCount") private int completedLiveSessions;
    @SerializedName("maxLiveSessions") private int maxLiveSessions;
    @SerializedName("completedBotSessionCount") private int completedBotSessions;
    @SerializedName("maxBotSessions") private int maxBotSessions;
    @SerializedName("catalogueId") private int catalogueId;
    /**
     * These integer lists have no initializer, so they stay null when their keys are missing from
     * the JSON.
     */
    @SerializedName("productIds") private ArrayList<Integer> productIds;
    @SerializedName("availbleForProducts") private ArrayList<Integer> availbleForProducts;
    @SerializedName("planType") private int planType;
    @SerializedName("planTitle") private String planTitle;
    @SerializedName("planDescription") private String planDescription;
    @SerializedName("planSummary") private String planSummary;
    @SerializedName("contactNo") private String contactNo;
    @SerializedName("planValidity") private int planValidity;
    /**
     * Coupon availability stays a raw int flag returned as is by getIsCouponAvailable, unlike
     * isRenewal, which is a real boolean.
     */
    @SerializedName("isCouponAvailable") private int isCouponAvailable;
    @SerializedName("offer") private String offer;
    @SerializedName("sortKey") private int sortKey;
    @SerializedName("isRenewal") private boolean isRenewal;
    /**
     * amount is a double while promotionalPlanAmount is an int, whereas Plan keeps both amounts as
     * doubles.
     */
    @SerializedName("amount") private double amount;
    @SerializedName("promotionalPlanAmount") private int promotionalPlanAmount;
    @SerializedName("skuId") private String skuId;
    /**
     * Gson parses this from the nested fortumoConfiguration object, unlike Plan, which looks its
     * config up by id.
     */
    @SerializedName("fortumoConfiguration") private FortumoConfig fortumoConfig;

    public double getAmount() {
        return amount;
    }

    public ArrayList<Integer> getAvailbleForProducts() {
        return availbleForProducts;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getCompletedBotSessions() {
        return completedBotSessions;
    }

    public int getCompletedLiveSessions() {
        return completedLiveSessions;
    }

    public String getContactNo() {
        return contactNo;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    public int getIsCouponAvailable() {
        return isCouponAvailable;
    }

    public int getMaxBotSessions() {
        return maxBotSessions;
    }

    public int getMaxLiveSessions() {
        return maxLiveSessions;
    }

    public String getOffer() {
        return offer;
    }

    public ArrayList<Integer> getPaymentMethodIdList() {
        return paymentMethodIdList;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public String getPlanId() {
        return planId;
    }

    /**
     * Returns the raw subscriptionStatus code exactly as it came from the JSON.
     */
    public int getPlanState() {
        return planState;
    }

    public String getPlanSummary() {
        return planSummary;
    }

    public String getPlanTitle() {
        return planTitle;
    }

    public int getPlanType() {
        return planType;
    }

    public int getPlanValidity() {
        return planValidity;
    }

    public String getProductId() {
        return productId;
    }

    public ArrayList<Integer> getProductIds() {
        return productIds;
    }

    public int getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    public String getSkuId() {
        return skuId;
    }

    public int getSortKey() {
        return sortKey;
    }

    public ArrayList<PlanSubscription> getSubscribedProducts() {
        return subscribedProducts;
    }

    /**
     * The end and start timestamps are raw longs from the JSON, and no conversion is done here.
     */
    public long getSubscriptionEndTS() {
        return subscriptionEndTS;
    }

    public long getSubscriptionStartTS() {
        return subscriptionStartTS;
    }

    /**
     * The getter is named isRenewal while the setter is setIsRenewal; Gson reads and writes the
     * field directly, not through these methods.
     */
    public boolean isRenewal() {
        return isRenewal;
    }

    /**
     * Accepts only an int and widens it into the double field, so a fractional amount can come
     * only from the JSON.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setAvailbleForProducts(ArrayList<Integer> availbleForProducts) {
        this.availbleForProducts = availbleForProducts;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCompletedBotSessions(int completedBotSessions) {
        this.completedBotSessions = completedBotSessions;
    }

    public void setCompletedLiveSessions(int completedLiveSessions) {
        this.completedLiveSessions = completedLiveSessions;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public void setIsCouponAvailable(int isCouponAvailable) {
        this.isCouponAvailable = isCouponAvailable;
    }

    public void setIsRenewal(boolean renewal) {
        isRenewal = renewal;
    }

    public void setMaxBotSessions(int maxBotSessions) {
        this.maxBotSessions = maxBotSessions;
    }

    public void setMaxLiveSessions(int maxLiveSessions) {
        this.maxLiveSessions = maxLiveSessions;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public void setPaymentMethodIdList(ArrayList<Integer> paymentMethodIdList) {
        this.paymentMethodIdList = paymentMethodIdList;
    }

    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    /**
     * Overwrites the status code locally, and nothing here checks the value against any fixed set.
     */
    public void setPlanState(int planState) {
        this.planState = planState;
    }

    public void setPlanSummary(String planSummary) {
        this.planSummary = planSummary;
    }

    public void setPlanTitle(String planTitle) {
        this.planTitle = planTitle;
    }

    public void setPlanType(int planType) {
        this.planType = planType;
    }

    public void setPlanValidity(int planValidity) {
        this.planValidity = planValidity;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductIds(ArrayList<Integer> productIds) {
        this.productIds = productIds;
    }

    public void setPromotionalPlanAmount(int promotionalPlanAmount) {
        this.promotionalPlanAmount = promotionalPlanAmount;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getSubscribedProducts.
     */
    public void setSubscribedProducts(ArrayList<PlanSubscription> subscribedProducts) {
        this.subscribedProducts = subscribedProducts;
    }

    public void setSubscriptionEndTS(long subscriptionEndTS) {
        this.subscriptionEndTS = subscriptionEndTS;
    }

    public void setSubscriptionStartTS(long subscriptionStartTS) {
        this.subscriptionStartTS = subscriptionStartTS;
    }

    /**
     * Named states for a subscription; no field in this class has this type, and Gson does not map
     * subscriptionStatus into it.
     */
    public enum UserPlanSubscriptionStatus {
        ACTIVATED, DEACTIVATED, EXPIRED
    }
}
