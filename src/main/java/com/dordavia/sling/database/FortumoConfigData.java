/*
 * Reads and writes payment configuration rows in the fortumo_config table, keyed by
 * fortumoConfigId. fromCursor maps the four columns of one row onto the model. getConfig uses it
 * for the first matching row, and saveConfig writes a model back through replace.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.payment.FortumoConfig;

public class FortumoConfigData extends BaseDao {

    /**
     * Expects the cursor to be already positioned on a row that holds all four columns.
     */
    private FortumoConfig fromCursor(Cursor cursor) {
        return new FortumoConfig(
                cursor.getInt(cursor.getColumnIndex("fortumoConfigId")),
                cursor.getString(cursor.getColumnIndex("serviceId")),
                cursor.getString(cursor.getColumnIndex("appSecret")),
                cursor.getString(cursor.getColumnIndex("productName"))
        );
    }

    public FortumoConfig getConfig(int fortumoConfigId) {
        Cursor cursor = db.query(true, "fortumo_config", null,
                "fortumoConfigId=?", new String[]{String.valueOf
                        (fortumoConfigId)}, null, null, null, null);
        // Stays null when no row matches, so callers must handle a missing config.
        FortumoConfig fortumoConfig = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fortumoConfig = fromCursor(cursor);
            }
            cursor.close();
        }
        return fortumoConfig;
    }

    /**
     * The replace result is not checked, so the caller is never told whether the write
     * failed.
     */
    public void saveConfig(FortumoConfig config) {
        ContentValues values = new ContentValues();
        values.put("fortumoConfigId", config.getFortumoConfigId());
        values.put("serviceId", config.getServiceId());
        values.put("appSecret", config.getAppSecret());
        values.put("productName", config.getProductName());
        db.replace("fortumo_config", null, values);
    }

}
