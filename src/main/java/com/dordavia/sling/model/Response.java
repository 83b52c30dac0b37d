/*
 * Holds a JSON reply whose only mapped field is "errorMessage".
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class Response {

    /**
     * Has no setter, so it is filled only by Gson deserialization.
     */
    @SerializedName("errorMessage")
    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
