/*
 * Lists the states a chat session can be in, each paired with a label that can differ from the
 * constant name: REJECTED maps to "Not Now" and ACCEPTED to "Begin".
 */
package com.dordavia.sling.util;

public enum SessionStatus {
    PENDING("Pending"),
    REJECTED("Not Now"),
    ACCEPTED("Begin"),
    UNANSWERED("Missed"),
    CHAT_REQ_TIMEOUT("Chat Req Timeout"),
    BUSY_SWITCH("Busy Switch"),
    BUSY_IN_SESSION("Busy In Session"),
    COMPLETED("Completed"),
    TERMINATED("Server Terminated"),
    CANCELLED_USER("User Cancelled"),
    ERROR("Error"),
    EXPIRED("Expired"),
    EXTENDED("Extended"),
    CLIENT_TERMINATED("Client Terminated"),
    /**
     * The three acknowledgement-timeout labels are short codes rather than phrases.
     */
    CHAT_REQ_ACK_TIMEOUT("CRAT"),
    LEARNER_CHAT_REQ_ACK_TIMEOUT("LCRAT"),
    TUTOR_CHAT_REQ_ACK_TIMEOUT("TCRAT");


    private String sessionStatus;

    // Each status holds a string value(sessionStatus) that can be retrieved using getSessionStatus().
    SessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }
}
