/*
 * Reads and updates rows of the downloaded_bot_package table, where a file is matched by
 * packageName plus fileType and carries a downloadState and a reDownloadRequired flag. Four finder
 * methods each fetch one row in a given state for the download queue. isCompleted decides whether
 * a file can be skipped, and the setters move a file between states. States are stored as
 * DownloadState ordinals, so reordering that enum's constants changes what existing rows mean.
 * resetIncomplete prunes every row that is not a finished, unflagged download.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.types.DownloadState;

public class DownloadFileDao extends BaseDao {

    /**
     * Looks up a file whose reDownloadRequired flag is 1, or returns null when none is found or
     * the cursor is null. The query is limited to one row, so the cursor holds at most one. When
     * next is true it uses moveToFirst, otherwise moveToLast, and either lands on that row when
     * present.
     */
    public DownloadFile findReDownloadFile(boolean next) {
        DownloadFile downloadFile = null;
        Cursor cursor = db.query(true, "downloaded_bot_package", null,
                "reDownloadRequired=?", new String[]{String.valueOf(1)},
                null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (next) {
                if (cursor.moveToFirst()) {
                    downloadFile = new DownloadFile(cursor);
                }
            } else if (cursor.moveToLast()) {
                downloadFile = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return downloadFile;
    }

    /**
     * Same one-row lookup as findReDownloadFile, matching rows whose downloadState equals the
     * ERROR ordinal.
     */
    public DownloadFile findErrorFile(boolean next) {
        DownloadFile downloadFile = null;
        Cursor cursor = db.query(true, "downloaded_bot_package", null,
                "downloadState=?", new String[]{String.valueOf(DownloadState.ERROR.ordinal())},
                null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (next) {
                if (cursor.moveToFirst()) {
                    downloadFile = new DownloadFile(cursor);
                }
            } else if (cursor.moveToLast()) {
                downloadFile = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return downloadFile;
    }

    /**
     * Same one-row lookup for the IN_PROGRESS ordinal; null when no row matches.
     */
    public DownloadFile findInProgressFile(boolean next) {
        DownloadFile downloadFile = null;
        Cursor cursor = db.query(true, "downloaded_bot_package", null,
                "downloadState=?", new String[]{String.valueOf(DownloadState.IN_PROGRESS.ordinal())},
                null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (next) {
                if (cursor.moveToFirst()) {
                    downloadFile = new DownloadFile(cursor);
                }
            } else if (cursor.moveToLast()) {
                downloadFile = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return downloadFile;
    }

    public DownloadFile findNotStartedFile(boolean next) {
        DownloadFile downloadFile = null;
        Cursor cursor = db.query(true, "downloaded_bot_package", null,
                "downloadState=?", new String[]{String.valueOf(DownloadState.NOT_STARTED.ordinal())},
                null, null, null, String.valueOf(1));
        if (cursor != null) {
            if (next) {
                if (cursor.moveToFirst()) {
                    downloadFile = new DownloadFile(cursor);
                }
            } else if (cursor.moveToLast()) {
                downloadFile = new DownloadFile(cursor);
            }
            cursor.close();
        }
        return downloadFile;
    }

    /**
     * A file counts as completed only when its first matching row has the COMPLETED state and no
     * re-download flag. No matching row, a null cursor, or a flag of 1 all give false. For
     * example, state COMPLETED with reDownloadRequired 1 returns false.
     */
    public boolean isCompleted(DownloadFile downloadFile) {
        boolean isCompleted = false;
        String fileName = downloadFile.getName();
        int fileType = downloadFile.getType();
        Cursor cursor = db.query(true, "downloaded_bot_package", null,
                "packageName=? and fileType=?",
                new String[]{fileName, String.valueOf(fileType)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                boolean isCompletedInt = (cursor.getInt(cursor.getColumnIndex("downloadState")) == DownloadState.COMPLETED.ordinal());
                boolean isReDownloadRequired = (cursor.getInt(cursor.getColumnIndex("reDownloadRequired")) == 1);
                isCompleted = isCompletedInt && !isReDownloadRequired;
            }
            cursor.close();
        }
        return isCompleted;
    }

    /**
     * Deletes every row whose state is anything but COMPLETED, or that is flagged for re-download,
     * so only finished and unflagged files remain. The deleted files then make isCompleted return
     * false.
     */
    public void resetIncomplete() {
        String whereClause = "downloadState!=? or reDownloadRequired=?";
        String[] whereArgs = new String[]{String.valueOf(DownloadState.COMPLETED.ordinal()), String.valueOf(1)};
        db.delete("downloaded_bot_package", whereClause, whereArgs);
    }

    public void setReDownloadRequired(DownloadFile file, boolean reDownloadRequired) {
        String whereClause = "packageName=? and fileType=?";
        String[] whereArgs = new String[]{file.getName(), String.valueOf(file.getType())};
        ContentValues values = new ContentValues();
        values.put("reDownloadRequired", reDownloadRequired ? 1 : 0);
        db.updateRows("downloaded_bot_package", values, whereClause, whereArgs);
    }


    public void setDownloadState(DownloadFile file, DownloadState state) {
        String whereClause = "packageName=? and fileType=?";
        String[] whereArgs = new String[]{file.getName(), String.valueOf(file.getType())};
        ContentValues values = new ContentValues();
        values.put("downloadState", state.ordinal());
        // Completing a file also clears its re-download flag, so isCompleted then returns true and
        // findReDownloadFile no longer returns it.
        if (state == DownloadState.COMPLETED) {
            values.put("reDownloadRequired", 0);
        }
        db.updateRows("downloaded_bot_package", values, whereClause, whereArgs);
    }

    /**
     * Records the file's id in downloadID alongside the IN_PROGRESS state; the reDownloadRequired
     * flag keeps whatever value it had.
     */
    public void markInProgress(DownloadFile file) {
        int id = file.getId();
        String whereClause = "packageName=? and fileType=?";
        String[] whereArgs = new String[]{file.getName(), String.valueOf(file.getType())};
        ContentValues values = new ContentValues();
        values.put("downloadID", id);
        values.put("downloadState", DownloadState.IN_PROGRESS.ordinal());
        db.updateRows("downloaded_bot_package", values, whereClause, whereArgs);
    }
}
