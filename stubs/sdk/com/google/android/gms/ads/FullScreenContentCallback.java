/*
 * AdMob's onAdImpression and onAdClicked are not here.
 */
package com.google.android.gms.ads;

/** Stand-in for AdMob's FullScreenContentCallback (see MobileAds). */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
