/*
 * Runs deferred WorkManager jobs, choosing each job by the tags the work was queued with. doWork
 * walks the tags and maps each one to a case. That case reads its input Data and calls the
 * matching controller or NotificationHelper, and the method returns from the first tag that
 * matches. Notification jobs check the notification setting first. The app-usage job cancels
 * itself and schedules its next step from a saved day count, and the daily network job hands its
 * calls to a background handler. Every return reports success, so none of these jobs asks
 * WorkManager for a retry.
 */
package com.dordavia.sling.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import core.framework.common.logging.Logger;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.NotificationHelper;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.journey.JourneyController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StringUtils;

public class SlingTaskService extends Worker {

    public SlingTaskService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        // A tag that matches no case falls through the switch, and the loop moves on to the next
        // tag. If no tag matches, the method still succeeds. The first matching tag decides the
        // outcome, since each case returns.
        for (String ignored : getTags()) {
            Logger.log(Log.INFO, "SlingTaskService", "doWork for tag: " + ignored);
            // The flash-sale expiry task is queued under its tag with the user name appended.
            switch (ignored.startsWith("TASK_FLASH_PLAN_SALE_EXPIRY_") ? "TASK_FLASH_PLAN_SALE_EXPIRY" : ignored) {
                case "TASK_UPCOMING_PVC_NOTIFICATION_LIVE_NOW":
                case "TASK_UPCOMING_PVC_NOTIFICATION_REMINDER": {

                    Data inputData = getInputData();
                    String id = inputData.getString("ID");
                    // hasChats is checked before getChatById, so the lookup runs only when
                    // hasChats reports chats. A missing or unknown ID drops the notification
                    // without error.
                    boolean hasValidID = PublicVideoChatController.getInstance().hasChats() &&
                            PublicVideoChatController.getInstance().getChatById(id) != null;

                    if (hasValidID) {
                        String data = inputData.getString("DATA");
                        String title = inputData.getString("TITLE");
                        String imageKey = inputData.getString("KEY_IMAGE_RES");
                        NotificationHelper.getInstance().showUpcomingChatNotification(getApplicationContext(), title, imageKey, Uri.parse(data));
                    }
                    return Result.success();
                }
                case "TASK_TOPIC_NOTIFICATIONS_LONG":
                case "TASK_TOPIC_NOTIFICATIONS_SHORT": {
                    Data inputData = getInputData();
                    if (CatalogueController.getInstance().isUtterNotificationsEnabled()) {
                        String data = inputData.getString("DATA");
                        // A missing ID falls back to 1006, so topic notifications queued without
                        // one share that notification ID.
                        int notifyID = inputData.getInt("ID", 1006);
                        String title = inputData.getString("TITLE");
                        NotificationHelper.getInstance().showTopicNotification(getApplicationContext(), data, title, notifyID);
                    }
                    return Result.success();
                }
                case "TASK_DAILY_NETWORK_JOB": {
                    // The network calls run on a background handler, so success is reported as
                    // soon as they are posted, not when they finish.
                    runDailyNetworkJobs();
                    return Result.success();
                }

                case "TASK_DAILY_ENGAGEMENT_NOTIFICATION": {
                    Data inputData = getInputData();
                    if (CatalogueController.getInstance().isUtterNotificationsEnabled()) {
                        String data = inputData.getString("DATA");
                        String title = inputData.getString("TITLE");
                        // A missing image key falls back to the engagement_01 drawable. The int is
                        // used as a resource ID for decodeResource.
                        int imageKey = inputData.getInt("KEY_IMAGE_RES", R.drawable.engagement_01);
                        Bitmap bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), imageKey);
                        NotificationHelper.getInstance().showEngagementNotification(getApplicationContext(), title, bmp, Uri.parse(data));
                        // The next day's reminder is scheduled only when notifications are
                        // enabled, after the notification call.
                        LoginController.getInstance().scheduleEngagementNotification();
                    }
                    return Result.success();
                }

                case "TASK_SUBSCRIPTION_EXPIRY": {
                    Logger.log(Log.DEBUG, "SlingTaskService", "Subscription expired");
                    // Expiry is handled by refreshing plans; no local state is changed here.
                    SubscriptionController.getInstance().refreshPlans();
                    return Result.success();
                }
                case "TASK_FLASH_PLAN_SALE_EXPIRY": {
                    Logger.log(Log.DEBUG, "SlingTaskService", "FPSE true");
                    // Only a pending-expiry flag is set here; acting on it is left to
                    // SubscriptionController.
                    SubscriptionController.getInstance().setPendingExpiry(true);
                    return Result.success();
                }
                case "TASK_PURCHASE_PREMIUM_POST_SIGNUP": {
                    Data inputData = getInputData();
                    // The notification is shown only when notifications are enabled and the user
                    // is not already paying.
                    if (CatalogueController.getInstance().isUtterNotificationsEnabled() &&
                            !SubscriptionController.getInstance().isPaidUser()) {
                        String data = inputData.getString("DATA");
                        String title = inputData.getString("TITLE");
                        NotificationHelper.getInstance().showPremiumPurchaseNotification(getApplicationContext(), title, Uri.parse(data));
                    }
                    return Result.success();
                }
                case "TASK_APP_USAGE_ACTIVITY_EVENT": {

                    // The task is cancelled before the day count is read, so the only follow-up
                    // comes from the scheduleAppUsageActivity calls below.
                    SlingTaskHelper.cancelTask(getApplicationContext(), "TASK_APP_USAGE_ACTIVITY_EVENT");

                    // The count defaults to 0 when unset. A count of 0, or any value not listed
                    // below, sends no event and schedules nothing. For example, with a count of 8
                    // the task ends right after its cancel.
                    int currentDayCount = SettingsManager.getInstance().getInt("APP_USAGE_ACTIVITY_DAY_COUNT", 0);

                    // Days 1 to 6 each send an event, then only every seventh day up to 84. Both
                    // groups do the same two steps and pass the current count on.
                    switch (currentDayCount) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            Logger.log(Log.DEBUG, "SlingTaskService", "Sending app usage days activity count event for Day : " + currentDayCount);
                            AnalyticsHelper.trackAppUsageDays(getApplicationContext(), currentDayCount);
                            SlingTaskHelper.scheduleAppUsageActivity(getApplicationContext(), currentDayCount);
                        }
                        break;
                        case 7:
                        case 14:
                        case 21:
                        case 28:
                        case 35:
                        case 42:
                        case 49:
                        case 56:
                        case 63:
                        case 70:
                        case 77:
                        case 84: {
                            Logger.log(Log.DEBUG, "SlingTaskService", "Sending app usage activity days count event for Day : " + currentDayCount);
                            AnalyticsHelper.trackAppUsageDays(getApplicationContext(), currentDayCount);
                            SlingTaskHelper.scheduleAppUsageActivity(getApplicationContext(), currentDayCount);
                        }
                        break;
                    }

                }
                // Ends this case even when the count matched nothing.
                return Result.success();
            }
        }
        return Result.success();
    }

    /**
     * Posts the daily network refresh to a new BackgroundHandler and returns at once. The steps
     * run in a fixed order: payment config, plans, catalogues, payment history, group config and
     * journey catalogues. Each step is gated as noted below.
     */
    private void runDailyNetworkJobs() {
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.log(Log.DEBUG, "SlingTaskService", "Commencing Daily Network Jobs");
                // The user name is read once and reused as the gate for every user-specific step.
                String userid = UserSessionManager.getInstance().getUserName();

                // Payment config needs a non-blank user name. The plan and history steps use the
                // isEmpty check instead.
                if (StringUtils.isNotBlank(userid)) {
                    Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :getPaymentConfigFromServer");
                    PaymentController.getInstance().fetchPaymentConfig(userid);
                }

                if(!StringUtils.isEmpty(userid)){
                    Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :getPlansAndSubscriptions");
                    SubscriptionController.getInstance().refreshPlans();
                }

                Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :getCatalogueNotify");
                // The catalogue, group-config and journey refreshes need no user and run on every
                // daily job.
                CatalogueController.getInstance().refreshCatalogues();

                // Payment history is fetched only for a user with a name and an active
                // subscription. The subscription is checked after refreshPlans has been called in
                // the same run.
                if(!StringUtils.isEmpty(userid) &&
                        SubscriptionController.getInstance().hasActiveSubscription()){
                    Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :doGetPaymentHistory");
                    PaymentController.getInstance().fetchPaymentHistory();
                }

                Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :doGetUserGroupConfiguration");
                CatalogueController.getInstance().postGroupConfigRequest();

                Logger.log(Log.DEBUG, "SlingTaskService", "Daily Net Job :updateFetchedJourneyCatalogues");
                JourneyController.getInstance().refreshJourneyCatalogues();
            }
        });
    }
}
