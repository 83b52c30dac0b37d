/*
 * Holds a long timestamp and a boolean flag, with plain accessors. RemotePageUserData reads this
 * class from its "extras" JSON key. With no @SerializedName here, the JSON keys must match the
 * field names; absent keys leave 0 and false.
 */
package com.dordavia.sling.model.remotepages.nps.data;

public class RemotePageNPSExtras {
    long npsDeferredTS;
    boolean showNPSPostPaymentEventEnabled;

    public long getNpsDeferredTS() {
        return npsDeferredTS;
    }

    public boolean isShowNPSPostPaymentEventEnabled() {
        return showNPSPostPaymentEventEnabled;
    }

    public void setNpsDeferredTS(long npsDeferredTS) {
        this.npsDeferredTS = npsDeferredTS;
    }

    public void setShowNPSPostPaymentEventEnabled(boolean showNPSPostPaymentEventEnabled) {
        this.showNPSPostPaymentEventEnabled = showNPSPostPaymentEventEnabled;
    }
}
