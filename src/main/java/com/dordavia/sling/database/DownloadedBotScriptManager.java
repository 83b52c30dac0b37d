/*
 * Gives the rest of the app one eagerly created instance that forwards bot-script download
 * bookkeeping, keyed by script name, to a single DownloadedBotScriptDao. No state is held beyond
 * that DAO.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.types.DownloadState;

public class DownloadedBotScriptManager {

    private static final DownloadedBotScriptManager instance = new DownloadedBotScriptManager();

    private DownloadedBotScriptDao dao = new DownloadedBotScriptDao();

    private DownloadedBotScriptManager() {

    }

    public static DownloadedBotScriptManager getInstance() {
        return instance;
    }

    public void deleteDownloadedScript(String scriptName) {
        dao.deleteByScriptName(scriptName);
    }

    public int getDownloadState(String scriptName) {
        return dao.getDownloadState(scriptName);
    }

    /**
     * Replaces any existing row for the script with a COMPLETED one and clears its re-download
     * flag.
     */
    public void markCompleted(int downloadId, String scriptName) {
        dao.insertCompleted(downloadId, scriptName);
    }

    /**
     * Same replacement, with the new row put in the IN_PROGRESS state.
     */
    public void markInProgress(int downloadId, String scriptName) {
        dao.insertInProgress(downloadId, scriptName);
    }

    public boolean isReDownloadRequired(String scriptName) {
        return dao.isReDownloadRequired(scriptName);
    }

    public void setReDownloadRequired(String scriptName, boolean downloadRequired) {
        dao.updateReDownloadRequired(scriptName, downloadRequired);
    }

    public void setDownloadState(String scriptName, DownloadState downloadState) {
        dao.updateDownloadState(scriptName, downloadState);
    }

}
