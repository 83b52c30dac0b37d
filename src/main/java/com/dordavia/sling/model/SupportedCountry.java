package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A country the service supports, by its ISO code.
 */
public class SupportedCountry {
    @SerializedName("countryCode")
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }
}
