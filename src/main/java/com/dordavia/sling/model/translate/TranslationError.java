/*
 * Gson maps an error's "code", nested "errors" and "message" keys; code and message land in
 * differently named fields.
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

public class TranslationError {
    @SerializedName("code")
    private int detectedSourceLanguage;
    @SerializedName("errors")
    private Errors errors;
    @SerializedName("message")
    private String translatedText;
}
