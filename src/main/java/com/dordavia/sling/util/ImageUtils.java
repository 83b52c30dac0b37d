package com.dordavia.sling.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;

import core.framework.common.logging.Logger;

/**
 * Bitmap helpers for chat media and profile photos.
 */
public class ImageUtils {

    /**
     * The largest media file, in bytes, that the chat sends.
     */
    public static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

    public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private static final int COMPRESS_QUALITY = 80;

    /**
     * Decodes the file at the largest power-of-two sample size that still leaves it at least
     * width x height. Null when the path is null or the file can't be decoded.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the image at sourcePath to targetPath, scaled down to fit maxWidth x maxHeight.
     */
    public static void saveCompressedImage(String sourcePath, String targetPath, int maxWidth, int maxHeight) {
        Bitmap bitmap = decodeBitmap(sourcePath, maxWidth, maxHeight);
        if (bitmap == null) {
            Logger.log(Log.ERROR, "ImageUtils", "saveCompressedImage: can't decode " + sourcePath);
            return;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        try (FileOutputStream out = new FileOutputStream(targetPath)) {
            bitmap.compress(COMPRESS_FORMAT, COMPRESS_QUALITY, out);
        } catch (IOException e) {
            Logger.log(Log.ERROR, "ImageUtils", "saveCompressedImage: " + e.getMessage());
        }
    }

    /**
     * The clockwise rotation, in degrees, that makes a picture of the camera upright for the
     * activity's current display rotation.
     */
    public static int getRotation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
