package com.dordavia.sling.model.viewmodel;

/**
 * One row of a catalogue, product or topic list: the row type the adapter switches on, and the
 * view model (or text) that the row shows.
 */
public class CatalogueListItem {
    private int itemType;
    private Object viewModel;

    public CatalogueListItem(int itemType, Object viewModel) {
        this.itemType = itemType;
        this.viewModel = viewModel;
    }

    public int getItemType() {
        return itemType;
    }

    public Object getViewModel() {
        return viewModel;
    }
}
