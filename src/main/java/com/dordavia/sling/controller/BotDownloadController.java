/*
 * Downloads bot content (zip bundles, scripts, images and audio) through S3FileTransferHelper and
 * records progress in the database managers. Public download methods post a DownloadTask, which
 * starts the transfer, registers the file and listener under the returned transfer id, and marks
 * the file in progress. S3 callbacks then reach onStateChanged, which looks the file up by that id
 * and updates its state. A completed zip is unzipped on its own handler, its entries are marked
 * completed, and the next zip from DownloadFileManager's queue is started, so queued zips download
 * one after another. Zip failures are counted, so a file that has failed three times is passed
 * over for another.
 */
package com.dordavia.sling.controller;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.DownloadedBotScriptManager;
import com.dordavia.sling.database.MessageQueueManager;
import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BotFilePaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import core.framework.common.logging.Logger;

public class BotDownloadController implements TransferListener {
    private static final BotDownloadController INSTANCE = new BotDownloadController();

    /**
     * Failure count per zip, keyed by DownloadFile, so matching two instances depends on
     * DownloadFile's equals and hashCode. Only zip failures are counted here.
     */
    private HashMap<DownloadFile, Integer> downloadAttempts = new HashMap<>();
    /**
     * Transfers in flight, keyed by the id from S3FileTransferHelper; onStateChanged needs this
     * entry to know the file's name and type.
     */
    private SparseArray<DownloadFile> downloadFiles = new SparseArray<>();
    /**
     * Caller listeners under the same transfer id; each is removed once it has been told of
     * completion or failure.
     */
    private LongSparseArray<DownloadListener> listeners = new LongSparseArray<>();
    /**
     * Unzipping, restarts of queued zips and caller-requested downloads each post to a separate
     * handler.
     */
    private BackgroundHandler unzipHandler = new BackgroundHandler();
    private BackgroundHandler downloadHandler = new BackgroundHandler();
    private BackgroundHandler mainHandler = new BackgroundHandler();

    public static BotDownloadController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the last entry, in HashMap iteration order (which is unspecified), with fewer than
     * three failures, or null when there is none or the map is null. Files that never failed are
     * not in the map, so they are never chosen here.
     */
    private DownloadFile nextFileToRetry() {
        DownloadFile file = null;
        if (downloadAttempts != null) {
            for (Map.Entry<DownloadFile, Integer> entry : downloadAttempts.entrySet()) {
                if (entry.getValue() < 3) {
                    file = entry.getKey();
                }
            }
        }
        return file;
    }

    /**
     * Extraction is posted, so onStateChanged returns before the archive is unpacked; the caller's
     * listener is notified later from UnzipTask.
     */
    private void onZipDownloaded(int downloadId, String fileName) {
        Logger.log(8, "BotDownloadController", "Downloaded : " + fileName);
        unzipHandler.post(new UnzipTask(downloadId, fileName));
    }

    /**
     * Extracts a finished zip into the bots directory, records every entry, marks the zip
     * COMPLETED and only then calls onComplete, so the listener sees the entries already stored.
     * It then chains to the next queued zip.
     */
    private class UnzipTask implements Runnable {
        int downloadId;
        String fileName;

        public UnzipTask(int downloadId, String fileName) {
            this.downloadId = downloadId;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            String zipPath = BotFilePaths.zipPath(fileName, ".zip");
            ArrayList<String> list = FileUtils.unzipFile(zipPath, BotFilePaths.getBotsDir());
            // The archive is deleted before its entries are processed, so a second attempt has to
            // fetch it again.
            new File(zipPath).delete();
            processUnzippedFiles(downloadId, list);
            // A fresh DownloadFile of type 0 is built from the id and name because onStateChanged
            // already removed the registered entry from downloadFiles.
            DownloadFileManager.getInstance().setDownloadState(new DownloadFile(downloadId, fileName, 0), DownloadState.COMPLETED);
            if (listeners.get(downloadId) != null) {
                listeners.get(downloadId).onComplete();
                listeners.remove(downloadId);
            }
            Logger.log(Log.DEBUG, "BotDownloadController", "UnZipping success: " + fileName);
            // True means DownloadFileManager had nothing queued, which fires the queue-empty event
            // and storyline log.
            boolean nothingInQueue = startNextDownload();
            if (nothingInQueue) {
                EventLogger.notifyEvent(2, 261, null);
                FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.catalogueAutoBotDownloadQueueEmptyEvent, null);
            }
        }
    }

    /**
     * Each entry is expected as folder/name. The folder selects the manager (scripts, images,
     * audio, videos), and entries in any other folder are skipped. An entry without '/' makes the
     * [1] index throw.
     */
    private void processUnzippedFiles(int downloadId, ArrayList<String> files) {
        for (int i = 0; i <= files.size() - 1; i++) {
            // Ids are offset to keep entries apart from the zip's own id: for downloadId 5 with
            // three entries they are 10005, 10006 and 10007.
            int id = downloadId + 10000 + i;
            String filepath = files.get(i);
            // For "images/cat.jpg", dir is "images" and fileName "cat.jpg"; any deeper segments
            // are dropped.
            String dir = filepath.split("/")[0];
            String fileName = filepath.split("/")[1];
            // Media entries are recorded at the app directory plus the file name, not under the
            // bots directory the zip was extracted into.
            String localPath = StoragePaths.getAppDir() + "/" + fileName;
            switch (dir) {
                case "scripts":
                    DownloadedBotScriptManager.getInstance().markCompleted(id, fileName);
                    // Scripts are marked completed first and decrypted afterwards.
                    BotController.getInstance().decryptScriptFile(fileName);
                    break;
                case "images":
                    MessageQueueManager.getInstance().markCompleted(id, fileName, localPath, StoragePaths.MediaType.IMAGE);
                    break;
                case "audio":
                    MessageQueueManager.getInstance().markCompleted(id, fileName, localPath, StoragePaths.MediaType.AUDIO);
                    break;
                case "videos":
                    MessageQueueManager.getInstance().markCompleted(id, fileName, localPath, StoragePaths.MediaType.VIDEO);
                    break;
            }
        }
    }

    /**
     * Runs one transfer. Type 0 is a zip, 1 a script, 2 an image and 3 audio; the type decides
     * which manager is told that the transfer is in progress.
     */
    private class DownloadTask implements Runnable {

        String key;
        String localPath;
        int type;
        DownloadListener listener;

        public DownloadTask(String key, String localPath, int type, DownloadListener listener) {
            this.key = key;
            this.localPath = localPath;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void run() {
            String baseName = null;
            // This controller is passed as the TransferListener, so every state callback comes
            // back to onStateChanged. An id of -1 is treated as no transfer: nothing is recorded
            // and the listener is never called.
            int id = S3FileTransferHelper.getInstance().downloadFile(key, localPath, BotDownloadController.this);
            if (listener != null && id != -1) {
                listeners.append(id, listener);
            }
            if (id != -1) {
                switch (type) {
                    case 0:
                        //zip
                        baseName = StoragePaths.getBaseName(key, false);
                        DownloadFileManager.getInstance().markInProgress(new DownloadFile(id, baseName, type));
                        break;
                    case 1:
                        //scripts
                        baseName = StoragePaths.getBaseName(key, false);
                        DownloadedBotScriptManager.getInstance().markInProgress(id, baseName);
                        break;
                    case 2:
                        baseName = StoragePaths.getBaseName(key, true);
                        MessageQueueManager.getInstance().markInProgress(id, baseName, null, StoragePaths.MediaType.IMAGE);
                        break;
                    case 3:
                        baseName = StoragePaths.getBaseName(key, true);
                        MessageQueueManager.getInstance().markInProgress(id, baseName, null, StoragePaths.MediaType.AUDIO);
                        break;
                }
                // Registration happens after the transfer has started, so onStateChanged relies on
                // this id being stored before it reports. For a type outside 0–3, baseName stays
                // null.
                registerFile(id, baseName, type);
            }
        }
    }

    private void registerFile(int id, String fileName, int type) {
        downloadFiles.append(id, new DownloadFile(id, fileName, type));
    }

    /**
     * Restarts a queued zip without a listener: the S3 key and local path are built from its name,
     * and any file already at that path is removed first.
     */
    private void startDownload(DownloadFile file) {
        if (file == null) {
            return;
        }
        String baseName = file.getName();
        String key = BotFilePaths.relativeZipPath(baseName);
        String localPath = BotFilePaths.zipPath(baseName, ".zip");
        File toDelete = new File(localPath);
        if (toDelete.exists()) {
            toDelete.delete();
        }
        Logger.log(8, "BotDownloadController", "Downloading : " + baseName);
        mainHandler.post(new DownloadTask(key, localPath, 0, null));
    }

    /**
     * True when the map is null or the file has failed fewer than three times: counts of none, 0,
     * 1 or 2 pass, and 3 fails.
     */
    private boolean canRetry(DownloadFile file) {
        return downloadAttempts == null || downloadAttempts.get(file) == null || downloadAttempts.get(file) < 3;
    }

    /**
     * Stores the count plus one, starting from 0 for an unseen file, so the first failure records
     * 1 and the third makes canRetry false.
     */
    private void incrementAttempts(DownloadFile file) {
        if (downloadAttempts != null) {
            int attempts = downloadAttempts.get(file) == null ? 0 : downloadAttempts.get(file);
            downloadAttempts.put(file, ++attempts);
        }
    }

    /**
     * Caller-requested downloads go to downloadHandler with the type code that DownloadTask's
     * switch expects. The listener is called from onStateChanged once S3 reports.
     */
    public void downloadAudio(String audioName, DownloadListener listener) {
        String key = BotFilePaths.relativeAudioPath(audioName);
        String localPath = BotFilePaths.audioPath(audioName);
        downloadHandler.post(new DownloadTask(key, localPath, 3, listener));
    }

    public void downloadImage(String imageName, DownloadListener listener) {
        String key = BotFilePaths.relativeImagePath(imageName);
        String localPath = BotFilePaths.imageFilePath(imageName);
        downloadHandler.post(new DownloadTask(key, localPath, 2, listener));
    }

    public void downloadScript(String jsonName, DownloadListener listener) {
        String key = BotFilePaths.relativeScriptPath(jsonName);
        String localPath = BotFilePaths.scriptPath(jsonName);
        downloadHandler.post(new DownloadTask(key, localPath, 1, listener));
    }

    public void downloadZip(String zipName, DownloadListener listener) {
        String key = BotFilePaths.relativeZipPath(zipName);
        String localPath = BotFilePaths.zipPath(zipName, ".zip");
        downloadHandler.post(new DownloadTask(key, localPath, 0, listener));
    }

    /**
     * Takes the next queued zip. If it has used up its attempts, nextFileToRetry replaces it; that
     * may be null, and then startDownload does nothing. Returns true only when the manager had no
     * file at all, so a false result does not guarantee that a download started.
     */
    public boolean startNextDownload() {
        boolean nothingInQueue = true;
        DownloadFile toDownload = DownloadFileManager.getInstance().getNextDownloadFile(true);
        if (toDownload != null) {
            nothingInQueue = false;
        }
        if (!nothingInQueue) {
            if (!canRetry(toDownload)) {
                toDownload = nextFileToRetry();
            }
            startDownload(toDownload);
        } else {
            Logger.log(Log.DEBUG, "BotDownloadController", "Nothing to download In Q");
        }
        return nothingInQueue;
    }

    /**
     * Case-insensitive name match plus exact type over registered transfers. Entries are removed
     * on completion and on failure of non-zip files.
     */
    public boolean isDownloading(String fileName, int type) {
        if (downloadFiles == null) {
            return false;
        }

        boolean found = false;
        for (int i = 0; i < downloadFiles.size(); i++) {
            DownloadFile file = downloadFiles.get(downloadFiles.keyAt(i));
            if (file != null  && file.getName().equalsIgnoreCase(fileName) && file.getType() == type) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Only COMPLETED and FAILED are handled; other states do nothing. The lookup relies on
     * DownloadTask having registered this id.
     */
    @Override
    public void onStateChanged(int id, TransferState state) {
        DownloadFile file = downloadFiles.get(id);
        switch (state) {
            case COMPLETED:
                switch (file.getType()) {
                    case 0:
                        // The entry is removed before unzipping, so isDownloading stops reporting
                        // the zip while it is being extracted.
                        downloadFiles.remove(id);
                        onZipDownloaded(id, file.getName());
                        Logger.log(8, "BotDownloadController", "Success Zip download: " + file.getName());
                        // the listener is notified once unzipping is done
                        break;
                    case 1:
                        downloadFiles.remove(id);
                        // Script state is keyed by the name without ".json": "intro.json" becomes
                        // "intro".
                        DownloadedBotScriptManager.getInstance().setDownloadState(StringUtils.substringBefore(file.getName(), ".json"), DownloadState.COMPLETED);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onComplete();
                            listeners.remove(id);
                        }
                        Logger.log(8, "BotDownloadController", "Success Script download: " + file.getName());
                        break;
                    case 2:
                        downloadFiles.remove(id);
                        MessageQueueManager.getInstance().setDownloadState(file.getName(), StoragePaths.MediaType.IMAGE, DownloadState.COMPLETED);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onComplete();
                            listeners.remove(id);
                        }
                        Logger.log(8, "BotDownloadController", "Success Image download: " + file.getName());
                        break;
                    case 3:
                        downloadFiles.remove(id);
                        MessageQueueManager.getInstance().setDownloadState(file.getName(), StoragePaths.MediaType.AUDIO, DownloadState.COMPLETED);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onComplete();
                            listeners.remove(id);
                        }
                        Logger.log(8, "BotDownloadController", "Success Audio download: " + file.getName());
                        break;
                }
                break;
            case FAILED:
                // The caller's listener hears of the failure before the stored state is updated.
                if (listeners.get(id) != null) {
                    listeners.get(id).onFailed();
                    listeners.remove(id);
                }
                switch (file.getType()) {
                    case 0:
                        // A failed zip stays in downloadFiles, is marked ERROR and has its count
                        // raised, and the queue moves on at once. Once the count reaches three,
                        // startNextDownload swaps the file out if the manager offers it again.
                        DownloadFileManager.getInstance().setDownloadState(new DownloadFile(id, file.getName(), 0), DownloadState.ERROR);
                        incrementAttempts(file);
                        startNextDownload();
                        Logger.log(8, "BotDownloadController", "Failed Zip download: " + file.getName());
                        break;
                    case 1:
                        downloadFiles.remove(id);
                        DownloadedBotScriptManager.getInstance().setDownloadState(StringUtils.substringBefore(file.getName(), ".json"), DownloadState.ERROR);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onFailed();
                        }
                        Logger.log(8, "BotDownloadController", "Failed Script download: " + file.getName());
                        break;
                    case 2:
                        downloadFiles.remove(id);
                        MessageQueueManager.getInstance().setDownloadState(file.getName(), StoragePaths.MediaType.IMAGE, DownloadState.ERROR);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onFailed();
                        }
                        Logger.log(8, "BotDownloadController", "Failed Image download: " + file.getName());
                        break;
                    case 3:
                        downloadFiles.remove(id);
                        MessageQueueManager.getInstance().setDownloadState(file.getName(), StoragePaths.MediaType.AUDIO, DownloadState.ERROR);
                        if (listeners.get(id) != null) {
                            listeners.get(id).onFailed();
                        }
                        Logger.log(8, "BotDownloadController", "Failed Audio download: " + file.getName());
                        break;
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    /**
     * Only logs the error. The file name is added only when a listener is registered for the id.
     */
    @Override
    public void onError(int id, Exception ex) {
        String msg = "S3 download error: ";
        if (listeners != null && listeners.get(id) != null) {
            msg += downloadFiles.get(id).getName() + "\n";
        }
        msg += ex.getMessage();
        Logger.log(Log.ERROR, "BotDownloadController", msg);
    }

    /**
     * Callbacks for one caller-requested download. For zips, onComplete fires after unzipping, not
     * when the transfer itself ends.
     */
    public interface DownloadListener {
        void onComplete();

        void onFailed();
    }
}
