/*
 * Eagerly created singleton that passes score lookups and saves for a bot session, keyed by
 * sessionId, straight to one BotScriptScoresDao.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.BotScriptScores;

public class BotScriptScoresManager {

    private BotScriptScoresDao dao;
    private static final BotScriptScoresManager instance = new BotScriptScoresManager();

    private BotScriptScoresManager() {
        this.dao = new BotScriptScoresDao();
    }

    public static BotScriptScoresManager getInstance() {
        return instance;
    }

    /**
     * Returns whatever the DAO returns for the session; no default is supplied here.
     */
    public BotScriptScores getScores(long sessionId) {
        return dao.getBotScriptScores(sessionId);
    }

    public void saveScores(long sessionId, BotScriptScores scores) {
        dao.saveBotScriptScores(sessionId, scores);
    }

}
