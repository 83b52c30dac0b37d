/*
 * Holds six base URL strings mapped in Firebase Realtime Database under the short keys du, eu, gu,
 * lu, psu and su. Each descriptive getter returns one short-key getter's value, for example
 * getDashboardBaseUrl returns du. Unset keys stay null, and the descriptive getters then return
 * null too.
 */
package com.dordavia.sling.model;

import com.google.firebase.database.Exclude;

public class ServerBaseUrls {

    /**
     * Each field is filled through its short-named setter when the database maps the stored
     * object.
     */
    private String du;
    private String eu;
    private String gu;
    private String lu;
    private String psu;
    private String su;

    // Descriptive accessors are excluded from database mapping; only the short keys are stored.
    @Exclude
    public String getDashboardBaseUrl() {
        return getDu();
    }

    public String getDu() {
        return du;
    }

    /** The host of the outside translation and dictionary services (ExternalUrls). */
    public String getEu() {
        return eu;
    }

    @Exclude
    public String getGCFDeviceApiBaseUrl() {
        return getGu();
    }

    public String getGu() {
        return gu;
    }

    @Exclude
    public String getLambdaDeviceApiBaseUrl() {
        return getLu();
    }

    public String getLu() {
        return lu;
    }

    @Exclude
    public String getPaymentSubManagerDeviceApiBaseUrl() {
        return getPsu();
    }

    public String getPsu() {
        return psu;
    }

    @Exclude
    public String getSpringBootDeviceApiBaseUrl() {
        return getSu();
    }

    public String getSu() {
        return su;
    }

    public void setDu(String du) {
        this.du = du;
    }

    public void setEu(String eu) {
        this.eu = eu;
    }

    public void setGu(String gu) {
        this.gu = gu;
    }

    public void setLu(String lu) {
        this.lu = lu;
    }

    public void setPsu(String psu) {
        this.psu = psu;
    }

    public void setSu(String su) {
        this.su = su;
    }

    /**
     * Prints su, lu, gu, psu and du under their descriptive names, in that order, for logging. A
     * missing value prints as "null".
     */
    @Override
    public String toString() {
        return "SpringBootDeviceApiBaseUrl: " + getSu() + " | "
                + "LambdaDeviceApiBaseUrl: " + getLu() + " | "
                + "GCFDeviceApiBaseUrl: " + getGu() + " | "
                + "PaymentSubManagerDeviceApiBaseUrl: " + getPsu() + " | "
                + "DashboardBaseUrl: " + getDu();
    }
}
