/*
 * Maps each chat endpoint to a full URL by joining a base URL with the endpoint's relative path.
 * The base is read from the stored BASE_URLS settings on every call.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum ChatApi {
  POST_CREATE_LIVE_CHAT("api/chats"),
  GET_PVC_LIST("api/chats/public");


  private String subUrl;

  ChatApi(String subUrl) {
    this.subUrl = subUrl;
  }

  String getBaseUrl() {
    String baseUrl = null;
    ServerBaseUrls urls = SettingsManager.getInstance().getObject
        ("BASE_URLS", ServerBaseUrls.class);
    if (urls != null) {
      baseUrl = urls.getGCFDeviceApiBaseUrl();
    }
    // A fixed chat host is also used when BASE_URLS is absent. That fallback ends in a slash, so
    // appending subUrl yields a well-formed path.
    if (!StringUtils.isNotBlank(baseUrl)) {
      baseUrl = "https://chat-functions.company.example/";
    }
    return baseUrl;
  }

  public String getUrl() {
    return getBaseUrl() + subUrl;
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
