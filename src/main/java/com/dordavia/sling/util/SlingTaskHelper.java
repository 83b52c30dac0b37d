/*
 * Schedules and cancels background work through WorkManager, and every request runs
 * SlingTaskService. Each method works out an initial delay in seconds, from an absolute time, a
 * fixed offset or a daily clock window. It packs a title, an id and a deep link into input Data,
 * then enqueues the request as unique work, so a new request replaces the pending one of the same
 * name; the post-signup prompt keeps the pending one instead. SettingsManager holds the shared
 * state: the app-usage day count and the time the daily network job was last enqueued. Enqueue and
 * cancel failures are caught and only logged.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.dordavia.sling.R;
import com.dordavia.sling.model.CatalogueContentNotificationData;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.service.SlingTaskService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import core.framework.common.logging.Logger;

public class SlingTaskHelper {

    public static final String TAG = "SlingTaskHelper";
    /**
     * These are keys into each request's input Data. KEY_ID holds an int in the topic and premium
     * requests but a string in the video-chat request. KEY_IMAGE_RES holds an int in the
     * engagement request but a string in the video-chat one, so a reader must use the type that
     * matches the task.
     */
    public static final String KEY_DATA = "DATA";
    public static final String KEY_ID = "ID";
    public static final String KEY_TITLE = "TITLE";
    public static final String KEY_IMAGE_RES = "KEY_IMAGE_RES";


    /**
     * Each TASK_ value serves as both the unique work name and the tag of its request. The
     * exception is subscription expiry, whose unique name comes from the caller.
     */
    private static final String TASK_APP_USAGE_ACTIVITY_EVENT = "TASK_APP_USAGE_ACTIVITY_EVENT";
    public static final String TASK_SUBSCRIPTION_EXPIRY = "TASK_SUBSCRIPTION_EXPIRY";
    public static final String TASK_DAILY_ENGAGEMENT_NOTIFICATION = "TASK_DAILY_ENGAGEMENT_NOTIFICATION";
    public static final String TASK_UPCOMING_PVC_NOTIFICATION_LIVE_NOW = "TASK_UPCOMING_PVC_NOTIFICATION_LIVE_NOW";
    public static final String TASK_UPCOMING_PVC_NOTIFICATION_REMINDER = "TASK_UPCOMING_PVC_NOTIFICATION_REMINDER";
    public static final String TASK_PURCHASE_PREMIUM_POST_SIGNUP = "TASK_PURCHASE_PREMIUM_POST_SIGNUP";
    public static final String TASK_TOPIC_NOTIFICATIONS_SHORT = "TASK_TOPIC_NOTIFICATIONS_SHORT";
    public static final String TASK_TOPIC_NOTIFICATIONS_LONG = "TASK_TOPIC_NOTIFICATIONS_LONG";
    public static final String TASK_DAILY_NETWORK_JOB = "TASK_DAILY_NETWORK_JOB";



    /**
     * These are SettingsManager keys: the day count, stored as the passed day plus one, and the
     * epoch millis of the last daily network enqueue.
     */
    public static final String KEY_APP_USAGE_ACTIVITY_DAY_COUNT = "APP_USAGE_ACTIVITY_DAY_COUNT";
    public static final String KEY_LAST_DAILY_NETWORK_JOB_TS = "LAST_DAILY_NETWORK_JOB_TS";



    public static void scheduleTask(Context context, long taskTime, String taskName) {

        long actualTaskTS = taskTime;
        // taskTime is used as a delay in milliseconds, not as a moment. Integer division drops the
        // remainder, so 90500 becomes 90 seconds.
        long sec = actualTaskTS / 1000;

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

        WorkRequest _taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(taskName)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();

        try {
            // REPLACE cancels any pending request with the same name, so two calls leave only the
            // later delay. An exception is logged and swallowed, so callers get no signal.
            WorkManager.getInstance(context).enqueueUniqueWork(taskName, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) _taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + taskName);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task : " + taskName + " e :" + e.getMessage());

        }

    }


    /**
     * Each call stores appInstalledDays + 1 under the day-count key and enqueues one usage event.
     * A call with 84 returns before storing anything, so the stored count stops there.
     */
    public static void scheduleAppUsageActivity(Context context, int appInstalledDays) {

        int taskSec = 0;

        /* day 0 runs just after next midnight, later days every 24 hours; day 84 schedules nothing */
        if (appInstalledDays != 0) {
            if (appInstalledDays != 84) {
                // Any day other than 0 or 84, including negative days and days above 84, waits a
                // flat 86400 seconds counted from the call, not from a clock time.
                taskSec = 86400;
                Logger.log(Log.DEBUG, TAG, "appUsageActivityCount : " + appInstalledDays + "(" + taskSec + ")");
                SettingsManager.getInstance().putInt(KEY_APP_USAGE_ACTIVITY_DAY_COUNT, (appInstalledDays + 1));
            } else {
                return;
            }
        } else {
            // Day 0 aims at 00:00:10 tomorrow, keeping the current millisecond. Called at 23:00:00
            // it gives 3610 seconds; called at 00:30:00 it gives 84610 seconds.
            Calendar requiredTime = Calendar.getInstance();
            requiredTime.add(Calendar.DATE, 1);
            requiredTime.set(Calendar.HOUR_OF_DAY, 0);
            requiredTime.set(Calendar.MINUTE, 0);
            requiredTime.set(Calendar.SECOND, 10);

            long currentTS = Calendar.getInstance().getTimeInMillis();
            long actualTaskTS = requiredTime.getTimeInMillis();

            long taskTSDiff = ((actualTaskTS - currentTS) / 1000);
            // The difference is at most about a day of seconds, well inside int range.
            taskSec = (int) taskTSDiff;
            Logger.log(Log.DEBUG, TAG, "appUsageActivityCount : " + appInstalledDays + "(" + taskSec + ")");
            SettingsManager.getInstance().putInt(KEY_APP_USAGE_ACTIVITY_DAY_COUNT, (appInstalledDays + 1));
        }


        if (taskSec != 0) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

            WorkRequest taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                    .setInitialDelay(taskSec, TimeUnit.SECONDS)
                    .setConstraints(constraints).addTag(TASK_APP_USAGE_ACTIVITY_EVENT).build();

            try {
                // The name is fixed, so at most one usage event is pending at a time.
                WorkManager.getInstance(context).enqueueUniqueWork(TASK_APP_USAGE_ACTIVITY_EVENT, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) taskRequest);
                Logger.log(Log.INFO, TAG, "Added task : " + TASK_APP_USAGE_ACTIVITY_EVENT);
            } catch (Exception e) {
                Logger.log(Log.INFO, TAG, "Failed to add task : " + TASK_APP_USAGE_ACTIVITY_EVENT + " e :" + e.getMessage());
            }

        }

    }

    /**
     * Schedules one catalogue topic notification. It rebuilds the action link with an analytics
     * tag and catalogue parameters and picks a delay by type. If that delay would land after 21:00
     * today, it moves the notification to 11:01 tomorrow.
     */
    public static void scheduleBotTopicNotification(Context context, CatalogueContentNotificationData catalogueContentNotificationData, int topicNotifType) {

        long actualTaskTS;
        long sec;
        String taskName = "";
        int notifId = topicNotifType;

        // Only the scheme, authority and path are copied, so any query or fragment in the action
        // is dropped before anl_tag is added.
        Uri intentUri = Uri.parse(catalogueContentNotificationData.getNotificationAction());
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(intentUri.getScheme());
        builder.authority(intentUri.getAuthority());
        builder.path(intentUri.getPath());
        if (StringUtils.isNotBlank(catalogueContentNotificationData.getAnalyticTag())) {
            builder.appendQueryParameter("anl_tag", catalogueContentNotificationData.getAnalyticTag());
        }

        // The switch compares the whole original action string. An action carrying its own query
        // therefore never matches the product or topic case and gets no catalogue parameters.
        switch (catalogueContentNotificationData.getNotificationAction()) {
            case "https://link.chatapp.example/product":
            case "https://link.chatapp.example/topic":
                CatalogueDeepLinks.appendCatalogueParams(builder, catalogueContentNotificationData);
                break;
            case "https://link.chatapp.example/home":
            default:
                break;
        }

        // Type 1004 waits 7200 s but is sent with id 1005; type 1005 waits 21600 s. Both share the
        // short task name, so either one replaces a pending one. Type 1006 waits 43200 s under the
        // long name. Any other type gets a zero delay and keeps the initial task name.
        switch (topicNotifType) {
            case 1004:
                sec = 7200;
                actualTaskTS = (sec * 1000);
                taskName = TASK_TOPIC_NOTIFICATIONS_SHORT;
                notifId = 1005;
                break;
            case 1005:
                sec = 21600;
                actualTaskTS = (sec * 1000);
                taskName = TASK_TOPIC_NOTIFICATIONS_SHORT;
                break;
            case 1006:
                sec = 43200;
                actualTaskTS = (sec * 1000);
                taskName = TASK_TOPIC_NOTIFICATIONS_LONG;
                break;
            default:
                sec = 0;
                actualTaskTS = 0;
                break;
        }

        // This is 21:00:00 on the calendar day of the call, with the current millisecond kept.
        // After 21:00, even a zero delay fails the check below.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 21);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long fixedTaskTS = cal.getTimeInMillis();

        // The check adds the delay plus one minute to now. Type 1005 at 16:00 lands at 22:01, past
        // 21:00, so it moves to tomorrow at 11:01, about 68460 s away. Type 1004 at 16:00 lands at
        // 18:01 and keeps its 7200 s.
        final long fourHoursDelay = actualTaskTS + 60000;
        if ((System.currentTimeMillis() + fourHoursDelay) > fixedTaskTS) {
            final Calendar requiredTime = Calendar.getInstance();
            requiredTime.add(Calendar.DATE, 1);
            requiredTime.set(Calendar.HOUR_OF_DAY, 11);
            requiredTime.set(Calendar.MINUTE, 1);
            requiredTime.set(Calendar.SECOND, 0);
            // The type-based delay is discarded and replaced by the time from now until 11:01:00
            // tomorrow.
            actualTaskTS = requiredTime.getTimeInMillis() - System.currentTimeMillis();
            sec = actualTaskTS / 1000;
        }

        // The posted id can differ from topicNotifType: 1004 is stored as 1005.
        Data data = new Data.Builder()
                .putInt(KEY_ID, notifId)
                .putString(KEY_DATA, builder.build().toString())
                .putString(KEY_TITLE, catalogueContentNotificationData.getTitle())
                .build();

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

        WorkRequest _taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(taskName)
                .setInputData(data)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();

        try {
            WorkManager.getInstance(context).enqueueUniqueWork(taskName, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) _taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + taskName);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task for addBotTopicNotificationTask  e :" + e.getMessage());

        }
    }


    /**
     * requiredTime is an absolute epoch-millis moment. notificationId is stored under
     * KEY_IMAGE_RES, not KEY_ID.
     */
    public static void scheduleDailyEngagementNotification(Context context, String title, int notificationId, String anlTag, long requiredTime, String dataString) {

        long sec;

        /*apply deep link analytics param*/
        Uri intentUri = Uri.parse(dataString);
        // As in the topic method, only the scheme, authority and path of dataString are kept
        // before anl_tag is added.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(intentUri.getScheme());
        builder.authority(intentUri.getAuthority());
        builder.path(intentUri.getPath());
        if (StringUtils.isNotBlank(anlTag)) {
            builder.appendQueryParameter("anl_tag", anlTag);
        }

        long taskTS = requiredTime;
        long currentTS = System.currentTimeMillis();

        // A time in the past gives no delay, so the notification posts promptly.
        sec = Math.max(0, taskTS - currentTS) / 1000;

        Data data = new Data.Builder()
                .putString(KEY_TITLE, title)
                .putInt(KEY_IMAGE_RES, notificationId)
                .putString(KEY_DATA, builder.build().toString())
                .build();

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

        WorkRequest _taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(TASK_DAILY_ENGAGEMENT_NOTIFICATION)
                .setInputData(data)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();


        try {
            // The name is fixed, so a later engagement notification replaces a pending one.
            WorkManager.getInstance(context).enqueueUniqueWork(TASK_DAILY_ENGAGEMENT_NOTIFICATION, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) _taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + TASK_DAILY_ENGAGEMENT_NOTIFICATION);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task : " + TASK_DAILY_ENGAGEMENT_NOTIFICATION + " e :" + e.getMessage());

        }

    }

    /**
     * remindBefore is in minutes. The delay counts from now to getSts() in epoch millis, then
     * subtracts the reminder and one more minute.
     */
    public static void scheduleChatNotification(Context context, PublicVideoChat publicVideoChat, String title, String dataString, int remindBefore) {

        long sec;

        boolean hasRemindBefore = remindBefore > 0;

        long taskTS = publicVideoChat.getSts();
        long currentTS = System.currentTimeMillis();

        sec = Math.max(0, taskTS - currentTS) / 1000;
        if (hasRemindBefore) {
            // For a getSts() 30 minutes ahead with remindBefore 10, the delay is 1800 - 600 - 60 =
            // 1140 s. With remindBefore 0 it is 1800 - 60 = 1740 s.
            sec = (sec - (remindBefore * 60));
        }
        sec = sec - 60; /*1 minute before the notified time*/

        // dataString is passed unchanged, without the anl_tag rebuild. The chat id goes in as a
        // string, and gettUrl() goes under KEY_IMAGE_RES.
        Data data = new Data.Builder()
                .putString(KEY_TITLE, title)
                .putString(KEY_DATA, dataString)
                .putString(KEY_ID, publicVideoChat.getId())
                .putString(KEY_IMAGE_RES, publicVideoChat.gettUrl())
                .build();

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();
        // Reminders and live-now notices use separate names, so one of each can be pending at
        // once. A second chat of the same kind replaces the first.
        String taskString = hasRemindBefore ? TASK_UPCOMING_PVC_NOTIFICATION_REMINDER : TASK_UPCOMING_PVC_NOTIFICATION_LIVE_NOW;

        WorkRequest _taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(taskString)
                .setInputData(data)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();


        try {
            WorkManager.getInstance(context).enqueueUniqueWork(taskString, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) _taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + taskString);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task : " + taskString + " e :" + e.getMessage());

        }

    }

    public static void cancelTask(Context context, String taskString) {

        try {
            // Cancels by tag, so every request carrying it is removed. This includes all
            // subscription-expiry requests, whatever unique name each was enqueued under.
            WorkManager.getInstance(context).cancelAllWorkByTag(taskString);
            Logger.log(Log.INFO, TAG, "Canceled task : " + taskString);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to cancel task : " + taskString + " e :" + e.getMessage());
        }

    }

    public static void cancelUniqueTask(Context context, String taskString) {

        try {
            // Cancels by unique work name, which targets a single caller-named subscription-expiry
            // request.
            WorkManager.getInstance(context).cancelUniqueWork(taskString);
            Logger.log(Log.INFO, TAG, "Canceled unique task : " + taskString);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to cancel unique task : " + taskString + " e :" + e.getMessage());
        }

    }

    public static void scheduleSubscriptionExpiry(Context context, long taskTS, String taskString) {

        long currentTS = System.currentTimeMillis();
        long sec = Math.abs(taskTS - currentTS) / 1000;

        // Unlike the notification requests, this one waits for a connected network.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        WorkRequest _taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(TASK_SUBSCRIPTION_EXPIRY)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();

        try {
            // The unique name comes from the caller while the tag stays fixed, so several expiries
            // can be pending under different names.
            WorkManager.getInstance(context).enqueueUniqueWork(taskString, ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) _taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + taskString);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task : " + taskString + " e :" + e.getMessage());

        }

    }

    //Prompt for premium 4 hours from now, or at 11:01 next day if that would be after 21:00
    public static void schedulePurchasePremiumPostSignup(Context context) {

        // Four hours in milliseconds: 4 × 3600 × 1000.
        final long hours3in4Ts = 14400000;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 21);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long fixedTaskTS = cal.getTimeInMillis();

        final long threeHoursDelay = (System.currentTimeMillis() + hours3in4Ts);
        // About 14400 s; the two clock reads can make it 14399.
        long sec = (threeHoursDelay - System.currentTimeMillis()) / 1000;
        // Signing up at 18:30 lands at 22:30, past 21:00, so the prompt moves to 11:01 tomorrow,
        // about 59460 s away.
        if (threeHoursDelay > fixedTaskTS) {
            final Calendar requiredTime = Calendar.getInstance();
            requiredTime.add(Calendar.DATE, 1);
            requiredTime.set(Calendar.HOUR_OF_DAY, 11);
            requiredTime.set(Calendar.MINUTE, 1);
            requiredTime.set(Calendar.SECOND, 0);
            sec = (requiredTime.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        }


        // The prompt uses fixed id 1009, a payment link carrying anl_tag from a string resource,
        // and a title from a resource.
        Data data = new Data.Builder()
                .putInt(KEY_ID, 1009)
                .putString(KEY_DATA, CatalogueDeepLinks.buildUrlWithParam("https://link.chatapp.example/catalogue_payment", "anl_tag"
                        , context.getString(R.string.anl_upgrade_premium_post_signup)).toString())
                .putString(KEY_TITLE, context.getString(R.string.title_purchase_premium_post_signup))
                .build();

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).build();

        OneTimeWorkRequest taskRequest = new OneTimeWorkRequest.Builder(SlingTaskService.class)
                .setConstraints(constraints)
                .addTag(TASK_PURCHASE_PREMIUM_POST_SIGNUP)
                .setInputData(data)
                .setInitialDelay(sec, TimeUnit.SECONDS)
                .build();



        try {
            // KEEP, unlike the other methods: if a prompt is already pending, this request is
            // dropped and the earlier delay stands. The log still prints the new sec.
            WorkManager.getInstance(context).enqueueUniqueWork(TASK_PURCHASE_PREMIUM_POST_SIGNUP, ExistingWorkPolicy.KEEP, taskRequest);
            Logger.log(Log.INFO, TAG, "Added task : " + TASK_PURCHASE_PREMIUM_POST_SIGNUP + " | s: " + sec);
        } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "Failed to add task : " + TASK_PURCHASE_PREMIUM_POST_SIGNUP + " e :" + e.getMessage());

        }

    }



    //Schedules the daily network job when forced, never scheduled, or last scheduled over a day ago
    public static void scheduleDailyNetworkJob(Context context,boolean force) {

        SettingsManager _settingsManager = SettingsManager.getInstance();
        // -1 marks "never scheduled". It also makes isNeeded true, since now minus -1 exceeds a
        // day.
        long lastSyncTS = _settingsManager.getLong(KEY_LAST_DAILY_NETWORK_JOB_TS, -1);

        boolean isNeeded = (System.currentTimeMillis() - lastSyncTS) > 86400000;

        if (force || (lastSyncTS == -1 || isNeeded)) {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            // The job repeats every day and needs a connected network. REPLACE restarts its period
            // on each forced or overdue call.
            PeriodicWorkRequest taskRequest = new PeriodicWorkRequest.Builder(SlingTaskService.class, 1, TimeUnit.DAYS)
                    .setConstraints(constraints)
                    .addTag(TASK_DAILY_NETWORK_JOB)
                    .build();

            try {
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(TASK_DAILY_NETWORK_JOB, ExistingPeriodicWorkPolicy.REPLACE, taskRequest);
                // The timestamp is saved only after the enqueue succeeds, so a failure leaves the
                // next call free to try again.
                _settingsManager.putLong(KEY_LAST_DAILY_NETWORK_JOB_TS,System.currentTimeMillis());
                Logger.log(Log.INFO, TAG, "Added : " + TASK_DAILY_NETWORK_JOB);
            } catch (Exception e) {
                Logger.log(Log.INFO, TAG, "Failed to add : " + TASK_DAILY_NETWORK_JOB + " e :" + e.getMessage());
            }
        }

    }



}
