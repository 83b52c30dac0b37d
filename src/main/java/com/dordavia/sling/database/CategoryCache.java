/*
 * Gives the app one shared access point to stored categories: a single instance, built when the
 * class loads, holds one CategoryDao and passes every save and lookup straight to it, keyed by
 * catalogue or category id.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryCache {
    private static final CategoryCache INSTANCE = new CategoryCache();

    private CategoryDao store;

    private CategoryCache() {
        store = new CategoryDao();
    }

    public static CategoryCache getInstance() {
        return INSTANCE;
    }

    public void saveCategories(List<Category> categories, int catalogueId) {
        // A null list is dropped silently, but an empty list is still passed to the DAO.
        if (categories == null) {
            return;
        }

        store.saveCategories(categories, catalogueId);
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        return store.getCategories(catalogueId);
    }

    public Category getCategory(int categoryId) {
        return store.getCategory(categoryId);
    }
}
