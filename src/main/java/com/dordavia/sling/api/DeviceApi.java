/*
 * Lists the device service endpoints as relative paths and resolves each one to a full URL on
 * demand. The base is read from the stored BASE_URLS settings at every call, so a changed setting
 * applies to the next URL built. A fixed host is used when no base is stored. Several paths hold
 * format placeholders, which getUrl leaves in place.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum DeviceApi {
  GET_SERVER_CONFIG("device/getserverconfigurations"),

  GET_LOCATION_FROM_IP_API_URL("device/ip"),
  POST_GET_PARTNER_APIS("device/getapimappingforcountry"),
  POST_USER_PROFILE("device/profile"),
  VERIFY_USER_DETAILS("device/verify"),
  POST_EDIT_PROFILE_DETAILS("device/v1/updateUserProfile"),
  POST_UPDATE_PROFILE_PIC("device/updateUserProfilePic"),

  POST_VERIFY_INSTITUTION_CODE("device/verifypromocode"),
  POST_APPLY_PROMO_CODE("device/subscribetopromocode"),
  PUT_APPLY_LANGUAGE_GROUP("device/applyLanguageGroup"),
  POST_GET_CATALOGUES("device/getcatalogues"),
  POST_GET_CHAPTERS("device/getchaptertopics"),
  POST_TOPIC_STATUS("device/savetopicstatus"),
  /**
   * getUrl returns this path with %d still in it, so the URL must be passed through String.format
   * with one integer before it is requested.
   */
  GET_CATALOGUE_TOPICS("device/cataloguetopics/%d"),
  /**
   * When formatted, this takes a string and then an integer, in that order.
   */
  GET_PRODUCT_TOPIC_REPORT("device/%s/producttopicreport/%d"),
  POST_GET_PRODUCT_PROGRESS("device/getusercourseprogress"),
  GET_CATALOGUE_TOPIC_REPORT("device/%s/cataloguetopicreport/%d"),
  POST_PAYMENT_CONFIG("device/v1/paymentConfig"),
  POST_UNLOCK_COURSE("device/unlockCourse"),
  POST_GET_PAYMENT_HISTORY("device/getpaymenthistory"),
  POST_SUBSCRIBE_CATALOGUE("device/subscribecatalogue"),
  /**
   * Sits outside the device/ prefix but resolves against the same base. It needs a string and an
   * integer.
   */
  GET_PLANS("subscriptions/%s/plans/%d"),
  POST_SAVE_LIVE_SESSION_COUNT("session/livesessioncount"),
  POST_RATING("device/rating"),
  POST_UPLOAD_BOT_SESSION("device/savebotchats"),
  POST_SAVE_SESSION_REPORT("device/savesessionreport"),
  POST_GET_TRANSLATION_CONFIG_FOR_LEARNER("device/gettranslationconfig"),
  POST_GET_BOT_TRANSLATION("device/gettranslation"),
  GET_CHAT_REQUEST_CONFIG("device/getChatRequestConfiguration"),
  POST_CHAT_CONVERSATION("device/conversation"),
  GET_CHAT_SESSION("device/session"),
  POST_SESSION_ACK("device/session/acknowledgement"),

  POST_UPDATE_PRESENCE_STATUS("device/updatePresenceStatus"),

  POST_SESSION_VALIDATION("device/checkSessionValidity"),
  POST_SESSION_EXTEND("device/extendSession"),
  POST_SAVE_TUTOR_FEEDBACK("device/savefeedback"),
  GET_TUTOR_FEEDBACK("device/getfeedback"),

  ;

  private String subUrl;

  DeviceApi(String subUrl) {
    this.subUrl = subUrl;
  }

  private String getBaseUrl() {
    String baseUrl = null;
    ServerBaseUrls urls = SettingsManager.getInstance().getObject
        ("BASE_URLS", ServerBaseUrls.class);
    if (urls != null) {
      baseUrl = urls.getSpringBootDeviceApiBaseUrl();
    }
    // Covers both a missing BASE_URLS object and a stored value that StringUtils.isNotBlank
    // rejects.
    if (!StringUtils.isNotBlank(baseUrl)) {
      baseUrl = "https://services.company.example/";
    }
    return baseUrl;
  }

  public String getUrl() {
    // The two parts are joined with no separator, so the base must end in a slash: a base ending
    // in '/' plus device/ip gives .../device/ip.
    return getBaseUrl() + subUrl;
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
