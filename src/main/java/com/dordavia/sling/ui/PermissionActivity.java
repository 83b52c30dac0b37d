/*
 * Base activity that handles fragment changes in one container, the soft keyboard, back-press
 * delegation and the runtime camera and audio permission flow. onCreate builds four permission
 * dialogs, and each one gets this activity as its click listener. The request and result handlers
 * show or dismiss those dialogs, and onDestroy dismisses them again. Permission results reach
 * onRequestPermissionsResult, which sends request code 2 to the camera handler and 3 to the audio
 * handler. Both handlers read and update the denied-permanently flags kept by PermissionsHelper.
 * The dialog fields stay null until onCreate has run, and the show and dismiss helpers skip null.
 */
package com.dordavia.sling.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.sling.R;
import com.dordavia.sling.util.PermissionsHelper;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each pair is a rationale dialog plus a settings dialog, and the settings dialog is shown
     * once the denial has been flagged as permanent.
     */
    public PermissionDialog cameraRationaleDialog, cameraSettingsDialog;
    public PermissionDialog audioRationaleDialog, audioSettingsDialog;
    /**
     * Null until setBackPressHandler is called; until then onBackPressed always falls back to the
     * default behaviour.
     */
    private BackPressHandler backPressHandler;

    public interface BackPressHandler {
        boolean handleBackPress();
    }

    /**
     * Only the camera dialogs pass true as the last argument, so cancelling them acts like
     * pressing their negative button. All four pass false for the dismissable flag.
     */
    private void initDialogs() {
        cameraRationaleDialog = new PermissionDialog(this, 1114,
                getString(R.string.dlg_permissions_camera_rationale),
                getString(R.string.dlg_permissions_btn_positive),
                getString(R.string.dlg_permissions_btn_negative),
                false, this, true);

        cameraSettingsDialog = new PermissionDialog(this, 1113,
                getString(R.string.dlg_permissions_camera_settings),
                getString(R.string.dlg_permissions_btn_positive),
                getString(R.string.dlg_permissions_btn_negative),
                false, this, true);

        audioRationaleDialog = new PermissionDialog(this, 1115,
                getString(R.string.dlg_permissions_audio_record_rationale),
                getString(R.string.dlg_permissions_btn_positive),
                getString(R.string.dlg_permissions_btn_negative),
                false, this, false);

        audioSettingsDialog = new PermissionDialog(this, 1116,
                getString(R.string.dlg_permissions_audio_record_settings),
                getString(R.string.dlg_permissions_btn_positive),
                getString(R.string.dlg_permissions_btn_negative),
                false, this, false);
    }

    /**
     * The pop and the replace are both queued on the fragment manager and run in that order, so
     * the new fragment ends up alone with an empty back stack.
     */
    protected void replaceFragmentClearingBackStack(Fragment fragment, int containerViewId) {
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerViewId, fragment);
        transaction.commit();
    }

    /**
     * Because the change is recorded on the back stack, a back press restores the fragment it
     * replaced.
     */
    protected void pushFragment(Fragment fragment, int containerViewId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(containerViewId, fragment);
        transaction.commit();
    }

    /**
     * Adds on top of whatever the container already holds and skips the back stack, so calling it
     * twice leaves two fragments in the container.
     */
    protected void loadFragment(Fragment fragment, int containerViewId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(containerViewId, fragment);
        transaction.commit();
    }

    /**
     * A null name with the inclusive flag pops every back-stack entry, not just the top one.
     */
    protected void popBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    protected int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Does nothing when no fragment is found for the container id.
     */
    protected void removeFragment(int containerViewId) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerViewId);

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    /**
     * The guard ignores a null dialog, such as one used before onCreate, and a dialog that is
     * already on screen; dismissDialog mirrors this.
     */
    public void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissFragmentDialog(DialogFragment dialog) {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Both camera dialogs are dismissed first, so at most one is visible after a result. When
     * permission is denied and a rationale is due, the rationale dialog appears. If the denial is
     * already flagged as permanent, the settings dialog appears. Otherwise the flag is set and the
     * activity finishes. For example, the first denial without a rationale closes the activity,
     * and the next requestCameraPermission goes straight to the settings dialog.
     */
    public void handleCameraPermissionResult(int[] results) {
        dismissDialog(cameraRationaleDialog);
        dismissDialog(cameraSettingsDialog);

        if (PermissionsHelper.getInstance().allGranted(results)) {
            PermissionsHelper.getInstance().setCameraPermissionDeniedPermanently(false);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showDialog(cameraRationaleDialog);
        } else if (PermissionsHelper.getInstance().isCameraPermissionDeniedPermanently()) {
            showDialog(cameraSettingsDialog);
        } else {
            PermissionsHelper.getInstance().setCameraPermissionDeniedPermanently(true);
            finish();
        }
    }

    /**
     * Unlike the camera path, a denial without a rationale never finishes the activity.
     */
    public void handleAudioPermissionResult(int[] results) {
        dismissDialog(audioRationaleDialog);
        dismissDialog(audioSettingsDialog);

        if (PermissionsHelper.getInstance().allGranted(results)) {
            PermissionsHelper.getInstance().setAudioPermissionDeniedPermanently(false);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showDialog(audioRationaleDialog);
        } else {
            if (PermissionsHelper.getInstance().isAudioPermissionDeniedPermanently())
                showDialog(audioSettingsDialog);
            // The flag is set after the check, so the settings dialog appears only on a second
            // denial without a rationale, with no grant in between.
            PermissionsHelper.getInstance().setAudioPermissionDeniedPermanently(true);
        }
    }


    /**
     * Asks the system directly only when no rationale is due and the permanent flag is not set.
     * Request code 2 routes the answer to handleCameraPermissionResult.
     */
    public void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
            showDialog(cameraRationaleDialog);
        else if (PermissionsHelper.getInstance().isCameraPermissionDeniedPermanently())
            showDialog(cameraSettingsDialog);
        else
            ActivityCompat.requestPermissions(this, PermissionsHelper.CAMERA_PERMISSIONS, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialogs();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialogs from staying attached to the window of a destroyed
        // activity.
        dismissDialog(cameraRationaleDialog);
        dismissDialog(cameraSettingsDialog);
        dismissDialog(audioRationaleDialog);
        dismissDialog(audioSettingsDialog);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        // 2: camera request, 3: audio record request
        if (requestCode == 2)
            handleCameraPermissionResult(results);
        else if (requestCode == 3)
            handleAudioPermissionResult(results);
        else
            super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    public void showKeyboard() {
        // new Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one, normally the main thread. After the 100 ms delay, focus is read
        // when the runnable runs, not when the method is called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getCurrentFocus();
                if (view == null)
                    return;
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
            }
        }, 100);
    }

    public void hideKeyboard() {
        // Uses the same 100 ms delay as showKeyboard, so a hide requested right after a show runs
        // after it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getCurrentFocus();
                /*
                 * If no view is currently focused, 'view' will be null. Caters for
                 * such case
                 */
                if (view != null) {
                    // Clear focus
                    view.clearFocus();
                    // A view with no window token is not in a window, so there is no keyboard to
                    // hide from it.
                    IBinder iBinder = view.getWindowToken();
                    if (iBinder != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(iBinder, 0);
                    }
                }
            }
        }, 100);
    }

    /**
     * This activity is handed to every permission dialog as its click listener, and this base
     * implementation ignores every click.
     */
    @Override
    public void onClick(View v) {

    }

    public void setBackPressHandler(BackPressHandler handler) {
        backPressHandler = handler;
    }

    /**
     * A handler that returns true consumes the press. If it returns false, or there is no handler,
     * the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!(backPressHandler != null && backPressHandler.handleBackPress())) {
            super.onBackPressed();
        }
    }
}
