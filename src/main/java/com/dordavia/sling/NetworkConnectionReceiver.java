/*
 * Reacts to connectivity-change broadcasts by posting work to a BackgroundHandler. That work
 * records an event and, when the network is up, asks the sync controller to resend pending
 * requests.
 */
package com.dordavia.sling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.controller.SyncRequestController;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.NetworkUtils;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Log.DEBUG, "NetworkConnectionReceiver", "onReceive "+intent);
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // The logging and the connectivity check run later in the posted Runnable, not inside
            // onReceive, so onReceive returns straight after posting.
            new BackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    EventLogger.notifyEvent(9, 29, null);
                    // A broadcast that reports lost connectivity still logs the event but triggers
                    // no resync.
                    if(NetworkUtils.isConnected()){
                        SyncRequestController.getInstance().resyncPendingRequests();
                    }
                }
            });
        }
    }

}
