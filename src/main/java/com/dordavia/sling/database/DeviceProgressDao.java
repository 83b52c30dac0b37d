/*
 * Stores and queries per-topic progress rows in device_progress_tracker_response. insertProgress
 * writes a row with replace. The counting methods build raw SQL, while the list and lookup methods
 * bind their values as query arguments. countProductProgress and getProgressList take the user
 * name from UserSessionManager rather than from a parameter, so they only see rows of the user
 * currently in the session.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;

import java.util.ArrayList;

/**
 * Rows of device_progress_tracker_response are written here. The table's unique key allows one row
 * per user and topic, so a later write replaces it.
 */
public class DeviceProgressDao extends BaseDao {
    /**
     * Builds the response from one user name and seven integer columns read by name; the cursor
     * must already sit on a row.
     */
    private static DeviceProgressTrackerResponse cursorToProgress(Cursor cursor) {
        return new DeviceProgressTrackerResponse(cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("topicId")),
                cursor.getInt(cursor.getColumnIndex("progressStatus")),
                cursor.getInt(cursor.getColumnIndex("topicCount")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("sessionId")));
    }

    /**
     * Adds the topic's row, or replaces the one already there. Returns the row id, or -1 on failure.
     */
    public long insertProgress(DeviceProgressTrackerResponse progress) {

        ContentValues row = new ContentValues();
        row.put("userName", progress.getUserName());
        row.put("topicId", progress.getTopicId());
        row.put("progressStatus", progress.getProgressStatus());
        row.put("topicCount", progress.getTopicCount());
        row.put("catalogueId", progress.getCatalogueId());
        row.put("categoryId", progress.getCategoryId());
        row.put("productId", progress.getProductId());
        row.put("sessionId", progress.getSessionId());

        // replace removes any row that clashes on the unique key and then inserts the new one, so
        // the returned id belongs to the newly inserted row.
        return db.replace("device_progress_tracker_response", null, row);
    }

    public int countTopicsForUser(int catalogueId, String userName) {

        // sqlEscapeString quotes the user name, while catalogueId is an int and goes in as a
        // number. String.valueOf turns a null name into the text 'null'. Only rows with a
        // topicCount above 0 are counted.
        String whereClause = " WHERE userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) + " AND " +
                "catalogueId = " + catalogueId + " AND " +
                "topicCount > 0 ";

        // COUNT always yields exactly one row, holding 0 when nothing matches.
        String query = "SELECT COUNT(catalogueId)" +
                " FROM device_progress_tracker_response" + whereClause;

        Cursor cursor = db.rawQuery(query, null);
        int count = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
            cursor.close();
        }

        return count;
    }

    public int countProductProgress(int catalogueId, int categoryId, int productId) {
        // Gives the same count as countTopicsForUser, narrowed to one product, category and
        // catalogue, and for the session user rather than a passed name. Example: a user with rows
        // for topics 1, 2 and 3 of product 7, where topic 3 has topicCount 0, gives 2.
        String whereClause = " WHERE userName = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(UserSessionManager.getInstance().getUserName())) + " AND " +
                "productId = " + productId + " AND " +
                "catalogueId = " + catalogueId + " AND " +
                "categoryId = " + categoryId + " AND " +
                "topicCount > 0";

        String query = "SELECT COUNT(productId)" +
                " FROM device_progress_tracker_response" + whereClause;

        Cursor cursor = db.rawQuery(query, null);
        int count = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
            cursor.close();
        }

        return count;
    }


    public ArrayList<DeviceProgressTrackerResponse> getProgressList(int catalogueId, int categoryId, int productId) {
        ArrayList<DeviceProgressTrackerResponse> progressList = new ArrayList<>();

        String selectQuery = "? = userName" +
                " AND ? = productId" +
                " AND ? = catalogueId" +
                " AND ? = categoryId";

        // The argument order must follow the placeholders in selectQuery: user name, product,
        // catalogue, category.
        String[] selectionArgs = new String[]{UserSessionManager.getInstance().getUserName(),
                String.valueOf(productId), String.valueOf(catalogueId), String.valueOf(categoryId)};

        // Distinct query with no ORDER BY, so the list order is whatever SQLite returns; an empty
        // list means no rows matched.
        Cursor cursor = db.query(true, "device_progress_tracker_response", null,
                selectQuery, selectionArgs,
                null, null,
                null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    DeviceProgressTrackerResponse item = cursorToProgress(cursor);

                    progressList.add(item);

                }
                while (cursor.moveToNext());

            }
            cursor.close();
        }
        return progressList;
    }

    public DeviceProgressTrackerResponse getLatestProgress(String username, int catalogueId) {
        String selectQuery = "? = userName" +
                " AND ? = catalogueId";

        String[] selectionArgs = new String[]{username, "" + catalogueId};
        // Sorting by rowid descending with a limit of 1 treats the row with the highest rowid for
        // this user and catalogue as the latest. The method returns null when no such row exists.
        Cursor cursor = db.query(false, "device_progress_tracker_response", null,
                selectQuery, selectionArgs,
                null, null,
                "rowid DESC", String.valueOf(1));

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                DeviceProgressTrackerResponse item = cursorToProgress(cursor);
                // The cursor is closed on both the found and the not-found path before the method
                // returns.
                cursor.close();
                return item;
            }
            cursor.close();
        }

        return null;
    }

    public DeviceProgressTrackerResponse getProgressForTopic(String username, int catalogueId, int categoryId, int productId, int topicId) {
        String selectQuery = "? = userName" +
                " AND ? = catalogueId" +
                " AND ? = categoryId" +
                " AND ? = productId" +
                " AND ? = topicId";

        String[] selectionArgs = new String[]{username, "" + catalogueId, "" + categoryId, "" + productId, "" + topicId};
        // The loop keeps overwriting progress, so if more than one row matched, the last one read
        // is returned. A null result means there is no row for this topic.
        Cursor cursor = db.query(true, "device_progress_tracker_response", null,
                selectQuery, selectionArgs,
                null, null,
                null, null);
        DeviceProgressTrackerResponse progress = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    progress = cursorToProgress(cursor);

                } while (cursor.moveToNext());

            }
            cursor.close();
        }
        return progress;
    }
}
