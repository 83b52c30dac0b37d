/*
 * Gson model of the nested languages reply; the outer object only wraps the list under "data".
 */
package com.dordavia.sling.model.translate;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The translate API's list of supported languages: {"data": {"languages": [...]}}.
 */
public class SupportedLanguage {
    @SerializedName("data")
    private Data data;

    /**
     * Null when the reply has no "data" object.
     */
    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("languages")
        private List<Language> languages;

        public List<Language> getLanguages() {
            return languages;
        }
    }
}
