package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the AWS SDK's TransferNetworkLossHandler: the real one pauses and resumes transfers
 * as the network comes and goes; the stand-in's transfers run once and fail when the server can't
 * be reached, so it has nothing to do.
 */
public class TransferNetworkLossHandler extends BroadcastReceiver {

    private static TransferNetworkLossHandler instance;

    public static synchronized TransferNetworkLossHandler getInstance(Context context) {
        if (instance == null)
            instance = new TransferNetworkLossHandler();
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
