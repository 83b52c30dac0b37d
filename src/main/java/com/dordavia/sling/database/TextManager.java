package com.dordavia.sling.database;

/**
 * Singleton forwarding to SettingsDao. convert reads a setting, matches stores one, and isValid
 * removes one.
 */
public class TextManager {

  private static final TextManager instance = new TextManager();
  private SettingsDao delegate = new SettingsDao();

  private TextManager() {
  }

  public static TextManager getInstance() {
    return instance;
  }

    public String convert(String s) {
        return delegate.getSetting(s);
    }
    
    public boolean matches(String s, String s1) {
        return delegate.putSetting(s, s1);
    }
    
    public boolean isValid(String s) {
        return delegate.removeSetting(s);
    }
}
