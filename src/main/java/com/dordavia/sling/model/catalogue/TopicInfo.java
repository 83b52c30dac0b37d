/*
 * Groups a Trend topic with the chapter, product, category and catalogue ids that place it in the
 * catalogue. It can be built from a Trend object, or from a trend id that the CatalogueController
 * singleton resolves while the object is being constructed.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.Trend;

public class TopicInfo {
    private Trend topic;
    private int chapterId;
    private int productId;
    private int categoryId;
    private int catalogueId;

    public TopicInfo(Trend trend, int chapterId, int productId, int categoryId, int catalogueId) {
        this.topic = trend;
        this.chapterId = chapterId;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getChapterId() {
        return chapterId;
    }

    public int getProductId() {
        return productId;
    }

    public Trend getTopic() {
        return topic;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setTopic(Trend topic) {
        this.topic = topic;
    }

    /**
     * The lookup happens once, at construction. The stored Trend is whatever getTrend returns for
     * that id at that moment, and it is not looked up again; only setTopic replaces it.
     */
    public TopicInfo(int trendId, int chapterId, int productId, int categoryId, int catalogueId) {
        this(CatalogueController.getInstance().getTrend(trendId), chapterId, productId, categoryId, catalogueId);
    }
}
