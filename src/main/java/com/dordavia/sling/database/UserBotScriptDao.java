/*
 * Stores per-user progress through bot scripts in the user_bot_script table, where a row is
 * identified by userName, scriptName and topicId together. Rows come from insertScript, which also
 * creates the table when it is missing, or from saveScriptStarted, which inserts only when
 * getSessionId finds no row and otherwise updates in place. The append methods read the current
 * row through findScript and write back a comma-joined list. The count queries and hasScripts
 * consider only rows with a topicId above zero.
 */
package com.dordavia.sling.database;

import core.framework.common.logging.Logger;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.dordavia.sling.model.UserBotScript;
import com.dordavia.sling.util.StringUtils;

public class UserBotScriptDao extends BaseDao {
    public void deleteScript(UserBotScript script) {
        String whereClause = "userName=? and scriptName=? and topicId=?";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())};
        db.delete("user_bot_script", whereClause, whereArgs);
    }


    /**
     * Counts the user's rows with a positive topicId and a nonzero start timestamp. The text "0"
     * matches the INTEGER column through SQLite's type affinity, and rows whose timestamp is NULL
     * fail the comparison and are left out. Returns 0 when the cursor is null.
     */
    public int countStartedScripts(String userName) {
        int size = 0;
        Cursor cursor = db.query(false, "user_bot_script", null,
                "userName=? and topicId > 0 and botStartedTimeStamp!=?",
                new String[]{userName, "0"},
                null, null, null, null);
        if (cursor != null) {
            size = cursor.getCount();
            cursor.close();
        }
        return size;
    }

    public UserBotScript findScript(String userName, String scriptName, int topicId) {
        UserBotScript script = null;
        Cursor cursor = db.query(true, "user_bot_script", null,
                "userName=? and scriptName=? and topicId=?",
                new String[]{userName, scriptName, String.valueOf(topicId)},
                null, null, null, null);
        // Prints the cursor's rows to standard output before they are read.
        DatabaseUtils.dumpCursor(cursor);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                script = new UserBotScript(cursor);
            }
            cursor.close();
        }
        return script;
    }

    /**
     * The argument order matters: topicId comes first, and stickerTopic is matched against the
     * scriptName column. Returns -1 when no row matches. Only progressStatus is selected, so
     * column 0 holds that value.
     */
    public int getProgressStatus(int topicId, String userName, String stickerTopic) {
        int progressStatus = -1;
        Cursor cursor = db.query(false, "user_bot_script", new String[]{"progressStatus"},
                "userName=? and scriptName=? and topicId=?",
                new String[]{userName, stickerTopic, String.valueOf(topicId)},
                null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                progressStatus = cursor.getInt(0);
            }
            cursor.close();
        }
        return progressStatus;
    }

    /**
     * Same counting rules as countStartedScripts, applied to the completion timestamp, which
     * markScriptCompleted writes.
     */
    public int countCompletedScripts(String userName) {
        int size = 0;
        Cursor cursor = db.query(false, "user_bot_script", null,
                "userName=? and topicId > 0 and botCompletionTimeStamp!=?",
                new String[]{userName, "0"},
                null, null, null, null);
        if (cursor != null) {
            size = cursor.getCount();
            cursor.close();
        }
        return size;
    }


    /**
     * Returns -1 when no row matches; saveScriptStarted relies on that value to choose between
     * insert and update.
     */
    public long getSessionId(UserBotScript script) {
        long sessionId = -1;
        String[] columns = new String[]{"sessionId"};
        Cursor cursor = db.query(true, "user_bot_script", columns,
                "userName=? and scriptName=?  and topicId=? ",
                new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())},
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
            }
            cursor.close();
        }
        Logger.log(Log.DEBUG, "*USER***", script.getScriptName() + " : " + script.getUsername() + " : " + sessionId + ": topicId : " + script.getTopicId());
        return sessionId;
    }

    /**
     * Rows with a topicId of zero or less are ignored, so a user who has only such rows has no
     * scripts here.
     */
    public boolean hasScripts(String userName) {
        Cursor cursor = db.query(false, "user_bot_script", null,
                "userName=? and topicId > 0 ",
                new String[]{userName},
                null, null, null, null);
        if (cursor != null) {
            int rows = cursor.getCount();
            cursor.close();
            return rows > 0;
        }
        return false;
    }

    /**
     * The row must already exist: findScript returns null otherwise, and the chained getter would
     * then throw a NullPointerException. Names build up as a comma-separated list, so stored
     * "a.png" plus "b.png" becomes "a.png,b.png", and a null column becomes just the new name.
     */
    public void appendFilesDownloaded(UserBotScript script, String message) {
        String filesDownloaded = findScript(script.getUsername(), script.getScriptName(), script.getTopicId()).getFilesDownloaded();
        if (filesDownloaded != null) {
            StringBuilder builder = new StringBuilder(filesDownloaded);
            builder.append(",");
            builder.append(message);
            filesDownloaded = builder.toString();
        } else {
            filesDownloaded = message;
        }
        String whereClause = "userName=? and scriptName=? and topicId=?";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())};
        ContentValues values = new ContentValues();
        values.put("filesDownloaded", filesDownloaded);
        db.updateRows("user_bot_script", values, whereClause, whereArgs);
    }

    /**
     * Same read-append-write as appendFilesDownloaded, for bubble ids: stored "4" plus "9" becomes
     * "4,9".
     */
    public void appendResumableBubbles(UserBotScript script, String bubbleId) {
        String resumableBubbles = findScript(script.getUsername(), script.getScriptName(), script.getTopicId()).getResumableBubbles();
        if (resumableBubbles != null) {
            StringBuilder builder = new StringBuilder(resumableBubbles);
            builder.append(",");
            builder.append(bubbleId);
            resumableBubbles = builder.toString();
        } else {
            resumableBubbles = bubbleId;
        }
        String whereClause = "userName=? and scriptName=? and topicId=?";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())};
        ContentValues values = new ContentValues();
        values.put("resumableBubbles", resumableBubbles);
        db.updateRows("user_bot_script", values, whereClause, whereArgs);
    }


    public void insertScript(UserBotScript script) {
        // Creating the table here lets the first insert succeed on a database that lacks it.
        // resetsCount is not written, so new rows leave it NULL.
        db.execQuery("CREATE TABLE IF NOT EXISTS user_bot_script ( _id integer primary key autoincrement  , sessionId INTEGER  , userName TEXT  , scriptName TEXT  , topicId INTEGER  , progressStatus INTEGER  , botStartedTimeStamp INTEGER  , botCompletionTimeStamp INTEGER  , resetsCount INTEGER  , resumableBubbles TEXT  , filesDownloaded TEXT );");
        ContentValues values = new ContentValues();
        values.put("sessionId", script.getSessionId());
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", script.getProgressStatus());
        values.put("botStartedTimeStamp", script.getBotStartedTimeStamp());
        values.put("botCompletionTimeStamp", script.getBotCompletionTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        values.put("filesDownloaded", script.getFilesDownloaded());
        db.insert("user_bot_script", null, values);
    }

    /**
     * Updates the matching row only and never inserts one. The script's own resumableBubbles
     * replaces the stored list, so ids added through appendResumableBubbles survive only if this
     * object carries them. The start timestamp, sessionId and filesDownloaded are left untouched.
     */
    public void markScriptCompleted(UserBotScript script) {
        String whereClause = "userName=? and scriptName=? and topicId=?";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())};
        ContentValues values = new ContentValues();
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", 3);
        values.put("botCompletionTimeStamp", script.getBotCompletionTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        db.updateRows("user_bot_script", values, whereClause, whereArgs);
    }

    public void saveScriptStarted(UserBotScript script) {
        String whereClause = "userName=? and scriptName=? and topicId=?";
        String[] whereArgs = new String[]{script.getUsername(), script.getScriptName(), String.valueOf(script.getTopicId())};
        ContentValues values = new ContentValues();
        values.put("userName", script.getUsername());
        values.put("scriptName", script.getScriptName());
        values.put("topicId", script.getTopicId());
        values.put("progressStatus", 1);
        values.put("botStartedTimeStamp", script.getBotStartedTimeStamp());
        values.put("resumableBubbles", script.getResumableBubbles());
        // No existing row means a fresh insert with a newly generated sessionId. An existing row
        // is updated and keeps its sessionId. In neither case are filesDownloaded or the
        // completion timestamp written.
        if (getSessionId(script) == -1) {
            long sessionId = StringUtils.generateUniqueId();
            values.put("sessionId", sessionId);
            db.insert("user_bot_script", null, values);
        } else {
            db.updateRows("user_bot_script", values, whereClause, whereArgs);
        }
    }

}
