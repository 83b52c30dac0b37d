/*
 * Extends the shared Response with an app download URL, read from the JSON key appDownloadURL.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class AppLoginConflict extends Response {

    @SerializedName("appDownloadURL")
    String appDownloadURL;

    public String getAppDownloadURL() {
        return appDownloadURL;
    }

}
