/*
 * Carries one topic's progress record for a user, with catalogue, category, product and topic ids,
 * a session id and a topic count. It can be built field by field, or copied from a
 * TopicStatusRequest, which starts the topic count at 0. Gson maps each annotated field to the
 * JSON key of the same name.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

public class DeviceProgressTrackerResponse {
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("progressStatus")
    private int progressStatus;
    @SerializedName("sessionId")
    private long sessionId;
    @SerializedName("topicCount")
    private int topicCount;
    @SerializedName("topicId")
    private int topicId;

    private String userName;

    /**
     * The argument order differs from TopicStatusRequest's constructor. Here topicCount comes
     * before the three ids and sessionId comes last, so swapping two adjacent int arguments
     * compiles without error but stores the wrong values.
     */
    public DeviceProgressTrackerResponse(String userName, int topicId, int progressStatus, int topicCount, int catalogueId, int categoryId, int productId, long sessionId) {
        this.userName = userName;
        this.topicId = topicId;
        this.progressStatus = progressStatus;
        this.topicCount = topicCount;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.sessionId = sessionId;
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

    public int getProgressStatus() {
        return progressStatus;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public int getTopicId() {
        return topicId;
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

    public void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Copies every field of the request and sets topicCount to 0, because the request carries no
     * count. The request's sessionId, which it built from its streamId argument, becomes this
     * sessionId. A null request throws NullPointerException on the first getter call.
     */
    public DeviceProgressTrackerResponse(TopicStatusRequest topicStatusRequest) {
        this.userName = topicStatusRequest.getUserName();
        this.topicId = topicStatusRequest.getTopicId();
        this.progressStatus = topicStatusRequest.getProgressStatus();
        this.topicCount = 0;
        this.catalogueId = topicStatusRequest.getCatalogueId();
        this.categoryId = topicStatusRequest.getCategoryId();
        this.productId = topicStatusRequest.getProductId();
        this.sessionId = topicStatusRequest.getSessionId();
    }
}
