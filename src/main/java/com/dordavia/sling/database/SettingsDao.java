/*
 * Keeps settings as one key and value row per setting in the setting table. migrateSettingsTable
 * converts an older layout, where all settings sat as one JSON object in a settings column, into
 * one row per key. getSetting, putSetting and removeSetting rely on the settings_key and
 * settings_value columns that the migration creates.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.util.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class SettingsDao extends BaseDao {

    public static void migrateSettingsTable(SQLiteDatabase db) {
        JsonObject originalSettingsJson;
        String tempTableName = "tempSetting";

        // The rename has to come before the create, because CREATE TABLE IF NOT EXISTS would do
        // nothing while the old setting table still existed.
        String renameOldTableQuery = "ALTER TABLE setting RENAME TO " + tempTableName;

        // Failures here are logged and not rethrown, so the migration goes on to the next step.
        try {
            db.execSQL(renameOldTableQuery);
            Logger.log(Log.INFO, "SettingsData", "migrateForSettingsOptimization : setting Original table renamed : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "SettingsData", "migrateForSettingsOptimization : setting Original table rename failed:" + e.getMessage());
        }
        //create missing setting table
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS setting ( settings_key TEXT  PRIMARY KEY  , settings_value TEXT );");
            Logger.log(Log.INFO, "SettingsData", "migrateForSettingsOptimization : setting Created new table : ");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "SettingsData", "migrateForSettingsOptimization : setting Created new table failed :" + e.getMessage());
        }

        String readQuery = "SELECT * FROM " + tempTableName;
        Cursor cursor = db.rawQuery(readQuery, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row of the old table is read, and JsonUtils parses its settings
                // column into a JsonObject. An empty table gives an empty object, so nothing is
                // copied.
                originalSettingsJson = JsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("settings")), JsonObject.class);
            } else {
                originalSettingsJson = new JsonObject();
            }

            cursor.close();

            // Each top-level entry becomes one row: {"theme":"dark","lang":"en"} writes two rows,
            // theme to dark and lang to en. Values are stored through getAsString, so they are
            // taken as JSON primitives.
            for (Map.Entry<String, JsonElement> newEntry : originalSettingsJson.entrySet()) {

                Logger.log(Log.DEBUG, "SettingsData", "migrateForSettingsOptimization  Key | " + newEntry.getKey() + " | Value : " + newEntry.getValue().getAsString() + "\n");
                ContentValues row = new ContentValues();
                row.put("settings_key", newEntry.getKey());
                row.put("settings_value", newEntry.getValue().getAsString());
                // replace lets a key written twice keep its last value instead of failing on the
                // primary key.
                long newRowId = db.replace("setting", null, row);

                Logger.log(Log.DEBUG, "SettingsData", "migrateForSettingsOptimization replace | " + (newRowId != -1));
            }

            // The temporary table is dropped only after the copy loop has run over every entry.
            String dropTableQuery = "DROP TABLE " + tempTableName;

            try {
                db.execSQL(dropTableQuery);
                Logger.log(Log.ERROR, "SettingsData", "migrateForSettingsOptimization : Dropping tempSetting table succeeded :");
            } catch (Exception e) {
                Logger.log(Log.DEBUG, "SettingsData", "migrateForSettingsOptimization Error Dropping tempSetting table");
            }
        } else {
            Logger.log(Log.DEBUG, "SettingsData", "migrateForSettingsOptimization Error getting settings JSON object");
        }
    }

    public String getSetting(String key) {
        // Selects only settings_value for the bound key and returns null when the key is absent.
        Cursor cursor = db.query(false, "setting", new
                        String[]{"settings_value"}, "? = settings_key",
                new String[]{key}, null, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("settings_value"));
                cursor.close();
                return value;
            }
            cursor.close();
        }
        return null;
    }

    public boolean putSetting(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("settings_key", key);
        row.put("settings_value", value);
        // A key that already exists is overwritten; -1 still reports a failed write.
        long newRowId = db.replace("setting", null, row);
        return newRowId != -1;
    }

    public boolean removeSetting(String key) {
        // delete returns the number of removed rows rather than -1, so this reports true even when
        // the key did not exist.
        long id = db.delete("setting",
                "?= settings_key", new String[]{key});
        return id != -1;
    }
}
