/*
 * Gson-mapped key and value pair that describes one conflict reason, read back through its two
 * getters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ConflictReason {
    /**
     * This is a known reasonKey value to compare with getReasonKey, which is null when the key was
     * absent from the JSON.
     */
    public static final String VALUE_CONTACT_NO = "contactNo";

    @SerializedName("reasonKey") private String reasonKey;
    @SerializedName("reasonValue") private String reasonValue;

    public ConflictReason(String reasonKey, String reasonValue) {
        this.reasonKey = reasonKey;
        this.reasonValue = reasonValue;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public String getReasonValue() {
        return reasonValue;
    }


}
