/*
 * Links a product and category to their chapter list, filled by Gson from the "categoryId",
 * "productId" and "chapters" keys. The class has no constructor of its own, so an instance built
 * in code starts with ids of 0 and null chapters until the setters run.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.TrendCategory;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductChapter {
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("chapters")
    private List<TrendCategory> chapters;
    @SerializedName("productId")
    private int productId;

    public int getCategoryId() {
        return categoryId;
    }

    public List<TrendCategory> getChapters() {
        return chapters;
    }

    public int getProductId() {
        return productId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setChapters(List<TrendCategory> chapters) {
        this.chapters = chapters;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }
}
