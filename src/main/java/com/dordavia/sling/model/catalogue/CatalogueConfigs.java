/*
 * Groups one catalogue's feature switches with an update timestamp. With the id-only constructor
 * every switch starts false and the timestamp 0, and callers then fill them one by one through the
 * setters. The twelve-argument constructor sets everything at once. The id has no setter, so it is
 * fixed for the object's lifetime.
 */
package com.dordavia.sling.model.catalogue;

public class CatalogueConfigs {
    private boolean isAdMobsEnabled;
    private boolean isExpertChatEnabled;
    private boolean isUtterLiveChatEnabled;
    private boolean isJourneyEnabled;
    private boolean isMeaningEnabled;
    private boolean isCertified;
    private boolean isUtterNotificationsEnabled;
    private boolean isTranslationEnabled;
    private boolean isSequentialUnlocking;
    private  boolean isShareDialogEnabled;
    /**
     * No setter exists, so the only way to change the id is to build a new object.
     */
    private int catalogueId;
    /**
     * Stays 0 until setCatalogueUpdateTS is called or the full constructor is used.
     */
    private long catalogueUpdateTS;

    /**
     * Every boolean switch is false and the timestamp 0 until the matching setters are called.
     */
    public CatalogueConfigs(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public long getCatalogueUpdateTS() {
        return catalogueUpdateTS;
    }

    public boolean isAdMobsEnabled() {
        return isAdMobsEnabled;
    }

    public boolean isCertified() {
        return isCertified;
    }

    public boolean isExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public boolean isJourneyEnabled() {
        return isJourneyEnabled;
    }

    public boolean isMeaningEnabled() {
        return isMeaningEnabled;
    }

    public boolean isSequentialUnlocking() {
        return isSequentialUnlocking;
    }

    public boolean isShareDialogEnabled() {
        return isShareDialogEnabled;
    }

    public boolean isTranslationEnabled() {
        return isTranslationEnabled;
    }

    public boolean isUtterLiveChatEnabled() {
        return isUtterLiveChatEnabled;
    }

    public boolean isUtterNotificationsEnabled() {
        return isUtterNotificationsEnabled;
    }

    public void setAdMobsEnabled(boolean adMobsEnabled) {
        isAdMobsEnabled = adMobsEnabled;
    }

    public void setCatalogueUpdateTS(long catalogueUpdateTS) {
        this.catalogueUpdateTS = catalogueUpdateTS;
    }

    public void setCertified(boolean certified) {
        isCertified = certified;
    }

    public void setExpertChatEnabled(boolean expertChatEnabled) {
        isExpertChatEnabled = expertChatEnabled;
    }

    public void setJourneyEnabled(boolean journeyEnabled) {
        isJourneyEnabled = journeyEnabled;
    }

    public void setMeaningEnabled(boolean meaningEnabled) {
        isMeaningEnabled = meaningEnabled;
    }

    public void setSequentialUnlocking(boolean sequentialUnlocking) {
        isSequentialUnlocking = sequentialUnlocking;
    }

    public void setShareDialogEnabled(boolean shareDialogEnabled) {
        isShareDialogEnabled = shareDialogEnabled;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        isTranslationEnabled = translationEnabled;
    }

    public void setUtterLiveChatEnabled(boolean utterLiveChatEnabled) {
        isUtterLiveChatEnabled = utterLiveChatEnabled;
    }

    public void setUtterNotificationsEnabled(boolean utterNotificationsEnabled) {
        isUtterNotificationsEnabled = utterNotificationsEnabled;
    }

    /**
     * Parameter order differs from the field declaration order. Because ten of the arguments are
     * adjacent booleans, swapped arguments compile without error, so match each argument to its
     * parameter name when calling this.
     */
    public CatalogueConfigs(int catalogueId, long catalogueUpdateTS, boolean isExpertChatEnabled, boolean isUtterLiveChatEnabled, boolean isShareDialogEnabled, boolean isUtterNotificationsEnabled, boolean isTranslationEnabled, boolean isMeaningEnabled, boolean isJourneyEnabled, boolean isCertified, boolean isSequentialUnlocking, boolean isAdMobsEnabled) {
        this.catalogueId = catalogueId;
        this.catalogueUpdateTS = catalogueUpdateTS;
        this.isExpertChatEnabled = isExpertChatEnabled;
        this.isUtterLiveChatEnabled = isUtterLiveChatEnabled;
        this.isShareDialogEnabled = isShareDialogEnabled;
        this.isUtterNotificationsEnabled = isUtterNotificationsEnabled;
        this.isTranslationEnabled = isTranslationEnabled;
        this.isMeaningEnabled = isMeaningEnabled;
        this.isJourneyEnabled = isJourneyEnabled;
        this.isCertified = isCertified;
        this.isSequentialUnlocking = isSequentialUnlocking;
        this.isAdMobsEnabled = isAdMobsEnabled;
    }
}
