/*
 * Gives the rest of the app one eagerly created instance that forwards every user bot-script
 * operation to a single UserBotScriptDao, with no state of its own.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserBotScript;

public class UserBotScriptManager {
    private static final UserBotScriptManager instance = new UserBotScriptManager();

    private UserBotScriptDao dao = new UserBotScriptDao();

    private UserBotScriptManager() {

    }

    public static UserBotScriptManager getInstance() {
        return instance;
    }

    public void deleteScript(UserBotScript script) {
        dao.deleteScript(script);
    }

    public int countStartedScripts(String userName) {
        return dao.countStartedScripts(userName);
    }

    public UserBotScript findScript(String userName, String scriptName, int topicId) {
        return dao.findScript(userName, scriptName, topicId);
    }

    /**
     * Keeps the DAO's argument order: topicId comes first, and stickerTopic is matched against the
     * stored script name.
     */
    public int getProgressStatus(int topicId, String userName, String stickerTopic) {
        return dao.getProgressStatus(topicId, userName, stickerTopic);
    }

    public int countCompletedScripts(String userName) {
        return dao.countCompletedScripts(userName);
    }

    public boolean hasScripts(String userName) {
        return dao.hasScripts(userName);
    }

    /**
     * Appends the file name to the row's comma-separated filesDownloaded list; the row must
     * already exist.
     */
    public void appendFilesDownloaded(UserBotScript script, String fileName) {
        dao.appendFilesDownloaded(script, fileName);
    }

    public void appendResumableBubbles(UserBotScript script, String bubbleId) {
        dao.appendResumableBubbles(script, bubbleId);
    }

    public void insertScript(UserBotScript script) {
        dao.insertScript(script);
    }

    public void markScriptCompleted(UserBotScript script) {
        dao.markScriptCompleted(script);
    }

    /**
     * Inserts a row with a new session id when none exists for this user, script and topic, and
     * otherwise updates the existing row.
     */
    public void saveScriptStarted(UserBotScript script) {
        dao.saveScriptStarted(script);
    }
}
