/*
 * Gson wrapper whose JSON key response holds a single ConflictReason. getResponse returns null
 * when that key is missing.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ConflictReasonResponse {

    @SerializedName("response") private ConflictReason response;

    public ConflictReasonResponse(ConflictReason response) {
        this.response = response;
    }

    public ConflictReason getResponse(){
        return response;
    }
}
