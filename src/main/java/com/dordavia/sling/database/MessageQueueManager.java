/*
 * Gives the rest of the app one eagerly created instance that forwards media download bookkeeping
 * to a single DownloadedMediaDao. Every call but deleteByFileName is keyed by file name and media
 * type.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.util.StoragePaths.MediaType;

public class MessageQueueManager {

    private static final MessageQueueManager instance = new MessageQueueManager();

    private DownloadedMediaDao dao = new DownloadedMediaDao();

    private MessageQueueManager() {

    }

    public static MessageQueueManager getInstance() {
        return instance;
    }

    /**
     * Takes no media type, so it is the only call here not narrowed by one.
     */
    public void deleteByFileName(String fileName) {
        dao.deleteByFileName(fileName);
    }

    public int getDownloadState(String fileName, MediaType mediaType) {
        return dao.getMediaDownloadState(fileName, mediaType);
    }

    public void markCompleted(int downloadId, String fileName, String mediaPath, MediaType mediaType) {
        dao.insertCompleted(downloadId, fileName, mediaPath, mediaType);
    }

    public void markInProgress(int downloadId, String fileName, String mediaPath, MediaType mediaType) {
        dao.insertInProgress(downloadId, fileName, mediaPath, mediaType);
    }

    /**
     * Passes the DAO's long result back unchanged; its meaning is defined by
     * DownloadedMediaDao.updateDownloadState.
     */
    public long setDownloadState(String fileName, MediaType mediaType, DownloadState downloadState) {
        return dao.updateDownloadState(fileName, mediaType, downloadState);
    }

}
