/*
 * Describes a request for a session, covering catalog, category, product and topic ids, a
 * duration, a name, a request id, the requestor, a request timestamp and a list of rejectors. All
 * values are plain fields with getters and setters and no checks. Unset ids, duration and
 * timestamps read as 0, and unset strings and the rejector list read as null.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;

public class SessionRequest {

    private int catalogId;
    private int categoryId;
    private int productId;
    private int sessionDuration;
    private int topicId;
    private String sessionName;
    private long sessionRequestId;
    private String sessionRequestor;
    private long requestTimeStamp;
    /**
     * Starts null, so callers must set a list before adding rejectors or reading its size.
     */
    private ArrayList<String> sessionRejectorList;

    public int getCatalogId() {
        return catalogId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getProductId() {
        return productId;
    }

    public long getRequestTimeStamp() {
        return requestTimeStamp;
    }

    public int getSessionDuration() {
        return sessionDuration;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Returns the stored list itself, so adding a rejector through the result changes this
     * request.
     */
    public ArrayList<String> getSessionRejectorList() {
        return sessionRejectorList;
    }

    public long getSessionRequestId() {
        return sessionRequestId;
    }

    public String getSessionRequestor() {
        return sessionRequestor;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setRequestTimeStamp(long requestTimeStamp) {
        this.requestTimeStamp = requestTimeStamp;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setSessionRejectorList(ArrayList<String> sessionRejectorList) {
        this.sessionRejectorList = sessionRejectorList;
    }

    public void setSessionRequestId(long sessionRequestId) {
        this.sessionRequestId = sessionRequestId;
    }

    public void setSessionRequestor(String sessionRequestor) {
        this.sessionRequestor = sessionRequestor;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }
}
