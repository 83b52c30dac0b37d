/*
 * Resolves each Lambda endpoint to a full URL by joining a base URL with the entry's relative
 * path. The base comes from BASE_URLS, or from a fixed fallback host when that value is missing or
 * blank.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum LambdaApi {

  /**
   * The query string keeps %d in the returned URL, so it must be formatted with one integer.
   * GET_JOURNEY_CATALOGUE works the same way.
   */
  GET_STORAGE_CONFIG("app/configuration/s3?appId=%d"),
  POST_GCM_REGISTRATION("fcm"),
  POST_REQUEST_OTP("login/otp/request"),
  POST_LOGIN_OTP("login/otp"),
  POST_LOGIN_DIRECT("login/direct"),
  POST_GROUP_CONFIG("user/groupconfig"),
  GET_GROUP_LANGUAGES("group/languages"),
  POST_INITIATE_PAYMENT("payment/intiate"),
  POST_PAYMENT("payment/inapppurchase"),
  GET_PAYMENT_PAYTM_CHECKSUM("payment/checksum/paytm"),
  GET_REMOTE_PAGES_LIST("remotepages/device"),
  /**
   * Unlike the other paths, this one ends in a slash, so anything added to the URL follows it
   * directly.
   */
  PATCH_UPDATE_REMOTE_PAGE("user/remotepage/device/"),

  GET_ALL_JOURNEY_CATALOGUES("user/journey/catalogues"),
  GET_JOURNEY_CATALOGUE("user/journey/catalogues/%d");

  private String subUrl;

  LambdaApi(String subUrl) {
    this.subUrl = subUrl;
  }

  String getBaseUrl() {
    String baseUrl = null;
    ServerBaseUrls urls = SettingsManager.getInstance().getObject
        ("BASE_URLS", ServerBaseUrls.class);
    if (urls != null) {
      baseUrl = urls.getLambdaDeviceApiBaseUrl();
    }
    if (!StringUtils.isNotBlank(baseUrl)) {
      baseUrl = "https://api.company.example/";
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
