/*
 * Stores and reads catalogue products in the "product" table through the inherited db handle.
 * insertProduct turns one Product into a row and saveProducts repeats it over a list; the read
 * methods query by category, by catalogue through a join, or by id, mapping each row back with
 * readProduct. getIdMapping instead reports which category each of a set of product ids belongs
 * to.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDao extends BaseDao {

    public long insertProduct(int catalogueId, int categoryId, Product product) {
        long productId = product.getProductId();
        ContentValues values = new ContentValues();
        // A zero or negative id is left out, so the table's own default for productId applies.
        if (productId > 0) {
            values.put("productId", product.getProductId());
        }
        values.put("catalogueId", catalogueId);
        values.put("categoryId", categoryId);
        values.put("productName", product.getProductName());
        values.put("productOverview", product.getProductOverview());
        values.put("imageURL", product.getImageURL());
        values.put("thumbnailURL", product.getThumbnailURL());
        values.put("logoURL", product.getLogoURL());
        // The three flags are stored as 1 or 0, and readProduct reads them back as ints, so a
        // stored true comes back as 1.
        values.put("isCertified", product.getIsCertified() ? 1 : 0);
        values.put("isNew", product.getIsNew() ? 1 : 0);
        values.put("isOneTapItem", product.getIsOneTapItem() ? 1 : 0);
        values.put("productTopicCount", product.getProductTopicCount());
        values.put("sortKey", product.getSortKey());
        values.put("productStatus", product.getProductStatus());
        // The insert result is returned here but ignored by saveProducts.
        return db.insert("product", null, values);
    }

    /**
     * Rows are inserted one by one, each tagged with the given catalogue and category rather than
     * any ids inside the Product.
     */
    public void saveProducts(int catalogueId, int categoryId, List<Product> productList) {
        for (Product product : productList) {
            insertProduct(catalogueId, categoryId, product);
        }
    }

    public ArrayList<Product> getProductsByCategory(int categoryId) {
        String sql = "? = categoryId";
        String[] whereVals = new String[]{categoryId + ""};
        // Distinct rows in the category, ordered by sortKey; the list is empty, not null, when
        // nothing matches.
        Cursor cursor = db.query(true, "product",
                null, sql, whereVals, null, null, "sortKey", null);

        ArrayList<Product> productList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Product product = readProduct(cursor);
                    productList.add(product);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return productList;
    }

    public ArrayList<Product> getProducts(int catalogueId) {
        // Joins product to category to catalogue, so a product is returned only when its category
        // row exists and points to an existing catalogue with this id; the product's own
        // catalogueId column is not consulted. No ORDER BY is given, so row order is not fixed by
        // the query.
        String sql = "SELECT product.* " +
                " FROM product, category, catalogue " +
                "WHERE product.categoryId = category.categoryId " +
                "AND category.catalogueId = catalogue.catalogueId " +
                "AND catalogue.catalogueId = " + catalogueId;
        Cursor cursor = db.rawQuery(sql, null);
        ArrayList<Product> productList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Product product = readProduct(cursor);
                    productList.add(product);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return productList;
    }

    public HashMap<Integer,Integer> getIdMapping(ArrayList<Integer> productIds) {
        HashMap<Integer,Integer> map = new HashMap<>();
        // Null or empty input returns an empty map without running a query, so the IN list is
        // never empty.
        if (productIds == null || productIds.isEmpty()) {
            return map;
        }
        // For ids [3, 7] the loop builds "3,7,", and replaceAll strips the final comma to give "IN
        // (3,7)".
        StringBuilder productsStr = new StringBuilder("");
        for (Integer productId : productIds) {
            productsStr.append(productId).append(",");
        }
        String sql = "SELECT productId , categoryId FROM product " +
                "WHERE productId IN (" +
                productsStr.toString().replaceAll(",$", "") +
                ")";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int product = cursor.getInt(cursor.getColumnIndex("productId"));
                    int category = cursor.getInt(cursor.getColumnIndex("categoryId"));
                    // Each productId maps to its categoryId; ids with no row are absent, and
                    // duplicate input ids yield one entry.
                    map.put(product, category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return map;
    }

    public Product getProduct(int productId) {
        String whereClause = "? = productId";
        String[] whereVals = new String[]{productId + ""};
        // Only the first row is mapped; null means no product has that id.
        Cursor cursor = db.query(true, "product", null, whereClause, whereVals, null, null, null, null);
        Product product = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                product = readProduct(cursor);
            }
            cursor.close();
        }
        return product;
    }

    private Product readProduct(Cursor cursor) {
        return new Product(cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getString(cursor.getColumnIndex("productName")),
                cursor.getString(cursor.getColumnIndex("productOverview")),
                cursor.getString(cursor.getColumnIndex("imageURL")),
                cursor.getString(cursor.getColumnIndex("thumbnailURL")),
                cursor.getString(cursor.getColumnIndex("logoURL")),
                cursor.getInt(cursor.getColumnIndex("isCertified")),
                cursor.getInt(cursor.getColumnIndex("isNew")),
                cursor.getInt(cursor.getColumnIndex("isOneTapItem")),
                cursor.getInt(cursor.getColumnIndex("productTopicCount")),
                cursor.getInt(cursor.getColumnIndex("sortKey")),
               cursor.getInt(cursor.getColumnIndex("productStatus"))
        );
    }

}
