/*
 * Describes one language a group can use: id, name, label, description and locale, read from the
 * JSON keys of the same names. GroupLanguageViewModel copies these five values for display.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

public class GroupLanguage {
    @SerializedName("groupLanguageId")
    int groupLanguageId;
    @SerializedName("groupLanguageName")
    String groupLanguageName;
    @SerializedName("label")
    String label;
    @SerializedName("description")
    String description;
    @SerializedName("locale")
    String locale;

    public String getDescription() {
        return description;
    }

    public int getGroupLanguageId() {
        return groupLanguageId;
    }

    public String getGroupLanguageName() {
        return groupLanguageName;
    }

    public String getLabel() {
        return label;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Only description and locale have setters, so id, name and label are set only by Gson
     * parsing.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
