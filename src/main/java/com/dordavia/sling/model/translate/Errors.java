/*
 * Gson fills the four string fields from the same-named JSON keys of one error entry inside a
 * translation error.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

public class Errors {
    @SerializedName("domain")
    private String domain;
    @SerializedName("extendedHelp")
    private String extendedHelp;
    @SerializedName("message")
    private String message;
    @SerializedName("reason")
    private String reason;
}
