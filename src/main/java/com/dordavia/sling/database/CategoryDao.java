/*
 * Stores and loads catalogue categories in the "category" table through the inherited db handle.
 * saveCategories writes one row per list entry, while getCategories and getCategory query the
 * table and readCategory maps each row back into a Category column by column. Every query closes
 * its cursor before returning.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDao extends BaseDao {

    /**
     * Inserts each category on its own; an empty list writes nothing, and no insert result is
     * checked, so one failed row does not stop the rest. Every row takes the catalogueId argument,
     * not any catalogue id held by the Category.
     */
    public void saveCategories(List<Category> categoryList, int catalogueId) {
        for (Category category : categoryList) {
            ContentValues values = new ContentValues();
            // A zero or negative id is left out of the row, so the table's own default for
            // categoryId applies.
            if (category.getCategoryId() > 0) {
                values.put("categoryId", category.getCategoryId());
            }
            values.put("categoryName", category.getCategoryName());
            values.put("categoryDescription", category.getCategoryDescription());
            values.put("catalogueId", catalogueId);
            values.put("sortKey", category.getSortKey());
            db.insert("category", null, values);
        }
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        String sql = "? = catalogueId";
        String[] whereVals = new String[]{catalogueId + ""};
        // Rows come back ordered by sortKey; no match gives an empty list, never null.
        Cursor cursor = db.query(false, "category", null, sql, whereVals, null, null, "sortKey", null);

        ArrayList<Category> categoryList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = readCategory(cursor);
                    categoryList.add(category);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return categoryList;
    }

    public Category getCategory(int categoryId){
        String sql = "? = categoryId";
        String[] whereVals = new String[]{categoryId + ""};
        // Only the first matching row is read; null means no row matched or the cursor was null.
        Cursor cursor = db.query(true, "category", null, sql, whereVals, null, null, null, null);
        Category category = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                category = readCategory(cursor);
            }
            cursor.close();
        }
        return category;
    }

    private Category readCategory(Cursor cursor) {
        return new Category(cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getString(cursor.getColumnIndex("categoryName")),
                cursor.getString(cursor.getColumnIndex("categoryDescription")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("sortKey")));
    }

}
