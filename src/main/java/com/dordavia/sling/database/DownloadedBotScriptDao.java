/*
 * Keeps one download record per bot script in the downloaded_bot_scripts table, keyed by
 * scriptName, with the state stored as a DownloadState ordinal and a reDownloadRequired flag. The
 * two insert methods first delete any row for the name, so records written through them replace
 * rather than add. Lookups fall back to defaults when no row exists: NOT_STARTED for the state and
 * false for the flag.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.types.DownloadState;

public class DownloadedBotScriptDao extends BaseDao {

    public void deleteByScriptName(String scriptName) {
        String whereClause = "scriptName=?";
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        String[] whereArgs = new String[]{String.valueOf(scriptName)};
        db.delete("downloaded_bot_scripts", whereClause, whereArgs);
    }

    public int getDownloadState(String scriptName) {
        // Scripts with no stored row report the NOT_STARTED ordinal.
        int downloadState = DownloadState.NOT_STARTED.ordinal();
        Cursor cursor = db.query(true,
                "downloaded_bot_scripts", null,
                "scriptName=?",
                new String[]{String.valueOf(scriptName)},
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            }
            cursor.close();
        }
        return downloadState;
    }

    public void insertCompleted(int downloadId, String scriptName) {
        // Removing the old row first keeps a single row per script name; the new row starts with
        // the re-download flag cleared.
        deleteByScriptName(scriptName);
        ContentValues values = new ContentValues();
        values.put("downloadID", downloadId);
        values.put("scriptName", scriptName);
        values.put("downloadState", DownloadState.COMPLETED.ordinal());
        values.put("reDownloadRequired", 0);
        db.insert("downloaded_bot_scripts", null, values);
    }

    public void insertInProgress(int downloadId, String scriptName) {
        deleteByScriptName(scriptName);
        ContentValues values = new ContentValues();
        values.put("downloadID", downloadId);
        values.put("scriptName", scriptName);
        values.put("downloadState", DownloadState.IN_PROGRESS.ordinal());
        values.put("reDownloadRequired", 0);
        db.insert("downloaded_bot_scripts", null, values);
    }

    public boolean isReDownloadRequired(String scriptName) {
        boolean isReDownloadRequired = false;
        // The flag value 1 is already in the where clause, so any returned row means true and the
        // getInt check only confirms it.
        Cursor cursor = db.query(true, "downloaded_bot_scripts", new String[]{"reDownloadRequired"},
                "scriptName=? and reDownloadRequired=?",
                new String[]{scriptName, "1"},
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isReDownloadRequired = cursor.getInt(cursor.
                        getColumnIndex("reDownloadRequired")) == 1;
            }
            cursor.close();
        }
        return isReDownloadRequired;
    }

    public void updateReDownloadRequired(String scriptName, boolean isReDownloadRequired) {
        String whereClause = "scriptName=?";
        String[] whereArgs = new String[]{scriptName};
        ContentValues values = new ContentValues();
        values.put("reDownloadRequired", isReDownloadRequired ? 1 : 0);
        db.updateRows("downloaded_bot_scripts", values, whereClause, whereArgs);
    }

    /**
     * Unlike the insert methods, only the state column changes; the re-download flag keeps its
     * value.
     */
    public void updateDownloadState(String scriptName, DownloadState downloadState) {
        String whereClause = "scriptName=?";
        String[] whereArgs = new String[]{scriptName};
        ContentValues values = new ContentValues();
        values.put("downloadState", downloadState.ordinal());
        db.updateRows("downloaded_bot_scripts", values, whereClause, whereArgs);
    }
}
