/*
 * Eagerly created singleton that forwards plan mapping inserts, clears and product lookups to one
 * ProductPlanMappingDao, returning its results unchanged.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.ProductPlanMapping;

import java.util.ArrayList;

public class ProductPlanMappingManager {

    private ProductPlanMappingDao mappingDao;
    private static final ProductPlanMappingManager instance = new ProductPlanMappingManager();

    private ProductPlanMappingManager() {
        mappingDao = new ProductPlanMappingDao();
    }

    public static ProductPlanMappingManager getInstance() {
        return instance;
    }

    public boolean insertMapping(ProductPlanMapping mapping){
        // A null mapping is already rejected by the DAO, which returns false.
        return mappingDao.insertMapping(mapping);

    }

    /**
     * Empties the whole mapping table, not just one product's rows.
     */
    public boolean clearMappings(){
        return mappingDao.clearMappings();
    }

    public ArrayList<ProductPlanMapping> getMappingsByProduct(int productId){
        return mappingDao.getMappingsByProduct(productId);
    }


}
