/*
 * Gson-mapped holder for the invitesAvailable count; its getter and setter are named
 * getUserInvitesCount and setUserInvitesCount rather than after the field.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UserInvitesCount {

    @SerializedName("invitesAvailable")
    private int  invitesAvailable;

    public int getUserInvitesCount() {
        return invitesAvailable;
    }

    public void setUserInvitesCount(int invitesAvailable) {
        this.invitesAvailable = invitesAvailable;
    }
}
