package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for AdMob (an ad service): initialising completes with no ad networks, and every ad
 * load fails with no fill (see com.google.android.gms.ads.rewarded.RewardedAd).
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final com.google.android.gms.ads.initialization.OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }
}
