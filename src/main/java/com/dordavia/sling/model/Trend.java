package com.dordavia.sling.model;

import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.payment.GiapHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A topic item in a chapter; its catalogue, category and product ids are also the keys for
 * subscription lookups.
 */
public class Trend implements Item, Serializable {

	public static final int TYPE_LIVE = 2;

	public static final int TYPE_BOT_LEARN = 1;

	public static final int TYPE_BOT_TEST = 0;

	public static final int TYPE_BOT_SEPARATOR = 3;

	private static final String TAG = Trend.class.getSimpleName();

	private int catalogueId;

	private int productId;

	private int categoryId;

	@SerializedName("trendId")
	private int trendId;

	@SerializedName("topic")
	private String trendTopic;

	@SerializedName("count")
	private int topicCount;

	/**
	 * Flags use 1 for true in isBotTrend and isLocked; any other value, including the default 0,
	 * reads as false.
	 */
	@SerializedName("isLearnBot")
	private int isLearnBot;

	@SerializedName("isTestBot")
	private int isTestBot;

	@SerializedName("isSeparator")
	private int isSeparator;

	@SerializedName("isLockedTrend")
	int isLockedTrend;

	@SerializedName("botFileName")
	private String botFileName;
	@SerializedName("sortKey")
	private int sortKey;

	@SerializedName("isExpertEnabled")
	private boolean isExpertEnabled;

	private long chapterId;

	/**
	 * This constructor sets topicCount but leaves isLearnBot, isSeparator and isExpertEnabled at
	 * their defaults (0, 0, false).
	 */
	public Trend(int trendId, int catalogueId, int categoryId, int productId, long chapterId, String trendTopic, int count, int isTestBot, String botFileName,
			int isLockedTrend, int sortKey) {

		this.trendId = trendId;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
		this.chapterId = chapterId;
		this.trendTopic = trendTopic;
		topicCount = count;
		this.botFileName = botFileName;
		this.isTestBot = isTestBot;
		this.isLockedTrend = isLockedTrend;
		this.sortKey = sortKey;
	}

	/**
	 * This constructor leaves topicCount at 0.
	 */
	public Trend(int trendId, int catalogueId, int categoryId, int productId, long chapterId, String trendTopic, int isLockedTrend, int isLearnBot,
			int isTestBot, int isSeparator, String botFilename, int sortKey, boolean isExpertEnabled) {

		this.trendId = trendId;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
		this.chapterId = chapterId;
		this.isLockedTrend = isLockedTrend;
		this.trendTopic = trendTopic;
		this.isLearnBot = isLearnBot;
		this.isTestBot = isTestBot;
		this.isSeparator = isSeparator;
		this.botFileName = botFilename;
		this.sortKey = sortKey;
		this.isExpertEnabled = isExpertEnabled;
	}

	/**
	 * @return the botFileName
	 */
	public String getBotFileName() {
		return botFileName;
	}

	/**
	 * @return the catalogueId
	 */
	public int getCatalogueId() {
		return catalogueId;
	}

	/**
	 * @return the categoryId
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * @return the chapterId
	 */
	public long getChapterId() {
		return chapterId;
	}

	/**
	 * @return the isLearnBot
	 */
	public int getIsLearnBot() {
		return isLearnBot;
	}

	/**
	 * @return the isSeparator
	 */
	public int getIsSeparator() {
		return isSeparator;
	}

	/**
	 * @return the isTestBot
	 */
	public int getIsTestBot() {
		return isTestBot;
	}

	/**
	 * @return the productId
	 */
	public int getProductId() {
		return productId;
	}

	/**
	 * @return the sortKey
	 */
	public int getSortKey() {
		return sortKey;
	}

	/**
	 * @return the topicCount
	 */
	public int getTopicCount() {
		return topicCount;
	}

	/**
	 * @return the trendId
	 */
	public int getTrendId() {
		return trendId;
	}

	/**
	 * @return the trendTopic
	 */
	public String getTrendTopic() {
		return trendTopic;
	}

	/** @return true if this is a test bot or learn bot trend */
	public boolean isBotTrend() {
		// Either flag equal to 1 makes this a bot trend; this drives the bot branches in
		// isTopicLocked.
		return isTestBot == 1 || isLearnBot == 1;
	}

	/**
	 * @return the isExpertEnabled
	 */
	public boolean isExpertEnabled() {
		return isExpertEnabled;
	}

	@Override
	public boolean isCategory() {
		return false;
	}

	/** @return true if this is a journey assessment bot trend */
	public boolean isJourneyAssessmentBot() {
		// -2 is a marker id, distinct from the -1 walkthrough id; isRegularTopic returns false for
		// both.
		return (getTrendId() == -2);
	}

	/** @return true if the trend is flagged as locked */
	public boolean isLocked() {
		return isLockedTrend == 1;
	}

	/** @return true if this is a valid trend */
	public boolean isRegularTopic() {
		// Only positive ids count; 0 and the negative marker ids are not regular topics.
		return trendId > 0;
	}

	/**
	 * Returns true if the topic is locked for the given subscription. A Google purchase or an ad
	 * unlock for this trend id overrides every plan rule, so both are checked first.
	 */
	public boolean isTopicLocked(UserPlanSubscription userSubscription) {

		boolean hasGooglePurchase = GiapHelper.getInstance().hasGppPurchase();

		if (hasGooglePurchase) return false;

		if (SubscriptionController.getInstance().isTopicUnlockedByAds(trendId)) return false;

		if (userSubscription != null) {

			// Plan type 1 uses the lock flag, 2 unlocks everything, 3 unlocks regular topics, 4
			// unlocks bots and other topics only when findSubscription with 3 finds one; unknown
			// types lock.
			switch (userSubscription.getPlanTypeId()) {

			case 1:

				return isLocked();

			case 4:

				if (isBotTrend()) return false;

				// Looked up by this trend's own catalogue, category and product ids, even when
				// isTrendLocked was called with other ids.
				UserPlanSubscription planSubscription = PlanSubscriptionRepository.getInstance().findSubscription(catalogueId, categoryId, productId, 3);

				return planSubscription == null;

			case 2:

				/* User has a valid subscription and everything is unlocked */
				return false;

			case 3:

				/*
				 * Bot topics are only unlocked if a matching subscription is found
				 */
				if (isBotTrend()) {

					// Bots under plan 3 stay locked outside a subscription catalogue, and inside
					// one unless findSubscription with 4 finds a match.
					if (SubscriptionController.getInstance().isSubscriptionCatalogue()) {

						return PlanSubscriptionRepository.getInstance().findSubscription(catalogueId, categoryId, productId, 4) == null;

					}else {

						return true;
					}

				}else {

					/*
					 * Regular topics are unlocked for this plan type
					 */
					return false;
				}

			default:

				/*
				 * For all other unknown subscription types, we safely assume that topic is locked
				 */
				return true;
			}

		}else {

			/* No subscription found */
			if (isBotTrend()) return isLocked();

			/* Regular topics stay locked without a subscription */
			return true;
		}
	}

	/** @return true if this topic is locked as per the user's plan subscriptions */
	public boolean isTrendLocked() {

		UserPlanSubscription userSubscription = SubscriptionController.getInstance().getUserSubscription(catalogueId, categoryId, productId);

		return isTopicLocked(userSubscription);
	}

	/** @return true if this topic is locked as per the user's plan subscriptions for the given ids */
	public boolean isTrendLocked(int catalogueId, int categoryId, int productId) {

		// Only the subscription lookup uses the given ids; the checks inside isTopicLocked still
		// use this trend's fields.
		UserPlanSubscription userSubscription = SubscriptionController.getInstance().getUserSubscription(catalogueId, categoryId, productId);

		return isTopicLocked(userSubscription);
	}

	/** @return true if this is a walkthrough bot trend */
	public boolean isWalkthroughBot() {
		return (getTrendId() == -1);
	}

	/**
	 * @param botFileName
	 *            the botFileName to set
	 */
	public void setBotFileName(String botFileName) {
		this.botFileName = botFileName;
	}

	/**
	 * @param catalogueId
	 *            the catalogueId to set
	 */
	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}

	/**
	 * @param categoryId
	 *            the categoryId to set
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @param chapterId
	 *            the chapterId to set
	 */
	public void setChapterId(long chapterId) {
		this.chapterId = chapterId;
	}

	/**
	 * @param isExpertEnabled
	 *            the isExpertEnabled to set
	 */
	public void setIsExpertEnabled(boolean isExpertEnabled) {
		this.isExpertEnabled = isExpertEnabled;
	}

	/**
	 * @param isLearnBot
	 *            the isLearnBot to set
	 */
	public void setIsLearnBot(int isLearnBot) {
		this.isLearnBot = isLearnBot;
	}

	/**
	 * @param isSeparator
	 *            the isSeparator to set
	 */
	public void setIsSeparator(int isSeparator) {
		this.isSeparator = isSeparator;
	}

	/**
	 * @param isTestBot
	 *            the isTestBot to set
	 */
	public void setIsTestBot(int isTestBot) {
		this.isTestBot = isTestBot;
	}

	/**
	 * @param isLockedTrend
	 *            the isLockedTrend to set
	 */
	public void setLocked(int isLockedTrend) {
		// Takes the raw int flag; isLocked treats only 1 as locked.
		this.isLockedTrend = isLockedTrend;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(int productId) {
		this.productId = productId;
	}

	/**
	 * @param sortKey
	 *            the sortKey to set
	 */
	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * @param topicCount
	 *            the topicCount to set
	 */
	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}

	/**
	 * @param trendId
	 *            the trendId to set
	 */
	public void setTrendId(int trendId) {
		this.trendId = trendId;
	}

	/**
	 * @param trendTopic
	 *            the trendTopic to set
	 */
	public void setTrendTopic(String trendTopic) {
		this.trendTopic = trendTopic;
	}

	@Override
	public String toString() {
		// Prints trendId under the name topicId.
		return "Trend{" + "topicId=" + trendId + ", catalogueId=" + catalogueId + ", categoryId=" + categoryId + ", productId=" + productId + ", chapterId="
				+ chapterId + '}';
	}
}
