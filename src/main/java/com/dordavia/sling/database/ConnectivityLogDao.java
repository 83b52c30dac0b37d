/*
 * Maps ConnectivityLog objects to and from rows of the connectivity_log table. Both directions use
 * the same four column names, so a row written by insertLog reads back through fromCursor.
 * getLogsBetween walks its cursor and converts each row with fromCursor.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordavia.sling.model.ConnectivityLog;

import java.util.ArrayList;

public class ConnectivityLogDao extends BaseDao {

    /**
     * Reads the columns by name, so any cursor works whose projection includes ts, conn_medium,
     * conn_type and conn_status, in whatever order.
     */
    public static ConnectivityLog fromCursor(Cursor cursor) {
        long ts = cursor.getLong(cursor.getColumnIndex("ts"));
        int connMedium = cursor.getInt(cursor.getColumnIndex("conn_medium"));
        int connTp = cursor.getInt(cursor.getColumnIndex("conn_type"));
        int connStatus = cursor.getInt(cursor.getColumnIndex("conn_status"));
        return new ConnectivityLog(ts, connMedium, connTp, connStatus);
    }

    public static ContentValues toContentValues(ConnectivityLog log) {
        ContentValues row = new ContentValues();
        row.put("ts", log.getTs());
        row.put("conn_medium", log.getConnMedium());
        row.put("conn_type", log.getConnType());
        row.put("conn_status", log.getConnStatus());
        return row;
    }

    public boolean insertLog(ConnectivityLog log) {
        // SQLiteDatabase.insert returns -1 when the insert fails, and that becomes false here.
        long id = db.insert("connectivity_log", null, toContentValues(log));
        return (id != -1);
    }

    public ArrayList<ConnectivityLog> getLogsBetween(long fromTs, long toTs) {
        ArrayList<ConnectivityLog> logs = new ArrayList<>();

        String[] selectionArgs = new String[]{fromTs + "", toTs + ""};

        // Both bounds are exclusive: with fromTs 100 and toTs 200, rows at ts 100 or 200 are left
        // out and only 101 to 199 come back. The query has no ORDER BY, so the list order is
        // whatever SQLite returns.
        Cursor cursor = db.query(false, "connectivity_log", null,
                "? < ts and ts < ?",
                selectionArgs, null, null,
                null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    // Prints each matched row to standard output before it is converted.
                    DatabaseUtils.dumpCurrentRow(cursor);
                    ConnectivityLog l = fromCursor(cursor);
                    logs.add(l);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        return logs;
    }
}
