/*
 * Records how far a user has progressed in a product within a category and catalogue, with a
 * timestamp. The four annotated fields map to JSON keys of the same name; userName and timeStamp
 * carry no annotation, so Gson uses their field names. The fields are package-private, so code in
 * the same package can change them without the setters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UserProductProgress {

    String userName;
    @SerializedName("productId")
    int productId;
    @SerializedName("categoryId")
    int categoryId;
    @SerializedName("catalogueId")
    int catalogueId;
    @SerializedName("completionPercentage")
    int completionPercentage;
    long timeStamp=0;

    /**
     * Leaves completionPercentage at 0; use the six-argument constructor or setProgress to record
     * a value.
     */
    public UserProductProgress(String userName, int productId, int categoryId, int catalogueId, long timeStamp) {
        this.userName = userName;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
        this.timeStamp = timeStamp;
    }

    public UserProductProgress(String userName, int productId, int categoryId, int catalogueId, int completionPercentage, long timeStamp) {
        this.userName = userName;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
        this.completionPercentage = completionPercentage;
        this.timeStamp = timeStamp;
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

    /**
     * Progress is exposed as getProgress and setProgress but stored in completionPercentage, the
     * name used in JSON.
     */
    public int getProgress() {
        return completionPercentage;
    }

    public long getTimeStamp() {
        return timeStamp;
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

    public void setProgress(int completionPercentage) {
        this.completionPercentage = completionPercentage;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


}
