/*
 * Eagerly created singleton that forwards saving, deleting and listing of sync requests to one
 * SyncRequestDao, so all callers share it through getInstance.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.SyncRequest;

import java.util.ArrayList;

public class SyncRequestRepository {

    private static final SyncRequestRepository instance = new SyncRequestRepository();
    private SyncRequestDao syncRequestDao;


    private SyncRequestRepository() {
        syncRequestDao = new SyncRequestDao();
    }

    public static SyncRequestRepository getInstance() {
        return instance;
    }

    public void saveSyncRequest(SyncRequest syncRequest) {
        // The row id returned by the insert is dropped, so the caller is not told when a save
        // fails.
        syncRequestDao.insertSyncRequest(syncRequest);
    }

    public void deleteSyncRequest(String timeStamp, int requestCode) {
        syncRequestDao.deleteSyncRequest(timeStamp, requestCode);
    }

    public ArrayList<SyncRequest> getSyncRequests() {
        return syncRequestDao.getAllSyncRequests();
    }
}
