/*
 * Lets the user photograph an image into the path passed as EXTRA_IMAGE_PATH, then either returns
 * that path or forwards it to ScrAddCaption. onStart checks the camera permission, and onResume
 * starts a CameraInitTask that opens the camera and picks a picture size off the main thread; its
 * onPostExecute then builds the preview. Capturing stops the preview, writes a rotated PNG and
 * swaps the capture and flip buttons for confirm and cancel. onPause and onDestroy release the
 * camera, and the camera field is shared between the task's background step and the UI thread.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.ui.utils.views.CameraPreview;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.PermissionsHelper;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import core.framework.common.logging.Logger;

public class ScrCameraPreview extends PermissionActivity implements View.OnClickListener {
    private Camera camera;
    private Camera.Size pictureSize;
    /**
     * Static, so the chosen facing outlives this activity and the next instance opens the same
     * camera; it is toggled between the back-facing and front-facing ids.
     */
    public static int cameraId = 0;
    private CameraPreview cameraView;
    private ImageView captureButton;
    private ImageView flipButton;
    private FrameLayout previewContainer;
    private Camera.PictureCallback pictureCallback = null;
    /**
     * Destination of the captured PNG and the path handed back to the caller; it is read only from
     * the launching intent's extras.
     */
    private String imagePath;
    private AsyncTask<Void, Void, Void> initTask;
    private ImageView confirmButton;
    private ImageView cancelButton;
    private boolean showCaption = false;

    /**
     * Asks the media scanner to index the written image so other apps can see it.
     */
    private void scanMedia() {
        MediaScannerConnection.scanFile(UtterApp.appContext, new String[] {imagePath}, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_camera_preview);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imagePath = bundle.getString("EXTRA_IMAGE_PATH");
            showCaption = bundle.getBoolean("EXTRA_SHOW_CAPTION_SCREEN");
        }

        captureButton = (ImageView) findViewById(R.id.ivCapture);
        captureButton.setOnClickListener(this);
        flipButton = (ImageView) findViewById(R.id.ivFront);
        flipButton.setOnClickListener(this);
        confirmButton = (ImageView) findViewById(R.id.ivTick);
        confirmButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.ivCancel);
        cancelButton.setOnClickListener(this);

        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
    }

    /**
     * With the permission granted, any permission dialog left open from an earlier request is
     * closed; otherwise the parent activity's request flow starts.
     */
    private void checkPermissionsAndStart() {
        if (!PermissionsHelper.getInstance().hasCameraPermission(this)) {
            requestCameraPermission();
        } else {
            dismissDialog(cameraSettingsDialog);
            dismissDialog(cameraRationaleDialog);
        }
    }

    /**
     * Releases any previously held camera first, so only one is held at a time. Returns false when
     * opening throws or yields null, and camera is then null.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        try {
            releaseCamera();

            camera = Camera.open(id);
            result = (camera != null);
        }
        catch (Exception e) {
            Logger.log(Log.ERROR, "ScrCameraPreview", "Failed to open Camera : " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    private void releaseCamera() {
        if (camera != null){
            // A preview already shown is detached from the surface before release so it no longer
            // drives the released camera.
            if (cameraView != null) {
                cameraView.getHolder().removeCallback(cameraView);
            }
            camera.release();        // release the camera for other applications
            camera = null;
        }
    }

    public class CameraInitTask extends AsyncTask<Void, Void, Void> {
        private int cameraIndex;

        public CameraInitTask(int index) {
            cameraIndex = index;
        }

        /**
         * Runs off the main thread. If opening fails, no size is chosen and pictureSize keeps any
         * earlier value.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (openCamera(cameraIndex)) {
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();

                Camera.Size lastItem = sizes.get(sizes.size() - 1);
                Camera.Size firstItem = sizes.get(0);

                // True when the first listed size is at least as tall as the last one.
                boolean sortedAscending = (firstItem.height - lastItem.height) >= 0;
                // With up to three sizes, the last entry is taken when the first is at least as
                // tall as the last, and otherwise the first. With more sizes, the first 720-high
                // size wins; if there is none, an entry beside the middle is taken, so 10 sizes
                // give mid 5 and index 4 or 6.
                switch (sizes.size()) {
                    case 1:
                    case 2:
                    case 3: {
                        pictureSize = sizes.get(sortedAscending ? (sizes.size() - 1) : 0);
                        break;
                    }
                    default: {
                        // The else branch reassigns the fallback for every size that does not
                        // match, and a 720 match later in the list overrides it before the loop
                        // breaks.
                        for (Camera.Size size : sizes) {
                            if (size.height == 720) {
                                pictureSize = size;
                                break;
                            } else {
                                int mid = sizes.size() / 2;
                                pictureSize = sizes.get(sortedAscending ? (mid - 1) : (mid + 1));
                            }
                        }
                    }
                }

                Logger.log(Log.DEBUG, "ScrCameraPreview", pictureSize.width + " x " + pictureSize.height);

            }
            return null;
        }

        /**
         * Back on the main thread, so views can be touched. setupPreview returns early when no
         * camera was opened; capture is still re-enabled, and a tap then reports the camera as
         * unavailable.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setupPreview();
            captureButton.setEnabled(true);
        }

        /**
         * Capture stays disabled while the camera is being opened, so takePicture cannot run
         * before the picture callback exists.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            captureButton.setEnabled(false);
        }
    }


    /**
     * Applies the chosen size and a 90 degree display orientation before the preview view is
     * created, replaces any earlier preview view in the container, and prepares the callback that
     * saves the next capture.
     */
    private void setupPreview() {

        if (camera == null) return;

        Camera.Parameters params = camera.getParameters();
        params.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setDisplayOrientation(90);
        camera.setParameters(params);

        previewContainer.removeView(cameraView);
        // Create the preview view and add it to the container.
        cameraView = new CameraPreview(this, camera);

        previewContainer.addView(cameraView);

        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {

                FileOutputStream fileOutputStream = null;
                try {
                    // The preview is stopped so the frozen view matches the saved picture; the
                    // cancel button restarts it.
                    camera.stopPreview();
                    File imageFile = new File(imagePath);
                    // The JPEG bytes are decoded and rotated by an angle ImageUtils derives for
                    // the current cameraId, then saved as PNG; the quality of 100 is ignored for
                    // PNG.
                    int rotation = ImageUtils.getRotation(ScrCameraPreview.this, cameraId);
                    /* Get rotated bitmap */
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    bmp = ImageUtils.rotateBitmap(bmp, rotation);
                    /* Write rotated bitmap to the file */
                    fileOutputStream = new FileOutputStream(imageFile);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();

                } catch (FileNotFoundException e) {
                    Logger.log(Log.ERROR, "ScrCameraPreview", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Logger.log(Log.ERROR, "ScrCameraPreview", "Error accessing file: " + e.getMessage());
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission nothing is opened here, and onStart's permission flow handles
        // that case. An unfinished init task is cancelled first, so its onPostExecute does not run
        // and only the new task sets up the preview.
        if (PermissionsHelper.getInstance().hasCameraPermission(this)){
            if (initTask != null) {
                initTask.cancel(true);
                initTask = null;
            }
            initTask = new CameraInitTask(cameraId);
            initTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermissionsAndStart();
    }

    private void switchCamera() {
        // Any value other than the back-facing id becomes back-facing.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        releaseCamera();

        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
        initTask = new CameraInitTask(cameraId);
        initTask.execute();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {

            case R.id.ivCapture: {

                // The camera is null after a pause, after a failed open, or before the init task
                // has opened it.
                if (camera == null) {
                    UiUtils.showToastWithGravity(getString(R.string.msg_camera_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }
                // The controls switch to confirm and cancel at once, before the picture callback
                // has saved the file.
                camera.takePicture(null, null, pictureCallback);
                toggleControls(false);
                break;
            }

            case R.id.ivFront: {
                switchCamera();
                break;
            }

            case R.id.ivTick: {
                toggleControls(true);
                scanMedia();
                // Without the caption flag, the path goes straight back to the caller. Otherwise
                // ScrAddCaption receives it as both the original and the compressed path, and its
                // result comes back to onActivityResult under request code 103.
                if (!showCaption) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, ScrAddCaption.class);
                    intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    intent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", imagePath);
                    startActivityForResult(intent, 103);
                }
                break;
            }

            case R.id.ivCancel: {
                toggleControls(true);
                // Restarts the preview stopped in the picture callback. The written file stays
                // until the next capture overwrites it. After a pause the camera may not be open
                // again yet; the reopened camera starts its own preview.
                if (camera != null) {
                    camera.startPreview();
                }
                break;
            }

            case R.id.btnNegative: {
                // The button's tag tells which permission dialog is showing: 1114 for the
                // rationale dialog and 1113 for the settings dialog. Declining either one closes
                // the screen.
                if ((Integer) view.getTag() == 1114) {
                    dismissDialog(cameraRationaleDialog);
                } else if ((Integer) view.getTag() == 1113) {
                    dismissDialog(cameraSettingsDialog);
                }
                finish();
                break;
            }

            case R.id.btnPositive: {
                // Accepting the rationale requests the permission with request code 2, and
                // accepting the settings dialog opens the app settings page; either way that
                // dialog closes.
                if ((Integer) view.getTag() == 1114) {
                    if (!PermissionsHelper.getInstance().hasCameraPermission(this)) {
                        ActivityCompat.requestPermissions(this, PermissionsHelper.CAMERA_PERMISSIONS, 2);
                    }
                    dismissDialog(cameraRationaleDialog);
                } else if ((Integer) view.getTag() == 1113) {
                    if (!PermissionsHelper.getInstance().hasCameraPermission(this)) {
                        PermissionsHelper.getInstance().openAppSettings(this);
                    }
                    dismissDialog(cameraSettingsDialog);
                }
                break;
            }
        }
    }

    /**
     * true shows capture and flip and hides confirm and cancel; false does the reverse while a
     * taken picture awaits a decision.
     */
    private void toggleControls(boolean enable) {
        if (enable) {
            captureButton.setVisibility(View.VISIBLE);
            flipButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            captureButton.setVisibility(View.GONE);
            flipButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        releaseCamera();
        // The init task is cancelled as well, so its onPostExecute does not run on the destroyed
        // activity.
        if (initTask != null) {
            initTask.cancel(true);
            initTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmed caption passes the caption screen's data back unchanged, while a cancelled
        // one deletes the image file named in the returned extras, if there is one.
        if (resultCode == Activity.RESULT_OK) {
            // Back From Add Image Caption
            if (requestCode == 103) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 103) {
                Bundle bundle = data != null ? data.getExtras() : null;
                if (bundle != null) {
                    if (!StringUtils.isEmpty(bundle.getString("EXTRA_IMAGE_PATH"))) {
                        new File(bundle.getString("EXTRA_IMAGE_PATH")).delete();
                    }
                }
            }
        }
    }
}
