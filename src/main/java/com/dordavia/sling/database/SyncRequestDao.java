/*
 * Persists queued HTTP requests in sync_request and reads them back in timeStamp order.
 * insertSyncRequest stores the header map as one string, along with the session user name. When
 * getAllSyncRequests rebuilds each SyncRequest, cursorToSyncRequest parses that string back into a
 * map. A request is removed by the pair of its timestamp and request code.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncRequestDao extends BaseDao {

    private SyncRequest cursorToSyncRequest(Cursor cursor) {

        HashMap<String, String> requestHeaderMap = new HashMap<>();
        String requestHeaderString = cursor.getString(cursor.getColumnIndex("requestHeaderMap"));

        // strip the surrounding braces of the stored map string
        StringBuilder str = new StringBuilder(requestHeaderString);
        // Removes the first and last characters, which the stored string is expected to hold as
        // braces.
        str.deleteCharAt(0);
        str.deleteCharAt(str.length() - 1);

        // All spaces are removed, then the string is split on commas and each entry on "=": "{a=1,
        // b=2}" becomes "a=1,b=2" and then the pairs a to 1 and b to 2. Keys and values must hold
        // no comma, "=" or space, and every entry needs an "=" with a value after it.
        String valuesString[] = str.toString().replaceAll(" ", "").split(",");

        for (int j = 0; j < valuesString.length; j++) {
            String[] keyAndValue = valuesString[j].split("=");
            requestHeaderMap.put(keyAndValue[0].trim(), String.valueOf(keyAndValue[1]).trim());
        }

        Boolean isResponseLogged = Boolean.FALSE;
        // The flag was stored from a boolean, which SQLite keeps as 1 or 0, so only 1 reads back
        // as true.
        if(cursor.getInt(cursor.getColumnIndex("isResponseLogged")) == 1) {
            isResponseLogged = Boolean.TRUE;
        }

        return new SyncRequest(
                cursor.getString(cursor.getColumnIndex("timeStamp")),
                cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("requestMethod")),
                cursor.getString(cursor.getColumnIndex("requestPayload")),
                requestHeaderMap,
                cursor.getInt(cursor.getColumnIndex("requestCode")),
                isResponseLogged);
    }

    public long insertSyncRequest(SyncRequest syncRequest) {

        ContentValues row = new ContentValues();

        row.put("timeStamp", syncRequest.getTimestamp());
        // The user name is written to the row, but cursorToSyncRequest does not read it back.
        row.put("userName", UserSessionManager.getInstance().getUserName());
        row.put("url", syncRequest.getUrl());
        row.put("requestMethod", syncRequest.getRequestMethod());
        row.put("requestPayload", syncRequest.getRequestPayload());
        row.put("requestHeaderMap", syncRequest.getRequestHeaderString());
        row.put("requestCode", syncRequest.getRequestCode());
        row.put("isResponseLogged", syncRequest.isResponseLogged());

        // Returns the new row id, or -1 when the insert fails.
        return db.insert("sync_request", null, row);
    }

    public void deleteSyncRequest(String timeStamp, int requestCode) {
        // Removes every row that has this timestamp and request code.
        db.delete("sync_request",
                "timeStamp=? and requestCode=?",
                new String[]{String.valueOf(timeStamp), String.valueOf(requestCode)});
    }

    public ArrayList<SyncRequest> getAllSyncRequests() {
        ArrayList<SyncRequest> syncRequests = new ArrayList<>();

        // Rows come back in ascending timeStamp order; an empty table gives an empty list.
        Cursor cursor = db.query(false, "sync_request", null,
                null, null,
                null, null,
                "timeStamp", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    SyncRequest syncRequest = cursorToSyncRequest(cursor);
                    syncRequests.add(syncRequest);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return syncRequests;
    }

}
