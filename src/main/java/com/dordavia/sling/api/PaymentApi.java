/*
 * Resolves payment endpoints against the subscription manager base URL in BASE_URLS, or against a
 * fixed fallback when that value is missing or blank.
 */
package com.dordavia.sling.api;

import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public enum PaymentApi {
  POST_CARRIER_BILLING("payment/gateway/initiatePayment"),
  POST_CARRIER_CONSENT_PAGE("payment/oredookuwaitconsentpage"),
  POST_UNSUBSCRIBE_PLAN("payment/unsubscribe"),
  ;

  private String subUrl;

  PaymentApi(String subUrl) {
    this.subUrl = subUrl;
  }

  String getBaseUrl() {
    String baseUrl = null;
    ServerBaseUrls urls = SettingsManager.getInstance().getObject
        ("BASE_URLS", ServerBaseUrls.class);
    if (urls != null) {
      baseUrl = urls.getPaymentSubManagerDeviceApiBaseUrl();
    }
    if (!StringUtils.isNotBlank(baseUrl)) {
      // The fallback uses plain http, an explicit port and a billing/ path, so every entry
      // resolves under that path, for example .../billing/payment/unsubscribe.
      baseUrl = "http://submanager.billing.example:8082/billing/";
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
