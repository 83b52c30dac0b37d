/*
 * Holds the "translations" JSON array of a response's data object as a list of Translations; the
 * list stays null if that key is absent.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TextTranslation {
    @SerializedName("translations")
    private ArrayList<Translations> translation;

    public ArrayList<Translations> getTranslation() {
        return this.translation;
    }

    public void setTranslation(ArrayList<Translations> value) {
        this.translation = value;
    }
}
