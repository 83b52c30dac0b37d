/*
 * Groups a session's id, name, start timestamp, student and tutor ids with its list of chat
 * conversations. The timestamp field has two names: getSessionStartTimeStamp and getTimestamp read
 * the same value, and setSessionStartTimeStamp and setTimestamp both overwrite it, so a write
 * through either name shows through both getters.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;

public class SessionConversation {

    private long sessionId;
    private ArrayList<ChatConversation> chatConversations;
    private String sessionName;
    private long timestamp;
    private String studentId;
    private String tutorId;

    /**
     * Leaves the list and strings null and the ids and timestamp 0 until the setters run.
     */
    public SessionConversation(){}
    /**
     * Stores the conversation list reference as passed, so later changes to that list by the
     * caller appear here.
     */
    public SessionConversation(long sessionId, ArrayList<ChatConversation> chatConversations, String sessionName, long timestamp, String studentId, String tutorId) {
        this.sessionId = sessionId;
        this.chatConversations = chatConversations;
        this.sessionName = sessionName;
        this.timestamp = timestamp;
        this.studentId = studentId;
        this.tutorId = tutorId;
    }

    public ArrayList<ChatConversation> getChatConversations() {
        return chatConversations;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Reads the same field as getTimestamp, so after setTimestamp(100) this also returns 100.
     */
    public long getSessionStartTimeStamp() {
        return timestamp;
    }

    public String getStudentId() {
        return studentId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTutorId() {
        return tutorId;
    }

    public void setChatConversations(ArrayList<ChatConversation> chatConversations) {
        this.chatConversations = chatConversations;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionStartTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTutorId(String tutorId) {
        this.tutorId = tutorId;
    }
}
