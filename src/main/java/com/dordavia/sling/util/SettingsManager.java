package com.dordavia.sling.util;

import android.util.Log;

import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.database.TextManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.exceptions.EncryptionException;

import core.framework.common.logging.Logger;

import java.util.HashMap;

/**
 * A singleton class that provides access to managed properties. This interface
 * hides the implementation details of managing properties so entities not
 * needing to know where are the properties are stored.
 *
 */
public class SettingsManager {
    /**
     * Every read and write goes through an unsynchronized in-memory HashMap keyed by the storage
     * key.
     */
    private static final SettingsManager INSTANCE = new SettingsManager();
    private final TextManager storage;
    private HashMap<String, Object> cache;
    private byte[] cipherKey;


    private SettingsManager() {
        cache = new HashMap<String, Object>();
        storage = TextManager.getInstance();

        try {
            // A failure here is only logged; the instance is still created.
            cipherKey = EncryptionUtils.getKeyBytes("Iu{FXCa#Hu@w8AZ");
        } catch (EncryptionException e) {
            Logger.log( Log.ERROR,"SettingsManager","FATAL ERROR : scriptEnabler failed with "+e
                    .getMessage());
        }
    }

    /**
     * @return Singleton of Setting Manager instance.
     */
    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    private String encrypt(String value)
            throws EncryptionException {
        return EncryptionUtils.encryptToBase64(cipherKey, value);
    }

    private String decrypt(String value)
            throws EncryptionException {
        return EncryptionUtils.decryptFromBase64(cipherKey, value);
    }

    /**
     * Get System-level boolean setting value. First, check cache in memory, if
     * missing, check the storage to get the value,
     * if still missing, return the default value.
     *
     * @param key          system-level property key
     * @param defaultValue default value to return if system-level property does not exist
     * @return system-level boolean value
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        // The cast assumes each key always holds the same value type. It runs outside the try, so
        // a mismatch throws to the caller.
        if (cache.containsKey(key)) return (Boolean) cache.get(key);
        try {
            String val = storage.getSetting(key);
            // A missing key is not cached, so each later call reads storage again.
            if (val == null) return defaultValue;

            // parseBoolean never throws. Any value other than "true" (ignoring case) becomes false
            // and is cached.
            boolean value = Boolean.parseBoolean(val);
            cache.put(key, value);
            return value;

        } catch (Exception ex) {//Catch just in case

        }

        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        if (cache.containsKey(key)) return (Integer) cache.get(key);

        try {
            String val = storage.getSetting(key);
            if (val == null) return defaultValue;

            // A non-numeric stored value throws here. It is logged and the default is returned,
            // with nothing cached.
            int value = Integer.parseInt(val);
            cache.put(key, value);
            return value;

        } catch (Exception ex) {//Catch just in case
            Logger.log(Log.ERROR,"SettingsManager","FATAL ERROR : Exception occur in Setting Manager "+ex
                    .getMessage());
        }

        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        if (cache.containsKey(key)) return (Long) cache.get(key);
        try {
            String val = storage.getSetting(key);
            if (val == null) return defaultValue;

            // A parse failure returns the default silently, with nothing cached.
            long value = Long.parseLong(val);
            cache.put(key, value);
            return value;

        } catch (Exception ex) {//Catch just in case

        }

        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <T> T getObject(String key, Class<T> clazz) {

        // A cached value of another class gives null, even when storage holds valid JSON for
        // clazz.
        if (cache.containsKey(key)) {
            Object cacheObj = cache.get(key);
            if(clazz.isInstance(cacheObj) ){
                return (T)cacheObj;
            }
            return  null;
        }

        String json = storage.getSetting(key);
        if (json == null) return null;

        // Only a successful parse is cached. A failed parse returns null and is retried on the
        // next call.
        T obj = JsonUtils.fromJson(json, clazz);
        if (obj == null) Logger.log(Log.ERROR,"SettingsManager", "getObject jsonString2obj failed");
        else cache.put(key, obj);

        return obj;
    }

    /**
     * Getting a secure Object from Text Manager
     * @param key The key to be use in protected file
     * @param clazz The object that will be use. It is a generic object
     * @param <T> T type Object
     * @return T Object
     */
    public <T> T getSecureObject(String key, Class<T> clazz) {

        // Only the encoded string is cached, by getString. The JSON is parsed again on every call.
        String json = getSecureString(key, null);
        if (json == null) return null;

        T obj = JsonUtils.fromJson(json, clazz);
        if (obj == null) Logger.log(Log.ERROR,"SettingsManager", "getSecureObject jsonString2obj failed");

        return obj;
    }



    /**
     * A method to get a secure String. This is a provider for secuestores to get secure Settings (Strings)
     *
     * This helps to obfuscate the keys and the value used for security and SecureString
     *
     * @param key The key to be use. The key is encripted.
     * @param defaultValue The value that can be use by default.
     * @return The value that required to be use.
     */
    public String getSecureString(String key, String defaultValue) {
        try {
            // The key goes through the same transform as in putSecureString and removeSetting, so
            // all three reach the same stored entry.
            String encryptedKey = encrypt(key);

            String encryptedValue = getString(encryptedKey, defaultValue);

            if(StringUtils.isEmpty(encryptedValue)) return defaultValue;
            // Reached when nothing is stored and getString returned a non-empty default; it is
            // returned without decoding. A stored value equal to the default is also returned as
            // it is.
            if(encryptedValue.equals(defaultValue)) return encryptedValue;

            String decryptedValue = decrypt(encryptedValue);
            if (StringUtils.isEmpty(decryptedValue)) {
                Logger.log(Log.ERROR, "SettingsManager", "empty decoded value: ");
                return defaultValue;
            }
            return decryptedValue;
        } catch (EncryptionException ex) {
            Logger.log(Log.ERROR, "SettingsManager", "getSecureString failed:" + ex.getMessage());

        }
        return defaultValue;
    }

    /**
     * Get System-level string setting value. First, check cache in memory, if
     * missing, check the storage to get the value,
     * if still missing, return the default value.
     *
     * @param key          system-level property key
     * @param defaultValue default common value to return if system-level property does not exist
     * @return the stored value or the default value
     */
    public String getString(String key, String defaultValue) {
        if (cache.containsKey(key)) {
            // A key cached as null, after putString with a null value, reads as missing and yields
            // the default.
            return cache.get(key) != null ? (String) cache.get(key) : defaultValue;
        }

        String value = storage.getSetting(key);
        if (value != null) {
            cache.put(key, value);
            return value;
        }

        return defaultValue;
    }

    /**
     * Example: key "theme", user name "user1" and group 3 give "theme_user1_3".
     */
    public String getUserScopedKey(String key) {

        String sessionKey = getSessionScopedKey(key);
        int userType = GroupController.getInstance().getGroupId();

        return sessionKey + "_" + String.valueOf(userType);
    }

    public String getSessionScopedKey(String key) {
        //Add user name to SettingsKey
        String userName = UserSessionManager.getInstance().getUserName();

        // Example: "theme" with user name "user1" gives "theme_user1". A null user name makes
        // concat throw NullPointerException.
        return key.concat("_").concat(userName);
    }

    public void putBoolean(String key, boolean value) {
        // The cache changes only when storage.putSetting returns true. Otherwise the old cached value
        // stays.
        if (storage.putSetting(key, String.valueOf(value))) {
            cache.put(key, value);
        }
    }

    public void putInt(String key, int value) {
        if (storage.putSetting(key, String.valueOf(value))) cache.put(key, value);
    }

    public void putLong(String key, long value) {
        if (storage.putSetting(key, String.valueOf(value))) {
            cache.put(key, value);
        }
    }

    public void putObject(String key, Object obj) {
        String json = null;
        // A null obj is written as null JSON. On success null is cached, so getObject then returns
        // null.
        if (obj != null) {
            json = JsonUtils.toJson(obj);
            if (StringUtils.isEmpty(json)) {
                Logger.log(Log.ERROR,"SettingsManager", "putObject obj2jsonString failed");
                return;
            }
        }

        if (storage.putSetting(key, json)){
            cache.put(key, obj);
        }
    }

    /***
     * Putting a Secure Object to use required in Secured File.
     * 1. Generate a Json file with the Object Sent.
     * 2. Query the TextManager with the parameters.
     * @param key The key to be use for File, this is also an encrypted output
     * @param obj THe value to be use, tis is object that is also encrypted.
     */
    public void putSecureObject(String key, Object obj) {

        String json = null;

        if (obj != null) {
            json = JsonUtils.toJson(obj);
            if (StringUtils.isEmpty(json)) {
                Logger.log(Log.ERROR,"SettingsManager", "putSecureObject obj2jsonString failed");
                return;
            }
        }

        //Use object as string
        putSecureString(key, json);
    }

    /**
     * Putting a secure String
     * 1. Encrypting the key using encrypt method
     * 2. Encrypting
     * @param key The key to be use in the process
     * @param value The value that represent the key
     */
    public void putSecureString(String key, String value) {

        try {

            String encryptedKey = encrypt(key);
            // An empty or null value is stored as null, so getSecureString then returns the
            // default.
            String encryptedValue = StringUtils.isEmpty(value) ? null : encrypt(value);

            //Query the table with encrypted parameters
            putString(encryptedKey, encryptedValue);

        } catch (EncryptionException ex) {
            Logger.log(Log.ERROR,"SettingsManager","putSecureString failed: "+ex.getMessage());
        }
    }

    public void putString(String key, String value) {
        if (storage.putSetting(key, value)) cache.put(key, value);
    }

    /**
     * Remove provided system-level keys from cache and database
     *
     */
    @Deprecated
    public void remove(String key) {
        // The cache entry is dropped only when storage.removeSetting returns true.
        if (storage.removeSetting(key)) {
            cache.remove(key);
        }
    }

    /**
     * Remove a Setting into Database.
     * If the data is secure, you need to encrypt the key as well. otherwise the searching will not be succeed.
     * @param settingKey
     * @param isSecure
     */
    public void removeSetting(String settingKey, boolean isSecure){

        try {
            // Secure keys must be transformed exactly as putSecureString does, or the stored entry
            // is not found.
            String formattedKey = isSecure ? encrypt(settingKey) : settingKey;


            if (storage.removeSetting(formattedKey)) {
                cache.remove(formattedKey);
            }

        }catch(EncryptionException ex){
            Logger.log(Log.ERROR,"SettingsManager","removeSecureSetting failed:"+ex.getMessage());
        }
    }
}
