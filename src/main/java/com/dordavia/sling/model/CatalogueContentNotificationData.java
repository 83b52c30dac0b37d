/*
 * Payload of a catalogue content notification, filled by Gson from the serialized keys or built
 * through one of the constructors. It carries either text fields for display and analytics, or
 * catalogue, category, product and optional topic ids that point at content. Implementing
 * Serializable lets a whole instance go through Java serialization.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CatalogueContentNotificationData implements Serializable {
    /**
     * Id fields start at -1, and that value stays when Gson finds no matching key or a constructor
     * skips the field; for example, the three-id constructor leaves topicId at -1.
     */
    @SerializedName("catalogueId")
    int catalogueId = -1;
    @SerializedName("categoryId")
    int categoryId = -1;
    @SerializedName("productId")
    int productId = -1;
    @SerializedName("topicId")
    int topicId = -1;

    @SerializedName("title")
    String title;
    @SerializedName("message")
    String message;
    @SerializedName("color")
    String color;

    @SerializedName("analyticTag")
    String analyticTag;
    @SerializedName("notificationAction")
    String notificationAction;

    /**
     * Gson uses this no-arg constructor, so the -1 id initializers are in place before JSON values
     * are copied in.
     */
    public CatalogueContentNotificationData() {
    }

    public String getAnalyticTag() {
        return analyticTag;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getColor() {
        return color;
    }

    public String getMessage() {
        return message;
    }

    public String getNotificationAction() {
        return notificationAction;
    }

    public int getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setAnalyticTag(String analyticTag) {
        this.analyticTag = analyticTag;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationAction(String notificationAction) {
        this.notificationAction = notificationAction;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    /**
     * Text-only notification: all four ids stay at -1, and message and color stay null.
     */
    public CatalogueContentNotificationData(String title, String analyticTag, String notificationAction) {
        this.title = title;
        this.analyticTag = analyticTag;
        this.notificationAction = notificationAction;
    }

    /**
     * Points at content by catalogue, category and product; topicId stays -1 and all text fields
     * stay null.
     */
    public CatalogueContentNotificationData(int catalogueId, int categoryId, int productId) {
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
    }

    public CatalogueContentNotificationData(int catalogueId, int categoryId, int productId, int topicId) {
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.topicId = topicId;
    }
}
