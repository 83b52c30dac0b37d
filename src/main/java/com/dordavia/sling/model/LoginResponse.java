/*
 * Holds a Gson-mapped login reply whose flag fields arrive as integers; the is... getters read 1
 * as true and anything else as false, and the boolean setters write back 1 or 0 so the stored form
 * stays numeric for serialization.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("creationDate") private long creationDate;
    @SerializedName("groupId") private int groupId;
    @SerializedName("groupLanguageId") private int groupLanguageId;
    @SerializedName("role") private int role;
    /**
     * Unlike the other flags, isOtherCountry is a real boolean in the JSON, so it gets no 1/0
     * conversion.
     */
    @SerializedName("isOtherCountry") private boolean isOtherCountry;
    @SerializedName("userName") private String userName;
    @SerializedName("isProfileMandatory") private int isProfileMandatory;
    @SerializedName("isFirstLogin") private int isFirstLogin;
    @SerializedName("isUserOld") private int isUserOld;

    public long getCreationDate() {
        return creationDate;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getGroupLanguageId() {
        return groupLanguageId;
    }

    public int getRole() {
        return role;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Only the exact value 1 counts as true, so 0, 2 or a missing key (which leaves the default 0)
     * all give false.
     */
    public boolean isFirstLogin() {
        return isFirstLogin == 1;
    }

    public boolean isOtherCountry() {
        return isOtherCountry;
    }

    public boolean isProfileMandatory() {
        return isProfileMandatory == 1;
    }

    public boolean isUserOld() {
        return isUserOld == 1;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public void setFirstLogin(boolean firstLogin) {
        isFirstLogin = (firstLogin ? 1 : 0);
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setIsProfileMandatory(boolean profileMandatory) {
        isProfileMandatory = (profileMandatory ? 1 : 0);
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Writes 1 or 0 rather than a boolean, so the value serializes back in the same integer form
     * it was read in.
     */
    public void setUserOld(boolean userOld) {
        isUserOld = (userOld ? 1 : 0);
    }
}
