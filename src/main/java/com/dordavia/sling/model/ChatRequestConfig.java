/*
 * Gson-mapped settings for a network check: an on/off flag kept as an int, a count of allowed
 * disconnections and an interval in seconds. Each field has a default that stays when its key is
 * absent.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ChatRequestConfig {
    /**
     * Stored as an int; isNetworkCheckEnabled reads only the value 1 as enabled, and any other
     * number, including 2 or -1, as disabled.
     */
    @SerializedName("isEnabledNetworkCheck")
    private int isNetworkCheckEnabled = 0;
    @SerializedName("noOfAllowedDisconn")
    private int noOfAllowedDisconn = 4;
    @SerializedName("nwCheckIntervalInSec")
    private int nwCheckIntervalInSec = 60;

    public int getNoOfAllowedDisconn() {
        return noOfAllowedDisconn;
    }

    public int getNwCheckIntervalInSec() {
        return nwCheckIntervalInSec;
    }

    public boolean isNetworkCheckEnabled() {
        return isNetworkCheckEnabled == 1 ? true : false;
    }

    public void setNetworkCheckEnabled(boolean isNetworkCheckEnabled) {
        this.isNetworkCheckEnabled = isNetworkCheckEnabled ? 1 : 0;
    }

    public void setNoOfAllowedDisconn(int noOfAllowedDisconn) {
        this.noOfAllowedDisconn = noOfAllowedDisconn;
    }

    public void setNwCheckIntervalInSec(int nwCheckIntervalInSec) {
        this.nwCheckIntervalInSec = nwCheckIntervalInSec;
    }
}
