/*
 * Holds absolute URLs for third-party services. The translation and dictionary entries can be
 * pointed at a configured host, but the Play Store link never is.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum ExternalUrls {

  GET_GOOGLE_TRANSLATE_API_URL("https://www.googleapis.com/language/translate/v2"),
  GET_WIKIDICTIONARY_API_URL("https://en.m.wiktionary.org/wiki/"),
  SLING_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.dordavia.sling");

  private String url;

  ExternalUrls(String url) {
    this.url = url;
  }

  public String getUrl() {
    // The translation and dictionary services answer at the same paths on BASE_URLS' eu, when set.
    ServerBaseUrls urls = this == SLING_APP_PLAY_STORE_URL ? null : SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);
    // replaceFirst swaps only the scheme and host and keeps the path, so the translate entry
    // becomes eu followed by language/translate/v2. Because eu is used as a regex replacement, any
    // $ or backslash in it is treated specially.
    return urls != null && StringUtils.isNotBlank(urls.getEu()) ? url.replaceFirst("^https://[^/]+/", urls.getEu()) : url;
  }

  @Override
  public String toString() {
    return getUrl();
  }

}
