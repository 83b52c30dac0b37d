/*
 * Plain holder for catalogue display settings: a default plan id, a most-popular plan id and three
 * session labels. The only constructor sets all five together, and setters can change them later.
 * Nothing is checked, so null labels or any plan id pass through as given.
 */
package com.dordavia.sling.model;

public class CatalogueConfiguration {

    /**
     * These -1 and empty initial values are never seen, because the only constructor overwrites
     * all five fields.
     */
    private int defaultPlanId = -1;
    private int mostPopularPlanId = -1;
    private String trialSessionLabel = "";
    private String paidSessionLabel = "";
    private String topupSessionLabel = "";

    public CatalogueConfiguration(int defaultPlanId, int mostPopularPlanId, String trialSessionLabel, String paidSessionLabel, String topupSessionLabel){
        this.defaultPlanId = defaultPlanId;
        this.mostPopularPlanId = mostPopularPlanId;
        this.trialSessionLabel = trialSessionLabel;
        this.paidSessionLabel = paidSessionLabel;
        this.topupSessionLabel = topupSessionLabel;
    }

    public int getDefaultPlanId() {
        return defaultPlanId;
    }

    public int getMostPopularPlanId() {
        return mostPopularPlanId;
    }

    public String getPaidSessionLabel() {
        return paidSessionLabel;
    }

    public String getTopupSessionLabel() {
        return topupSessionLabel;
    }

    public String getTrialSessionLabel() {
        return trialSessionLabel;
    }

    public void setDefaultPlanId(int defaultPlanId) {
        this.defaultPlanId = defaultPlanId;
    }

    public void setMostPopularPlanId(int mostPopularPlanId) {
        this.mostPopularPlanId = mostPopularPlanId;
    }

    public void setPaidSessionLabel(String paidSessionLabel) {
        this.paidSessionLabel = paidSessionLabel;
    }

    public void setTopupSessionLabel(String topupSessionLabel) {
        this.topupSessionLabel = topupSessionLabel;
    }

    public void setTrialSessionLabel(String trialSessionLabel) {
        this.trialSessionLabel = trialSessionLabel;
    }
}
