/*
 * Client-side model of one journey catalogue, holding its identity, display text, image link,
 * ordering key, progress and feature flags. The constructor fills most fields, and setters can
 * replace them later; the recommended flag is the exception and can only be set afterwards. Two
 * derived reads sit on top of the stored progress: a formatted string for display and a completion
 * test.
 */
package com.dordavia.sling.model.catalogue.journey;

import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.UiUtils;

public class JourneyCatalogue {
    private int catalogueId;
    private String catalogueName;
    private String catalogueDescription;
    private String imageURL;
    private boolean isPremiumCatalogue;
    private int sortKey;
    private int progress;
    private int topicCount;
    private boolean isJourneyFetched;
    private boolean isCertified;
    /**
     * Not a constructor argument, so it stays false until setRecommendedJourney is called.
     */
    private boolean isRecommendedJourney;
    private boolean isSequentialUnlocking;

    /**
     * Argument order matters: the three ints sortKey, progress and topicCount, and the three
     * trailing booleans, can be swapped with each other without a compile error.
     */
    public JourneyCatalogue(int catalogueId, String catalogueName, String catalogueDescription, String imageURL, boolean isPremiumCatalogue, int sortKey, int progress, int topicCount, boolean isJourneyFetched, boolean isCertified, boolean isSequentialUnlocking) {
        this.catalogueId = catalogueId;
        this.catalogueName = catalogueName;
        this.catalogueDescription = catalogueDescription;
        this.imageURL = imageURL;
        this.isPremiumCatalogue = isPremiumCatalogue;
        this.sortKey = sortKey;
        this.progress = progress;
        this.topicCount = topicCount;
        this.isJourneyFetched = isJourneyFetched;
        this.isCertified = isCertified;
        this.isSequentialUnlocking = isSequentialUnlocking;
    }

    public String getCatalogueDescription() {
        return catalogueDescription;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getProgress() {
        return progress;
    }


    /**
     * Passes progress and 1 to MathUtils.divide, narrows the double result to float, and has
     * UiUtils.formatFloat turn it into the display text; only the stored progress feeds it.
     */
    public String getProgressForUI() {
        double percentageCompleted = MathUtils.divide(progress, 1);
        return UiUtils.formatFloat((float) percentageCompleted);
    }


    /**
     * Compares against 100 with >=, so any value of 100 or more counts as complete: 100 and 120
     * give true, 99 gives false.
     */
    public boolean isCompleted() {
        return getProgress() >= 100;
    }

    public int getSortKey() {
        return sortKey;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public boolean isCertified() {
        return isCertified;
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

    public void setCertified(boolean certified) {
        isCertified = certified;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public boolean isJourneyFetched() {
        return isJourneyFetched;
    }

    public void setJourneyFetched(boolean journeyFetched) {
        isJourneyFetched = journeyFetched;
    }

    public boolean isRecommendedJourney() {
        return isRecommendedJourney;
    }

    public void setRecommendedJourney(boolean recommendedJourney) {
        isRecommendedJourney = recommendedJourney;
    }

    public boolean isPremiumCatalogue() {
        return isPremiumCatalogue;
    }

    public void setPremiumCatalogue(boolean premiumCatalogue) {
        isPremiumCatalogue = premiumCatalogue;
    }

    public boolean isSequentialUnlocking() {
        return isSequentialUnlocking;
    }

    /**
     * Changes only the stored flag; nothing else in this class reads it.
     */
    public void setSequentialUnlocking(boolean sequentialUnlocking) {
        isSequentialUnlocking = sequentialUnlocking;
    }
}
