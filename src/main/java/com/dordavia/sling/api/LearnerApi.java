/*
 * Resolves the learner dashboard endpoint against the dashboard base URL from BASE_URLS. It falls
 * back to a fixed host on an explicit port.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum LearnerApi {

  /**
   * The %s is left in the URL that getUrl returns, so it needs one string argument from
   * String.format.
   */
  YOUR_ACTIVITY("learner/%s");

  private String subUrl;

  LearnerApi(String subUrl) {
    this.subUrl = subUrl;
  }

  String getBaseUrl() {
    String baseUrl = null;
    ServerBaseUrls urls = SettingsManager.getInstance().getObject
        ("BASE_URLS", ServerBaseUrls.class);
    if (urls != null) {
      baseUrl = urls.getDashboardBaseUrl();
    }
    if (!StringUtils.isNotBlank(baseUrl)) {
      baseUrl = "https://dashboard.company.example:8070/";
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
