/*
 * Holds the GroupLanguage entries parsed from the "groupLanguages" JSON key; the list stays null
 * if the key is absent.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GroupLanguagesResponse {
    @SerializedName("groupLanguages")
    ArrayList<GroupLanguage> groupLanguages;

    public ArrayList<GroupLanguage> getGroupLanguages() {
        return groupLanguages;
    }
}
