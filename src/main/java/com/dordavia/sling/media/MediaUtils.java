package com.dordavia.sling.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import core.framework.common.logging.Logger;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

import java.io.IOException;

/**
 * Singleton that holds the audio recording state, plus static helpers for media store lookups and
 * thumbnails.
 */
public class MediaUtils {

    private static final MediaUtils INSTANCE = new MediaUtils();

    private MediaRecorder recorder;
    private String outputFile = null;

    /**
     * Loaded from settings, so once the recorder has reported extra code -1007, later runs also
     * record at 16000 Hz.
     */
    private boolean useFallbackSamplingRate = false;

    private static String TAG = "MediaUtils";

    /**
     * Singleton constructor
     */
    private MediaUtils(){
        //Especialmente cuando o en caso de que falle.

        this.useFallbackSamplingRate = SettingsManager.getInstance().getBoolean
                ("AUDIO_RECORDING_DEFAULT_SAMPLING_RATE_ERROR",false);
    }

    /**
     * Returns the DATA column of the first matching row. With no cursor, no row or an empty value
     * it falls back to contentUri.getPath(). A null uri gives null.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        if (contentUri == null) return null;
        String filename = null;
        String [] proj={MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().
                query( contentUri, proj, // Which columns to return
                        null,       // WHERE clause; which rows to return (all rows)
                        null,       // WHERE clause selection arguments (none)
                        null ); // Order-by clause (default order)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(proj[0]);
                filename = cursor.getString(column_index);
            }
            cursor.close();
        }

        if (StringUtils.isEmpty(filename)) filename = contentUri.getPath();

        return filename;
    }

    /**
     * Finds the image's store ID by its file path, then asks the store for a thumbnail of the
     * given kind. Returns null when no row matches or when any exception is thrown.
     */
    public static Bitmap getImageThumbnail(ContentResolver cr, String path, int kind) {
        int image_id = 0;
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID
            };
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = new String[]{path};
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    image_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    // Closed before getThumbnail so the cursor is not left open on the early
                    // return.
                    cursor.close();
                    return MediaStore.Images.Thumbnails.getThumbnail(cr, image_id, kind, null);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.log(Log.ERROR,TAG,"Exception in getImageThumbnail :"+ex.getMessage());

        }
        return null;
    }

    public static MediaUtils getInstance(){
        return INSTANCE;
    }


    /**
     * Generates a thumbnail for a video on its data path
     * @param path Data source path of the video
     * @param kind Thumbnail kind
     * @return The desired size thumbnail or null if an error ocurred.
     */
    public static Bitmap getVideoThumbnail(ContentResolver cr, String path, int kind) {
        // Same lookup as getImageThumbnail, run against the video table.
        int video_id = 0;
        try {
            String[] projection = new String[]{
                    MediaStore.Video.Media._ID,
            };
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = new String[]{path};
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);
            if (cursor != null){
                if (cursor.moveToFirst()) {
                    video_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    cursor.close();

                    return MediaStore.Video.Thumbnails.getThumbnail(cr, video_id, kind, null);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.log(Log.ERROR,TAG,"Exception in getVideoThumbnail :"+ex.getMessage());

        }

        return null;
    }



    /***
     * Create a video thumbnail from a path and reconfigure the dimentiones
     *
     * @param path
     * @return
     */
    public Bitmap createVideoThumbnail(String path, int width, int height) {
        Bitmap videoThumbnail;
        // A MINI_KIND frame is decoded first and then scaled to width x height. A null from
        // decoding is returned unchanged.
        videoThumbnail = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);

        //Extract the thumbnail from this thumbnail for a video player side
        if (videoThumbnail != null)
            videoThumbnail = extractThumbnail(videoThumbnail, width, height);

        return videoThumbnail;
    }

    /***
     * Extract thumbnail fro image or video with dimention
     *
     * @param img
     * @param width
     * @param height
     * @return
     */
    public Bitmap extractThumbnail(Bitmap img, int width, int height) {
        // ThumbnailUtils centers the source and crops it to the exact requested size.
        return ThumbnailUtils.extractThumbnail(img, width, height);

    }

    /**
     * Start recording audio to file
     * @param filePath
     */
    public void startAudioRecording(String filePath){

        // Calls follow the order MediaRecorder requires: source, format, encoder, rates, listener,
        // output file, prepare, start.
        try {
            outputFile = filePath;

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
            recorder.setAudioEncodingBitRate(128000);
            // 96000 Hz is the first choice. The rate set last before prepare() applies, so the
            // 16000 Hz override below wins when the fallback flag is set or on API 22 and lower.
            recorder.setAudioSamplingRate(96000);
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Logger.log(Log.DEBUG,TAG,"startAudioRecording(): onError: "+what+"| "+extra);
                    // Only extra code -1007 switches to the fallback rate. Every other error is
                    // only logged.
                    if (extra == -1007) {

                        EventLogger.notifyEvent(4, 256, extra);
                        //Do not use default sampling
                        useFallbackSamplingRate = true;
                        // Persisted under the key the constructor reads, so the fallback survives
                        // restarts.
                        SettingsManager.getInstance().putBoolean(
                                "AUDIO_RECORDING_DEFAULT_SAMPLING_RATE_ERROR",true);

                        if(recorder != null) {
                            try {
                                // stop() can throw when nothing was captured. The exception is
                                // ignored so that reset and release always run.
                                recorder.stop();
                            } catch (Exception ex) {

                            } finally {
                                recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                                recorder.release(); // Now the object cannot be reused
                                // With the field null, stopAudioRecording skips the recorder and
                                // returns null.
                                recorder = null;
                            }
                        }
                    }
                }
            });

            if (useFallbackSamplingRate || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
                recorder.setAudioSamplingRate(16000);
            }
            recorder.setOutputFile(outputFile);
            recorder.prepare();
            recorder.start();   // Recording is now started
        } catch (IllegalStateException ex){
            Logger.log(Log.DEBUG,TAG,"startAudioRecording(): exception : "+ex.getMessage());
        } catch (IOException ex){
            Logger.log(Log.DEBUG,TAG,"startAudioRecording(): exception : "+ex.getMessage());
        }
        Logger.log(Log.DEBUG,TAG,"startAudioRecording(): Recording started");
    }

    /**
     * Returns the file path only when stop() succeeded. On failure the recorder is still released
     * and null is returned. outputFile is cleared in every case.
     */
    public String stopAudioRecording() {
        String audioFile = null;
        if(recorder != null) {
            try {
                recorder.stop();
                Logger.log(Log.DEBUG,TAG,"stopAudioRecording(): Audio recorded successfully");
                audioFile = outputFile;

            } catch(Exception ex){
                Logger.log(Log.DEBUG,TAG,"stopAudioRecording(): exception: "+ex.getMessage());
            } finally {
                recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                recorder.release(); // Now the object cannot be reused
                recorder = null;
            }
        }

        outputFile = null;
        return audioFile;
    }

}
