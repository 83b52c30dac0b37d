/*
 * Records which user accepted a session, holding a long session id, a start timestamp and the
 * acceptor's id. Numbers default to 0 and the acceptor id to null until set, and no annotations
 * rename the fields.
 */
package com.dordavia.sling.model;

public class SessionResponse {

    private long sessionId;
    private long startTimeStamp;
    private String sessionAcceptorId;

    public String getSessionAcceptorId() {
        return sessionAcceptorId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setSessionAcceptorId(String sessionAcceptorId) {
        this.sessionAcceptorId = sessionAcceptorId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }
}
