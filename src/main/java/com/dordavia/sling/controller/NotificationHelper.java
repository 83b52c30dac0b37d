/*
 * Posts system notifications that open an app screen when tapped. Each method wraps an activity
 * intent in a PendingIntent and hands it, with title, text, colour and an optional picture, to
 * NotificationCanceller for display. The single instance is built when the class loads, and
 * building it registers the high-importance default channel on Android O and later, so the channel
 * exists before any method posts. Most kinds use one fixed number as both request code and
 * notification id, while remote and scheduled notifications draw a random id. Several methods also
 * record a "shown" analytics event when the link carries an anl_tag query parameter.
 */
package com.dordavia.sling.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.NotificationCanceller;
import com.dordavia.sling.util.StringUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;
import java.util.concurrent.ExecutionException;

public class NotificationHelper {

    /**
     * Eager instance: the constructor, and so channel creation, runs on first use of the class and
     * reads UtterApp.appContext, so that context has to be set by then.
     */
    private static final NotificationHelper INSTANCE = new NotificationHelper();

    private NotificationHelper() {
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 (O); older versions need none and skip this step, and
        // creating a channel whose id already exists leaves its importance as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = UtterApp.appContext.getString(R.string.default_channel_name);
            NotificationChannel channel = new NotificationChannel("utter_def_notifications",
                    name, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = UtterApp.appContext.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The app_id serves as both PendingIntent request code and notification id, so each app gets
     * its own entry; FLAG_UPDATE_CURRENT refreshes a matching PendingIntent that already exists
     * instead of making it one-shot as the other methods do.
     */
    public void showTopicNotification(Context context, String uri, String appName, int app_id) {
        Intent intent = new Intent(context, ScrCatalogue.class);
        Uri data = Uri.parse(uri);

        intent.setData(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent;
        // From API 31 (S) every PendingIntent has to declare mutability or creation fails, so
        // FLAG_IMMUTABLE is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, app_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, app_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCanceller.getInstance().showNotification(app_id, appName, "", null,
                -1, true, pendingIntent);

        // The event is recorded as shown at once, because the notification has just been posted.
        trackNotificationEvent(context, data, true);
    }

    /**
     * Id 1007 is fixed, and FLAG_ONE_SHOT lets the PendingIntent fire only once, so only the first
     * tap on this notification opens the screen.
     */
    public void showEngagementNotification(Context context, String appName, Bitmap bitmap, Uri uri) {

        Intent intent = new Intent(context, ScrCatalogue.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setData(uri);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 1007, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 1007, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCanceller.getInstance().showBigPictureNotification(1007, appName, "", null,
                -1, true, bitmap, pendingIntent);

        trackNotificationEvent(context, uri, true);
    }

    /**
     * Title and body fall back to the app name when empty; a colour string that Color.parseColor
     * cannot read throws IllegalArgumentException before anything is posted.
     */
    public void showRemoteNotification(Context context, RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so the id falls in 1000 to 9998 and also serves as the
        // request code.
        int notificationId = random.nextInt(8999) + 1000;

        String title = notification.getTitle();
        if (StringUtils.isEmpty(title)) title = UtterApp.appContext.getString(R.string.app_name);

        String msg = notification.getBody();
        if (StringUtils.isEmpty(msg)) msg = UtterApp.appContext.getString(R.string.app_name);

        String color = notification.getColor();
        int notificationColor = StringUtils.isEmpty(color) ? UtterApp.appContext.getResources().getColor(R.color.primary) : Color.parseColor(color);

        // A tap opens ScrSplash, carrying every key/value pair of the message's data payload as
        // string extras.
        Intent intent = new Intent(context, ScrSplash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Bundle bundle = new Bundle();
        for (String key : remoteMessage.getData().keySet()) {
            bundle.putString(key, remoteMessage.getData().get(key));
        }

        intent.putExtras(bundle);
        // String.valueOf turns whatever getLaunchUri returns into the text Uri.parse needs; a null
        // would become the text "null".
        intent.setData(Uri.parse(String.valueOf(StringUtils.getLaunchUri())));

        PendingIntent pendingIntent;
        // The request code is the notification id, so each notification keeps its own
        // PendingIntent and extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);


        NotificationCanceller.getInstance().showNotification(notificationId, title, msg, null,
                notificationColor, true, pendingIntent);
    }

    /**
     * Fixed id 1010, with a caller-supplied body; unlike the neighbouring methods it records no
     * analytics event.
     */
    public void showSimpleNotification(Context context, String appName, String body, Uri uri) {

        Intent intent = new Intent(context, ScrCatalogue.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setData(uri);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 1010, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 1010, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCanceller.getInstance().showNotification(1010, appName, body, null,
                -1, true, pendingIntent);
    }

    /**
     * The picture is downloaded before posting and the call blocks until Glide finishes, so this
     * method has to run off the main thread.
     */
    public void showUpcomingChatNotification(Context context, String appName, String imageUrl, Uri uri) {

        Intent intent = new Intent(context, ScrCatalogue.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setData(uri);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 1008, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 1008, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCanceller.getInstance().showBigPictureNotification(1008, appName, "", null,
                -1, true, loadImage(context, imageUrl), pendingIntent);

        trackNotificationEvent(context, uri, true);

    }

    /** The image at the address, fetched on the calling (background) thread; null when it can't be had. */
    private static Bitmap loadImage(Context context, String url) {
        try {
            // submit().get() waits for Glide's request; a failed load surfaces as
            // ExecutionException.
            return Glide.with(context).asBitmap().load(url).submit().get();
        } catch (ExecutionException | InterruptedException e) {
            // The caller passes this null on to showBigPictureNotification unchanged.
            return null;
        }
    }

    /**
     * Fixed id 1009 for both the request code and the notification.
     */
    public void showPremiumPurchaseNotification(Context context, String appName, Uri uri) {

        Intent intent = new Intent(context, ScrCatalogue.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setData(uri);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, 1009, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, 1009, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCanceller.getInstance().showNotification(1009, appName, "", null,
                -1, true, pendingIntent);

        trackNotificationEvent(context, uri, true);

    }


    /**
     * Only the anl_tag query parameter matters; when it is missing or blank, no event is sent. The
     * label is the tag followed by a localized suffix, so anl_tag=promo gives "promo" plus the
     * shown or tapped suffix, and isShown also picks the action text.
     */
    public void trackNotificationEvent(Context context, Uri data, boolean isShown) {

        String tracking_id = data.getQueryParameter("anl_tag");
        if (StringUtils.isNotBlank(tracking_id)) {

            String action = isShown ? "NOTIFICATION_SHOWN" : "NOTIFICATION_TAPPED";
            String label = tracking_id + context.getString(isShown ? R.string.notification_shown_suffix : R.string.notification_tapped_suffix);
            AnalyticsEvent event = new AnalyticsEvent.Builder("Notifications", action, label)
                    .build();
            AnalyticsHelper.getInstance().sendEvent(event);
        }
    }

    /**
     * The id is random in 1000 to 9998, as in showRemoteNotification, and the caller's colour is
     * passed straight through.
     */
    public void showScheduledNotification(Context context, String title, String msg, int color, Uri uri) {

        Intent intent = new Intent(context, ScrCatalogue.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setData(uri);

        Random random = new Random();
        int notificationId = random.nextInt(8999) + 1000;

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCanceller.getInstance().showNotification(notificationId, title, msg, null,
                color, true, pendingIntent);
    }

}
