/*
 * Application subclass that boots the app process. onCreate stores the application context and
 * data directory in static fields, starts the logger, then runs initializeApp, which brings up
 * controller singletons, starts the background handler thread, schedules a daily alarm, tries the
 * daily log upload, installs the security provider, signs in to Firebase and registers a
 * connectivity receiver. It also listens on event channel 3 and answers event 223 by attaching
 * configuration listeners one second later. The static fields are only valid after onCreate has
 * run.
 */
package com.dordavia.sling;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import core.framework.common.logging.Logger;

import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotDownloadController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.GooruEventsController;
import com.dordavia.sling.controller.LoggerController;
import com.dordavia.sling.controller.NotificationHelper;
import com.dordavia.sling.controller.RemoteConfigController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.receiver.DailyJobAlarmReceiver;
import com.dordavia.sling.db.MasterDatabase;
import com.dordavia.sling.util.FirebaseAuthUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.branch.referral.Branch;
import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class UtterApp extends MultiDexApplication implements EventListener {

    /**
     * Set in onCreate; getVersionCode, scheduleDailyJob and other static users read it, so they
     * work only after onCreate.
     */
    public static Context appContext;
    public static String dataDirectory;
    /**
     * Stays true until initializeApp reads LOGGED_USER_TYPE; a stored 1, or no stored value, keeps
     * it true.
     */
    public static boolean isStandardUser = true;

    /**
     * Returns 0 when the package lookup throws NameNotFoundException, after logging the error.
     */
    public static final int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.log(Log.ERROR, "UtterApp", "getVersionCode " + ex.getMessage());
        }
        return versionCode;
    }

    private void scheduleDailyJob(){
        AlarmManager am = (AlarmManager) UtterApp.appContext.getSystemService(Context.ALARM_SERVICE);
        // Builds the first trigger time: at 15:30 on one day, adding a day and setting 00:01:00
        // gives 00:01 on the next day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, 0);

        Intent updateServiceIntent = new Intent(UtterApp.appContext,DailyJobAlarmReceiver.class);
        PendingIntent pendingUpdateIntent = null;
        // From Android 12 (S) on, a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added; earlier releases get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingUpdateIntent = PendingIntent.getBroadcast(UtterApp.appContext, 0, updateServiceIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // The same request code and intent on every launch yield the same PendingIntent, so
            // setRepeating replaces the earlier alarm rather than adding another.
            pendingUpdateIntent = PendingIntent.getBroadcast(UtterApp.appContext, 0, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Repeat daily, starting just after the coming midnight
        am.setRepeating(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingUpdateIntent);
        SlingTaskHelper.scheduleDailyNetworkJob(appContext, false);
    }

    /**
     * Failures are only logged; startup carries on without the provider update.
     */
    private void installSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(appContext);
        } catch (GooglePlayServicesRepairableException e) {
            Logger.log(Log.ERROR, "GooglePlayServicesRepairableException", "GooglePlayServicesRepairableException");
        } catch (GooglePlayServicesNotAvailableException e) {
            Logger.log(Log.ERROR, "SecurityException", "Google Play Services not available.");
        }

    }

    /**
     * Uploads log files from the last few days when more than one day has passed since the last
     * successful upload; otherwise it only logs the gap.
     */
    public void uploadDailyLogsToS3() {
         Logger.log(Log.INFO, "UtterApp", "Retrying to upload Log on S3");

          long current_ts = TimeUtils.now();
          // The -1 default means no upload has been recorded, which makes tsDiff large enough to
          // pass the one-day check.
          long last_logs_upload_ts = SettingsManager.getInstance().getLong("LAST_DAILY_S3_LOGS_UPLOAD_TS", -1L);
          Logger.log(Log.INFO, "UtterApp", "last Logs Upload to S3: " + last_logs_upload_ts);

         long tsDiff = current_ts - last_logs_upload_ts;
          Logger.log(Log.INFO, "UtterApp", "Timestamp Diff: " + tsDiff);

          // 86400000 ms is one day.
          if(tsDiff > 86400000L) {  //Daily Upload

              // Negates the whole days elapsed: a gap of 3.5 days gives 3, then -3, so the file
              // window starts three days before now.
              int numDays = (int) ((tsDiff / 86400000L) * -1L);
              LoggerController.updateLogFile();

              Calendar cal = Calendar.getInstance();
              cal.add(Calendar.DAY_OF_YEAR, numDays);

              String userName = UserSessionManager.getInstance().getUserName();
              File[] logFiles = LoggerController.getInstance().listLogFilesBetween(new File(StoragePaths.getLogsDir()), cal.getTime(), new Date());

          // The user name is part of the S3 key, logFolder + userName + /Logs/ + file name, so
          // nothing is uploaded when it is blank and the timestamp stays as it was, letting a
          // later call retry.
          if (StringUtils.isNotBlank(userName)) {
                  for (File file : logFiles) {

                      Logger.log(Log.INFO, "UtterApp", "Sending daily log file to S3: ");
                      File logsFile = new File(file.getPath());
                      S3FileTransferHelper transferHelper = S3FileTransferHelper.getInstance();
                      int fileUploadId =  transferHelper.uploadFile(logsFile.getAbsolutePath(), S3FileTransferHelper.getInstance().getLogFolder() + userName + File.separator + "Logs" + File.separator + logsFile.getName(), null, null);

                      // A return of -1 from uploadFile counts as failure; the timestamp moves only
                      // when at least one file in the loop uploads.
                      if (fileUploadId != -1) {
                          SettingsManager.getInstance().putLong("LAST_DAILY_S3_LOGS_UPLOAD_TS", TimeUtils.now());
                          Logger.log(Log.INFO, "UtterApp", "Daily Upload Done for Log File " + logsFile.getName());
                          SettingsManager.getInstance().putLong("LAST_DAILY_S3_LOGS_UPLOAD_TS", TimeUtils.now());
                      }else{
                          Logger.log(Log.INFO, "UtterApp", "Daily Upload failed for Log File " + logsFile.getName());
                      }

                  }
              }
          }
        }

    /**
     * Runs once from onCreate, after appContext and the logger are set.
     */
    public void initializeApp() {
        try {
            // A Crashlytics failure is caught and logged so that the rest of startup still runs.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }catch (Exception e){
            Logger.log(Log.ERROR, "UtterApp", "error in initialising FirebaseCrashlytics");
        }
        MasterDatabase.getInstance();

        ChatController.getInstance();


        S3FileTransferHelper.getInstance().registerNetworkReceiver(this);

        isStandardUser = SettingsManager.getInstance().getInt("LOGGED_USER_TYPE", 1) == 1;
        // Callers of BackgroundHandlerThread.getHandler() block until this thread has started and
        // created its handler.
        BackgroundHandlerThread.start();
        scheduleDailyJob();
        uploadDailyLogsToS3();
        installSecurityProvider();
        // Registers this object for channel 3, so eventNotify receives that channel's events.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
        FirebaseAuthUtils.signOut();
        FirebaseAuthUtils.authenticate();

        FirebaseStorylineController.getInstance();
        GooruEventsController.getInstance();
        RemoteConfigController.getInstance();

        Branch.getAutoInstance(this).enableFacebookAppLinkCheck();

        // The bot download starts here only below Android O (API 26).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
            BotDownloadController.getInstance().startNextDownload();
        }
        NotificationHelper.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered at runtime on the application, so the receiver stays registered for the life
        // of the process.
        registerReceiver(new NetworkConnectionReceiver(), filter);
    }

    @Override
    public int eventNotify(int eventId, Object params) {
        // Only event 223 does work: the four configuration calls run 1000 ms later on the looper
        // of the thread that delivered the event, so that thread must have a Looper.
        if (eventId == 223) {
            Logger.log(Log.DEBUG, "UtterApp", "syncing app configurations");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppConfigurationController.getInstance().attachBaseUrlsListener();
                    AppConfigurationController.getInstance().attachAppUpgradeListener();
                    AppConfigurationController.getInstance().syncStorageConfiguration(false);
                    AppConfigurationController.getInstance().attachLiveChatListener();
                }
            }, 1000);

        }
        // Returns 3 for every event id, handled or not.
        return 3;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        dataDirectory = appContext.getApplicationInfo().dataDir;
        // The logger is started before initializeApp, whose steps log through it.
        LoggerController.getInstance().init();
        initializeApp();
    }
}
