/*
 * Reads and writes one score row per session in the bot_script_scores table through the inherited
 * db handle. getBotScriptScores builds a BotScriptScores from the first matching row.
 * saveBotScriptScores first tries to update the session's row and falls back to an insert, so
 * repeated saves through this class add a row only for a session that has none.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.BotScriptScores;

public class BotScriptScoresDao extends BaseDao {

    /**
     * Returns null when the cursor is null or no row matches. If several rows match, only the
     * first one the cursor reads is used.
     */
    public BotScriptScores getBotScriptScores(long sessionId) {
        BotScriptScores botScriptScores = null;
        Cursor cursor = db.query(true, "bot_script_scores",
                null, "sessionId=?",
                new String[]{String.valueOf(sessionId)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                botScriptScores = new BotScriptScores(cursor);
            cursor.close();
        }
        return botScriptScores;
    }

    public void saveBotScriptScores(long sessionId, BotScriptScores botScriptScores) {
        String where = "sessionId=?";
        String[] args = {String.valueOf(sessionId)};

        ContentValues cv = new ContentValues();
        cv.put("sessionId", sessionId);
        cv.put("score", botScriptScores.getScore());
        cv.put("correctAnswersCount", botScriptScores.getCorrectAnswersCount());
        cv.put("wrongAnswersCount", botScriptScores.getWrongAnswersCount());
        cv.put("testSpecificScore", botScriptScores.getTestSpecificScore());
        // Booleans are stored as 1 or 0 under column names that differ from the getters.
        // isGeneralTestOn goes to isTestOngoing and isSpecificScoreTestOn goes to
        // isTestSpecificScoringOn, so any reader must use these column names.
        cv.put("isTestOngoing", botScriptScores.isGeneralTestOn() ? 1 : 0);
        cv.put("isTestSpecificScoringOn", botScriptScores.isSpecificScoreTestOn() ? 1 : 0);
        // The question totals are stored under maxTestCount (all questions) and testCount
        // (completed ones).
        cv.put("maxTestCount", botScriptScores.getQuestionsCount());
        cv.put("testCount", botScriptScores.getQuestionsCompletedCount());
        cv.put("scoreBasedNextBubblesId", botScriptScores.getScoreBasedNextBubblesId());

        // insert only when no row for this session exists yet
        long noOfRowsAffected = db.updateRows("bot_script_scores", cv, where, args);
        if (noOfRowsAffected == 0)
            db.insert("bot_script_scores", null, cv);

    }
}
