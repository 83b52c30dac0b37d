/*
 * Uploads a local audio file to S3 with device metadata and reports the result to an optional
 * UploadListener. uploadFile registers the listener under the transfer id returned by
 * S3FileTransferHelper. The completion, failure-state and error callbacks look the listener up,
 * remove it, then call it, so each listener is called at most once.
 */
package com.dordavia.sling.controller;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.util.BotFilePaths;

import java.io.File;
import java.util.HashMap;

public class BotUploadController implements TransferListener {
    private static final BotUploadController INSTANCE = new BotUploadController();

    private SparseArray<UploadListener> uploadListeners = new SparseArray<>();

    private BotUploadController() {

    }

    public static BotUploadController getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is removed before it is called, so a FAILED state that arrives after onError
     * (or the other way round) finds none.
     */
    private void onUploadFailed(int id) {
        if (uploadListeners == null) {
            return;
        }
        UploadListener listener = uploadListeners.get(id);
        uploadListeners.remove(id);
        Log.e("BotUploadController", "Failed to upload file");
        if (listener != null)
            listener.onFailed("Unable to upload file");
    }

    private void onUploadComplete(int id) {
        if (uploadListeners == null) {
            return;
        }
        UploadListener listener = uploadListeners.get(id);
        uploadListeners.remove(id);
        if (listener != null)
            listener.onComplete();
    }

    /**
     * Brand, model, device name and API level are written into the caller's map, overwriting those
     * keys; a null map is replaced by a new one. If the file does not exist the method returns
     * without calling the listener. The S3 key comes from the file name alone.
     */
    public void uploadFile(String localPath, HashMap<String, String> meta, UploadListener listener) {
        if (meta == null) {
            meta = new HashMap<>();
        }
        meta.put("brand", Build.BRAND);
        meta.put("model", Build.MODEL);
        meta.put("device", Build.DEVICE);
        meta.put("androidapi", Integer.toString(Build.VERSION.SDK_INT));

        File file = new File(localPath);
        if (!file.exists()) {
            return;
        }

        String key = BotFilePaths.userUploadAudioPath(file.getName());
        int transferId = S3FileTransferHelper.getInstance().uploadFile(localPath, key, this, meta);
        if (listener != null) {
            uploadListeners.append(transferId, listener);
        }
    }

    /**
     * Only COMPLETED and FAILED reach the listener. Listeners are unregistered after either
     * outcome.
     */
    @Override
    public void onStateChanged(int id, TransferState state) {
        switch (state) {
            case COMPLETED:
                onUploadComplete(id);
                break;
            case FAILED:
                onUploadFailed(id);
                break;
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    @Override
    public void onError(int id, Exception ex) {
        // Errors are reported through the same failure path.
        onUploadFailed(id);
    }

    public interface UploadListener {
        void onComplete();

        void onFailed(String msg);
    }
}
