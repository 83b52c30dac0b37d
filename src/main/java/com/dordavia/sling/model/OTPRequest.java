/*
 * Builds the body for requesting a one-time password, which Gson serializes under the annotated
 * keys.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class OTPRequest {
    @SerializedName("contactNo") private String contactNo;
    @SerializedName("gcmId") private String gcmId;
    @SerializedName("countryCode") private String countryCode;
    @SerializedName("appId") private int appId;
    @SerializedName("useHash") private boolean useHash;
    @SerializedName("hashKey") private String hashKey;

    public OTPRequest(String contactNo, String gcmId, String countryCode, int appId) {
        this.contactNo = contactNo;
        this.gcmId = gcmId;
        this.countryCode = countryCode;
        this.appId = appId;
        // useHash is always set to true here, while hashKey is never assigned in this class, so it
        // stays null and Gson leaves it out by default.
        useHash = true;
    }
}
