package com.dordavia.sling.util;

import android.content.Context;
import android.util.Log;

import com.dordavia.sling.controller.LoggerController;

import core.framework.common.logging.Logger;

/**
 * Writes the start of the app into the log once the log appenders are in place: initialize on the
 * starting thread, start on a worker thread.
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();
    private String packageName;

    private AppInitializer() {
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        packageName = context.getPackageName();
    }

    public void start() {
        Logger.log(Log.INFO, "AppInitializer", "Started " + packageName + "\n" + LoggerController.getInstance().getDeviceInfo());
    }
}
