/*
 * Lazily created singleton that wraps the system NotificationManager to cancel posted
 * notifications.
 */
package com.dordavia.sling;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {

    private static NotificationHelper instance;
    /**
     * Static and set by the private constructor, so the Context given to the first getInstance
     * call decides the manager; contexts passed to later calls are ignored.
     */
    private static NotificationManager notificationManager;

    private NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }
}
