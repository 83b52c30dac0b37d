/*
 * Gson-mapped presence entry. JSON key userJID fills userName, and a missing key leaves the
 * defaults of an empty name and status 0.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UserPresence {

    @SerializedName("userJID")
    private String userName="";

    @SerializedName("presenceStatus")
    private int presenceStatus=0;

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public String getUserName() {
        return userName;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
