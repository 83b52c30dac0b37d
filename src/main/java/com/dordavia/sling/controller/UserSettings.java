/*
 * Reads and writes single fields of the current user's stored preferences. Each method looks up
 * the user name from UserSessionManager and fetches that user's prefs through
 * UserPrefsManager.getPrefsOrDefault on every call. Nothing is cached here, so a change of session
 * user takes effect at once. Setters change one field on the fetched object and save the whole
 * object back with savePrefs.
 */
package com.dordavia.sling.controller;

import com.dordavia.sling.database.UserPrefsManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.UserPrefs;

/**
 * Stateless singleton: every value lives in the preferences store, not in this object.
 */
@Deprecated
public class UserSettings {
    private static final UserSettings INSTANCE = new UserSettings();

    private UserSettings() {
    }

    public static UserSettings getInstance() {
        return INSTANCE;
    }

    /**
     * The flag is stored as an int, and only 1 reads as true, so 0 or any other stored value reads
     * as false.
     */
    public boolean isDefaultTranslationLanguageSet() {

        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .getIsDefaultTranslationLanguageSet() == 1;
    }

    public int getPostPaymentBotCount() {

        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .getPostPaymentBotCount();
    }

    /**
     * TranslationController uses this as the target language of each translate request.
     */
    public String getTranslationLanguageCode() {

        UserPrefs prefs = UserPrefsManager.getInstance()
                                          .getPrefsOrDefault(
                                                  UserSessionManager.getInstance().getUserName());
        // Falls back to "hi" when StringUtils.isEmpty reports the stored code as empty. The
        // stored value itself is left unchanged.
        return StringUtils.isEmpty(prefs.getTranslationLanguageCode())
               ? "hi"
               : prefs.getTranslationLanguageCode();
    }

    public boolean isLiveChatHistoryAvailable() {
        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .isLiveChatHistoryAvailable();
    }

    public boolean isPaidUser() {
        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .isPaidUser();
    }

    public boolean isPaidUserEver() {
        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .isPaidUserEver();
    }

    /**
     * Checks the stored code directly, without the fallback that getTranslationLanguageCode
     * applies.
     */
    public boolean hasTranslationLanguageCode() {
        UserPrefs prefs = UserPrefsManager.getInstance()
                                          .getPrefsOrDefault(
                                                  UserSessionManager.getInstance().getUserName());
        return StringUtils.isNotBlank(prefs.getTranslationLanguageCode());
    }

    /**
     * Read-modify-write: the boolean is mapped to 1 or 0 to match the int read by
     * isDefaultTranslationLanguageSet. The whole prefs object fetched here is then saved back, so
     * calling two setters in a row makes two separate fetch-and-save cycles.
     */
    public void setDefaultTranslationLanguageSet(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setIsDefaultTranslationLanguageSet(value == false ? 0 : 1);
        pm.savePrefs(prefs);
    }

    public void setFreeSessionsInfoSeen(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setIsFreeSessionsInfoSeen(value == false ? 0 : 1);
        pm.savePrefs(prefs);
    }

    /**
     * Unlike the two int flags above, paid status is passed to UserPrefs as a boolean.
     */
    public void setPaidUser(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setPaidUser(value);
        pm.savePrefs(prefs);
    }

    public void setPaidUserEver(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setPaidUserEver(value);
        pm.savePrefs(prefs);
    }

    public void setLiveChatHistoryAvailable(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setLiveChatHistoryAvailable(value);
        pm.savePrefs(prefs);
    }

    public void setPostPaymentBotCount(int value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setPostPaymentBotCount(value);
        pm.savePrefs(prefs);
    }

    public void setShowShareDialog(boolean value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setShowShareDialog(value);
        pm.savePrefs(prefs);
    }

    /**
     * The value is stored without checks. An empty code is later replaced by the fallback in
     * getTranslationLanguageCode when read.
     */
    public void setTranslationLanguageCode(String value) {
        UserPrefsManager pm = UserPrefsManager.getInstance();
        UserPrefs prefs =
                pm.getPrefsOrDefault(UserSessionManager.getInstance().getUserName());
        prefs.setTranslationLanguageCode(value);
        pm.savePrefs(prefs);
    }

    /**
     * Reads the flag that setShowShareDialog writes, for the same current user.
     */
    public boolean getShowShareDialog() {
        return UserPrefsManager.getInstance()
                               .getPrefsOrDefault(UserSessionManager.getInstance().getUserName())
                               .showShareDialog();
    }
}
