/*
 * Forwards product saves and lookups to one ProductDao, held by an instance created when the class
 * loads, so all callers share the same DAO. Lookups go by catalogue, category or product id, and
 * getIdMapping passes its id list to the DAO unchanged.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton access to the stored products.
 */
public class ProductCache {
    private static final ProductCache INSTANCE = new ProductCache();

    private ProductDao store;

    private ProductCache() {
        store = new ProductDao();
    }

    public static ProductCache getInstance() {
        return INSTANCE;
    }

    public void saveProducts(int catalogueId, int categoryId, List<Product> productList) {
        // A null product list is ignored without error, while an empty list is still passed on.
        if (productList == null) {
            return;
        }

        store.saveProducts(catalogueId, categoryId, productList);
    }

    public ArrayList<Product> getProducts(int catalogueId) {
        return store.getProducts(catalogueId);
    }

    public ArrayList<Product> getProductsByCategory(int categoryId) {
        return store.getProductsByCategory(categoryId);
    }

    public HashMap<Integer, Integer> getIdMapping(ArrayList<Integer> indexIds) {
        return store.getIdMapping(indexIds);
    }

    public Product getProduct(int productId) {
        return store.getProduct(productId);
    }
}
