/*
 * Carries one banner entry: a description, a button label, a media URL or resource id, an action
 * tag and an offer text, all with plain getters and setters.
 */
package com.dordavia.sling.model.catalogue;

public class CatalogueBannerItem {
    String description;
    String btnText;
    String mediaUrl = "";
    /**
     * These field initialisers are overwritten whenever the constructor runs, even when it is
     * passed null or -1.
     */
    int resourceId = -1;
    String actionTag = "";
    /**
     * Not a constructor parameter, so it keeps the empty string until setOfferText is called.
     */
    String offerText = "";

    public CatalogueBannerItem(String description, String btnText, String mediaUrl, int resourceId, String actionTag) {
        this.description = description;
        this.btnText = btnText;
        this.mediaUrl = mediaUrl;
        this.resourceId = resourceId;
        this.actionTag = actionTag;
    }

    public String getActionTag() {
        return actionTag;
    }

    public String getBtnText() {
        return btnText;
    }

    public String getDescription() {
        return description;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getOfferText() {
        return offerText;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setActionTag(String actionTag) {
        this.actionTag = actionTag;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }
}
