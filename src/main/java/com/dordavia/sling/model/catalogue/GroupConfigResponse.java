/*
 * Holds two group settings that Gson parses as integer flags; the class has no setters.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

public class GroupConfigResponse {
    @SerializedName("isProfileMandatory")
    private int isProfileMandatory;
    @SerializedName("isExpertChatEnabled")
    private int isExpertChatEnabled;

    public int getIsExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    /**
     * Returns true only for exactly 1; 0, 2, or a missing key (which leaves 0) all give false.
     */
    public boolean getIsProfileMandatory() {
        return isProfileMandatory == 1;
    }

}
