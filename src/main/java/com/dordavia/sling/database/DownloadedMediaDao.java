/*
 * Tracks the download state of media files in a downloaded_media table, one row per file name.
 * Both insert methods create the table if it is missing, delete any row with the same fileName and
 * insert a fresh row. They differ only in the state they write. Updates and lookups then match on
 * fileName plus the media type ordinal, and both states and media types are stored as enum
 * ordinals.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.util.StoragePaths;

public class DownloadedMediaDao extends BaseDao {

    public void insertInProgress(int downloadId, String fileName, String mediaPath, StoragePaths.MediaType mediaType) {
        String createTableQuery = "CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement " +
                " , downloadID INTEGER " +
                " , fileName TEXT " +
                " , mediaPath TEXT " +
                " , mediaType INTEGER " +
                " , mediaDownloadState INTEGER " +
                ");";

        // Runs on every insert so that the first insert works on a fresh database; IF NOT EXISTS
        // makes later calls no-ops.
        db.execQuery(createTableQuery);

        // Deleting by fileName alone means an insert for one media type also removes a row for the
        // same name under any other type.
        deleteByFileName(fileName);

        ContentValues downloadedMedia = new ContentValues();
        downloadedMedia.put("downloadID", downloadId);
        downloadedMedia.put("fileName", fileName);
        downloadedMedia.put("mediaPath", mediaPath);
        // Ordinals are persisted, so reordering the MediaType or DownloadState constants would
        // change how existing rows read back.
        downloadedMedia.put("mediaType", mediaType.ordinal());
        downloadedMedia.put("mediaDownloadState", DownloadState.IN_PROGRESS.ordinal());
        db.insert("downloaded_media", null, downloadedMedia);
    }

    public void insertCompleted(int downloadId, String fileName, String mediaPath, StoragePaths.MediaType mediaType) {
        String createTableQuery = "CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement " +
                " , downloadID INTEGER " +
                " , fileName TEXT " +
                " , mediaPath TEXT " +
                " , mediaType INTEGER " +
                " , mediaDownloadState INTEGER " +
                ");";

        db.execQuery(createTableQuery);

        deleteByFileName(fileName);

        ContentValues fileValues = new ContentValues();
        fileValues.put("downloadID", downloadId);
        fileValues.put("fileName", fileName);
        fileValues.put("mediaPath", mediaPath);
        fileValues.put("mediaType", mediaType.ordinal());
        fileValues.put("mediaDownloadState", DownloadState.COMPLETED.ordinal());

        db.insert("downloaded_media", null, fileValues);
    }

    public long updateDownloadState(final String fileName, final StoragePaths.MediaType mediaType, final DownloadState downloadState) {
        // String.valueOf on a null fileName yields the text "null", so the query then matches only
        // a row whose name is literally that text.
        String[] whereArgs = {String.valueOf(fileName), String.valueOf(mediaType.ordinal())};
        ContentValues valuesToUpdate = new ContentValues();
        valuesToUpdate.put("mediaDownloadState", downloadState.ordinal());

        return db.updateRows("downloaded_media", valuesToUpdate, "fileName=? and mediaType=?", whereArgs);
    }

    public int getMediaDownloadState(String filename, StoragePaths.MediaType mediaType) {
        String[] whereArgs = {String.valueOf(filename), String.valueOf(mediaType.ordinal())};

        // Returned unchanged (ordinal 0) when the cursor is null or no row matches, so a file that
        // was never inserted reads as not started.
        int returning = DownloadState.NOT_STARTED.ordinal();

        // Distinct query limited to one row; only the first match's state is read.
        Cursor queryCursor = db.query(true, "downloaded_media", new String[]{"mediaDownloadState"},
                "fileName=? and mediaType=?", whereArgs, null, null, null, String.valueOf(1));

        if (queryCursor != null) {
            if (queryCursor.moveToFirst()) {
                returning = queryCursor.getInt(queryCursor.getColumnIndex("mediaDownloadState"));
            }

            queryCursor.close();
        }

        return returning;
    }

    public void deleteByFileName(final String fileName) {
        String[] whereArgs = {String.valueOf(fileName)};
        db.delete("downloaded_media", "fileName=?", whereArgs);
    }
}
