/*
 * Keeps topic results per user and per session in the user_reports table and reads them back by
 * product, by catalogue or as a count. saveReport writes rows through toContentValues with
 * replace. The readers build UserReports through cursorToUserReports and filter on a user name
 * that quote turns into an escaped SQL literal. The static migrate moves old rows, which kept
 * their counts in a reportsJson text column, into a table with separate count columns and a unique
 * (userName, sessionId) key. A rightCountNormalized of -1 marks a result with no normalized value,
 * and both map readers leave such rows out.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;

import core.framework.common.logging.Logger;

public class UserReportsDao extends BaseDao {

    /**
     * Writes the eight columns of the migrated table; under the UNIQUE (userName, sessionId) key,
     * replace uses these values to overwrite an earlier row for the same user and session.
     */
    private static ContentValues toContentValues(UserReports report) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("userName", report.getUserName());
        contentValues.put("sessionId", report.getSessionId());
        contentValues.put("sessionType", report.getSessionType());
        contentValues.put("reportTS", report.getReportTS());
        contentValues.put("topicId", report.getTopicId());
        contentValues.put("rightCount", report.getRightCount());
        contentValues.put("wrongCount", report.getWrongCount());
        contentValues.put("rightCountNormalized", report.getRightCountNormalized());

        return contentValues;
    }

    /**
     * Reads one tempReports row, which holds its counts as JSON. If fromJson returns null, all
     * three counts stay 0. If a key is missing, Gson's get returns null and the next call throws;
     * migrate catches that, so the row is skipped.
     */
    private static ContentValues cursorToContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("userName", cursor.getString(cursor.getColumnIndex("userName")));
        contentValues.put("sessionId", cursor.getLong(cursor.getColumnIndex("sessionId")));
        contentValues.put("sessionType", cursor.getInt(cursor.getColumnIndex("sessionType")));
        contentValues.put("reportTS", cursor.getLong(cursor.getColumnIndex("reportTS")));
        contentValues.put("topicId", cursor.getInt(cursor.getColumnIndex("topicId")));

        JsonObject reportsJson = JsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("reportsJson")), JsonObject.class);
        int rightCount = 0;
        int wrongCount = 0;
        float rightCountNormalized = 0;
        if (reportsJson != null) {
            rightCount = reportsJson.get("rightAnswersCount").getAsInt();
            wrongCount = reportsJson.get("wrongAnswersCount").getAsInt();

            String rNC = reportsJson.get("rightAnswersCountNormalised").getAsString();
            if (StringUtils.isNotBlank(rNC)) {
                // "NA" becomes the -1 marker that the readers skip, and a blank value keeps 0.
                // Other text is parsed, so "62.5" gives 62.5f, while non-numeric text throws
                // NumberFormatException.
                rightCountNormalized = rNC.equals("NA") ? -1 : Float.valueOf(rNC);
            }
        }
        contentValues.put("rightCount", rightCount);
        contentValues.put("wrongCount", wrongCount);
        contentValues.put("rightCountNormalized", rightCountNormalized);

        return contentValues;
    }

    /**
     * The constructor takes topicId before sessionId, which differs from the column order in
     * toContentValues.
     */
    private static UserReports cursorToUserReports(Cursor cursor) {
        return new UserReports(
                cursor.getString(cursor.getColumnIndex("userName")),
                cursor.getInt(cursor.getColumnIndex("topicId")),
                cursor.getLong(cursor.getColumnIndex("sessionId")),
                cursor.getInt(cursor.getColumnIndex("sessionType")),
                cursor.getInt(cursor.getColumnIndex("rightCount")),
                cursor.getInt(cursor.getColumnIndex("wrongCount")),
                cursor.getFloat(cursor.getColumnIndex("rightCountNormalized")),
                cursor.getLong(cursor.getColumnIndex("reportTS")));

    }

    /**
     * Quotes a value as an SQL string literal; null becomes 'null'.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Recomputes rightCountNormalized for rows whose reportTS is above a fixed threshold and whose
     * right and wrong counts are both positive. Each row is written back with replace, which,
     * keyed on (userName, sessionId), overwrites that same row.
     */
    public static void normalizeRightCounts(SQLiteDatabase db) {
        String selectFrom = "reportTS > ? AND rightCount > ? AND wrongCount > ?";
        String[] selectionArgs = new String[]{"1528914600000", "0", "0"};
        Cursor cursor = db.query(true, "user_reports", null, selectFrom, selectionArgs, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                do {
                    UserReports report = cursorToUserReports(cursor);
                    int rightCount = report.getRightCount();
                    int wrongCount = report.getWrongCount();

                    if (rightCount == 0 && wrongCount == 0)
                        return;

                    // The total passed is right plus wrong: 3 right and 1 wrong gives
                    // calculatePercentage(3, 4).
                    float rcn = ProductTopicReportController.getInstance().calculatePercentage(rightCount, wrongCount + rightCount);
                    report.setRightCountNormalized(rcn);

                    db.replace("user_reports", null, toContentValues(report));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Uses the same rename, create, copy and drop sequence as PlanDao.migrate, with each DDL step
     * catching and logging its own exception; the JSON counts become separate columns.
     */
    public static void migrate(SQLiteDatabase db) {

        String TEMP_REPORTS_NAME = "tempReports";
        try {
            db.execSQL("ALTER TABLE user_reports RENAME TO " + TEMP_REPORTS_NAME);
            Logger.log(Log.INFO, "UserReportsData", "migrateForUserReports : user_reports Original table renamed : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "UserReportsData", "migrateForUserReports : user_reports Original table rename failed:" + e.getMessage());
        }

        // Recreate database table
        try {
            // "long" is not a SQLite type name; under SQLite's affinity rules it gives NUMERIC
            // affinity, which stores whole-number ids and timestamps as integers. UNIQUE
            // (userName, sessionId) makes a second row for the same pair conflict.
            db.execSQL("CREATE TABLE IF NOT EXISTS user_reports ( " +
                    "userName" + " TEXT "
                    + " , " + "sessionId" + " long "
                    + " , " + "sessionType" + " INTEGER "
                    + " , " + "reportTS" + " long "
                    + " , " + "topicId" + " INTEGER "
                    + " , " + "rightCount" + " INTEGER "
                    + " DEFAULT 0"
                    + " , " + "wrongCount" + " INTEGER "
                    + " DEFAULT 0"
                    + " , " + "rightCountNormalized" + " REAL "
                    + " DEFAULT 0 "
                    + ",  UNIQUE "
                    + " (" + "userName" + " , " + "sessionId" + ")" + ");");
            Logger.log(Log.INFO, "UserReportsData", "migrateForUserReports : user_reports Created new table : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "UserReportsData", "migrateForUserReports : user_reports Created new table failed :" + e.getMessage());
        }

        // Migrate data from old table to new table
        int reportChapters = 0;
        Cursor oldTableReports = db.rawQuery("SELECT * FROM " + TEMP_REPORTS_NAME, null);
        // Without a cursor the method returns here and leaves tempReports in place.
        if (oldTableReports == null) {
            Logger.log(Log.DEBUG, "UserReportsData", "migrateForUserReports Error getting settings JSON object");
            return;
        }
        if (oldTableReports.moveToFirst()) {
            Logger.log(Log.INFO, "UserReportsData", "migrateForUserReports :  user_reports Old table rows : " + oldTableReports.getCount());
            do {
                try {
                    // An old row that repeats a (userName, sessionId) pair already copied makes
                    // insert return -1 under the UNIQUE constraint, so it is not counted.
                    long success = db.insert("user_reports", null, UserReportsDao.cursorToContentValues(oldTableReports));
                    if (success != -1)
                        reportChapters++;
                } catch (Exception ex) {
                    Logger.log(Log.ERROR, "UserReportsData", "migrateForUserReports : user_reports Error in getting user_reports row : " + ex.getMessage());
                }
            } while (oldTableReports.moveToNext());
            Logger.log(Log.INFO, "UserReportsData", "migrateForUserReports : user_reports new table rows added : " + reportChapters);
        }
        oldTableReports.close();

        // Drop old table
        String SQL_DROP_TEMP_REPORTS_TABLE = "DROP TABLE " + TEMP_REPORTS_NAME;

        try {
            db.execSQL(SQL_DROP_TEMP_REPORTS_TABLE);
            Logger.log(Log.ERROR, "UserReportsData", "migrateForUserReports : Dropping tempReports table succeeded :");
        } catch (Exception e) {
            Logger.log(Log.DEBUG, "UserReportsData", "migrateForUserReports Error Dropping tempReports table");
        }
    }


    public boolean saveReport(UserReports report) {
        // replace keys on the (userName, sessionId) constraint, so saving again for the same
        // session overwrites the earlier report.
        return db.replace("user_reports", null, toContentValues(report)) != -1;
    }

    public HashMap<Integer, UserReports> getReportsByProduct(int productId) {
        HashMap<Integer, UserReports> reports = new HashMap<>();
        // Selects the reports of the UserSessionManager user for topics in the product's chapters,
        // joined through topic.trendId and chapter.productId, and excludes sessionType 2.
        // productId is an int and the name goes through quote, so only a number and an escaped
        // literal enter the SQL.
        String query = "SELECT user_reports.* " +
                "FROM user_reports, topic, chapter" +
                " WHERE user_reports.userName =" + quote(UserSessionManager.getInstance().getUserName()) +
                "  AND user_reports.topicId = topic.trendId AND topic.chapterId = chapter.chapterId" +
                " AND chapter.productId = " + productId + " AND sessionType != 2";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                reports = new HashMap<>();
                do {
                    UserReports r = cursorToUserReports(cursor);

                    // In a do-while, continue jumps to the moveToNext condition, so the cursor
                    // still advances past a skipped -1 row.
                    if (r.getRightCountNormalized() == -1)
                        continue;

                    r.setTopicName(TrendRepository.getInstance().getTrendById(r.getTopicId()).getTrendTopic());
                    // The map is keyed by topicId, so when several sessions cover the same topic
                    // only the last row read is kept; with no ORDER BY, which row that is depends
                    // on SQLite's row order.
                    reports.put(r.getTopicId(), r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return reports;
    }

    public HashMap<Integer, UserReports> getReportsByCatalogue(String userName, int catalogueId) {
        HashMap<Integer, UserReports> reports = new HashMap<>();
        // Unlike getReportsByProduct, the user name is passed in, sessionType 2 rows are included
        // and topic names are not filled; the join runs from topic through chapter, product and
        // category to catalogue.
        String query = "SELECT user_reports.* " +
                " FROM user_reports, topic, chapter, product, category, catalogue" +
                " WHERE user_reports.userName =" + quote(userName) +
                "  AND user_reports.topicId = topic.trendId AND topic.chapterId = chapter.chapterId" +
                " AND chapter.productId = product.productId AND product.categoryId = category.categoryId" +
                " AND category.catalogueId = catalogue.catalogueId AND catalogue.catalogueId = " + catalogueId;

        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                reports = new HashMap<>();
                do {
                    UserReports r = cursorToUserReports(cursor);

                    if (r.getRightCountNormalized() == -1)
                        continue;

                    reports.put(r.getTopicId(), r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return reports;
    }

    /**
     * Counts the user's rows other than sessionType 2 that have a non-null topicId, since
     * COUNT(topicId) skips NULLs.
     */
    public int countReportsSince(long reportTS) {
        String query = "SELECT COUNT(topicId) FROM user_reports WHERE user_reports.userName =" +
                quote(UserSessionManager.getInstance().getUserName()) + "  AND sessionType != 2";

        // Passing -1 disables the time filter. Any other value adds a strict lower bound: 1000
        // adds AND reportTS > 1000, so a report at exactly 1000 is not counted.
        if (reportTS != -1)
            query += " AND " + "reportTS" + " > " + reportTS;

        Cursor cursor = db.rawQuery(query, null);

        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // COUNT returns a single row whose first column is the total; 0 is also returned
                // when no cursor comes back.
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }
}
