package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the translate API's "translations" list.
 */
public class Translations {
    @SerializedName("translatedText")
    private String translatedText;

    public String getTranslatedText() {
        return translatedText;
    }
}
