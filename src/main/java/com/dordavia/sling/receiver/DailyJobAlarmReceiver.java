/*
 * Runs the daily housekeeping when its broadcast arrives. onReceive only posts one job to a new
 * BackgroundHandler and returns. That job first resumes collection downloads when needed, then
 * updates all logs, in that order.
 */
package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.controller.LoggerController;
import com.dordavia.sling.util.BackgroundHandler;

public class DailyJobAlarmReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Commencing Daily Jobs");

                // Downloads resume only for users who are not standard and whose collection
                // download is incomplete. The log update below runs either way.
                if (!UtterApp.isStandardUser && !CollectionController.getInstance().isDownloadComplete()) {
                    Logger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :checkAndHandleCollectionsStatus");
                    CollectionController.getInstance().resumeDownloads();
                }

                Logger.log(Log.DEBUG, "DailyJobAlarmReceiver", "Daily Job :handleDailyLogs");

                LoggerController.updateAllLogs();
            }

        });
    }
}
