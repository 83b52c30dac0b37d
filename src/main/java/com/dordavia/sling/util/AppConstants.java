/*
 * Holds two app-wide values: a store listing prefix built from the running package name, and a
 * fixed version code.
 */
package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

public class AppConstants {

    private static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="+ UtterApp.appContext.getPackageName()+"&";

    public static int getVersionCode() {
        return 2;
    }
}
