/*
 * Holds the premium catalogues row: its catalogue view models and whether the row offers "see
 * all".
 */
package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

/**
 * The premium catalogues row of the catalogue list.
 */
public class PremiumCataloguesViewModel {
    private ArrayList<CatalogueViewModel> catalogueViewModels;
    private boolean isSeeAllEnabled;

    public PremiumCataloguesViewModel(ArrayList<CatalogueViewModel> catalogueViewModels, boolean isSeeAllEnabled) {
        // The list is stored as passed in, so changes the caller later makes to it show in this
        // row.
        this.catalogueViewModels = catalogueViewModels;
        this.isSeeAllEnabled = isSeeAllEnabled;
    }

    public ArrayList<CatalogueViewModel> getCatalogueViewModels() {
        return catalogueViewModels;
    }

    public boolean isSeeAllEnabled() {
        return isSeeAllEnabled;
    }
}
