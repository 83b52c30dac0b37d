/*
 * Eagerly created singleton that wraps one UserPrefsData, so preference saves and reads for the
 * current user all go through a single instance.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserPrefs;

public class UserPrefsManager {

    private static final UserPrefsManager instance = new UserPrefsManager();
    private UserPrefsData data;

    private UserPrefsManager() {
        data = new UserPrefsData();
    }

    public static UserPrefsManager getInstance() {
        return instance;
    }

    public boolean savePrefs(UserPrefs userPrefs){ return data.savePrefs(userPrefs); }

    /**
     * The name argument only builds a new UserPrefs when no row exists; the lookup itself uses the
     * session's user name.
     */
    public UserPrefs getPrefsOrDefault(String name) {
        UserPrefs prefs = data.getPrefs();
        if(prefs == null)
            prefs = new UserPrefs(name);
        return prefs;
    }

}
