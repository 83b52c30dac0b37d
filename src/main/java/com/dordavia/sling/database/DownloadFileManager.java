/*
 * Exposes the download-file table through one eagerly created instance that forwards each call to
 * a single DownloadFileDao. Its one piece of logic, getNextDownloadFile, picks the next file to
 * download by trying the DAO finders in a fixed priority order.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.types.DownloadState;

public class DownloadFileManager {

    private static final DownloadFileManager instance = new DownloadFileManager();

    private DownloadFileDao dao = new DownloadFileDao();

    private DownloadFileManager() {

    }

    public static DownloadFileManager getInstance() {
        return instance;
    }

    private DownloadFile findReDownloadFile(boolean next) {
        return dao.findReDownloadFile(next);
    }

    private DownloadFile findErrorFile(boolean next) {
        return dao.findErrorFile(next);
    }

    private DownloadFile findInProgressFile(boolean next) {
        return dao.findInProgressFile(next);
    }

    private DownloadFile findNotStartedFile(boolean next) {
        return dao.findNotStartedFile(next);
    }

    /**
     * Tries states in order: not started, then in progress, then flagged for re-download, then
     * error. It returns the first hit, or null when all four are empty. For example, with no
     * not-started rows but one in-progress row, that in-progress file is returned and the later
     * queries never run.
     */
    public DownloadFile getNextDownloadFile(boolean next) {
        DownloadFile downloadFile;
        if ((downloadFile = findNotStartedFile(next)) == null) {
            if ((downloadFile = findInProgressFile(next)) == null) {
                if ((downloadFile = findReDownloadFile(next)) == null) {
                    downloadFile = findErrorFile(next);
                }
            }
        }
        return downloadFile;
    }

    public boolean isCompleted(DownloadFile downloadFile) {
        return dao.isCompleted(downloadFile);
    }

    public void resetIncomplete() {
        dao.resetIncomplete();
    }

    public void setReDownloadRequired(DownloadFile file, boolean reDownloadRequired) {
        dao.setReDownloadRequired(file, reDownloadRequired);
    }

    public void setDownloadState(DownloadFile file, DownloadState state) {
        dao.setDownloadState(file, state);
    }

    public void markInProgress(DownloadFile file) {
        dao.markInProgress(file);
    }
}
