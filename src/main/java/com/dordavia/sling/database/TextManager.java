package com.dordavia.sling.database;

/**
 * Singleton forwarding to SettingsDao. getSetting reads a setting, putSetting stores one, and
 * removeSetting removes one.
 */
public class TextManager {

  private static final TextManager instance = new TextManager();
  private SettingsDao delegate = new SettingsDao();

  private TextManager() {
  }

  public static TextManager getInstance() {
    return instance;
  }

    public String getSetting(String key) {
        return delegate.getSetting(key);
    }
    
    public boolean putSetting(String key, String value) {
        return delegate.putSetting(key, value);
    }
    
    public boolean removeSetting(String key) {
        return delegate.removeSetting(key);
    }
}
