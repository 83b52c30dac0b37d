/*
 * Coordinates app upgrades from two sources: a server-sent AppUpgrade response kept in
 * SettingsManager, and Play Core in-app update info whose available version code is also cached
 * there. checkUpgrade is the entry point. A mandatory update (the server flag plus a newer cached
 * version code) either signs the user out or shows a blocking dialog; otherwise an update flow of
 * type 0 starts. startUpdateFlow queries the AppUpdateManager, launches the update with request
 * code 919 and registers one shared install listener. onActivityResult and that listener store a
 * cancellation flag, which shouldPromptUpdate uses to hold back prompts until APP_OPEN_COUNT
 * reaches 5.
 */
package com.dordavia.sling.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.NotificationHelper;
import com.dordavia.sling.model.AppUpgrade;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ResizableDialog;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.utils.views.TextView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import core.framework.common.logging.Logger;

public class ApplicationUpgradeHelper {

    /**
     * Static, so one listener is shared by all calls; startUpdateFlow unregisters the previous one
     * before creating and registering a new one bound to the current activity.
     */
    private static InstallStateUpdatedListener installStateListener;
    /**
     * Eagerly built singleton whose constructor reads UtterApp.appContext, so that context must be
     * set before this class is first used.
     */
    private static final ApplicationUpgradeHelper instance = new ApplicationUpgradeHelper();
    private AppUpdateManager appUpdateManager;
    private static final String  TAG = "ApplicationUpgradeHelper";
    /**
     * Replaced on every showInstallSnackbar call by attachSnackbarToActivity.
     */
    private Snackbar snackbar;

    private ApplicationUpgradeHelper() {
        appUpdateManager = AppUpdateManagerFactory.create(UtterApp.appContext);
    }

    /**
     * Returns -1 until fetchAppUpdateInfo has stored a value, so for example with app version 200,
     * isUpdateAvailable stays false before the first successful fetch.
     */
    public static int getInAppUpdateVersionCode() {
        return SettingsManager.getInstance().getInt("KEY_IN_APP_UPDATE_VERSION_CODE", -1);
    }

    /**
     * When no response is cached, asks AppConfigurationController to attach its upgrade listener
     * but still returns null, so every caller here handles null.
     */
    public static AppUpgrade getAppUpgrade() {
        AppUpgrade appUpgrade = SettingsManager.getInstance().getObject("KEY_APP_UPGRADE_RESPONSE", AppUpgrade.class);
        if (appUpgrade == null) {
            AppConfigurationController.getInstance().attachAppUpgradeListener();
        }

        return appUpgrade;
    }

    /**
     * Null when no response is cached; showUpgradeDialog then falls back to a default string
     * resource.
     */
    public static String getUpgradeMessage() {
        AppUpgrade appUpgrade = getAppUpgrade();
        if (appUpgrade == null) {
            return null;
        }

        return appUpgrade.getAppUpgradeMessage();
    }

    private static int getLastNotifiedVersion() {
        return SettingsManager.getInstance().getInt("APP_UPGRADE_NOTIFICATION_LAST_SHOWN_FOR_VERSION", 197);
    }

    /**
     * Falls back to the store listing built from the package name when no response is cached or
     * its URL is empty.
     */
    public static String getUpgradeDownloadUrl() {
        AppUpgrade appUpgrade = getAppUpgrade();
        if (appUpgrade == null) {
            return "http://play.google.com/store/apps/details?id=" + UtterApp.appContext.getPackageName();
        }

        String appDownloadUrl = appUpgrade.getAppDownloadUrl();
        if (StringUtils.isEmpty(appDownloadUrl)) {
            return "http://play.google.com/store/apps/details?id=" + UtterApp.appContext.getPackageName();
        }

        return appDownloadUrl;
    }

    public static ApplicationUpgradeHelper getInstance() {
        return instance;
    }

    /**
     * Example: mandatory flag set, cached in-app version 210 over app version 200, sign-out
     * mandatory and a signed-in user leads to signOutIfMandatory, which ends the session and
     * finishes act, and callback is not passed on. Without the sign-out conditions the blocking
     * dialog is shown instead.
     */
    public static void checkUpgrade(Activity act, UpgradeCallback callback) {
        if (isMandatoryUpdate()) {
            if (isSignOutMandatory() && LoginController.getInstance().isUserLoggedIn()) {
                signOutIfMandatory(act, true, null);
            } else {
                showUpgradeDialog(act, callback);
            }
        } else {
            ApplicationUpgradeHelper.getInstance().startUpdateFlow(act,0);
        }
    }

    /**
     * Returns true for every mandatory update whether or not a sign-out happened; signing out and
     * moving to ScrLogin also needs forceupdate, the sign-out flag and a logged-in user.
     */
    public static boolean signOutIfMandatory(Activity act, boolean forceupdate, UpgradeCallback callback) {
        if (isMandatoryUpdate()) {
            if (forceupdate && isSignOutMandatory() && LoginController.getInstance().isUserLoggedIn()) {
                LoginController.getInstance().signOut();
                ScrLogin.start(act, null);
                // Finishing act after starting ScrLogin removes the signed-out screen from the
                // back stack.
                act.finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Must be forwarded from the host activity; only request code 919, the one startUpdateFlow
     * uses, is handled. A cancel sets the flag read by shouldPromptUpdate, any other non-OK result
     * restarts the type 0 flow, and RESULT_OK does nothing here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Activity act) {
        if(requestCode == 919){
            if(resultCode == Activity.RESULT_CANCELED){
                Logger.log(Log.INFO, TAG, "InApp Update cancel by the user");
                setUpdateCancelledByUser(true);
            }else if (resultCode != Activity.RESULT_OK){
                getInstance().startUpdateFlow(act,0);
            }
        }
    }

    /**
     * On ScrCatalogue the snackbar is attached to rlRootLayout and lifted 57dp from the bottom,
     * and the cast assumes CoordinatorLayout params there; any other activity must contain a
     * cLParent view.
     */
    private void attachSnackbarToActivity(Activity activity) {
        if (activity instanceof ScrCatalogue) {
            snackbar = UiUtils.createUpdateSnackbar(activity, activity.findViewById(R.id.rlRootLayout));
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
            params.anchorGravity = Gravity.BOTTOM;
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = (int) (UiUtils.dpToPx(activity, 57.0F));
            snackbar.getView().setLayoutParams(params);

        } else {
            snackbar = UiUtils.createUpdateSnackbar(activity, activity.findViewById(R.id.cLParent));
        }
    }

    public static boolean isSignOutMandatory() {
        AppUpgrade appUpgrade = getAppUpgrade();
        return appUpgrade != null && appUpgrade.isSignOutMandatory();
    }

    /**
     * After the user cancelled an update, no update is prompted
     * until APP_OPEN_COUNT has reached 5; then the count is reset.
     *
     * @return boolean
     */
    public static boolean shouldPromptUpdate() {
        // Has a side effect: once the threshold is met, the flag and the counter are both reset.
        // Example: count 4 returns false and changes nothing; count 5 clears the flag, sets the
        // count to 0 and returns true.
        if(isUpdateCancelledByUser()){
            int appOpenCount = SettingsManager.getInstance().getInt("APP_OPEN_COUNT", 0);
            if(appOpenCount >= 5){
                setUpdateCancelledByUser(false);
                SettingsManager.getInstance().putInt("APP_OPEN_COUNT", 0);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the in-app update version cached by fetchAppUpdateInfo, not the server response,
     * with the running version code.
     */
    public static boolean isUpdateAvailable() {
        if(getInAppUpdateVersionCode() > UtterApp.getVersionCode()){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isUpdateCancelledByUser() {
        return SettingsManager.getInstance().getBoolean("IS_UPDATE_CANCEL_BY_USER", false);
    }

    /**
     * Needs both the server's mandatory flag and a newer cached in-app version; a mandatory
     * response alone is not enough.
     */
    public static boolean isMandatoryUpdate() {
        AppUpgrade appUpgrade = getAppUpgrade();
        return appUpgrade != null && appUpgrade.isMandatory() && ApplicationUpgradeHelper.isUpdateAvailable();
    }

    /**
     * Passes even a null response to putObject. Only an optional update newer than the running
     * version triggers a notification here; a mandatory one produces none.
     */
    public static void saveUpgradeResponse(AppUpgrade appUpgrade) {
        SettingsManager.getInstance().putObject("KEY_APP_UPGRADE_RESPONSE", appUpgrade);

        if (appUpgrade != null) {
            boolean hasUpdate = appUpgrade.getLatestAppVersionCode() > UtterApp.getVersionCode();
            //if any optional update available by server response.
            if (hasUpdate && !appUpgrade.isMandatory()) {
                showUpdateNotification(UtterApp.appContext, appUpgrade);
            }
        }
    }

    public static void saveInAppUpdateVersionCode(AppUpdateInfo appInfo) {
        SettingsManager.getInstance().putInt("KEY_IN_APP_UPDATE_VERSION_CODE", appInfo.availableVersionCode());
    }

    /**
     * The version is recorded before showing, so each version is notified at most once. Example:
     * last notified 205 and response 206 notifies and stores 206; a second 206 is skipped. Because
     * of the short-circuit, shouldPromptUpdate and its reset run only when the version check
     * passes.
     */
    public static void showUpdateNotification(Context context, AppUpgrade appUpgrade) {
        int lastGivenVersion = getLastNotifiedVersion();
        if (appUpgrade.getLatestAppVersionCode() > lastGivenVersion && ApplicationUpgradeHelper.shouldPromptUpdate()) {
            saveNotifiedVersion(appUpgrade.getLatestAppVersionCode());

            String downloadUrl = getUpgradeDownloadUrl();
            String title = context.getString(R.string.app_update_title);
            String content = appUpgrade.getNotificationMessage();

            // A blank or missing server text is replaced by the default description resource.
            if (!StringUtils.isNotBlank(content)) {
                content = context.getString(R.string.app_update_description);
            }

            NotificationHelper.getInstance()
                    .showSimpleNotification(context, title, content, Uri.parse(downloadUrl));
        }
    }

    private static void saveNotifiedVersion(int lastNotifiedVersion) {
        SettingsManager.getInstance().putInt("APP_UPGRADE_NOTIFICATION_LAST_SHOWN_FOR_VERSION", lastNotifiedVersion);
    }

    /**
     * The argument is stored as the cancellation flag itself, so true makes shouldPromptUpdate
     * hold back prompts.
     */
    public static void setUpdateCancelledByUser(boolean shouldPrompt) {
        SettingsManager.getInstance().putBoolean("IS_UPDATE_CANCEL_BY_USER", shouldPrompt);
    }

    /**
     * The dialog cannot be cancelled, so the action button is the only way out. Offline, the
     * button shows a toast and opens a fresh dialog; online, it starts the type 1 flow and then
     * calls callback if one was given.
     */
    public static ResizableDialog showUpgradeDialog(Activity activity, UpgradeCallback callback) {
        ResizableDialog dialog = new ResizableDialog(activity);
        dialog.setContentView(R.layout.dlg_app_upgrade);

        String upgradeMessage = getUpgradeMessage();
        if (StringUtils.isEmpty(upgradeMessage)) {
            upgradeMessage = activity.getString(R.string.dlg_msg_app_upgrade_default);
        }

        TextView tvAppUpgradeMessage = (TextView) dialog.findViewById(R.id.tvAppUpgradeMessage);
        tvAppUpgradeMessage.setText(upgradeMessage);

        dialog.findViewById(R.id.btnAppUpgradeAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before branching so the dialog reopened in the offline case does not
                // stack on this one.
                dialog.dismiss();

                switch (v.getId()) {
                    case R.id.btnAppUpgradeAction:
                        if (!NetworkUtils.isConnected()) {
                            UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
                            showUpgradeDialog(activity, callback);
                        } else {
                            ApplicationUpgradeHelper.getInstance().startUpdateFlow(activity,1);

                            if (callback != null) {
                                callback.onFinishRequested();
                            }
                        }
                        break;
                }
            }
        });

        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    /**
     * Order matters: the old listener is unregistered before createInstallListener overwrites the
     * static field, or it could no longer be removed. Type 0 (logged as FLEXIBLE) launches only
     * when allowed and shouldPromptUpdate agrees, otherwise it may show the install snackbar. Type
     * 1 (logged as IMMEDIATE) launches when allowed or when availability is 3. If the info query
     * fails, type 1 falls back to the blocking dialog.
     */
    public void startUpdateFlow(Activity activity, int updateType) {
        unregisterInstallListener();
        createInstallListener(activity);
        appUpdateManager.registerListener(installStateListener);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                switch (updateType) {
                    case 0:
                        if (appUpdateInfo.isUpdateTypeAllowed(0) && shouldPromptUpdate()) {
                            try {
                                Logger.log(Log.INFO, TAG, "Initiate FLEXIBLE update");
                                // The outcome returns through onActivityResult under request code
                                // 919.
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, activity, 919);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                Logger.log(Log.INFO, TAG, "Update exception: " + e.getMessage());
                            }
                        } else if (appUpdateInfo.updateAvailability() == 3
                                && appUpdateInfo.installStatus() != 1 && appUpdateInfo.installStatus() != 2) {
                            //show snack bar
                            showInstallSnackbar(activity);
                        }
                        break;
                    case 1:
                        if (appUpdateInfo.isUpdateTypeAllowed(1) || appUpdateInfo.updateAvailability() == 3) {
                            try {
                                Logger.log(Log.INFO, TAG, "Initiate IMMEDIATE update");
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, activity, 919);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                Logger.log(Log.INFO, TAG, "Force Update exception: " + e.getMessage());
                            }
                        }
                }
            }
        });
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.log(Log.INFO, TAG, "appUpdate OnFailure: "+ e.getMessage());
                if(updateType == 1){
                    showUpgradeDialog(activity, null);
                }
            }
        });
    }

    /**
     * Caches availableVersionCode for isUpdateAvailable and isMandatoryUpdate and reports success
     * or failure to EventLogger; it starts no flow.
     */
    public void fetchAppUpdateInfo() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {//Success listener
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                ApplicationUpgradeHelper.saveInAppUpdateVersionCode(appUpdateInfo);
                EventLogger.notifyEvent(8, 318, appUpdateInfo);
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {// Failure listener
            @Override
            public void onFailure(Exception e) {
                EventLogger.notifyEvent(8, 319, null);
            }
        });
    }

    /**
     * Every branch uses the captured activity. A cancel sets the suppression flag, a finished
     * install unregisters, a completed download offers the install snackbar, and a failure
     * restarts the type 0 flow, which registers a fresh listener.
     */
    public void createInstallListener(final Activity activity) {
        installStateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                switch (installState.installStatus()) {
                    case InstallStatus.CANCELED:
                        setUpdateCancelledByUser(true);
                        break;
                    case InstallStatus.INSTALLED:
                        unregisterInstallListener();
                        break;
                    case InstallStatus.DOWNLOADED:
                        showInstallSnackbar(activity);
                        break;
                    case InstallStatus.FAILED:
                        getInstance().startUpdateFlow(activity,0);
                        break;
                }
            }
        };
    }

    /**
     * completeUpdate is reached only through the snackbar action; nothing is shown when UiUtils
     * returns no snackbar.
     */
    public void showInstallSnackbar(final Activity activity) {
        attachSnackbarToActivity(activity);

        if (snackbar != null) {
            snackbar.setAction(activity.getResources().getString(R.string.btn_install_update),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (appUpdateManager != null) {
                                appUpdateManager.completeUpdate();
                            }
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * Does nothing until a listener has been created.
     */
    public void unregisterInstallListener() {
        if (appUpdateManager != null && installStateListener != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * Lets a caller of showUpgradeDialog react once the user has started the update from the
     * dialog while online.
     */
    public interface UpgradeCallback {
        void onFinishRequested();
    }
}
