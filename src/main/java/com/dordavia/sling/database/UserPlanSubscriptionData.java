/*
 * Stores plan subscriptions in the user_plan_subscription table and queries them. toContentValues
 * and fromCursor are the two halves of the row mapping, used by the write methods and the lookup
 * methods respectively. Most lookups filter on the user name read from UserSessionManager at call
 * time, so they return only that user's rows; getTotalLiveSessions instead takes the user name as
 * an argument. Writes go through replace, and addOrUpdateSubscriptions batches many replaces
 * inside one transaction.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.dordavia.sling.model.UserPlanSubscription;

import java.util.ArrayList;

import core.framework.common.logging.Logger;

public class UserPlanSubscriptionData extends BaseDao {

    /**
     * The model's isRenewal flag is written to the isSubscription column as 1 or 0, and fromCursor
     * reads it back as isSubscription == 1, so both directions must be changed together.
     */
    private static ContentValues toContentValues(UserPlanSubscription userPlanSubscription) {
        ContentValues values = new ContentValues();
        values.put("userName", userPlanSubscription.getUserName());
        values.put("planId", userPlanSubscription.getPlanId());
        values.put("subscriptionStartTs", userPlanSubscription.getSubscriptionStartTs());
        values.put("subscriptionExipryTs", userPlanSubscription.getSubscriptionExipryTs());
        values.put("completedLiveSessionCount", userPlanSubscription.getCompletedLiveSessionCount());
        values.put("userPlanSubscriptionStatus", userPlanSubscription.getUserPlanSubscriptionStatus());
        values.put("catalogueId", userPlanSubscription.getCatalogueId());
        values.put("categoryId", userPlanSubscription.getCategoryId());
        values.put("productId", userPlanSubscription.getProductId());
        values.put("completedBotSessionCount", userPlanSubscription.getCompletedBotSessionCount());
        values.put("isSubscription", userPlanSubscription.isRenewal() ? 1 : 0);
        values.put("planTypeId", userPlanSubscription.getPlanTypeId());
        return values;
    }

    /**
     * Argument order must match the UserPlanSubscription constructor: completedBotSessionCount
     * comes sixth, before the status, which differs from the column order in toContentValues.
     */
    private static UserPlanSubscription fromCursor(Cursor cursor) {
        UserPlanSubscription userPlanSubscription = new UserPlanSubscription(
                cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("planId")),
                cursor.getLong(cursor.getColumnIndex("subscriptionStartTs")),
                cursor.getLong(cursor.getColumnIndex("subscriptionExipryTs")),
                cursor.getInt(cursor.getColumnIndex("completedLiveSessionCount")),
                cursor.getInt(cursor.getColumnIndex("completedBotSessionCount")),
                cursor.getInt(cursor.getColumnIndex("userPlanSubscriptionStatus")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getInt(cursor.getColumnIndex("isSubscription")) == 1,
                cursor.getInt(cursor.getColumnIndex("planTypeId"))
        );
        return userPlanSubscription;
    }

    public boolean addSubscription(UserPlanSubscription userPlanSubscription) {
        // A return of -1 from replace counts as failure; any other value counts as
        // success.
        return db.replace("user_plan_subscription ", null, toContentValues(userPlanSubscription)) != -1;
    }

    /**
     * Each item is written with replace inside one transaction. An exception from any replace, or
     * a null list, ends the loop, so later items are not written, and the exception is only
     * logged.
     */
    public void addOrUpdateSubscriptions(ArrayList<UserPlanSubscription> list) {
        try {
            db.beginTransaction();
            for (UserPlanSubscription userPlanSubscription : list) {
                db.replace("user_plan_subscription ", null, toContentValues(userPlanSubscription));
            }
        } catch (Exception e) {
            Logger.log(Log.ERROR, "UserPlanSubscriptionData", "addUpdateUserPlanSubscriptions Transaction failed : " + e.getMessage());
        } finally {
            // commitTransaction runs on every path, so the transaction opened above is always closed.
            db.commitTransaction();
        }
    }

    /**
     * No where clause is given, so rows of every user are removed. The result is true unless
     * db.delete returns -1.
     */
    public boolean deleteAllSubscriptions() {
        return db.delete("user_plan_subscription ", null, null) != -1;
    }

    /**
     * Sums completedLiveSessionCount over one user's rows in one catalogue, counting each distinct
     * pair of planId and count once. Example: rows (plan 7, 2), (plan 7, 2) and (plan 9, 3) give 2
     * + 3 = 5. The user name is quoted with sqlEscapeString, and a null name becomes the text
     * "null" through String.valueOf.
     */
    public int getTotalLiveSessions(int catalogueId, String userName) {
        String query = "SELECT SUM(sub.sessions) FROM ( SELECT DISTINCT planId , completedLiveSessionCount AS sessions" +
                " FROM user_plan_subscription " +
                " WHERE completedLiveSessionCount >0 AND userName = " + DatabaseUtils.sqlEscapeString(String.valueOf(userName)) +
                " AND catalogueId = " + catalogueId + ") as sub";

        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null) {
            // Only the first column of the first row is read; the method returns 0 when the cursor
            // is null or empty.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int totalSessions = cursor.getInt(0);
                cursor.close();
                return totalSessions;
            } else {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Finds the current user's row that matches all four ids. Only the first row is mapped, and
     * null is returned when nothing matches.
     */
    public UserPlanSubscription getSubscription(int catalogueId, int categoryId, int productId, int planTypeId) {

        String[] args = {UserSessionManager.getInstance().getUserName()
                , String.valueOf(catalogueId)
                , String.valueOf(categoryId)
                , String.valueOf(productId)
                , String.valueOf(planTypeId)};

        final String selectionClause = "? = userName" +
                " AND " + "? = catalogueId" +
                " AND " + "? = categoryId" +
                " AND " + "? = productId" +
                " AND " + "? = planTypeId";

        Cursor cursor = db.query(true, "user_plan_subscription ", null, selectionClause, args, null, null, null, null);
        UserPlanSubscription userPlanSubscription = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userPlanSubscription = fromCursor(cursor);
            }
            cursor.close();
        }
        return userPlanSubscription;
    }

    /**
     * Same lookup without the plan type, so when one product has rows for several plan types, the
     * first row the query returns is used.
     */
    public UserPlanSubscription getSubscriptionForProduct(int catalogueId, int categoryId, int productId) {

        String[] args = {UserSessionManager.getInstance().getUserName()
                , String.valueOf(catalogueId)
                , String.valueOf(categoryId)
                , String.valueOf(productId)};

        final String selectionClause = "? = userName" +
                " AND " + "? = catalogueId" +
                " AND " + "? = categoryId" +
                " AND " + "? = productId";

        Cursor cursor = db.query(true, "user_plan_subscription ", null, selectionClause, args, null, null, null, null);
        UserPlanSubscription userPlanSubscription = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userPlanSubscription = fromCursor(cursor);
            }
            cursor.close();
        }
        return userPlanSubscription;
    }

    /**
     * Every row of the current user with the given planTypeId, or an empty list when there are
     * none.
     */
    public ArrayList<UserPlanSubscription> getSubscriptionsByPlanType(int planTypeId) {
        ArrayList<UserPlanSubscription> list = new ArrayList<>();
        String[] args = {UserSessionManager.getInstance().getUserName()
                , planTypeId + ""};
        final String selectionClause = "? = userName" +
                " AND " + "planTypeId" + " = ? ";
        Cursor cursor = db.query(true, "user_plan_subscription ", null, selectionClause, args, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Collects the current user's rows for one product whose planTypeId is 2 or 3. Those two
     * values are bound as the fifth and sixth arguments to fill the two placeholders in the OR
     * group.
     */
    public ArrayList<UserPlanSubscription> getSubscriptionsForProduct(int catalogueId, int categoryId, int productId) {
        ArrayList<UserPlanSubscription> list = new ArrayList<>();
        String[] args = {UserSessionManager.getInstance().getUserName()
                , String.valueOf(catalogueId)
                , String.valueOf(categoryId)
                , String.valueOf(productId)
                , String.valueOf(2)
                , String.valueOf(3)};
        final String selectionClause = "? = userName" +
                " AND " + "? = catalogueId" +
                " AND " + "? = categoryId" +
                " AND " + "? = productId" +
                " AND " + "(planTypeId" + " = ? " + " OR " + "planTypeId" + " = ? )";
        Cursor cursor = db.query(true, "user_plan_subscription ", null, selectionClause, args, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(fromCursor(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Sets isSubscription to 1 or 0 on every row of the current user, whatever the plan. Returns
     * the value db.updateRows reports, which is also logged as rows affected.
     */
    public long updateIsSubscription(boolean status) {
        ContentValues values = new ContentValues();
        values.put("isSubscription", status ? 1 : 0);
        String selectionClause = "? = userName";
        String[] args = new String[]{UserSessionManager.getInstance().getUserName()};
        long rows = db.updateRows("user_plan_subscription ", values, selectionClause, args);
        Logger.log(Log.DEBUG, "UserPlanSubscriptionData", "updateIsSubscriptionStatus : rows affected : " + rows);
        return rows;
    }

}
