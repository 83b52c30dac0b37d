/*
 * Gson-mapped reply with a contact number and an integer subsType; it has no setters, so
 * deserialization alone fills it.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class CarrierHEResponse {
    @SerializedName("contactNumber")
    private String contactNumber;
    @SerializedName("subsType")
    private int subsType;

    public String getContactNumber() {
        return contactNumber;
    }

    public int getSubsType() {
        return subsType;
    }
}
