/*
 * One language entry: Gson fills language and name from their annotated JSON keys.
 * isSelectedLanguage carries no annotation and holds a selection flag that starts false.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

public class Language {
    @SerializedName("language")
    private String language;
    @SerializedName("name")
    private String name;
    /**
     * Stays false until setSelectedLanguage is called; the constructor never changes it.
     */
    private boolean isSelectedLanguage = false;

    public String getLanguage() {
        return this.language;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSelectedLanguage() {
        return this.isSelectedLanguage;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setSelectedLanguage(boolean value) {
        this.isSelectedLanguage = value;
    }
}
