package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import c.f.a.a.c_2;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.controller.LoggerController;
import com.dordavia.sling.util.BackgroundHandler;

/**
 * Runs the daily maintenance jobs when its alarm fires.
 */
public class DailyJobAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // The jobs are posted to a BackgroundHandler, so onReceive returns without waiting for
        // them.
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                c_2.e(Log.DEBUG, "DailyJobAlarmReceiver", "Commencing Daily Jobs");

                // Only non-standard users with an incomplete collection download resume downloads.
                // The log update below runs for every user.
                if (!UtterApp.isStandardUser && !CollectionController.getInstance().isDownloadComplete()) {
                    c_2.e(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :checkAndHandleCollectionsStatus");
                    CollectionController.getInstance().resumeDownloads();
                }

                c_2.e(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :handleDailyLogs");

                LoggerController.updateAllLogs();
            }

        });
    }
}
