/*
 * Describes a chapter tied to a catalogue, a category and a product, and implements Item so that
 * chapters can sit in lists of Item values. Only chapterId, chapterName and sortKey carry Gson
 * keys. The catalogue, category and product ids are filled by the constructor or the setters.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.Item;
import com.google.gson.annotations.SerializedName;

public class Chapter implements Item {
    @SerializedName("chapterId")
    int chapterId;
    @SerializedName("chapterName")
    String chapterName;
    @SerializedName("sortKey")
    private int sortKey;
    private int categoryId;
    private int catalogueId;
    private int productId;

    public Chapter(int chapterId, int catalogueId, int categoryId, int productId, String chapterName, int sortKey) {
        this.chapterId = chapterId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.chapterName = chapterName;
        this.sortKey = sortKey;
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

    public String getChapterName() {
        return chapterName;
    }

    public int getProductId() {
        return productId;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * Returns true for every Chapter, so code that branches on Item.isCategory() treats chapters
     * as the category kind.
     */
    @Override
    public boolean isCategory() {
        return true;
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

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * The output lists the four ids but omits chapterName and sortKey.
     */
    @Override
    public String toString() {
        return "Chapter{" +
                "chapterId=" + chapterId +
                ", catalogueId=" + catalogueId +
                ", categoryId=" + categoryId +
                ", productId=" + productId +
                '}';
    }
}
