/*
 * Runs the app's entry screen: it records install referral data, sends logged-in or returning
 * users straight on, and otherwise waits for setup before animating in a sign-in button. onCreate
 * handles shortcuts, usage scheduling and the install-referrer connection, then redirectIfLoggedIn
 * may finish the activity before any view is bound. Each onResume posts checkRunnable, which
 * checks Play Services, registers for GCM once and resolves the user's country, retrying while
 * offline; onPause cancels any pending check. Once ready, proceedAfterDelay waits one second and
 * starts the reveal animation a single time, and the end of that animation triggers
 * showStartupDialogs.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.DeviceUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.ShortcutHelper;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import core.framework.common.logging.Logger;
import android.view.ViewAnimationUtils;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrSplash extends PermissionActivity implements DialogInterface.OnCancelListener, InstallReferrerStateListener, ApplicationUpgradeHelper.UpgradeCallback {

    /**
     * Offline retry interval. With no connection and no saved country, checkRunnable re-posts
     * itself 5000 ms later until it finds a connection or the screen pauses.
     */
    private static long RETRY_DELAY_MILLIS = 5000;
    //region    [ Constant(s) and Variable(s) ]
    private BackgroundHandler uiHandler;
    private TextView messageView;
    private Button loginButton;
    private View revealView;
    /**
     * Set when the reveal begins, so a second proceedAfterDelay, such as one from a later
     * onResume, does not start the animation again.
     */
    private boolean animationStarted;
    private Toast toast = null;
    /**
     * Becomes true only when checkRunnable itself started fetchServerConfig. The login button
     * passes it to ScrLogin as IS_ARRIVING_FROM_SPLASH_SCREEN.
     */
    private boolean arrivingFromSplash = false;
    /**
     * Created in onCreate. Its results arrive in onInstallReferrerSetupFinished, which ends the
     * connection after a successful read.
     */
    private InstallReferrerClient referrerClient;
    //endregion [ Constant(s) and Variable(s) ]

    public ScrSplash() {
        // Built in the constructor, before any lifecycle call, so onResume can post checkRunnable
        // to it straight away.
        uiHandler = new BackgroundHandler();
    }

    /**
     * Decides when the splash may move on. Without Play Services it only logs and stops, with no
     * retry. A mandatory update skips GCM and country setup. A known country goes on at once. A
     * missing country needs a connection for country detection and the config fetch; without one,
     * the screen shows the offline message and re-checks later.
     */
    private Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            //region    [ Show Google Play error dialog if there is no Google Play Services; otherwise continue! ]
            if (!DeviceUtils.checkPlayServices(ScrSplash.this)) {
                Logger.log(Log.ERROR, "ScrSplash", "No Google Play Services !");
            } else {
                if (ApplicationUpgradeHelper.isMandatoryUpdate()) {
                    // During a mandatory update, GCM and country work are skipped;
                    // showStartupDialogs runs after the animation.
                    proceedAfterDelay();
                } else {
                    //region    [ Register with GCM if not yet registered ]
                    boolean gcmRegistered = SettingsManager.getInstance().getBoolean("GCM_REGISTERED", false);
                    // GCM_REGISTERED is read with a default of false, so a fresh install always
                    // creates the GCM handler here.
                    if (!gcmRegistered) {
                        GcmController.getInstance().createHandler();
                    }
                    //endregion [ Register with GCM if not yet registered ]
                    String country = SettingsManager.getInstance().getString("USER_COUNTRY", "");
                    if (StringUtils.isEmpty(country)) {
                        //region    [ Send Country Detection request from Server ]
                        if (NetworkUtils.isConnected()) {
                            // View changes go through runOnUiThread so that they run on the main
                            // thread.
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    //region    [ Show SignIn Button ]
                                    loginButton.setVisibility(View.VISIBLE);
                                    //endregion [ Show SignIn Button ]

                                    //region    [ Hide message text view ]
                                    messageView.setVisibility(View.GONE);
                                    //endregion [ Hide message text view ]
                                }
                            });
                            //region    [ Detect country of use ]
                            LoginController.getInstance().detectCountry(getApplicationContext());
                            //endregion [ Detect country of use ]

                            //region    [ Fetch Server Configurations ]
                            if (CommunicationController.getInstance().getServerConfiguration() == null) {
                                // The configuration is fetched only when none is held yet, and
                                // only then is arrivingFromSplash set.
                                CommunicationController.getInstance().fetchServerConfig();
                                arrivingFromSplash = true;
                            }
                            //endregion [ Fetch Server Configurations ]

                            //region    [ Log Event ]
                            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Splash", "COUNTRY_REQUEST_SENT", getString(R.string.anl_country_detection_request_sent)).build());
                            //endregion [ Log Event ]

                            //region    [ Load Country list ]
                            LoginController.getInstance().ensureCountriesLoaded();
                            //endregion [ Load Country list ]

                            //region    [ Proceed to reveal animation ]
                            runOnUiThread(new Runnable() {// Main-thread Work

                                @Override
                                public void run() {
                                    proceedAfterDelay();
                                }
                            });
                            //endregion [ Proceed to reveal animation ]
                        }
                        //region    [ No internet connection ]
                        else {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    //region    [ Set SignIn Button ]
                                    loginButton.setVisibility(View.GONE);
                                    //endregion [ Set SignIn Button ]

                                    //region    [ Set message text view ]
                                    messageView.setVisibility(View.VISIBLE);
                                    messageView.setText(R.string.msg_not_connected_to_internet);
                                    //endregion [ Set message text view ]
                                }
                            });
                            //region    [ Clear existing queue and Post check runnable on background handler to re-check validity after delay ]
                            uiHandler.removeCallbacks(checkRunnable);
                            uiHandler.postDelayed(checkRunnable, RETRY_DELAY_MILLIS);
                            //endregion [ Clear existing queue and Post check runnable on background handler to re-check validity after delay ]
                        }
                        //endregion [ No internet connection ]
                        //endregion [ Send Country Detection request from Server ]
                    } else {
                        //region    [ Load Country list ]
                        LoginController.getInstance().ensureCountriesLoaded();
                        //endregion [ Load Country list ]

                        //region    [ Proceed to reveal animation ]
                        runOnUiThread(new Runnable() {// Main-thread work

                            @Override
                            public void run() {
                                proceedAfterDelay();
                            }
                        });
                        //endregion [ Proceed to reveal animation ]
                    }
                }
            }
            //endregion [ Show Google Play error dialog if there is no Google Play Services; otherwise continue! ]
        }
    };

    /**
     * Returns true after it has started another screen and finished this one, so onCreate must
     * stop. A logged-in user goes to the catalogue flow, and a user with a non-blank
     * LAST_LOGGED_USER_NAME goes to ScrLogin. Anyone else stays on the splash, and the method
     * returns false.
     */
    private boolean redirectIfLoggedIn(Intent intent) {
        if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
            //region    [ If user already logged in, continue with the catalogue screen flow ]
            Logger.log(Log.DEBUG, "ScrSplash", "user already logged in");
            // LOGGED_USER_TYPE defaults to 1, so a missing value counts as a standard user; any
            // other stored value clears isStandardUser.
            UtterApp.isStandardUser = (SettingsManager.getInstance().getInt("LOGGED_USER_TYPE", 1) == 1);
            CatalogueController.getInstance().handleCatalogueScreenFlow(ScrSplash.this, getIntent().getExtras(), true);
            finish();
            //endregion [ If user already logged in, continue with the catalogue screen flow ]
            return true;
        } else if (StringUtils.isNotBlank(SettingsManager.getInstance().getString("LAST_LOGGED_USER_NAME", ""))) {
            //region    [ If a user has logged in before, redirect to login screen ]
            Logger.log(Log.DEBUG, "ScrSplash", "fresh user");

            Intent in = new Intent(ScrSplash.this, ScrLogin.class);
            // If ScrLogin is already in the task, the activities above it are cleared rather than
            // another copy being stacked on top.
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            in.putExtras(extras);
            startActivity(in);
            finish();
            //endregion [ If a user has logged in before, redirect to login screen ]
            return true;
        }
        return false;
    }

    /**
     * Called from onPause so that no country check runs while the screen is in the background;
     * onResume posts a fresh one.
     */
    private void cancelPendingCheck() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(checkRunnable);
        }
    }

    /**
     * Slides the logo, fades in the login button and closes the circular overlay, all at the same
     * time. The welcome-text fade and the startup dialogs wait until the overlay has closed.
     */
    private void startRevealAnimation() {
        animationStarted = true;

        View thumbImage = findViewById(R.id.ivSlingLogo);

        View rootLayout = findViewById(R.id.rootLayout);

        View tvWelcome = findViewById(R.id.tvWelcome);

        // The logo moves to an absolute Y of 150 dp, converted to pixels for this screen.
        float finalY = UiUtils.dpToPx(this, 150);

        ObjectAnimator logoAnim = ObjectAnimator.ofFloat(thumbImage, "Y", finalY);
        logoAnim.setDuration(1200);

        final ObjectAnimator textAnim = ObjectAnimator.ofFloat(tvWelcome, View.ALPHA, 0, 1);
        textAnim.setInterpolator(new DecelerateInterpolator());
        textAnim.setDuration(1200);

        ObjectAnimator buttonAnim = ObjectAnimator.ofFloat(loginButton, View.ALPHA, 0, 1);
        buttonAnim.setInterpolator(new DecelerateInterpolator());
        buttonAnim.setDuration(1200);


        int cx = (rootLayout.getLeft() + rootLayout.getRight()) / 2;
        int cy = (rootLayout.getTop() + rootLayout.getBottom()) / 3;
        // Worked example: for a 1080×1920 root at the origin and a reveal view of the same size,
        // cx is 540 and cy is 640, so dx = max(540, 540) = 540, dy = max(640, 1280) = 1280, and
        // finalRadius = hypot(540, 1280) ≈ 1389, which reaches the farthest corner.
        int dx = Math.max(cx, revealView.getWidth() - cx);
        int dy = Math.max(cy, revealView.getHeight() - cy);
        float finalRadius = (float) Math.hypot(dx, dy);
        // The radius runs from finalRadius down to 0, so the circle shrinks and uncovers the
        // layout beneath revealView.
        Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, finalRadius, 0);
        anim.setInterpolator(new LinearInterpolator());

        anim.setDuration(800);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hides the overlay once the circle has closed, then starts the welcome-text fade
                // and the startup dialogs only after the reveal is done.
                revealView.setVisibility(View.GONE);
                textAnim.start();
                showStartupDialogs();
            }
        });

        // Launch both animation together
        AnimatorSet animatorSet = new AnimatorSet();
        // Both play calls are tied to logoAnim, so the reveal, the logo slide and the button fade
        // all start together.
        animatorSet.play(anim).with(logoAnim);
        animatorSet.play(buttonAnim).with(logoAnim);
        animatorSet.start();
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread's looper. It then logs a
     * notification-tap storyline event when the launching intent carries a non-blank title, and
     * starts the reveal unless it has already run.
     */
    private void proceedAfterDelay() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getIntent().getExtras() != null && StringUtils.isNotBlank(getIntent().getExtras().getString("title"))) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put(FirebaseStorylineController.titleKey, getIntent().getExtras().getString("title"));
                    FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.notificationTappedEvent, params);
                }
                if (!animationStarted) {
                    // Posting through revealView's queue puts the start after work already queued
                    // for that view, so its width and height are set for the radius calculation.
                    revealView.post(new Runnable() {

                        @Override
                        public void run() {
                            startRevealAnimation();
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * Counts launches only while the user has declined an update. APP_OPEN_COUNT starts at 0, so
     * the first counted launch stores 1.
     */
    private void incrementAppOpenCount() {
        if (ApplicationUpgradeHelper.isUpdateCancelledByUser()) {
            int appOpenCount = SettingsManager.getInstance().getInt("APP_OPEN_COUNT", 0);
            SettingsManager.getInstance().putInt("APP_OPEN_COUNT", 1 + appOpenCount);
        }
    }

    private void showStartupDialogs() {
        // Runs only from the reveal's end listener, after the splash views are visible.
        ApplicationUpgradeHelper.signOutIfMandatory(this, false, this);
    }

    private void logAppUsageEvent() {
        // After 500 ms, schedules the app-usage task, but only while APP_USAGE_ACTIVITY_DAY_COUNT
        // is still 0 and the old-user flag is not set.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                boolean disableForOldUser = SettingsManager.getInstance().getBoolean("DISABLE_APP_USAGE_EVENT_FOR_OLD_USER", false);

                int activityCount = SettingsManager.getInstance().getInt("APP_USAGE_ACTIVITY_DAY_COUNT", 0);

                if (activityCount == 0 && !disableForOldUser)
                    SlingTaskHelper.scheduleAppUsageActivity(ScrSplash.this, 0);
            }
        }, 500);
    }

    /**
     * Stores the Play install referrer only when it is non-blank, so an empty result never
     * overwrites an earlier payload.
     */
    private void saveReferrerPayload(ReferrerDetails response) {
        String referralPayload = response.getInstallReferrer();
        Logger.log(Log.INFO, "ScrSplash", "InstallReferrer GP: " + referralPayload);
        if (StringUtils.isNotBlank(referralPayload)) {
            SettingsManager.getInstance().putString("GOOGLE_PLAY_REFERRAL_PAYLOAD", referralPayload);
        }
    }

    private void initBranchReferral() {
        // Runs on every onStart, passing the current intent's data URI.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {

            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try {
                    if (error == null && referringParams != null) {
                        Logger.log(Log.INFO, "ScrSplash", "InstallReferrer BRANCH : " + referringParams.toString());
                        // getBoolean and getString throw JSONException when a key is absent. The
                        // catch below logs it, so a missing utter_deep_link skips the rest of this
                        // block but keeps any payload already saved.
                        if (referringParams.getBoolean("+is_first_session")) {
                            // The full parameters are saved only on the first session, so later
                            // opens do not replace them.
                            SettingsManager.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", referringParams.toString());
                        }
                        String link = referringParams.getString("utter_deep_link");
                        if (StringUtils.isNotBlank(link)) {
                            CatalogueController.getInstance().saveDeepLink(link);
                        }
                        Logger.log(Log.INFO, "ScrSplash", "BRANCH SDK");
                    } else {
                        Logger.log(Log.INFO, "ScrSplash", "BRANCH SDK error" + (error != null ? error.getMessage() : null));
                    }
                } catch (JSONException ex) {
                    Logger.log(Log.ERROR, "ScrSplash", "BRANCH SDK parsing error : " + ex.getMessage());
                }
            }
        }, getIntent().getData(), this);
    }

    private void bindViews() {
        messageView = findViewById(R.id.tvMessageSplash);
        loginButton = findViewById(R.id.btnWalkthroughLogin);
        // The activity is the listener, and onClick routes by view id.
        loginButton.setOnClickListener(this);
        revealView = findViewById(R.id.vRevealView);
    }


    @Override
    public void onFinishRequested() {
        finish();
    }


    //region    ==================================     Override Android(s):
    @Override
    public void onBackPressed() {
        // Back exits only on a second press while the hint toast is still showing. A press after
        // the toast has disappeared shows it again, reusing the same toast.
        if (toast == null || !toast.getView().isShown()) {
            if (toast == null) {
                toast = UiUtils.makeToast(getString(R.string.msg_press_back_again_to_exit), Toast.LENGTH_LONG);
            }
            toast.show();
        } else {
            toast.cancel();
            // Clearing the toast resets the two-press cycle.
            toast = null;
            super.onBackPressed();
        }
    }

    /**
     * Finishes the current {@code Activity} when a dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnWalkthroughLogin:
                Intent intent = new Intent(ScrSplash.this, ScrLogin.class);
                Bundle b = new Bundle();
                // Tells ScrLogin whether this splash started the server configuration fetch.
                b.putBoolean("IS_ARRIVING_FROM_SPLASH_SCREEN", arrivingFromSplash);
                intent.putExtras(b);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing back in ScrLogin
                // does not return here.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shortcut extras are handled before the login redirect, which may finish the activity.
        if (getIntent().getExtras() != null) {
            ShortcutHelper.getInstance().handleShortcutIntent(getIntent().getExtras(), this);
        }
        ShortcutHelper.getInstance().updateDynamicShortcuts(this);
        //region    [ Start next specified activity if user already logged in ]
        logAppUsageEvent();
        incrementAppOpenCount();
        // The referrer connection is started before the redirect, so it is made even when this
        // screen finishes at once. A failure to bind is only logged.
        referrerClient = InstallReferrerClient.newBuilder(this).build();
        try {
            referrerClient.startConnection(this);
        } catch (Exception e) {
            Logger.log(Log.ERROR, "ScrSplash", "Error while binding to Install Referrer client : " + e.getMessage());
        }
        // Calling finish inside onCreate makes Android skip onStart and onResume, so checkRunnable
        // and the Branch setup never run against the unbound views.
        boolean redirected = redirectIfLoggedIn(getIntent());
        if (redirected) {
            return;
        }
        //endregion [ Start next specified activity if user already logged in ] :

        setContentView(R.layout.scr_splash);

        //region    [ Bind views ]
        bindViews();
        //endregion [ Bind views ]
        //Tracking::Event - Splash screen
        AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Splash", "SPLASH_SCREEN_DISLPAYED", getString(R.string.anl_splash_screen_launched)).build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceUtils.dismissErrorDialog(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets later getIntent() reads, such as the title check in
        // proceedAfterDelay, see the newest extras.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(this, "ScrSplash");
        // Stops the offline retry loop while the screen is hidden.
        cancelPendingCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //region    [ Log screen event ]
        AnalyticsHelper.getInstance().trackScreen(this, "ScrSplash", new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_splash_screen)).build());
        //endregion [ Log screen event ]
        //region    [ Remove pending checks and post a new one ]
        uiHandler.removeCallbacks(checkRunnable);
        uiHandler.post(checkRunnable);
        //endregion [ Remove pending checks and post a new one ]
    }
    //endregion ==================================     Override Android(s):

    @Override
    protected void onStart() {
        super.onStart();
        // The Branch session is set up on each onStart, so returning to this screen reinitialises
        // it with the current intent's data.
        initBranchReferral();
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Only OK reads the referrer, and that branch ends the connection in finally whether or
        // not the read throws RemoteException. FEATURE_NOT_SUPPORTED also ends the connection; the
        // other codes are only logged.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Connection established
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    saveReferrerPayload(response);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    referrerClient.endConnection();
                }
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Logger.log(Log.INFO, "ScrSplash", "InstallReferrer Unable to connect to the service");
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Logger.log(Log.INFO, "ScrSplash", "InstallReferrer not supported");
                referrerClient.endConnection();
                // Connection established but this API is not supported
                break;
            default:
                Logger.log(Log.INFO, "ScrSplash", "InstallReferrer responseCode not to be handled for : " + responseCode);
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}
