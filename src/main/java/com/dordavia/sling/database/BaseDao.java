/*
 * Gives each subclass the database handle from MasterDatabase.getInstance(), fetched at
 * construction.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.db.MasterDatabase;

public class BaseDao {

    protected MasterDatabase db;

    public BaseDao() {
        db = MasterDatabase.getInstance();
    }
}
