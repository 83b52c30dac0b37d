/*
 * Single shared entry point for product progress, wrapping one ProductProgressDao. saveProgress
 * refuses items that carry a -1 id. The other methods forward their arguments unchanged, including
 * the differing argument orders of the two progress lookups.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserProductProgress;

import java.util.ArrayList;

public class ProductProgressStore {

    private static final ProductProgressStore instance = new ProductProgressStore();

    private ProductProgressDao progressDao = new ProductProgressDao();

    private ProductProgressStore() {

    }

    public static ProductProgressStore getInstance() {
        return instance;
    }

    /**
     * Any id equal to -1 skips the write and returns -1, the same value a failed replace returns.
     * For example, catalogue 5, category -1, product 7 writes nothing and returns -1.
     */
    public long saveProgress(UserProductProgress progress) {
        if (progress.getCatalogueId() != -1 && progress.getCategoryId() != -1 && progress.getProductId() != -1)
            return progressDao.insertProgress(progress);
        else
            return -1;
    }

    /**
     * The arguments run catalogue, category, product here and product, category, catalogue in
     * getProgressOrMinusOne. Callers must match each signature.
     */
    public int getProgressOrZero(int catalogueId, int categoryId, int productId) {
        return progressDao.queryProgressOrZero(catalogueId, categoryId, productId);
    }

    public int getProgressOrMinusOne(int productId, int categoryId, int catalogueId) {
        return progressDao.queryProgressOrMinusOne(productId, categoryId, catalogueId);
    }

    public ArrayList<UserProductProgress> getProgressesByCatalogue(int catalogueId) {
        return progressDao.queryProgressesByCatalogue(catalogueId);
    }

    public UserProductProgress getProgressItem(int productId, int categoryId, int catalogueId) {
        return progressDao.queryProgressItem(productId, categoryId, catalogueId);
    }

    /**
     * Unlike saveProgress, this does not check for -1 ids; it updates whatever row the ids select.
     */
    public long updateProgress(UserProductProgress progressItem) {
        return progressDao.updateProgress(progressItem);
    }

}
