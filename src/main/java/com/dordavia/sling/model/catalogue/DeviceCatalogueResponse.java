/*
 * Gson-mapped response carrying a timestamp, a list of Catalogue objects and five response-level
 * switches. Each Catalogue in the list is decoded through its own @SerializedName mappings.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceCatalogueResponse {

    /**
     * The JSON keys "timeStamp" and "catalogues" come from the annotations, so the m prefix on
     * these field names has no effect on parsing.
     */
    @SerializedName("timeStamp")
    private long mTimeStamp;

    @SerializedName("catalogues")
    private ArrayList<Catalogue> mCatalogues;

    /**
     * An int, unlike the boolean switches beside it. It is returned raw by getIsExpertChatEnabled,
     * and callers decide which values count as enabled.
     */
    @SerializedName("isExpertChatEnabled")
    private int isExpertChatEnabled;

    @SerializedName("isUtterLiveChatEnabled")
    private boolean isUtterLiveChatEnabled;

    @SerializedName("isJourneyEnabled")
    private boolean isJourneyEnabled;

    @SerializedName("isShareDialogEnabled")
    private boolean isShareDialogEnabled;

    @SerializedName("isUtterNotificationsEnabled")
    private boolean isUtterNotificationsEnabled;

    /**
     * Null when the JSON had no "catalogues" key.
     */
    public ArrayList<Catalogue> getCatalogues() {
        return mCatalogues;
    }

    public int getIsExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public boolean isJourneyEnabled() {
        return isJourneyEnabled;
    }

    public boolean isShareDialogEnabled() {
        return isShareDialogEnabled;
    }

    public boolean isUtterLiveChatEnabled() {
        return isUtterLiveChatEnabled;
    }

    public boolean isUtterNotificationsEnabled() {
        return isUtterNotificationsEnabled;
    }

    public void setCatalogues(ArrayList<Catalogue> catalogues) {
        this.mCatalogues = catalogues;
    }

    public void setIsExpertChatEnabled(int isExpertChatEnabled) {
        this.isExpertChatEnabled = isExpertChatEnabled;
    }

    public void setJourneyEnabled(boolean journeyEnabled) {
        isJourneyEnabled = journeyEnabled;
    }

    public void setShareDialogEnabled(boolean shareDialogEnabled) {
        isShareDialogEnabled = shareDialogEnabled;
    }

    public void setTimeStamp(long mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }

    public void setUtterLiveChatEnabled(boolean utterLiveChatEnabled) {
        isUtterLiveChatEnabled = utterLiveChatEnabled;
    }

    public void setUtterNotificationsEnabled(boolean utterNotificationsEnabled) {
        isUtterNotificationsEnabled = utterNotificationsEnabled;
    }
}
