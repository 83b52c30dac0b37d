/*
 * Manages rewarded ads through the Google Mobile Ads SDK with one eagerly created singleton.
 * initialize starts the SDK and sets the initialised flag in its completion callback; loadAd
 * fetches a RewardedAd and caches it in loadedAds by ad unit id; showAd takes the cached ad,
 * displays it and reports start, dismissal, failure and reward as events in group 22. Until
 * initialisation completes, loadAd and showAd only start initialization and return, so callers
 * must call them again afterwards.
 */
package com.dordavia.sling.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.ui.EventLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

public class AdmobHelper {

    private static AdmobHelper instance;

    static {
        // Created in the static initializer, so getInstance never returns null.
        instance = new AdmobHelper();
    }


    /**
     * At most one ad per ad unit id: an entry is added in onAdLoaded and removed when the ad
     * starts showing, so a unit can be loaded again only after its ad has been shown.
     */
    private Map<String, Object> loadedAds;
    /**
     * Becomes true only in the SDK's completion callback, so a second initialize call before
     * completion starts MobileAds.initialize again.
     */
    private boolean initialised = false;

    private AdmobHelper() {
        loadedAds = new HashMap<>();
    }

    /**
     * Any non-null entry counts as loaded; the repeated request is logged at ERROR level and
     * skipped.
     */
    private boolean isAdLoaded(String adUnitId) {
        if (loadedAds.get(adUnitId) != null) {
            Logger.log(Log.ERROR, "AdmobHelper", "ad already loaded: " + adUnitId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * When not initialised it reports event 314 with code 1 before returning false.
     */
    private boolean checkInitialised() {
        if (!initialised) {
            Logger.log(Log.ERROR, "AdmobHelper", "AdMob not initialised: ");
            EventLogger.notifyEvent(22, 314, 1);
        }
        return initialised;
    }

    private void removeAd(String adUnitId) {
        loadedAds.remove(adUnitId);
    }

    public static AdmobHelper getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (initialised) {
            Logger.log(Log.INFO, "AdmobHelper", "AdMobs already initialised");
        } else {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Logger.log(Log.INFO, "AdmobHelper", "AdMobs initialised: " + initializationStatus.getAdapterStatusMap());
                    initialised = true;
                    EventLogger.notifyEvent(22, 313, null);
                }
            });
        }
    }

    public boolean isInitialised() {
        return initialised;
    }

    public void loadAd(Context context, String adUnitId) {
        // The requested ad is not queued; loading is skipped until initialisation has finished.
        if (!checkInitialised()) {
            initialize(context);
            return;
        }
        if (isAdLoaded(adUnitId)) {
            return;
        }

        // A failed load is only logged and nothing is stored, so a later loadAd for the same unit
        // tries again.
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Logger.log(Log.ERROR, "AdmobHelper", "onAdFailedToLoad: " + loadAdError.toString());
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                // Keyed by the id the loaded ad reports, which showAd then looks up.
                loadedAds.put(ad.getAdUnitId(), ad);
                Logger.log(Log.INFO, "AdmobHelper", "onAdLoaded: " + ad.getAdUnitId());
            }
        });
    }

    public void showAd(Context context, String adUnit) {
        if (!checkInitialised()) {
            initialize(context);
            return;
        }
        Object loadedAd = loadedAds.get(adUnit);

        // Event 314 codes: 1 not initialised, 2 nothing cached for the unit, 3 failed to show, 4
        // cached object is not a RewardedAd.
        if (loadedAd == null) {
            Logger.log(Log.INFO, "AdmobHelper", "Ad not loaded to show: ");
            EventLogger.notifyEvent(22, 314, 2);
            return;
        } else {
            if (!(loadedAd instanceof RewardedAd)) {
                Logger.log(Log.INFO, "AdmobHelper", "Ad type mismatched: ");
                EventLogger.notifyEvent(22, 314, 4);
                return;
            }
        }

        final RewardedAd rewardedAd = (RewardedAd) loadedAd;

        // The callback is set before show() so that no show event is missed.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Logger.log(Log.INFO, "AdmobHelper", "Ad was dismissed: " + rewardedAd.getAdUnitId());
                EventLogger.notifyEvent(22, 316, rewardedAd.getAdUnitId());
            }

            /** Called when fullscreen content failed to show. */
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger.log(Log.ERROR, "AdmobHelper", "Ad failed to show: " + rewardedAd.getAdUnitId()+"error: "+adError.toString());
                EventLogger.notifyEvent(22, 314, 3);

            }

            /** Called when fullscreen content is shown. */
            @Override
            public void onAdShowedFullScreenContent() {
                Logger.log(Log.INFO, "AdmobHelper", "Ad started: " + rewardedAd.getAdUnitId());
                // Removed once showing starts, so the same ad is never shown twice; a failed show
                // leaves it cached for another attempt.
                removeAd(rewardedAd.getAdUnitId());
                EventLogger.notifyEvent(22, 315, rewardedAd.getAdUnitId());

            }
        });
        // The context must be an Activity; any other Context fails the cast with a
        // ClassCastException.
        rewardedAd.show(((Activity) context), new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Logger.log(Log.INFO, "AdmobHelper", "Ad was rewarded: " + rewardedAd.getAdUnitId());
                // Event 317 carries an AdReward built from the SDK's RewardItem amount and type.
                EventLogger.notifyEvent(22, 317, new AdReward(rewardedAd.getAdUnitId(), rewardItem.getAmount(), rewardItem.getType()));
            }
        });
    }
}
