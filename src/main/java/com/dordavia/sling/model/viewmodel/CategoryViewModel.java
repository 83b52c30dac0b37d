/*
 * Display model for one Category: copies its id, name and catalogue id, then holds the category's
 * product view models. setProducts derives hasProducts and isSeeAllEnabled from the new list; both
 * flags start false until setProducts or their own setters are called.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;

public class CategoryViewModel {
    private int catalogueId;
    private String categoryName;
    private int categoryId;
    boolean hasProducts;
    private ArrayList<ProductViewModel> products;
    boolean isSeeAllEnabled;

    public CategoryViewModel(Category category) {
        this.products = new ArrayList<>();
        this.categoryId = -1;
        this.catalogueId = -1;
        this.categoryId = category.getCategoryId();
        this.categoryName = category.getCategoryName();
        this.catalogueId = category.getCatalogueId();
    }

    public int getCatalogueId() {
        return this.catalogueId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }

    public String getCategoryName() {
        return this.categoryName;
    }

    /**
     * Reads the current list directly, so it can disagree with hasProducts if the list was mutated
     * after setProducts.
     */
    public int getProductSize() {
        return this.products.size();
    }

    public ArrayList<ProductViewModel> getProducts() {
        return this.products;
    }

    public boolean hasProducts() {
        return this.hasProducts;
    }

    public boolean isSeeAllEnabled() {
        return this.isSeeAllEnabled;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setHasProducts(boolean hasProducts) {
        this.hasProducts = hasProducts;
    }

    public void setProducts(ArrayList<ProductViewModel> products) {
        this.products = products;
        // See-all needs three or more products: a size of 2 gives false and 3 gives true. A null
        // list throws here after the field has already been replaced.
        setSeeAllEnabled(products.size() > 2);
        setHasProducts(products.size() > 0);
    }

    public void setSeeAllEnabled(boolean seeAllEnabled) {
        this.isSeeAllEnabled = seeAllEnabled;
    }
}
