package com.dordavia.sling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import c.f.a.a.c_2;

/**
 * Only writes a debug log. Nothing is scheduled or restored here.
 */
public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        c_2.d(Log.DEBUG, "OnBootReceiver");
    }

}
