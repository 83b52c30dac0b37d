/*
 * Drives the app's reminders, WorkManager jobs, push messages and update checks end to end against
 * the stub server that Start.Host starts, with a new sandbox for each test. Most tests sign up
 * first, then trigger a controller, the push service or a work request, and poll with
 * Start.waitFor until the expected effect shows up. Effects are checked as work states in
 * WorkManager, notifications held by the shadow NotificationManager, request ids seen on event
 * channel 3, settings values, or files stored on the stub server. The PlayStore shadow replaces
 * the app's update manager so that an optional update can be observed without a real store.
 */
package com.dordavia.sling.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.DownloadedBotScriptManager;
import com.dordavia.sling.database.SyncRequestRepository;
import com.dordavia.sling.model.SlingGCMNotification;
import com.dordavia.sling.model.SlingGCMNotifications;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.receiver.DailyJobAlarmReceiver;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import core.framework.app.events.EventCenter;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.dordavia.sling.Start.SERVER;
import static com.dordavia.sling.Start.waitFor;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.LOGOUT_USER;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.LOG_PULL;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.RE_DOWNLOAD_BOT_FILE;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.SUBSCRIPTION_PLAN_ACTIVATED;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.TOPIC_UPDATE_CATALOGUE;
import static com.dordavia.sling.model.SlingGCMNotifications.SlingGCMNotificationType.TOPIC_UPDATE_PAYMENT_CONFIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders, background work, push messages and app updates, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = {Start.PlayServices.class, BackgroundJobsTest.PlayStore.class})
public class BackgroundJobsTest {

    /** The phone's Play Store, which holds a newer version of the app than the one installed. */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStore {
        /**
         * Set again on each create call and read by the tests afterwards, so it holds the manager
         * from the app's most recent request; it stays null until the app first asks for one.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            manager = new FakeAppUpdateManager(context);
            // One above the installed version code, so the app always sees a newer build in the
            // store.
            manager.setUpdateAvailable(UtterApp.getVersionCode() + 1);
            return manager;
        }
    }

    /** Signs up with Google as the login screen does (Session.signIn). */
    static String signUp() {
        try {
            // Returns the string that Session.signIn gives back; the tests use it as the user id
            // in TopicStatusRequest and in the S3 log paths.
            return Session.signIn(new JSONObject().put("googleId", "google-ravi").put("fullName", "Ravi Das").put("emailId", "ravi@example.com"));
        } catch (IOException | JSONException e) {
            // The JSON and network failures are checked exceptions, so they are turned into a test
            // failure here.
            throw new AssertionError(e);
        }
    }

    static List<WorkInfo> work(String name) {
        try {
            // Blocks on the future until WorkManager answers; a name with no work gives an empty
            // list.
            return WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            // An interrupted or failed lookup fails the test instead of reporting the work as
            // absent.
            throw new AssertionError(e);
        }
    }

    static boolean enqueued(String name) {
        for (WorkInfo info : work(name)) {
            // Only ENQUEUED counts, so a request that is running, finished or cancelled makes this
            // false, as does having no request at all.
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return true;
            }
        }
        return false;
    }

    /** Starts the enqueued work of that name as WorkManager's schedulers do when it is due: through its Processor. */
    static void runWork(String name) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        for (WorkInfo info : work(name)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // Starts each enqueued request now, through the same Processor the schedulers use,
                // whatever delay it was enqueued with; the token names the request by its id and
                // generation, and null means no runtime extras.
                new WorkLauncherImpl(workManager.getProcessor(), workManager.getWorkTaskExecutor())
                        .startWork(new StartStopToken(new WorkGenerationalId(info.getId().toString(), info.getGeneration())), null);
            }
        }
    }

    /** The ids of the requests the server answers from now on (each answer goes out on channel 3). */
    static Set<Integer> answered() {
        // A concurrent set, because the listener may run on a background thread while the test
        // thread reads the set inside waitFor.
        Set<Integer> answered = ConcurrentHashMap.newKeySet();
        // Registered at the default priority and never unregistered; because each test gets its
        // own sandbox, the listener does not outlive the test.
        EventCenter.getInstance().getChannel(3).register((requestId, result) -> {
            // Only results of type 0 are recorded as answers; other result types are ignored.
            if (result instanceof WebServiceResult && ((WebServiceResult) result).getType() == 0) {
                answered.add(requestId);
            }
            // Returning 3 means not handled, so this spy never adds to the count that
            // notifyListeners returns for the app's own listeners.
            return 3;
        });
        return answered;
    }

    static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" rather than throwing; the first
            // notification whose title matches is returned.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    static int status(String method, String path, String body) {
        try {
            // Opened by hand instead of through Start.get or Start.send, because getResponseCode
            // reports a 4xx or 5xx status where reading the body would throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            // Output is enabled only when there is a body, because HttpURLConnection turns a GET
            // with output enabled into a POST.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection.getResponseCode();
        } catch (IOException e) {
            // A server that cannot be reached fails the test outright rather than returning a
            // status.
            throw new AssertionError(e);
        }
    }

    static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with an available Wi-Fi one in the connected or disconnected
        // state; this sends no broadcast, so a test that needs the app to react sends
        // CONNECTIVITY_ACTION itself.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void remindersShowNotificationsThatOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        signUp();
        CatalogueController catalogue = CatalogueController.getInstance();
        // true forces a fetch from the server even if catalogues are already stored.
        catalogue.fetchCatalogues(true);
        // Trend 11112 must be loaded before the next line, which passes it to the completion call
        // as the following topic.
        assertTrue(waitFor(() -> enqueued("TASK_DAILY_ENGAGEMENT_NOTIFICATION") && enqueued("TASK_PURCHASE_PREMIUM_POST_SIGNUP")
                && catalogue.getTrend(11112) != null));
        // a finished topic books its reminders, the group's next live class its own
        BotController.getInstance().sendCompletionNotification(app, 1, 11, 111, catalogue.getTrend(11111), catalogue.getTrend(11112), false, 1);
        // Loads the group's live classes from the server, which books the reminder for the next
        // one.
        PublicVideoChatController.getInstance().fetchChatListAndNotify(GroupController.getInstance().getGroupId(), true);
        assertTrue(waitFor(() -> enqueued("TASK_TOPIC_NOTIFICATIONS_SHORT") && enqueued("TASK_UPCOMING_PVC_NOTIFICATION_REMINDER")));

        for (String task : new String[]{"TASK_DAILY_ENGAGEMENT_NOTIFICATION", "TASK_PURCHASE_PREMIUM_POST_SIGNUP",
                "TASK_TOPIC_NOTIFICATIONS_SHORT", "TASK_UPCOMING_PVC_NOTIFICATION_REMINDER"}) {
            // Runs all four now instead of waiting for their delays to pass.
            runWork(task);
        }
        String topicTitle = String.format(app.getString(R.string.title_1_topic_complete), ": 'Introducing yourself'");
        // The 30 is the argument the reminder itself formats into its title; if it differs, the
        // title does not match and the wait fails.
        String classTitle = String.format(app.getString(R.string.msg_notification_pvc_live_reminder), 30);
        // All four must be posted before any is tapped, because notification() returns null for a
        // title that is not shown.
        assertTrue(waitFor(() -> notification(app.getString(R.string.msg_daily_engagement_day_1)) != null
                && notification(app.getString(R.string.title_purchase_premium_post_signup)) != null
                && notification(topicTitle) != null && notification(classTitle) != null));
        // the class reminder shows the class's image
        assertTrue(notification(classTitle).extras.containsKey(Notification.EXTRA_PICTURE));
        // the engagement reminder books the next day's
        assertTrue(waitFor(() -> enqueued("TASK_DAILY_ENGAGEMENT_NOTIFICATION")));

        // a tap opens the catalogue with the reminder's link, which goes on to the plans, the topic or the class
        assertEquals(ScrMyPlan.class.getName(), tap(notification(app.getString(R.string.title_purchase_premium_post_signup))));
        // The topic reminder's link goes on from the catalogue to the bot chat.
        assertEquals(ScrBotChatConversation.class.getName(), tap(notification(topicTitle)));
        // the class is a premium one: its link opens the class's paywall
        assertNull(tap(notification(classTitle)));
        // A null next screen alone would also match a tap that did nothing, so the shown paywall
        // dialog is checked as well.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && Start.find(dialog.getWindow().getDecorView(), app.getString(R.string.lbl_pvc_upgrade_to_premium)) != null));
    }

    /** Opens the screen the notification's intent names, as a tap does; returns the screen that one starts. */
    static String tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // Every reminder first opens the catalogue; the screen it then starts depends on the link
        // the intent carries.
        assertEquals(ScrCatalogue.class.getName(), intent.getComponent().getClassName());
        // setup() runs the full lifecycle up to resume, as a tap would.
        Robolectric.buildActivity(ScrCatalogue.class, intent).setup();
        Intent next = Start.runUntilIdle();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void backgroundWorkRefreshesAndResendsWhatFailedOffline() {
        Application app = RuntimeEnvironment.getApplication();
        String user = signUp();

        // the daily alarm
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats once a day and fires the daily job receiver.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(DailyJobAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the daily network job
        Set<Integer> answered = answered();
        runWork("TASK_DAILY_NETWORK_JOB");
        // payment config, catalogues, group configuration, plans
        assertTrue(waitFor(() -> answered.containsAll(Arrays.asList(9134, 9149, 9178, 9184))));

        // a topic status sent offline waits in sync_request until the network returns
        setConnected(false);
        ProductTopicReportController.getInstance().sendTopicStatus(new TopicStatusRequest(user, 11111, 3, 0, 1, 11, 111));
        // Checked without waiting, so sendTopicStatus must queue the request before it returns
        // when offline.
        assertEquals(1, SyncRequestRepository.getInstance().getSyncRequests().size());
        setConnected(true);
        // The broadcast is what makes the app notice the network has returned and resend the
        // queued requests.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Request 9154 is the resent topic status; an empty queue shows the request was removed
        // once answered.
        assertTrue(waitFor(() -> answered.contains(9154) && SyncRequestRepository.getInstance().getSyncRequests().isEmpty()));

        // the logs go to storage a day after the last upload
        assertTrue(waitFor(() -> AppConfigurationController.getInstance().getStorageConfiguration() != null));
        // listFiles gives null if the directory does not exist, and the length check then fails
        // the test with an exception.
        File[] logs = new File(StoragePaths.getLogsDir()).listFiles();
        assertTrue(logs.length > 0);
        // 2 × 86400000 ms = 172800000 ms, two days earlier, so more than a day has passed since
        // the last upload.
        SettingsManager.getInstance().putLong("LAST_DAILY_S3_LOGS_UPLOAD_TS", System.currentTimeMillis() - 2 * 86400000L);
        ((UtterApp) app).uploadDailyLogsToS3();
        // A 100 ms real pause per step gives the upload thread time; the loop allows up to 10 s of
        // app time.
        assertTrue(waitFor(() -> status("GET", "/s3/content/logs/" + user + "/Logs/" + logs[0].getName(), null) == 200, Duration.ofMillis(100)));
    }

    @Test
    public void pushMessagesDoWhatTheirTypeSays() {
        UtterFirebaseMessagingService service = Robolectric.setupService(UtterFirebaseMessagingService.class);
        // A token received before sign-in is held back; the wait below shows it is sent once the
        // user exists.
        service.onNewToken("token-1");
        String user = signUp();
        SettingsManager settings = SettingsManager.getInstance();
        assertTrue(waitFor(() -> "token-1".equals(settings.getString("GCM_TOKEN_SENT_TO_SERVER", ""))));
        // A new token after sign-in replaces the stored one in GCM_TOKEN_SENT_TO_SERVER.
        service.onNewToken("token-2");
        assertTrue(waitFor(() -> "token-2".equals(settings.getString("GCM_TOKEN_SENT_TO_SERVER", ""))));

        // Gives the re-download message a known script to flag, checked after the messages are
        // handled.
        DownloadedBotScriptManager.getInstance().markInProgress(1, "greetings");
        // Registered before the messages arrive, so their requests are all counted.
        Set<Integer> answered = answered();
        service.onMessageReceived(message(TOPIC_UPDATE_CATALOGUE, ""));
        service.onMessageReceived(message(TOPIC_UPDATE_PAYMENT_CONFIG, ""));
        service.onMessageReceived(message(SUBSCRIPTION_PLAN_ACTIVATED, ""));
        service.onMessageReceived(message(RE_DOWNLOAD_BOT_FILE, "greetings.js"));
        // This message blocks the user, as the IS_USER_BLOCKED check below shows.
        service.onMessageReceived(message(LOGOUT_USER, ""));
        long now = System.currentTimeMillis();
        // Asks for log file type 1 from the last day, with both ends given in epoch milliseconds.
        service.onMessageReceived(message(LOG_PULL, "{\"fileType\": [1], \"startDate\": " + (now - 86400000L) + ", \"endDate\": " + now + "}"));
        // catalogues, payment config, plans
        assertTrue(waitFor(() -> answered.containsAll(Arrays.asList(9149, 9134, 9184))));
        assertTrue(DownloadedBotScriptManager.getInstance().isReDownloadRequired("greetings"));
        assertTrue(settings.getBoolean("IS_USER_BLOCKED", false));
        // The logs directory is expected to hold at least one file by now; its first file is the
        // one the stub server should receive.
        String log = new File(StoragePaths.getLogsDir()).listFiles()[0].getName();
        assertTrue(waitFor(() -> status("GET", "/s3/content/logs/" + user + "/Logs/" + log, null) == 200, Duration.ofMillis(100)));
    }

    static RemoteMessage message(SlingGCMNotifications.SlingGCMNotificationType type, String value) {
        SlingGCMNotification notification = new SlingGCMNotification(type, new SlingGCMNotification.Payload("value", value));
        // The app reads the push message from the JSON stored under the data key "message".
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", JsonUtils.toJson(notification)).build();
    }

    @Test
    public void mandatoryUpdateBlocksTheAppAndAnOptionalOneUsesPlay() {
        // The stub server now offers a version one above the installed one, marked mandatory.
        assertEquals(200, status("PUT", "/db/config/appUpgrade", "{\"appVersionCode\": " + (UtterApp.getVersionCode() + 1)
                + ", \"appUpgradeMessage\": \"Update to keep learning\", \"appDownloadUrl\": \"\", \"mandatory\": true}"));
        // Waits until the app has fetched the new upgrade configuration from the server.
        assertTrue(waitFor(() -> ApplicationUpgradeHelper.getAppUpgrade() != null && ApplicationUpgradeHelper.getAppUpgrade().isMandatory()));
        Robolectric.buildActivity(ScrLogin.class).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Update to keep learning", ((TextView) dialog.findViewById(R.id.tvAppUpgradeMessage)).getText().toString());
        // A mandatory update's dialog cannot be dismissed, so the app stays blocked.
        assertFalse(shadowOf(dialog).isCancelable());

        assertEquals(200, status("PUT", "/db/config/appUpgrade", "{\"appVersionCode\": " + (UtterApp.getVersionCode() + 1)
                + ", \"appUpgradeMessage\": \"\", \"appDownloadUrl\": \"\", \"mandatory\": false}"));
        // The same configuration, now optional; the login screen is opened again to pick it up.
        assertTrue(waitFor(() -> !ApplicationUpgradeHelper.getAppUpgrade().isMandatory()));
        Robolectric.buildActivity(ScrLogin.class).setup().get();
        // An optional update goes through the store's own flow, seen as the PlayStore manager's
        // confirmation dialog.
        assertTrue(waitFor(() -> PlayStore.manager.isConfirmationDialogVisible()));
    }

    @Test
    public void aMandatoryUpdateThatSignsOutSendsASignedInUserToLogin() throws Exception {
        Session.logIn();
        // "som" set to true marks the update as one that also signs the user out.
        assertEquals(200, status("PUT", "/db/config/appUpgrade", "{\"appVersionCode\": " + (UtterApp.getVersionCode() + 1)
                + ", \"appUpgradeMessage\": \"\", \"appDownloadUrl\": \"\", \"mandatory\": true, \"som\": true}"));
        assertTrue(waitFor(ApplicationUpgradeHelper::isSignOutMandatory));

        // the user opens the app again: the splash goes on to the catalogue, whose update check signs the user out
        List<Activity> screens = Start.launch();
        // The login screen is the last of the screens the launch follows.
        assertEquals(ScrLogin.class, screens.get(screens.size() - 1).getClass());
        assertFalse(LoginController.getInstance().isUserLoggedIn());
    }
}
