/*
 * Models a session acknowledgement that Gson maps from the keys "ackStatus",
 * "extendedSessionDuration", "sessionId" and "sessionStatus". Only ackStatus is numeric. The
 * session id, duration and status are kept as Strings, unlike the long session id in Session, so
 * callers must convert them themselves. Fields not present in the JSON stay 0 or null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class SessionAck {
    @SerializedName("ackStatus")
    private int ackStatus;
    @SerializedName("extendedSessionDuration")
    private String extendedSessionDuration;
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("sessionStatus")
    private String sessionStatus;

    public int getAckStatus() {
        return ackStatus;
    }

    public String getExtendedSessionDuration() {
        return extendedSessionDuration;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setAckStatus(int ackStatus) {
        this.ackStatus = ackStatus;
    }

    public void setExtendedSessionDuration(String extendedSessionDuration) {
        this.extendedSessionDuration = extendedSessionDuration;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }
}
