/*
 * Carries a user's progress update for one topic, along with its catalogue, category and product
 * ids and a session id, which Gson serializes under the keys of the same names.
 * DeviceProgressTrackerResponse can be built directly from it, copying every field and starting
 * its topic count at 0.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

public class TopicStatusRequest {
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("progressStatus")
    private int progressStatus;
    /**
     * This is a long, unlike the int ids, so session values beyond the int range are kept whole.
     */
    @SerializedName("sessionId")
    private long sessionId;
    @SerializedName("topicId")
    private int topicId;
    @SerializedName("userName")
    private String userName;

    /**
     * The streamId argument is stored as sessionId and sent under the "sessionId" key. The
     * arguments run userName, topicId, progressStatus, streamId, then the three ids, so the long
     * sits between ints. In DeviceProgressTrackerResponse's constructor, sessionId comes last
     * instead.
     */
    public TopicStatusRequest(String userName, int topicId, int progressStatus, long streamId, int catalogueId, int categoryId, int productId) {
        this.userName = userName;
        this.topicId = topicId;
        this.progressStatus = progressStatus;
        this.sessionId = streamId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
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

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
