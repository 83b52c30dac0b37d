/*
 * Holds a language code, the language name and an ISO code, built either from strings or from a
 * database cursor row.
 */
package com.dordavia.sling.model;

import android.database.Cursor;

public class LanguageCode {
    private String languageCode;
    private String language;
    private String isoCode;

    public LanguageCode(String languageCode, String language, String isoCode) {
        this.languageCode = languageCode;
        this.language = language;
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * this constructor will not set the isoCode
     * isoCode needs to be set explicitly
     *
     * @param languageCode
     * @param language
     */
    public LanguageCode(String languageCode, String language){
        this.languageCode = languageCode;
        this.language = language;

    }

    public LanguageCode(Cursor c){
        // Reads columns 1 to 3 by position and skips column 0, so the query's projection must
        // place code, name and ISO code in that order.
        languageCode = c.getString(1);
        language = c.getString(2);
        isoCode = c.getString(3);
    }
}
