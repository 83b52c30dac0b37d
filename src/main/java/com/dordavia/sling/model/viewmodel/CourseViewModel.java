/*
 * Display model for one course in a progress list: name, image, product, category and catalogue
 * ids, a status string and a progress value starting at 0. Setting progress also picks which
 * progress-bar drawable to show, so the two stay consistent as long as progress changes through
 * setProgress.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.R;

public class CourseViewModel {
    private int categoryId;
    private int catalogueId;
    private String imageUrl;
    private String name;
    private int productId;
    private int progress = 0;
    /**
     * -1 means no drawable chosen yet; it stays so until setProgress or initProgressDrawable runs,
     * since the constructor calls neither.
     */
    private int progressDrawableRes = -1;
    private String status;

    public CourseViewModel(String name, String imageUrl, int productId, int categoryId, int catalogueId) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
    }

    public int getCatalogueId() {
        return this.catalogueId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getName() {
        return this.name;
    }

    public int getProductId() {
        return this.productId;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getProgressDrawableRes() {
        return this.progressDrawableRes;
    }

    public String getStatus() {
        return this.status;
    }

    public void initProgressDrawable() {
        // Only exactly 100 selects the complete style; 99 or 101 both get the ordinary one.
        this.progressDrawableRes = this.progress == 100 ? R.drawable.course_progressbar_complete_selector_bg : R.drawable.course_progressbar_selector_bg;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Recomputing here keeps the drawable matched to the new progress; setProgressDrawableRes
        // can still override it afterwards.
        initProgressDrawable();
    }

    public void setProgressDrawableRes(int progressDrawableRes) {
        this.progressDrawableRes = progressDrawableRes;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
