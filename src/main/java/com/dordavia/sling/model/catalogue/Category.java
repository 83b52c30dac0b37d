/*
 * Holds one catalogue category, filled either by Gson from the catalogue JSON, using the
 * SerializedName keys, or through the constructor from stored columns. The constructor sets every
 * field except products.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A category of a catalogue, from the catalogue JSON or the category table. Only the JSON carries
 * the products; a category read from the table has none.
 */
public class Category implements Serializable {

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("categoryName")
    private String categoryName;

    @SerializedName("categoryDescription")
    private String categoryDescription;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("sortKey")
    private int sortKey;

    /**
     * Stays null, not empty, in an instance built by the constructor; it is set only through
     * deserialization.
     */
    @SerializedName("products")
    private List<Product> products;

    public Category(int categoryId, String categoryName, String categoryDescription, int catalogueId, int sortKey) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryDescription = categoryDescription;
        this.catalogueId = catalogueId;
        this.sortKey = sortKey;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * Callers must handle null, because a category built from the table never has a product list.
     */
    public List<Product> getProducts() {
        return products;
    }
}
