/*
 * Gson maps a translation response onto this class: the JSON "data" object fills translation and
 * the "error" object fills translationError. Either stays null when its key is absent, so a reader
 * should check both before using them.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

public class APIWordTranslation {
    @SerializedName("data")
    private TextTranslation translation;
    @SerializedName("error")
    private TranslationError translationError;

    public TextTranslation getTranslation() {
        return this.translation;
    }

    public TranslationError getTranslationError() {
        return this.translationError;
    }

    public void setTranslation(TextTranslation value) {
        this.translation = value;
    }

    public void setTranslationError(TranslationError value) {
        this.translationError = value;
    }
}
