/*
 * Copies one Catalogue's id, name, premium flag, image URL and subscription flag into a display
 * model, and counts its products through the CatalogueController singleton during construction.
 * The categories list starts empty and is filled only through setCategories. Every field can be
 * replaced afterwards through its setter.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;

public class CatalogueViewModel {
    private ArrayList<CategoryViewModel> categories;
    private int catalogueId;
    private String catalogueName;
    private int productCount;
    private boolean isCatalogueSubscription;
    private String imageURL;
    private boolean isPremium;

    public CatalogueViewModel(Catalogue catalogue) {
        this.categories = new ArrayList<>();
        // These -1 defaults are overwritten by the catalogue's values a few lines below, so a
        // successfully built instance never keeps them.
        this.catalogueId = -1;
        this.productCount = -1;
        this.catalogueId = catalogue.getCatalogueId();
        this.catalogueName = catalogue.getCatalogueName();
        this.isPremium = catalogue.isPremiumCatalogue();
        this.imageURL = catalogue.getImageURL();
        // isCatalogueSubscription() returns an int here; only exactly 1 counts as a subscription,
        // so 0, 2 or -1 all give false.
        this.isCatalogueSubscription = catalogue.isCatalogueSubscription() == 1;
        // The count is taken once from the controller's product list for this catalogue id and is
        // not refreshed if that list changes later; a null list from the controller would throw
        // here.
        this.productCount = CatalogueController.getInstance().getProducts(catalogue.getCatalogueId()).size();
    }

    public int getCatalogueId() {
        return this.catalogueId;
    }

    public String getCatalogueName() {
        return this.catalogueName;
    }

    public ArrayList<CategoryViewModel> getCategories() {
        return this.categories;
    }

    public String getImageURL() {
        return this.imageURL;
    }

    public int getProductCount() {
        return this.productCount;
    }

    public boolean isCatalogueSubscription() {
        return this.isCatalogueSubscription;
    }

    public boolean isPremium() {
        return this.isPremium;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCatalogueName(String catalogueName) {
        this.catalogueName = catalogueName;
    }

    public void setCatalogueSubscription(boolean isCatalogueSubscription) {
        this.isCatalogueSubscription = isCatalogueSubscription;
    }

    public void setCategories(ArrayList<CategoryViewModel> categories) {
        this.categories = categories;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setPremium(boolean premium) {
        this.isPremium = premium;
    }

    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }
}
