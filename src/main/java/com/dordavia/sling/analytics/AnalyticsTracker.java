/*
 * Common calls for analytics back ends: screen start and stop, user id, session restart, events.
 */
package com.dordavia.sling.analytics;

import android.app.Activity;

public interface AnalyticsTracker {

    void trackScreen(Activity activity, String screenName, AnalyticsEvent event);

    void setUserId(String username);

    void restartSession();

    void sendEvent(AnalyticsEvent event);

    void stopScreen(Activity activity, String screenName);
}
