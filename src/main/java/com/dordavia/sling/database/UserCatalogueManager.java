/*
 * Gives the rest of the app one eagerly created instance that forwards catalogue saving and
 * clearing to a single UserCatalogueDao.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.UserCatalogue;

public class UserCatalogueManager {

    private static final UserCatalogueManager instance = new UserCatalogueManager();

    private UserCatalogueDao dao = new UserCatalogueDao();

    private UserCatalogueManager() {
    }

    public static UserCatalogueManager getInstance() {
        return instance;
    }

    /**
     * True when the row was written; replace reports failure as -1.
     */
    public boolean saveCatalogue(UserCatalogue userCatalogue) {
        return dao.insertCatalogue(userCatalogue);
    }

    /**
     * Affects only the user whose name UserSessionManager currently holds.
     */
    public void clearCatalogues() {
        dao.deleteCurrentUserCatalogues();
    }
}
