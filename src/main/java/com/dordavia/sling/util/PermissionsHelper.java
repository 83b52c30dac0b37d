/*
 * Answers camera and record-audio permission questions through a singleton. The current grant
 * state comes from ContextCompat, while a permanent denial is a flag the app stores itself through
 * SettingsManager, which reads false until it is set. openAppSettings opens this app's system
 * details page, and allGranted checks the results of a permission request.
 */
package com.dordavia.sling.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import androidx.core.content.ContextCompat;

public class PermissionsHelper {
    private static PermissionsHelper INSTANCE = new PermissionsHelper();

    public static final String[] CAMERA_PERMISSIONS = new String[] { Manifest.permission
            .CAMERA };

    public static final String[] AUDIO_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};

    private PermissionsHelper() {
    }

    public static PermissionsHelper getInstance() {
        return INSTANCE;
    }

    public boolean isAudioPermissionDeniedPermanently() {
        // Changes only through setAudioPermissionDeniedPermanently; the system grant state plays
        // no part in this value.
        return SettingsManager.getInstance().getBoolean("IS_AUDIO_RECORD_PERMISSION_DENIED_PERMANENTLY", false);
    }

    public boolean hasAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isCameraPermissionDeniedPermanently() {
        return SettingsManager.getInstance().getBoolean("IS_CAMERA_PERMISSION_DENIED_PERMANENTLY", false);
    }

    public boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The NEW_TASK flag lets a context that is not an activity start the screen, and the
        // package URI points the page at this app. A failure to start it is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("PermissionsHelper", "error in opening app settings screen : " + e.getMessage());
        }
    }

    public void setAudioPermissionDeniedPermanently(boolean deniedPermanently) {
        SettingsManager.getInstance().putBoolean("IS_AUDIO_RECORD_PERMISSION_DENIED_PERMANENTLY", deniedPermanently);
    }

    public void setCameraPermissionDeniedPermanently(boolean deniedPermanently) {
        SettingsManager.getInstance().putBoolean("IS_CAMERA_PERMISSION_DENIED_PERMANENTLY", deniedPermanently);
    }

    /**
     * An empty array returns false, which happens when a request is cancelled. Otherwise every
     * entry must equal PERMISSION_GRANTED, so {0, -1} returns false.
     */
    public boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
