// Stand-in for Google Analytics' Tracker: each hit goes to the log, with the values set on the tracker.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> values = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        values.put("&tid", trackingId);
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> all = new HashMap<>(values);
            all.putAll(hit);
            Log.i("GoogleAnalytics", all.toString());
        }
    }
}
