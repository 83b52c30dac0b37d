package com.google.android.gms.ads.rewarded;

/** Stand-in for AdMob's RewardItem (see RewardedAd). */
public interface RewardItem {
    int getAmount();

    String getType();
}
