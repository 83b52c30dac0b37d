package com.dordavia.sling.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordavia.sling.UtterApp;

/**
 * Connectivity checks against the app context.
 */
public class NetworkUtils {

    /**
     * True while the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * For logs: "WIFI", "MOBILE" or "UNKNOWN" for a ConnectivityManager type, then the subtype.
     */
    public static String getConnectionTypeName(int type, int subtype) {
        String name;
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                name = "WIFI";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                name = "MOBILE";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name + "/" + subtype;
    }
}
