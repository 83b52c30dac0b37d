/*
 * Maps UtterUser objects to and from rows of the user table through the shared db handle. It also
 * upgrades an older user table, whose key column was name, to the current layout keyed by id.
 * Writes go through toContentValues and reads through userFromCursor, so the two must agree on
 * column names. The migration pairs toContentValues with legacyUserFromCursor, so old rows are
 * written in the new layout.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordavia.sling.model.UtterUser;
import core.framework.common.logging.Logger;

import java.util.HashMap;

public class UserDao extends BaseDao {

    /**
     * Success means replace returned a row id other than -1.
     */
    public boolean insertUser(final UtterUser user) {
        // replace overwrites any existing row whose key conflicts, so saving the same user twice
        // leaves a single row.
        long id = db.replace(
                "user",
                null,
                toContentValues(user));

        return id != -1;
    }

    public HashMap<String, UtterUser> getAllUsers() {
        HashMap<String, UtterUser> usersList = new HashMap<>();
        UtterUser user;

        // Reads every column of every row; a null cursor or an empty table yields an empty map.
        Cursor userCursor = db.query(false, "user", null, null, null, null, null, null, null);

        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                // Loop through all rows and add them to the map keyed by id
                do {
                    user = userFromCursor(userCursor);
                    // Keyed by id, so a later row with the same id would replace an earlier one in
                    // the map.
                    usersList.put(user.getId(), user);
                } while (userCursor.moveToNext());
            }
            userCursor.close();
        }

        return usersList;
    }

    /**
     * Reads columns by name, so the cursor must carry all twelve of them; isProfileFetched is
     * stored as a number, and any value above 0 becomes true.
     */
    public static UtterUser userFromCursor(Cursor cursor) {
        UtterUser utterUser = new UtterUser(cursor.getString(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("fullName")),
                cursor.getInt(cursor.getColumnIndex("presence")),
                cursor.getString(cursor.getColumnIndex("email")),
                cursor.getString(cursor.getColumnIndex("role")),
                cursor.getString(cursor.getColumnIndex("statusMessage")),
                cursor.getString(cursor.getColumnIndex("contactNo")),
                cursor.getFloat(cursor.getColumnIndex("rating")),
                cursor.getInt(cursor.getColumnIndex("isProfileFetched")) > 0,
                cursor.getString(cursor.getColumnIndex("profilePicPath")),
                cursor.getString(cursor.getColumnIndex("countryISOCode")),
                cursor.getString(cursor.getColumnIndex("displayName")));
        return utterUser;
    }

    /**
     * isProfileFetched is put as a boolean and read back by userFromCursor as an int greater than
     * 0.
     */
    public static ContentValues toContentValues(final UtterUser user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", user.getId());
        contentValues.put("fullName", user.getFullName());
        contentValues.put("presence", user.getPresence());
        contentValues.put("email", user.getUserEmail());
        contentValues.put("role", user.getUserRole());
        contentValues.put("statusMessage", user.getStatusMessage());
        contentValues.put("contactNo", user.getContactNo());
        contentValues.put("rating", user.getRating());
        contentValues.put("isProfileFetched", user.isProfileFetched());
        contentValues.put("profilePicPath", user.getProfilePhotoPath());
        contentValues.put("countryISOCode", user.getCountryISOCode());
        contentValues.put("displayName", user.getDisplayName());
        return contentValues;
    }

    /*
       Renames the old user table (keyed by name), recreates the user table keyed by id,
       copies every old row into it and drops the old table.
    */
    public static void migrateUserTable(SQLiteDatabase sqLiteDatabase) {

        // Each DDL step sits in its own try block, so a failure is logged and the next step still
        // runs.
        try {
            sqLiteDatabase.execSQL("ALTER TABLE user RENAME TO tempUser");
            Logger.log(Log.DEBUG, "UserData", "migrateUserTable : Original table renamed : ");
        } catch (Exception ex) {
            Logger.log(Log.ERROR, "UserData", "migrateUserTable : Original table rename failed:" + ex.getMessage());
        }

        try {
            // New layout keyed by id TEXT; its column set matches what toContentValues writes.
            sqLiteDatabase.execSQL("CREATE TABLE user (  " +
                    "  id TEXT PRIMARY KEY,  " +
                    "  displayName TEXT,  " +
                    "  fullName TEXT,  " +
                    "  contactNo TEXT,  " +
                    "  email TEXT,  " +
                    "  role TEXT,  " +
                    "  presence NUMERIC,  " +
                    "  countryISOCode TEXT,  " +
                    "  statusMessage TEXT,  " +
                    "  rating NUMERIC,  " +
                    "  isProfileFetched NUMERIC,  " +
                    "  profilePicPath TEXT" +
                    ");");
            Logger.log(Log.DEBUG, "UserData", "migrateUserTable : Created new table : ");
        } catch (Exception ex) {
            Logger.log(Log.ERROR, "UserData", "migrateUserTable : Created new table failed :" + ex.getMessage());
        }

        int countUsersMigrated = 0;

        String query = "SELECT * FROM tempUser";

        // Unlike the DDL steps, this query is outside any try block, so an exception from reading
        // tempUser reaches the caller and the drop below is skipped.
        Cursor c = sqLiteDatabase.rawQuery(query, null);
        if (c != null) {
            // moveToFirst comes before the count check because the do-while body runs at least
            // once and must not read from an empty cursor.
            c.moveToFirst();
            if (c.getCount() > 0) {
                Logger.log(Log.DEBUG, "UserData", "migrateUserTable : old table row count : " + c.getCount());

                do {
                    try {
                        // Uses insert, not replace, so a row whose id conflicts with one already
                        // copied is rejected with -1 and is not counted.
                        long rslt = sqLiteDatabase.insert("user",
                                null,
                                UserDao.toContentValues(legacyUserFromCursor(c)));
                        if (rslt != -1) {
                            countUsersMigrated++;
                        }
                    } catch (Exception ex) {
                        Logger.log(Log.DEBUG, "UserData", "migrateUserTable : error inserting value : ");
                        // Per-row failures are logged and the loop goes on, so one bad row does
                        // not stop the migration; dumpCurrentRow prints that row to standard
                        // output.
                        DatabaseUtils.dumpCurrentRow(c);
                    }
                } while (c.moveToNext());
                Logger.log(Log.DEBUG, "UserData", "migrateUserTable : new table rows added : " + countUsersMigrated);
            }
            c.close();
        }

        try {
            // Runs whatever the copy achieved, so rows that failed to insert are not kept
            // anywhere.
            sqLiteDatabase.execSQL("DROP TABLE tempUser");
            Logger.log(Log.ERROR, "UserData", "migrateUserTable : Dropping temp table succeeded :");
        } catch (Exception ex) {
            Logger.log(Log.ERROR, "UserData", "migrateUserTable : Dropping temp table failed  :" + ex.getMessage());
        }
    }

    /**
     * Same as userFromCursor, except the user id comes from the legacy name column;
     * migrateUserTable uses it to read old rows.
     */
    public static UtterUser legacyUserFromCursor(Cursor cursor) {
        UtterUser utterUser = new UtterUser(cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("fullName")),
                cursor.getInt(cursor.getColumnIndex("presence")),
                cursor.getString(cursor.getColumnIndex("email")),
                cursor.getString(cursor.getColumnIndex("role")),
                cursor.getString(cursor.getColumnIndex("statusMessage")),
                cursor.getString(cursor.getColumnIndex("contactNo")),
                cursor.getFloat(cursor.getColumnIndex("rating")),
                cursor.getInt(cursor.getColumnIndex("isProfileFetched")) > 0,
                cursor.getString(cursor.getColumnIndex("profilePicPath")),
                cursor.getString(cursor.getColumnIndex("countryISOCode")),
                cursor.getString(cursor.getColumnIndex("displayName")));
        return utterUser;
    }

}
