/*
 * Persists outgoing POST requests with request code 9154 in SyncRequestRepository and replays them
 * later through WebServiceHelper's queue, deleting each stored record once it has been queued.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.database.SyncRequestRepository;
import com.dordavia.sling.model.SyncRequest;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;

import core.framework.common.logging.Logger;

public class SyncRequestController {

    private static final SyncRequestController instance = new SyncRequestController();
    /**
     * Every stored request is tagged with this method, and replay sends only records whose method
     * matches it.
     */
    private String requestMethod = "POST";

    public static SyncRequestController getInstance() {
        return instance;
    }

    /**
     * Any other request code is ignored. The current time as a string identifies the record and,
     * together with the request code, is the key used to delete it after replay.
     */
    public void addToResync(String url, String payload, HashMap<String, String> headers, int requestCode, boolean isPleLogAllowed) {

        //only requests with requestCode 9154 are stored for resync
        if (requestCode == 9154) {
            String timeStamp = String.valueOf(TimeUtils.now());
            SyncRequest request = new SyncRequest(timeStamp, url, requestMethod, payload, headers, requestCode, isPleLogAllowed);
            SyncRequestRepository.getInstance().saveSyncRequest(request);
            Logger.log(Log.INFO, "SyncRequestController", "Added to reSync: " + request.toString());
        }
    }

    /**
     * Stops at the first request reached while offline, leaving it and the rest stored for a later
     * call. Records with another method are never sent or removed, and the final count covers
     * every loaded record, sent or not.
     */
    public void resyncPendingRequests() {
        ArrayList<SyncRequest> requestsList = SyncRequestRepository.getInstance().getSyncRequests();
        SyncRequest request;
        if (requestsList.size() > 0) {
            for (int i = 0; i < requestsList.size(); i++) {
                request = requestsList.get(i);
                if (!NetworkUtils.isConnected()) return;
                Logger.log(Log.INFO, "SyncRequestController", "Sending request to reSync: " + request.toString());
                if (request.getRequestMethod().equals(requestMethod)) {
                    WebServiceHelper.postQueued(request.getUrl(), request.getRequestPayload(), request.getRequestHeaderMap(), request.getRequestCode(), request.isResponseLogged());
                    SyncRequestRepository.getInstance().deleteSyncRequest(request.getTimestamp(), request.getRequestCode());
                }
            }
            Logger.log(Log.INFO, "SyncRequestController", "Total " + requestsList.size() + " requests reSync");
        }
    }
}
