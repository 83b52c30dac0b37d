package com.dordavia.sling.api;

public enum ExternalUrls {

  GET_GOOGLE_TRANSLATE_API_URL("https://www.googleapis.com/language/translate/v2"),
  GET_WIKIDICTIONARY_API_URL("https://en.m.wiktionary.org/wiki/"),
  SLING_APP_PLAY_STORE_URL("https://play.google.com/store/apps/details?id=com.dordavia.sling");

  private String url;

  ExternalUrls(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return getUrl();
  }

}
