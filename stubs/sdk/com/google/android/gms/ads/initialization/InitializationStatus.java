package com.google.android.gms.ads.initialization;

import java.util.Map;

/** Stand-in for AdMob's InitializationStatus: the stand-in has no adapters (see MobileAds). */
public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
