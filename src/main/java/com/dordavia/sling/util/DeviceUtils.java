/*
 * Checks Google Play Services availability and reports storage space on the device's data
 * partition. checkPlayServices and dismissErrorDialog share the static errorDialog, so only one
 * resolution dialog is tracked at a time. The activity that showed it should call
 * dismissErrorDialog to close and release it. The storage helpers query StatFs afresh on each
 * call.
 */
package com.dordavia.sling.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import core.framework.common.logging.Logger;

public class DeviceUtils {
    /**
     * Held across calls so that a repeated check does not stack another dialog while one is still
     * showing.
     */
    private static Dialog errorDialog = null;

    /**
     * Returns true only on SUCCESS. For a user-resolvable error it shows the library's error
     * dialog, so the activity must implement DialogInterface.OnCancelListener or the cast throws
     * ClassCastException.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                if (errorDialog == null || !errorDialog.isShowing()) {
                    DialogInterface.OnCancelListener cancelListener = (DialogInterface.OnCancelListener) activity;
                    errorDialog = googleAPI.getErrorDialog(activity, result, 9000, cancelListener);
                    errorDialog.setOnCancelListener(null);
                    errorDialog.setOnCancelListener(cancelListener);
                    errorDialog.show();
                }
            } else {
                Logger.log(Log.DEBUG, "SystemUtils", "This device is not supported for Google Play Services.");
            }
            return false;
        }
        return true;
    }

    /**
     * Clears the shared dialog only when its base context has the same class as activity, so a
     * call from another screen leaves it in place; the dialog's context must be a ContextWrapper
     * for the cast to hold.
     */
    public static void dismissErrorDialog(Activity activity) {
        if (errorDialog != null) {
            Context context = ((ContextWrapper) errorDialog.getContext()).getBaseContext();
            if (context.getClass() == activity.getClass()) {
                if (errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = null;
            }
        }
    }

    /**
     * @return number of bytes available on internal storage
     */
    public static long getAvailableInternalBytes() {


        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
        // blocks is 4,096,000,000, which is past the int range.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    public static long getTotalInternalBytes() {

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getBlockSize() * (long) stat.getBlockCount();
    }


}
