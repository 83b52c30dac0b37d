/*
 * Forwards the first Facebook profile change after login to the fragment, stopping its own
 * tracking through the callback's profileTracker reference so later changes are ignored.
 */
package com.dordavia.sling.ui;

import com.facebook.Profile;
import com.facebook.ProfileTracker;

class FacebookProfileTracker extends ProfileTracker {
    final FacebookLoginCallback loginCallback;

    FacebookProfileTracker(final FacebookLoginCallback callback) {
        this.loginCallback = callback;
    }


    @Override
    protected void onCurrentProfileChanged(final Profile oldProfile, final Profile newProfile) {
        loginCallback.profileTracker.stopTracking();
        loginCallback.fragment.onFacebookProfileReceived(newProfile);
    }
}
