package com.dordavia.sling.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Every store of the app writes and reads its rows through these calls on the app's database. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class MasterDatabaseTest {

    private final MasterDatabase db = MasterDatabase.getInstance();

    private static ContentValues prefs(int botCount) {
        ContentValues values = new ContentValues();
        values.put("name", "db-test-user");
        values.put("postPaymentBotCount", botCount);
        return values;
    }

    private int storedBotCount() {
        Cursor cursor = db.query(true, "user_prefs", new String[]{"postPaymentBotCount"}, "? = name",
                new String[]{"db-test-user"}, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aRowIsInsertedReadUpdatedReplacedAndDeleted() {
        assertNotEquals(-1, db.insert("user_prefs", null, prefs(1)));
        assertEquals(1, storedBotCount());
        // The name is unique: a second insert fails with -1 and leaves the row as it was.
        assertEquals(-1, db.insert("user_prefs", null, prefs(9)));

        assertEquals(1, db.update("user_prefs", null, prefs(2), "name = 'db-test-user'"));
        assertEquals(2, storedBotCount());
        assertEquals(1, db.updateRows("user_prefs", prefs(3), "name = ?", new String[]{"db-test-user"}));
        assertEquals(3, storedBotCount());

        // replace overwrites the row with the same name instead of adding a second one.
        assertNotEquals(-1, db.replace("user_prefs", null, prefs(4)));
        assertEquals(4, storedBotCount());
        try (Cursor rows = db.rawQuery("SELECT name FROM user_prefs WHERE name = 'db-test-user'", null)) {
            assertEquals(1, rows.getCount());
        }

        assertEquals(1, db.delete("user_prefs", "name = ?", new String[]{"db-test-user"}));
        assertEquals(-1, storedBotCount());
    }
}
