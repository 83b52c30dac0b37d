/*
 * Receives the Facebook SDK login outcome for the mobile-number sign-in fragment and hands a
 * profile back to it. On success it passes the current profile straight to the fragment, or starts
 * a FacebookProfileTracker that delivers it later when none is loaded yet. Cancel and error both
 * re-enable the fragment's Facebook button so the user can try again.
 */
package com.dordavia.sling.ui;

import android.util.Log;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.util.UiUtils;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;

import core.framework.common.logging.Logger;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final MobileVerificationNumberInputFragment fragment;
    ProfileTracker profileTracker;

    FacebookLoginCallback(MobileVerificationNumberInputFragment verificationNumberInputFragment) {
        this.fragment = verificationNumberInputFragment;
    }

    @Override
    public void onSuccess(final LoginResult loginResult) {
        // Right after login no profile may be loaded yet, so a tracker is kept in profileTracker,
        // where it can reach itself to stop, and forwards the first profile change instead.
        if (Profile.getCurrentProfile() == null) {
            profileTracker = new FacebookProfileTracker(this);
        } else {
            Profile currentProfile = Profile.getCurrentProfile();
            if (currentProfile != null) {
                fragment.onFacebookProfileReceived(currentProfile);
            } else {
                onCancel();
            }
        }
    }

    @Override
    public void onCancel() {
        UiUtils.showToastResource(R.string.msg_login_cancelled, Toast.LENGTH_SHORT);
        // The button was disabled when login started in the fragment's onClick, so re-enabling it
        // here lets the user retry.
        fragment.facebookLoginButton.setEnabled(true);

        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login cancelled");
    }

    @Override
    public void onError(final FacebookException error) {
        fragment.facebookLoginButton.setEnabled(true);

        Logger.log(Log.INFO, "FrgMobileVerificationNumberInput", "Facebook Login error : " + error.getMessage());
    }
}
