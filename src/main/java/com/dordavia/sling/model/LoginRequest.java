/*
 * Builds the login request body that Gson serializes under the SerializedName keys; the
 * constructor copies the caller's values and pulls the three UTM values out of the given install
 * referrer info, so they travel in the same body.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

class LoginRequest {
    @SerializedName("contactNo") private String contactNo;

    @SerializedName("groupId") private String groupId;

    @SerializedName("countryCode") private String countryCode;

    @SerializedName("appId") private int appId;
    @SerializedName("utmSource") private String utmSource;

    @SerializedName("utmMedium") private String utmMedium;
    @SerializedName("utmCampaign") private String utmCampaign;

    public LoginRequest(String contactNo, String groupId, String countryCode, int appId,
                        InstallReferrerInfo installReferrerInfo) {
        this.contactNo = contactNo;
        this.groupId = groupId;
        this.countryCode = countryCode;
        this.appId = appId;
        // installReferrerInfo must be non-null, because its getters are called on it directly and
        // a null argument throws NullPointerException.
        utmSource = installReferrerInfo.getUtmSource();
        utmMedium = installReferrerInfo.getUtmMedium();
        utmCampaign = installReferrerInfo.getUtmCampaign();
    }
}
