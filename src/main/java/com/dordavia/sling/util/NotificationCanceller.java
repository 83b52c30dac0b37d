/*
 * Builds and posts the app's notifications through the system NotificationManager. Both show
 * methods pass their arguments to builder(), which assembles a high-priority
 * NotificationCompat.Builder on one fixed channel; notify() then builds and posts it. cancel()
 * removes a notification by the same id. The manager is looked up from UtterApp.appContext on
 * every call, so that context must be set before any method here runs.
 */
package com.dordavia.sling.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;

/**
 * Posts and cancels the app's notifications by id, on the channel controller.NotificationHelper
 * creates. A color of -1 keeps the system's colour; largeIcon may be null.
 */
public class NotificationCanceller {

    private static final String CHANNEL_ID = "utter_def_notifications";
    /**
     * Created eagerly and holds no per-instance state, so every caller shares the same stateless
     * object.
     */
    private static final NotificationCanceller instance = new NotificationCanceller();

    private NotificationCanceller() {
    }

    public static NotificationCanceller getInstance() {
        return instance;
    }

    public void showNotification(int id, String title, String text, Bitmap largeIcon, int color,
                                 boolean autoCancel, PendingIntent intent) {
        notify(id, builder(title, text, largeIcon, color, autoCancel, intent));
    }

    public void showBigPictureNotification(int id, String title, String text, Bitmap largeIcon, int color,
                                           boolean autoCancel, Bitmap picture, PendingIntent intent) {
        // BigPictureStyle shows the picture in the expanded view; the collapsed view still uses
        // the title, text and large icon from builder().
        notify(id, builder(title, text, largeIcon, color, autoCancel, intent)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture)));
    }

    public void cancel(int id) {
        manager().cancel(id);
    }

    private NotificationCompat.Builder builder(String title, String text, Bitmap largeIcon, int color,
                                               boolean autoCancel, PendingIntent intent) {
        // On Android 8 and later the channel's importance decides how the notification is shown;
        // PRIORITY_HIGH only applies on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UtterApp.appContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setAutoCancel(autoCancel)
                .setContentIntent(intent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // As an ARGB int, -1 is 0xFFFFFFFF, opaque white, so passing white here also leaves the
        // system colour.
        if (color != -1) {
            builder.setColor(color);
        }
        return builder;
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        manager().notify(id, builder.build());
    }

    private static NotificationManager manager() {
        return (NotificationManager) UtterApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
