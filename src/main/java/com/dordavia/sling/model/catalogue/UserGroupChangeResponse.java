/*
 * Holds the group id and group language id returned by a group change, read from the "groupId" and
 * "groupLanguageId" JSON keys; the class has no setters.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

public class UserGroupChangeResponse {
    @SerializedName("groupId")
    int groupId;
    @SerializedName("groupLanguageId")
    int groupLanguageId;

    public int getGroupId() {
        return groupId;
    }

    public int getGroupLanguageId() {
        return groupLanguageId;
    }
}
