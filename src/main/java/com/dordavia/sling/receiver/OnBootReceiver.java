/*
 * Handles its broadcast by writing one debug log entry tagged with its own name; the context and
 * intent go unused.
 */
package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import core.framework.common.logging.Logger;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(Log.DEBUG, "OnBootReceiver");
    }

}
