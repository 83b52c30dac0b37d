/*
 * Carries one session report to be sent as JSON. Each field maps by @SerializedName to a key
 * spelled exactly like the field. The ten-argument constructor sets every field at once, and the
 * getters and setters then read or replace them one by one. The class does no validation, so zero
 * ids, a zero timestamp or a null report, userName or topicName are all passed through unchanged.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class SaveSessionReportRequest {

    /**
     * Session id and timestamp are long and the other ids are int, so they must come from sources
     * of matching width.
     */
    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("productId")
    private int productId;

    @SerializedName("topicId")
    private int topicId;

    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("sessionType")
    private int sessionType;

    /**
     * The report is an opaque string here; nothing in this class builds or checks its contents.
     */
    @SerializedName("report")
    private String report;

    @SerializedName("userName")
    private String userName;

    @SerializedName("topicName")
    private  String topicName;

    /**
     * Arguments are assigned in declaration order. catalogueId, categoryId, productId and topicId
     * are adjacent ints, and report, userName and topicName are adjacent Strings, so swapping two
     * of them still compiles but sends values under the wrong keys.
     */
    public SaveSessionReportRequest(long sessionId,int catalogueId,int categoryId,int productId,int topicId,
                                    long timeStamp,int sessionType,String report,String userName,String topicName){

        this.sessionId = sessionId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.topicId = topicId;
        this.timeStamp = timeStamp;
        this.sessionType = sessionType;
        this.report = report;
        this.userName  = userName;
        this.topicName = topicName;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getProductId() {
        return productId;
    }

    public String getReport() {
        return report;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getUserName() {
        return userName;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
