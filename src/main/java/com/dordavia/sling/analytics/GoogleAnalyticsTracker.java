/*
 * Sends screen views, events, user id and session restarts through a Google Analytics SDK tracker
 * created in the constructor. The app opt-out flag comes from isAnalyticsEnabled, which combines a
 * resource flag with a stored setting. Every method catches any exception and only logs it. If
 * initialize fails before tracker is assigned, each later call hits a null tracker and logs the
 * exception instead of throwing.
 */
package com.dordavia.sling.analytics;

import android.app.Activity;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.SettingsManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import core.framework.common.logging.Logger;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private final static String TAG = "GOOGLE_ANALYTICS";
    private com.google.android.gms.analytics.GoogleAnalytics analytics;
    private Tracker tracker;

    public GoogleAnalyticsTracker() {
        initialize();
    }

    private void initialize() {
        try {
            analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(UtterApp.appContext);
            // Opts out when either flag is false. The opt-out is applied only here, at
            // construction.
            analytics.setAppOptOut(isAnalyticsEnabled() ? false : true);
            tracker = analytics.newTracker(UtterApp.appContext.getString(R.string.ga_tracking_id));
            tracker.enableAutoActivityTracking(true);
            // The dispatch period comes from an integer resource and is passed through
            // setDispatchPeriod, which has its own try/catch.
            setDispatchPeriod(UtterApp.appContext.getResources().getInteger(R.integer.analytics_dispatch_period));
            Logger.log(Log.DEBUG, TAG, "Analytics is initialized");
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Analytics is not able to initialized: " + e);
        }
    }

    @Override
    public void trackScreen(Activity activity, String screenName, AnalyticsEvent event) {
        try {
            // Uses the event's screen name, not the screenName argument; a null event fails inside
            // the try and is only logged.
            tracker.setScreenName(event.getScreenName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while sending screen view " + (event != null ? event.getScreenName() : null) + " :" + e);
        }

    }


    @Override
    public void setUserId(String username) {
        try {
            // &uid is the Google Analytics user-id field. It stays set on the tracker for hits
            // sent after this call.
            tracker.set("&uid", username);
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while setting userId " + username + ": " + e);
        }
    }

    @Override
    public void restartSession() {
        try {
            // Sends a screen view flagged to start a new session.
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while restarting Session: " + e);
        }

    }

    @Override
    public void sendEvent(AnalyticsEvent event) {
        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory(event.getCategory());
            builder.setAction(event.getAction());
            builder.setLabel(event.getLabel());
            tracker.send(builder.build());
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while sending analytics event: " + e);
        }
    }

    @Override
    public void stopScreen(Activity activity, String screenName) {
        try {
            // Clears the screen name stored on the tracker; no hit is sent.
            tracker.setScreenName(null);
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while sending stop screen view: " + e);
        }
    }

    public boolean isAnalyticsEnabled() {
        // Both the analytics_enabled resource and the IS_ANLYTICS_SETTING_ENABLED setting must be
        // true. The setting counts as true when it has never been stored.
        boolean resourceBool = UtterApp.appContext.getResources().getBoolean(R.bool.analytics_enabled);
        boolean analyticSetting = SettingsManager.getInstance().getBoolean("IS_ANLYTICS_SETTING_ENABLED", true);
        return resourceBool && analyticSetting;
    }

    public void setDispatchPeriod(int period) {
        try {
            analytics.setLocalDispatchPeriod(period);
        } catch (Exception e) {
            Logger.log(Log.DEBUG, TAG, "Error while setting Dispatch Period: " + e);
        }
    }
}
