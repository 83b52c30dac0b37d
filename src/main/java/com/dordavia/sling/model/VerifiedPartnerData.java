/*
 * Gson-mapped pair of a partner's integer id and its verification payload, read and written under
 * the keys partnerID and partnerVerificationDataObj.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class VerifiedPartnerData {

    @SerializedName("partnerID")
    private int partnerID;

    /**
     * Typed as Object, so Gson writes it by the runtime type of the value, and reading it back
     * yields generic maps, lists or primitives.
     */
    @SerializedName("partnerVerificationDataObj")
    private Object partnerVerificationDataObj;

    public VerifiedPartnerData(int partnerID, Object partnerVerificationDataObj) {
        this.partnerID = partnerID;
        this.partnerVerificationDataObj = partnerVerificationDataObj;
    }

    public int getPartnerID() {
        return partnerID;
    }

    public Object getPartnerVerificationDataObj() {
        return partnerVerificationDataObj;
    }

    public void setPartnerID(int partnerID) {
        this.partnerID = partnerID;
    }

    public void setPartnerVerificationDataObj(Object partnerVerificationDataObj) {
        this.partnerVerificationDataObj = partnerVerificationDataObj;
    }
}
