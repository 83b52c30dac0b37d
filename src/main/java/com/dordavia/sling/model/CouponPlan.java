/*
 * Gson model of one plan as the server describes it. It covers identity and naming (planId,
 * planName, planDescription, skuId), price (planAmount and promotionalPlanAmount), what the plan
 * grants (live and bot session counts, validity) and bookkeeping (planTypeId, isActive,
 * creationTs). Getters and setters pass values through unchanged.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class CouponPlan {

	@SerializedName("noOfLiveSessions")
	private int noOfLiveSessions;

	@SerializedName("planId")
	private int planId;

	@SerializedName("noOfBotSessions")
	private int noOfBotSessions;

	@SerializedName("planName")
	private String planName;

	@SerializedName("promotionalPlanAmount")
	private int promotionalPlanAmount;

	/**
	 * This is an int flag rather than a boolean, so callers compare it themselves. Any key missing
	 * from the JSON leaves its field at 0 or null.
	 */
	@SerializedName("isActive")
	private int isActive;

	@SerializedName("planTypeId")
	private int planTypeId;

	/**
	 * Both amounts are plain ints and carry no currency. They are returned as received, with no
	 * choice made between the regular and the promotional amount.
	 */
	@SerializedName("planAmount")
	private int planAmount;

	/**
	 * Held as a long, while every other number in this class is an int.
	 */
	@SerializedName("creationTs")
	private long creationTs;

	/**
	 * skuId is a string key, kept separate from the numeric planId.
	 */
	@SerializedName("skuId")
	private String skuId;

	@SerializedName("planDescription")
	private String planDescription;

	@SerializedName("planValidity")
	private int planValidity;

	public long getCreationTs(){
		return creationTs;
	}

	public int getIsActive(){
		return isActive;
	}

	public int getNoOfBotSessions(){
		return noOfBotSessions;
	}

	public int getNoOfLiveSessions(){
		return noOfLiveSessions;
	}

	public int getPlanAmount(){
		return planAmount;
	}

	public String getPlanDescription(){
		return planDescription;
	}

	public int getPlanId(){
		return planId;
	}

	public String getPlanName(){
		return planName;
	}

	public int getPlanTypeId(){
		return planTypeId;
	}

	public int getPlanValidity(){
		return planValidity;
	}

	public int getPromotionalPlanAmount(){
		return promotionalPlanAmount;
	}

	public String getSkuId(){
		return skuId;
	}


    public void setCreationTs(long creationTs) {
        this.creationTs = creationTs;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public void setNoOfBotSessions(int noOfBotSessions) {
        this.noOfBotSessions = noOfBotSessions;
    }

    public void setNoOfLiveSessions(int noOfLiveSessions) {
        this.noOfLiveSessions = noOfLiveSessions;
    }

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

    public void setPromotionalPlanAmount(int promotionalPlanAmount) {
        this.promotionalPlanAmount = promotionalPlanAmount;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }
}
