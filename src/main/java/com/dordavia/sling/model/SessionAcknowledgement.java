/*
 * Pairs a long session id with an int acknowledgement status. Both default to 0 until set, and the
 * class has no serialization annotations.
 */
package com.dordavia.sling.model;

public class SessionAcknowledgement {

    private long sessionId;
    private int sessionAckStatus;

    public int getSessionAckStatus() {
        return sessionAckStatus;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionAckStatus(int sessionAckStatus) {
        this.sessionAckStatus = sessionAckStatus;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }
}
