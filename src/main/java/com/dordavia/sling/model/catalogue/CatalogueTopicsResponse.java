/*
 * Gson-mapped response that pairs a catalogue id with its list of ProductChapter entries.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CatalogueTopicsResponse {
    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("productChapterList")
    private List<ProductChapter> productChapterList;

    public int getCatalogueId() {
        return catalogueId;
    }

    /**
     * Returns null when the JSON had no "productChapterList" key, because Gson leaves absent
     * fields at their defaults.
     */
    public List<ProductChapter> getProductChapterList() {
        return productChapterList;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setProductChapterList(List<ProductChapter> productChapterList) {
        this.productChapterList = productChapterList;
    }
}
