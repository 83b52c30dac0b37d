/*
 * Maps the current user's catalogue memberships in the user_catalogue table, where each row ties a
 * userName to a catalogueId and a lock flag. Clearing gathers the user's catalogue ids, hands them
 * to CatalogueStore as an SQL IN list, and then removes the user's own rows. The current user
 * comes from UserSessionManager.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.UserCatalogue;

import java.util.ArrayList;

public class UserCatalogueDao extends BaseDao {

    private static ContentValues toContentValues(UserCatalogue userCatalogue) {
        ContentValues values = new ContentValues();
        values.put("userName", userCatalogue.getUserName());
        values.put("catalogueId", userCatalogue.getCatalogueId());
        values.put("isCatalogueLocked", userCatalogue.getIsCatalogueLocked());
        return values;
    }

    public boolean insertCatalogue(UserCatalogue userCatalogue) {
        // replace yields -1 on failure; any other value counts as saved.
        return db.replace("user_catalogue", null, toContentValues(userCatalogue)) != -1;
    }

    /**
     * Nothing is deleted when the user has no ids. For ids [3, 7] the loop builds "3, 7, ",
     * trimming at the last comma gives "3, 7", and the list sent to CatalogueStore is "( 3, 7 )".
     */
    public void deleteCurrentUserCatalogues() {
        ArrayList<Integer> list = getCatalogueIds();
        if (list != null && !list.isEmpty()) {
            int count = list.size();
            String whereIn = "";
            for (int i = 0; i < count; i++) {
                whereIn += list.get(i) + ", ";
            }
            whereIn = "(" + " " + whereIn.substring(0, whereIn.lastIndexOf(",")) + " " + ")";
            CatalogueStore.getInstance().deleteCatalogues(whereIn);
            db.delete("user_catalogue", "userName=?",
                    new String[]{UserSessionManager.getInstance().getUserName()});
        }
    }

    public ArrayList<Integer> getCatalogueIds() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Never returns null: an empty list comes back when no rows match or the cursor is null.
        Cursor cursor = db.query(true, "user_catalogue", null, "? = userName", new
                String[]{UserSessionManager.getInstance().getUserName()}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getInt(cursor.getColumnIndex("catalogueId")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
}
