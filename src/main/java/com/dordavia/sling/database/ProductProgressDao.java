/*
 * Stores and queries each user's progress per catalogue, category and product in the
 * user_product_progress table. insertProgress writes a full row with replace, and updateProgress
 * changes only the progress value of an existing row. The lookup methods filter on the user name
 * taken from UserSessionManager at call time. They build UserProductProgress objects through
 * cursorToProgress, and differ in argument order and in what they return when no row matches.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.model.UserProductProgress;

import java.util.ArrayList;

public class ProductProgressDao extends BaseDao {

    /**
     * Reads every column by name, so a renamed column breaks each query in this class at once.
     */
    private UserProductProgress cursorToProgress(Cursor cursor) {
        return new UserProductProgress(cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("progress")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")));
    }

    /**
     * replace inserts the row, or replaces a row it conflicts with under a table constraint. It
     * returns the new row id, or -1 on failure.
     */
    public long insertProgress(UserProductProgress progress) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userName", progress.getUserName());
        contentValues.put("productId", progress.getProductId());
        contentValues.put("categoryId", progress.getCategoryId());
        contentValues.put("catalogueId", progress.getCatalogueId());
        contentValues.put("progress", progress.getProgress());
        contentValues.put("timeStamp", progress.getTimeStamp());
        return db.replace("user_product_progress", null, contentValues);
    }

    /**
     * Parameters come in the order catalogue, category, product, the reverse of
     * queryProgressOrMinusOne. The query args are still bound product, category, catalogue.
     * Returns 0 both when no row exists and when the stored progress is 0.
     */
    public int queryProgressOrZero(int catalogueId, int categoryId, int productId) {
        int progress = 0;
        String[] args = {UserSessionManager.getInstance().getUserName(), String.valueOf(productId), String.valueOf(categoryId), String.valueOf(catalogueId)};
        Cursor planList = db.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId",
                args, null, null, null, null);
        if (planList != null) {
            if (planList.moveToFirst()) {
                progress = cursorToProgress(planList).getProgress();
            }
            planList.close();
        }
        return progress;
    }

    /**
     * Parameters come in the order product, category, catalogue. The -1 default lets callers tell
     * "no row" apart from a stored progress of 0.
     */
    public int queryProgressOrMinusOne(int productId, int categoryId, int catalogueId) {
        int progress = -1;
        String[] args = {UserSessionManager.getInstance().getUserName(), String.valueOf(productId), String.valueOf(categoryId), String.valueOf(catalogueId)};
        Cursor planList = db.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId",
                args, null, null, null, null);
        if (planList != null) {
            if (planList.moveToFirst()) {
                progress = cursorToProgress(planList).getProgress();
            }
            planList.close();
        }
        return progress;
    }

    /**
     * Excludes rows at exactly 100, so only unfinished products are returned, most recently
     * stamped first. Returns an empty list when none match.
     */
    public ArrayList<UserProductProgress> queryProgressesByCatalogue(int catalogueId) {
        ArrayList<UserProductProgress> productProgressList = new ArrayList<>();
        String[] args = {UserSessionManager.getInstance().getUserName(), String.valueOf(catalogueId)};
        Cursor userProductProgressCursor = db.query(true, "user_product_progress", null,
                "? = userName AND ? = catalogueId AND progress != 100 ",
                args, null, null, "timeStamp DESC ", null);
        if (userProductProgressCursor != null) {
            if (userProductProgressCursor.moveToFirst()) {
                do {
                    productProgressList.add(cursorToProgress(userProductProgressCursor));
                } while (userProductProgressCursor.moveToNext());
            }
            userProductProgressCursor.close();
        }
        return productProgressList;
    }

    /**
     * Same filter as the two progress lookups, but returns the whole object, or null when no row
     * matches.
     */
    public UserProductProgress queryProgressItem(int productId, int categoryId, int catalogueId) {
        String[] args = {UserSessionManager.getInstance().getUserName(), String.valueOf(productId), String.valueOf(categoryId), String.valueOf(catalogueId)};
        UserProductProgress userProductProgress = null;
        Cursor planList = db.query(true, "user_product_progress", null,
                "? = userName AND ? = productId AND ? = categoryId AND ? = catalogueId",
                args, null, null, null, null);
        if (planList != null) {
            if (planList.moveToFirst()) {
                userProductProgress = cursorToProgress(planList);
            }
            planList.close();
        }
        return userProductProgress;
    }

    public long updateProgress(UserProductProgress progressItem) {
        ContentValues contentValues = new ContentValues();
        // The user name is escaped with DatabaseUtils.sqlEscapeString, and the three ids are
        // appended as numbers. String.valueOf turns a null name into the text null before
        // escaping.
        String whereClause = "userName=" + DatabaseUtils.sqlEscapeString(String.valueOf(progressItem.getUserName()))
                + " AND productId=" + progressItem.getProductId()
                + " AND categoryId=" + progressItem.getCategoryId()
                + " AND catalogueId=" + progressItem.getCatalogueId();
        // Only progress is written; timeStamp and the other columns keep their stored values.
        contentValues.put("progress", progressItem.getProgress());
        return db.update("user_product_progress", null, contentValues, whereClause);
    }
}
