/*
 * Describes one catalogue product as read from JSON and passed around through Java serialization:
 * ids, name, overview, image URLs, counts, progress, status and chapter list. The getters
 * getIsCertified, getIsNew and getIsOneTapItem turn integer flags into booleans, treating only 1
 * as true. isComingSoon matches the status integer against the ProductStatus enum by ordinal. The
 * long constructor sets most fields; chapters and productProgress are filled only by Gson or their
 * setters.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.TrendCategory;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {
    private int catalogueId;
    @SerializedName("chapters")
    private List<TrendCategory> chapters;
    private int categoryId;
    @SerializedName("imageURL")
    private String imageURL;
    @SerializedName("isCertified")
    private int isCertified;
    @SerializedName("isNew")
    private int isNew;
    @SerializedName("isOneTapItem")
    private int isOneTapItem;
    @SerializedName("logoURL")
    private String logoURL;
    @SerializedName("productId")
    private int productId;

    @SerializedName("productName")
    private String productName;
    @SerializedName("productOverview")
    private String productOverview;
    /**
     * The constructor does not set this field, so it stays 0 unless JSON or setProductProgress
     * supplies a value.
     */
    @SerializedName("productProgress")
    private int productProgress;
    @SerializedName("productStatus")
    private int productStatus;
    @SerializedName("productTopicCount")
    private int productTopicCount;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("thumbnailURL")
    private String thumbnailURL;

    /**
     * Takes fourteen values, many of them adjacent ints, so callers must keep this exact order.
     * chapters stays null and productProgress stays 0.
     */
    public Product(int productId, int catalogueId, int categoryId, String productName, String productOverview, String imageURL,
                   String thumbnailURL, String logoURL, int isCertified, int isNew, int isOneTapItem, int productTopicCount,
                   int sortKey, int productStatus) {
        this.productId = productId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productName = productName;
        this.productOverview = productOverview;
        this.imageURL = imageURL;
        this.thumbnailURL = thumbnailURL;
        this.logoURL = logoURL;
        this.isCertified = isCertified;
        this.isNew = isNew;
        this.isOneTapItem = isOneTapItem;
        this.productTopicCount = productTopicCount;
        this.sortKey = sortKey;
        this.productStatus = productStatus;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public List<TrendCategory> getChapters() {
        return chapters;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Returns true for 1; 0, any other number, or a missing key (which leaves 0) all give false.
     * getIsNew and getIsOneTapItem follow the same rule.
     */
    public boolean getIsCertified() {
        return isCertified == 1;
    }

    public boolean getIsNew() {
        return isNew == 1;
    }

    public boolean getIsOneTapItem() {
        return isOneTapItem == 1;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductOverview() {
        return productOverview;
    }

    public int getProductProgress() {
        return productProgress;
    }

    public int getProductStatus() {
        return productStatus;
    }

    public int getProductTopicCount() {
        return productTopicCount;
    }

    public int getSortKey() {
        return sortKey;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    /**
     * Compares the stored int with COMINGSOON's ordinal, which is 2, so a status of 0 or 1 gives
     * false.
     */
    public boolean isComingSoon() {
        return productStatus == ProductStatus.COMINGSOON.ordinal();
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setChapters(List<TrendCategory> chapters) {
        this.chapters = chapters;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setIsCertified(int isCertified) {
        this.isCertified = isCertified;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public void setIsOneTapItem(int isOneTapItem) {
        this.isOneTapItem = isOneTapItem;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductOverview(String productOverview) {
        this.productOverview = productOverview;
    }

    public void setProductProgress(int productProgress) {
        this.productProgress = productProgress;
    }

    public void setProductStatus(int productStatus) {
        this.productStatus = productStatus;
    }

    public void setProductTopicCount(int productTopicCount) {
        this.productTopicCount = productTopicCount;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    /**
     * Prints only the three ids and leaves the name, overview and URLs out.
     */
    @Override
    public String toString() {
        return "Product{" +
                "productId=" + productId +
                ", catalogueId=" + catalogueId +
                ", categoryId=" + categoryId +
                '}';
    }

    /**
     * Stored status integers are matched by position (ACTIVATED 0, DEACTIVATED 1, COMINGSOON 2).
     * Reordering or inserting constants changes how isComingSoon reads existing values.
     */
    public enum ProductStatus {
        ACTIVATED,
        DEACTIVATED,
        COMINGSOON
    }
}
