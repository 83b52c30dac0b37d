/*
 * Caches known users in memory by id, backed by UserDao, and tracks the current user's id and
 * name. The single instance is built when the class loads, and its constructor replaces the empty
 * map with the users UserDao returns. New users enter the map only after insertUser succeeds.
 * cacheUser also asks CommunicationController to fetch the profile, while storeUser does not.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

public class UserSessionManager {

    private static UserSessionManager instance = new UserSessionManager();

    private String userId;

    private String userName;

    private HashMap<String, UtterUser> users = new HashMap<String, UtterUser>();

    private UserDao userStore = new UserDao();

    private UserSessionManager() {
        users = userStore.getAllUsers();
    }

    public static UserSessionManager getInstance() {
        return instance;
    }

    public boolean cacheUser(UtterUser user) {
        if (userStore.insertUser(user)) {
            users.put(user.getId(), user);
            CommunicationController.getInstance().fetchUserProfile(user.getId());
            return true;
        }
        return false;
    }

    public String getDisplayName(String userId) {
        UtterUser utterUser = getUser(userId);
        if (utterUser != null) {
            return utterUser.getDisplayName();
        }
        return "";
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * Returns null only when the user name is blank; otherwise the name itself is used as the key
     * for getUser.
     */
    public UtterUser getCurrentUser() {
        String userName = getUserName();
        if (StringUtils.isNotBlank(userName)) {
            return getUser(userName);
        }
        return null;
    }

    public String getCurrentDisplayName() {
        UtterUser utterUser = getCurrentUser();
        if (utterUser != null) {
            return utterUser.getDisplayName();
        }
        return "";
    }

    /**
     * Loads the name from settings on first use and keeps it. While the stored value is empty, the
     * settings lookup repeats on every call.
     */
    public String getUserName() {
        if (StringUtils.isEmpty(this.userName)) {
            this.userName = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "");
        }
        return this.userName;
    }

    /**
     * A missing id yields a new UtterUser that is passed to cacheUser, so this never returns null.
     * When the insert fails, the new user is still returned but stays out of the map, and the next
     * call creates another one.
     */
    public UtterUser getUser(String userId) {
        UtterUser user = users.get(userId);
        if (user == null) {
            user = new UtterUser(userId);
            UserSessionManager.getInstance().cacheUser(user);
        }
        return user;
    }

    public boolean hasUser(String userId) {
        return users.get(userId) != null;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean storeUser(UtterUser user) {
        if (userStore.insertUser(user)) {
            users.put(user.getId(), user);
            return true;
        }
        return false;
    }
}
