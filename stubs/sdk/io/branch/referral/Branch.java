package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.branch.referral.util.CommerceEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Branch (an attribution and deep-link service): what it is given goes to the log,
 * and a session starts with no referring link.
 */
public class Branch {

    private static final String TAG = "Branch";
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null)
            instance = new Branch();
        return instance;
    }

    /**
     * This stub creates the instance when none exists, whereas the library's getInstance returns
     * null until getAutoInstance has run.
     */
    public static synchronized Branch getInstance() {
        return getAutoInstance(null);
    }

    public void enableFacebookAppLinkCheck() {
    }

    public void initSession(final BranchReferralInitListener listener, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", false);
            params.put("+is_first_session", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // A null listener throws NullPointerException later on the main thread, whereas the
        // library accepts a null callback.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(params, null));
    }

    public void setIdentity(String userIdentity) {
        Log.i(TAG, "identity " + userIdentity);
    }

    public void logout() {
        Log.i(TAG, "logout");
    }

    public void userCompletedAction(String action, JSONObject metadata) {
        Log.i(TAG, "action " + action + " " + metadata);
    }

    /** The callback goes unused, as the app passes none. */
    public void sendCommerceEvent(CommerceEvent event, JSONObject metadata, Object callback) {
        Log.i(TAG, "commerce " + event + " " + metadata);
    }
}
