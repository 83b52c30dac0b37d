/*
 * Mutable holder for one catalogue's id, name, update timestamp, expert bot unlock count and
 * boolean feature switches. It has fields matching some in Catalogue (name, subscription, unlock
 * count, ad switch) and in CatalogueConfigs (the chat, notification, translation, meaning, journey
 * and share switches). Nothing here reads from either type, so callers copy values across with the
 * setters. The id-only constructor leaves every switch false, the count and timestamp 0 and the
 * name null.
 */
package com.dordavia.sling.model.catalogue;

public class CurrentCatalogue {
    private boolean isPaidCatalogue;
    private boolean isExpertChatEnabled;
    private boolean isUtterLiveChatEnabled;
    /**
     * Boolean here, while Catalogue.isCatalogueSubscription() returns a raw int, so copying the
     * value across needs an explicit comparison.
     */
    private boolean isCatalogueSubscription;
    private boolean isJourneyEnabled;
    private boolean isMeaningEnabled;
    private boolean isUtterNotificationsEnabled;
    private boolean isTranslationEnabled;
    private boolean isShareDialogEnabled;
    private boolean isAdMobsEnabled;
    private int catalogueId;
    private int unlockExpertBotCount;
    private long catalogueUpdateTS;
    private String catalogueName;

    public CurrentCatalogue(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public long getCatalogueUpdateTS() {
        return catalogueUpdateTS;
    }

    public int getUnlockExpertBotCount() {
        return unlockExpertBotCount;
    }

    public boolean isAdMobsEnabled() {
        return isAdMobsEnabled;
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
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

    public boolean isPaidCatalogue() {
        return isPaidCatalogue;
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

    /**
     * Unlike CatalogueConfigs, the id can be changed after construction. Changing it does not
     * reset any other field, so the switches keep whatever values they had before.
     */
    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCatalogueName(String catalogueName) {
        this.catalogueName = catalogueName;
    }

    public void setCatalogueSubscription(boolean catalogueSubscription) {
        isCatalogueSubscription = catalogueSubscription;
    }

    public void setCatalogueUpdateTS(long catalogueUpdateTS) {
        this.catalogueUpdateTS = catalogueUpdateTS;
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

    public void setPaidCatalogue(boolean paidCatalogue) {
        isPaidCatalogue = paidCatalogue;
    }

    public void setShareDialogEnabled(boolean shareDialogEnabled) {
        isShareDialogEnabled = shareDialogEnabled;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        isTranslationEnabled = translationEnabled;
    }

    public void setUnlockExpertBotCount(int unlockExpertBotCount) {
        this.unlockExpertBotCount = unlockExpertBotCount;
    }

    public void setUtterLiveChatEnabled(boolean utterLiveChatEnabled) {
        isUtterLiveChatEnabled = utterLiveChatEnabled;
    }

    public void setUtterNotificationsEnabled(boolean utterNotificationsEnabled) {
        isUtterNotificationsEnabled = utterNotificationsEnabled;
    }
}
