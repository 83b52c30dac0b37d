/*
 * Holds a user's subscription to a plan: its time window, completed session counts, and catalogue,
 * category and product ids. Two methods drive the live-session UI. They look up the Plan by planId
 * in the PlanStore singleton and compare completed live sessions with the plan's live-session
 * count; the sub-text method also reads labels from SubscriptionController's catalogue
 * configuration. Both return a neutral result (empty text, not locked) when the plan is missing
 * from the store, so their answers depend on PlanStore being loaded first.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.util.StringUtils;

public class UserPlanSubscription  {

	private String userName;

	private int planId;
	private long subscriptionStartTs;
	private long subscriptionExipryTs;

	private int completedLiveSessionCount;

	private int completedBotSessionCount;

	private int userPlanSubscriptionStatus;

	private int catalogueId;
	private int categoryId;
	private int productId;
	private boolean isRenewal;
	private int planTypeId;


	public UserPlanSubscription(String userName, int planId, long subscriptionStartTs, long subscriptionExipryTs, int completedLiveSessionCount, int completedBotSessionCount, int userPlanSubscriptionStatus, int catalogueId, int categoryId, int productId, boolean isRenewal, int planTypeId) {
		this.userName = userName;
		this.planId = planId;
		this.subscriptionStartTs = subscriptionStartTs;
		this.subscriptionExipryTs = subscriptionExipryTs;
		this.completedLiveSessionCount = completedLiveSessionCount;
		this.completedBotSessionCount = completedBotSessionCount;
		this.userPlanSubscriptionStatus = userPlanSubscriptionStatus;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
		this.planTypeId = planTypeId;
		setIsRenewal(isRenewal);
	}

	public int getCatalogueId() {
		return catalogueId;
	}
	public int getCategoryId() {
		return categoryId;
	}
	public int getCompletedBotSessionCount() {
		return completedBotSessionCount;
	}
	public int getCompletedLiveSessionCount() {
		// A stored -1 is reported as 0, so the lock checks count it as no sessions used; the raw
		// value is still kept and settable.
		return completedLiveSessionCount == -1 ? 0 : completedLiveSessionCount;
	}
	public int getPlanId() {
		return planId;
	}
	
	public int getPlanTypeId() {
		return planTypeId;
	}

	// Picks the configured session label for the active plan; plans with 9999 live sessions get none.
	public String getPracticeWithExpertButtonSubText(boolean isCatalogueScreen) {
		Plan activePlan = PlanStore.getInstance().getPlan(this.getPlanId());
		String subText = "";
		if (activePlan != null) {
			if(activePlan.getNoOfLiveSessions() == 9999){
				return subText;
			}
			String freeSessionLabel = "";
			String topUpSessionLabel = "";
			String trialSessionLabel = "";

			// Each label is taken only when the configuration exists and the value is not blank;
			// otherwise it stays empty. The paid-session label is held in freeSessionLabel.
			CatalogueConfiguration catalogueConfiguration = SubscriptionController.getInstance().getCatalogueConfiguration();

			if(catalogueConfiguration != null){
				if(StringUtils.isNotBlank(catalogueConfiguration.getTopupSessionLabel())){
					topUpSessionLabel = catalogueConfiguration.getTopupSessionLabel();
				}
				if(StringUtils.isNotBlank(catalogueConfiguration.getTrialSessionLabel())){
					trialSessionLabel = catalogueConfiguration.getTrialSessionLabel();
				}
				if(StringUtils.isNotBlank(catalogueConfiguration.getPaidSessionLabel())){
					freeSessionLabel = catalogueConfiguration.getPaidSessionLabel();
				}
			}

			// Locked when completed sessions reach the plan's count, e.g. 3 of 3. A plan with 0
			// sessions is locked even with none used.
			boolean isSubscriptionCurrentlyLocked = this.getCompletedLiveSessionCount() >= activePlan.getNoOfLiveSessions();

			// On the catalogue screen only the top-up label can appear, and only when the store
			// has plans and the subscription is locked; an unlocked subscription gets empty text.
			if(isCatalogueScreen){
				if(PlanStore.getInstance().getAllPlans().isEmpty()){
					return subText;
				}else if(isSubscriptionCurrentlyLocked){
					//Top-Up
					subText = topUpSessionLabel;
				}
			}else{
				// Off the catalogue screen, an unlocked plan with sessions gets the trial label,
				// e.g. 1 of 3 used. A locked or zero-session plan gets the paid label.
				if(!isSubscriptionCurrentlyLocked && activePlan.getNoOfLiveSessions() != 0){
					//Trial
					subText =  trialSessionLabel;
				} else {
					subText = freeSessionLabel;
				}
			}
		}
		return subText;
	}

	public int getProductId() {
		return productId;
	}
	public long getSubscriptionExipryTs() {
		return subscriptionExipryTs;
	}
	public long getSubscriptionStartTs() {
		return subscriptionStartTs;
	}
	public String getUserName() {
		return userName;
	}
	public int getUserPlanSubscriptionStatus() {
		return userPlanSubscriptionStatus;
	}
	/**
	 * Locked when completed sessions are not below the plan's count or the count is 0: 2 of 2 is
	 * locked, 1 of 2 is not. A plan count of 9999 and a plan missing from the store both give
	 * false.
	 */
	public boolean isLiveSessionLocked(boolean isCatalogueScreen){
		Plan activePlan = PlanStore.getInstance().getPlan(this.getPlanId());
		if (activePlan != null) {

			if(activePlan.getNoOfLiveSessions() == 9999){
				return false;
			}
			boolean isSubscriptionCurrentlyLocked = !(this.getCompletedLiveSessionCount() < activePlan.getNoOfLiveSessions() && activePlan.getNoOfLiveSessions() != 0);

			if(isCatalogueScreen){
				//show top-up kind of screen only if plan is available.
				return isSubscriptionCurrentlyLocked && !PlanStore.getInstance().getAllPlans().isEmpty();
			}else{
				return isSubscriptionCurrentlyLocked;
			}
		}
		return false;
	}

	public boolean isRenewal() {
		return isRenewal;
	}

	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	public void setCompletedBotSessionCount(int completedBotSessionCount) {
		this.completedBotSessionCount = completedBotSessionCount;
	}
	public void setCompletedLiveSessionCount(int completedLiveSessionCount) {
		this.completedLiveSessionCount = completedLiveSessionCount;
	}

	public void setIsRenewal(boolean renewal) {
		this.isRenewal = renewal;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
	}
	public void setPlanTypeId(int planTypeId) {
		this.planTypeId = planTypeId;
	}
	public void setProductId(int productId) {
		this.productId = productId;
	}
	public void setSubscriptionExipryTs(long subscriptionExipryTs) {
		this.subscriptionExipryTs = subscriptionExipryTs;
	}
	public void setSubscriptionStartTs(long subscriptionStartTs) {
		this.subscriptionStartTs = subscriptionStartTs;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setUserPlanSubscriptionStatus(int userPlanSubscriptionStatus) {
		this.userPlanSubscriptionStatus = userPlanSubscriptionStatus;
	}

}
