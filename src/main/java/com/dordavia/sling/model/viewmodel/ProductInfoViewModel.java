/*
 * Builds display data for one product's info screen from a Product and from three lookups on the
 * CatalogueController singleton made during construction. The copied fields and lookup results are
 * snapshots: nothing is recomputed later, and every field can be replaced through its setter.
 * progressText and isFinalReportToBeShown are never set by the constructor and stay null and false
 * until their setters run.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Product;

public class ProductInfoViewModel {
    private float courseProgress;
    private boolean hasPaidPlans;
    private int id;
    private boolean isCertified;
    private boolean isFinalReportToBeShown;
    private String mediaUrl;
    private String name;
    private String description;
    private String progressText;
    /**
     * Set in the constructor from getTrendCount for this product id, so -1 only shows before that
     * assignment.
     */
    private int totalTopicCount = -1;
    int categoryId;
    int catalogueId;

    public ProductInfoViewModel(Product product) {
        this.id = product.getProductId();
        this.categoryId = product.getCategoryId();
        this.catalogueId = product.getCatalogueId();
        this.name = product.getProductName();
        this.description = product.getProductOverview();
        this.mediaUrl = product.getImageURL();
        this.isCertified = product.getIsCertified();
        // This lookup is keyed by catalogue, category and product id together, while the next one
        // uses only the product id.
        this.courseProgress = CatalogueController.getInstance().getTotalTopicCount(product.getCatalogueId(), product.getCategoryId(), product.getProductId());
        this.totalTopicCount = CatalogueController.getInstance().getTrendCount(this.id);
        // Runs last because it reads this.id, which is assigned at the top of the constructor.
        initHasPaidPlans();
    }

    private void initHasPaidPlans() {
        // True when the controller returns at least one plan for this product id; a null list
        // would throw here.
        this.hasPaidPlans = !CatalogueController.getInstance().getPlans(this.id).isEmpty();
    }

    public int getCatalogueId() {
        return this.catalogueId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public float getCourseProgress() {
        return this.courseProgress;
    }

    public String getDescription() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    public String getMediaUrl() {
        return this.mediaUrl;
    }

    public String getName() {
        return this.name;
    }

    public String getProgressText() {
        return this.progressText;
    }

    public int getTotalTopicCount() {
        return this.totalTopicCount;
    }

    public boolean hasPaidPlans() {
        return this.hasPaidPlans;
    }

    public boolean isCertified() {
        return this.isCertified;
    }

    public boolean isFinalReportToBeShown() {
        return this.isFinalReportToBeShown;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCertified(boolean certified) {
        this.isCertified = certified;
    }

    public void setCourseProgress(float courseProgress) {
        this.courseProgress = courseProgress;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFinalReportToBeShown(boolean finalReportToBeShown) {
        this.isFinalReportToBeShown = finalReportToBeShown;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public void setTotalTopicCount(int totalTopicCount) {
        this.totalTopicCount = totalTopicCount;
    }
}
