/*
 * Persists which plans cover which products in the "product_plan_mapping" table. Rows are built by
 * toContentValues and read back by readMapping, both static, so the instance methods only wrap the
 * table calls around them.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavia.sling.model.catalogue.ProductPlanMapping;

import java.util.ArrayList;

public class ProductPlanMappingDao extends BaseDao {

    /**
     * Static and given its own database handle, so the table can be emptied without a DAO
     * instance; it runs the same unfiltered delete as clearMappings.
     */
    public static boolean deleteTable(SQLiteDatabase db) {
        return db.delete("product_plan_mapping", null, null) != -1;
    }

    public boolean insertMapping(ProductPlanMapping mapping){
        // A null mapping returns false without touching the database.
        if (mapping == null) return false;

        return db.insert("product_plan_mapping", null, toContentValues(mapping)) != -1;
    }

    public boolean clearMappings(){
        return db.delete("product_plan_mapping",null,null)!=-1;
    }

    public ArrayList<ProductPlanMapping> getMappingsByProduct(int productId){
        ArrayList<ProductPlanMapping> mappings = new ArrayList<>();
        String sqlString= "? = productId";
        String [] whereArgs={ productId+""};
        // Distinct rows for the product in no set order; no match gives an empty list.
        Cursor cursor =db.query(true, "product_plan_mapping",null,sqlString,whereArgs,null,null,null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()){
                do{
                    ProductPlanMapping mapping = readMapping(cursor);
                    mappings.add(mapping);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return mappings;
    }

    private static ContentValues toContentValues(ProductPlanMapping mapping) {
        ContentValues values = new ContentValues();
        values.put("planId", mapping.getPlanId());
        values.put("productId", mapping.getProductId());
        // isAvailable is stored as 1 or 0 and read back as an int, so true round-trips as 1.
        values.put("isAvailable", mapping.isAvailable() ? 1 : 0);
        return values;
    }

    private static ProductPlanMapping readMapping(Cursor cursor) {
        return new ProductPlanMapping(cursor.getInt(cursor.getColumnIndex("planId")),
                                    cursor.getInt(cursor.getColumnIndex("productId")),
                                    cursor.getInt(cursor.getColumnIndex("isAvailable")));
    }

}
