package com.dordavia.sling.ui.utils.views;

import core.framework.common.logging.Logger;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    /**
     * camera must already be open. The preview starts only once the surface exists, not here.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // setPreviewDisplay needs a created surface, so the preview starts from this callback.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            // Failures are only logged. startPreview is not reached, so no preview runs.
            Logger.log(Log.DEBUG, "CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Releasing the camera is left to the owner of the Camera.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Restart the preview on the current surface.

        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // Exceptions are swallowed because no preview may be running yet, for example on the
            // first change.
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();

        } catch (Exception e){
            // Any failure is logged and not rethrown, so the preview can be left stopped.
            Logger.log(Log.ERROR, "CameraPreview", "Error starting camera preview: " + e.getMessage());
        }
    }
}
