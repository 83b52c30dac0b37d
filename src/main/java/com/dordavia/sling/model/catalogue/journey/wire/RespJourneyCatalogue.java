/*
 * Gson-bound form of one journey catalogue as received from the server. It carries the same core
 * fields as JourneyCatalogue plus per-catalogue feature switches, a timestamp and its categories.
 * Every member is a plain field accessor, with no derived values or checks. A key missing from the
 * JSON leaves its field at the Java default: false for flags, 0 for numbers, and null for strings
 * and the category list.
 */
package com.dordavia.sling.model.catalogue.journey.wire;

import com.dordavia.sling.model.catalogue.Category;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RespJourneyCatalogue {

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("catalogueName")
    private String catalogueName;

    @SerializedName("catalogueDescription")
    private String catalogueDescription;

    @SerializedName("imageURL")
    private String imageURL;

    @SerializedName("isExpertChatEnabled")
    private boolean isExpertChatEnabled;

    @SerializedName("isAutoBotDownload")
    private boolean isAutoBotDownload;

    /**
     * A count rather than a flag; when absent from the JSON it reads as 0.
     */
    @SerializedName("unlockExpertBotCount")
    private int unlockExpertBotCount;

    /**
     * The Java field name differs from the JSON key "isAdsEnabled". Parsing follows the annotation
     * value, so the field can be renamed, but the key text must stay exactly as the server sends
     * it.
     */
    @SerializedName("isAdsEnabled")
    private boolean isAdMobsEnabled;

    /**
     * This key and "translationEnabled" have no "is" prefix, unlike the other flags, while their
     * getters still use is-style names.
     */
    @SerializedName("meaningEnabled")
    private boolean meaningEnabled;

    @SerializedName("translationEnabled")
    private boolean translationEnabled;

    @SerializedName("isPremiumCatalogue")
    private boolean isPremiumCatalogue;

    @SerializedName("isCertified")
    private boolean isCertified;

    @SerializedName("isShareDialogEnabled")
    private boolean isShareDialogEnabled;

    @SerializedName("isCatalogueSubscription")
    private boolean isCatalogueSubscription;

    @SerializedName("sortKey")
    private int sortKey;

    @SerializedName("topicCount")
    private int topicCount;

    /**
     * Stored as an int, exactly as sent; nothing here clamps it to a percentage range.
     */
    @SerializedName("progress")
    private int progress;

    /**
     * Held as a long, so values beyond the int range are kept whole.
     */
    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("isSequentialUnlocking")
    private boolean isSequentialUnlocking;

    @SerializedName("isUtterNotificationsEnabled")
    private boolean isUtterNotificationsEnabled;

    /**
     * Package-private and without an initializer, unlike the other fields; getCategories returns
     * null when the key is absent.
     */
    @SerializedName("categories")
    List<Category> categories;

    public String getCatalogueDescription() {
        return catalogueDescription;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    /**
     * May return null, so callers that iterate it must check first.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getProgress() {
        return progress;
    }

    public int getSortKey() {
        return sortKey;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getTopicCount() {
        return topicCount;
    }

    /**
     * Reports the value parsed from the "isAdsEnabled" key.
     */
    public boolean isAdMobsEnabled() {
        return isAdMobsEnabled;
    }

    public boolean isAutoBotDownload() {
        return isAutoBotDownload;
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    public boolean isCertified() {
        return isCertified;
    }

    public boolean isExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public boolean isMeaningEnabled() {
        return meaningEnabled;
    }

    public boolean isPremiumCatalogue() {
        return isPremiumCatalogue;
    }

    public boolean isShareDialogEnabled() {
        return isShareDialogEnabled;
    }

    public boolean isSequentialUnlocking() {
        return isSequentialUnlocking;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public boolean isUtterNotificationsEnabled() {
        return isUtterNotificationsEnabled;
    }

    public int getUnlockExpertBotCount() {
        return unlockExpertBotCount;
    }

    public void setAdMobsEnabled(boolean adMobsEnabled) {
        isAdMobsEnabled = adMobsEnabled;
    }

    public void setAutoBotDownload(boolean autoBotDownload) {
        isAutoBotDownload = autoBotDownload;
    }

    public void setCatalogueDescription(String catalogueDescription) {
        this.catalogueDescription = catalogueDescription;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCatalogueName(String catalogueName) {
        this.catalogueName = catalogueName;
    }

    public void setCatalogueSubscription(boolean catalogueSubscription) {
        isCatalogueSubscription = catalogueSubscription;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through
     * getCategories.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setCertified(boolean certified) {
        isCertified = certified;
    }

    public void setExpertChatEnabled(boolean expertChatEnabled) {
        isExpertChatEnabled = expertChatEnabled;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setMeaningEnabled(boolean meaningEnabled) {
        this.meaningEnabled = meaningEnabled;
    }

    public void setPremiumCatalogue(boolean premiumCatalogue) {
        isPremiumCatalogue = premiumCatalogue;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSequentialUnlocking(boolean sequentialUnlocking) {
        isSequentialUnlocking = sequentialUnlocking;
    }

    public void setShareDialogEnabled(boolean shareDialogEnabled) {
        isShareDialogEnabled = shareDialogEnabled;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * The only setter for the timestamp; the value is kept as given, with no unit conversion.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
    }

    /**
     * Accepts any int, including negatives; no lower bound is enforced here.
     */
    public void setUnlockExpertBotCount(int unlockExpertBotCount) {
        this.unlockExpertBotCount = unlockExpertBotCount;
    }

    public void setUtterNotificationsEnabled(boolean utterNotificationsEnabled) {
        isUtterNotificationsEnabled = utterNotificationsEnabled;
    }
}
