/*
 * Describes an app upgrade notice that both Gson and the Firebase Realtime Database can fill. It
 * carries the version code, message, download URL, a mandatory flag, and two short-keyed values,
 * som and nm, which readable alias getters expose under clearer names.
 */
package com.dordavia.sling.model;

import com.google.firebase.database.Exclude;
import com.google.gson.annotations.SerializedName;

public class AppUpgrade {
    @SerializedName("appVersionCode")
    private int appVersionCode;
    @SerializedName("appUpgradeMessage")
    private String appUpgradeMessage;
    @SerializedName("appDownloadUrl")
    private String appDownloadUrl;
    @SerializedName("mandatory")
    private boolean isMandatory;
    @SerializedName("som")
    private boolean som;
    @SerializedName("nm")
    private String nm;

    /**
     * The no-argument constructor lets Firebase create the object before it sets the fields.
     */
    public AppUpgrade(){};

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public String getAppUpgradeMessage() {
        return appUpgradeMessage;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Exclude stops Firebase from treating these aliases as extra properties, so each value is
     * written only once, under its own key.
     */
    @Exclude
    public int getLatestAppVersionCode(){return getAppVersionCode();};

    public String getNm() {
        return nm;
    }

    @Exclude
    public String getNotificationMessage(){return getNm();}

    public boolean isMandatory() {
        return isMandatory;
    }

    @Exclude
    public boolean isSignOutMandatory(){return isSom();}

    public boolean isSom() {
        return som;
    }

    public void setAppDownloadUrl(String appDownloadUrl) {
        this.appDownloadUrl = appDownloadUrl;
    }

    public void setAppUpgradeMessage(String appUpgradeMessage) {
        this.appUpgradeMessage = appUpgradeMessage;
    }

    public void setAppVersionCode(final int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public void setSom(boolean som) {
        this.som = som;
    }

    /**
     * Lists every field in declaration order, for logging.
     */
    @Override
    public String toString() {
        return "AppUpgrade " +
                "appVersionCode=" + appVersionCode +
                ", appUpgradeMessage='" + appUpgradeMessage + '\'' +
                ", appDownloadUrl='" + appDownloadUrl + '\'' +
                ", isMandatory=" + isMandatory +
                ", som=" + som +
                ", nm='" + nm ;
    }
}
