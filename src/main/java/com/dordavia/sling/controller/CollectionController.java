/*
 * Downloads the app's media collections and keeps the stored audio and note lists in step with the
 * files on disk. Images, docs and audio (collection types 1, 2 and 3) are each fetched as a zip
 * through S3FileTransferHelper. S3CollectionsDownloadListener sets a SettingsManager flag for each
 * finished type, unzips it and calls finishDownload, which indexes images, writes .nomedia markers
 * and deletes the zip; failures schedule a retry one minute later, and resumeDownloads finishes
 * unzips that were left pending. MediaIndexTask regenerates MediaStore thumbnails for collection
 * images in the background and deletes thumbnail rows for other ids. The audio and note lists are
 * JSON files that the load and refresh methods read and reconcile with folder contents, and every
 * mutator rewrites them.
 */
package com.dordavia.sling.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.model.AudioCollectionItem;
import com.dordavia.sling.model.AudioCollectionList;
import com.dordavia.sling.model.NotesCollectionItem;
import com.dordavia.sling.model.NotesCollectionList;
import com.dordavia.sling.ui.EventLogger;

import core.framework.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection controller for accessing/operating on app collections
 */
public class CollectionController {
    /**
     * Lazily created singleton; see getInstance.
     */
    private static CollectionController instance = null;
    /**
     * Static but assigned only in the constructor, so the static getImageThumbnail and
     * getVideoThumbnail helpers rely on getInstance having run at least once.
     */
    public static ContentResolver contentResolver;
    public final static Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public final static Uri imageThumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    public final static Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public final static Uri videoThumbnailsUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
    /**
     * Holds the last started MediaIndexTask so startMediaIndexTask can avoid running two at once.
     */
    private MediaIndexTask mediaIndexTask = null;
    /**
     * Null until loadAudioCollection runs (refreshAudioCollection calls it); every audio list
     * accessor and mutator dereferences it.
     */
    private AudioCollectionList audioCollection;
    /**
     * Null until loadNotesCollection runs (refreshNotesCollection calls it); every notes accessor
     * and mutator dereferences it.
     */
    private NotesCollectionList notesCollection;
    /**
     * Maps a media id to its thumbnail file path and is filled by loadThumbnailPaths.
     * purgeStaleImages removes the ids it handles, and deleteThumbnails deletes the thumbnail rows
     * for whatever ids remain.
     */
    private HashMap<Long, String> imagePaths = new HashMap<>();
    /**
     * Video counterpart of imagePaths, filled by loadThumbnailPaths(true) and drained by
     * purgeStaleVideos.
     */
    private HashMap<Long, String> videoPaths = new HashMap<>();
    /**
     * Created lazily by scheduleRetry and then reused, so removeCallbacks can cancel a retry that
     * was posted earlier on the same handler.
     */
    private BackgroundHandler handler;
    /**
     * One listener is shared by all three downloads; it tells them apart by the ItemInfo
     * registered under each transfer id.
     */
    private S3CollectionsDownloadListener downloadListener = null;
    private S3CollectionsDownloadListener retryListener = null;
    /**
     * Runs one minute after an image download fails (see scheduleRetry). It re-reads the flag
     * first because a later download may have completed in the meantime, and only then restarts
     * type 1.
     */
    private Runnable imagesRetryTask = new Runnable() {
        @Override
        public void run() {
            boolean downloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false);
            if(!downloaded) {
                Logger.log(Log.INFO, "CollectionController", "Retrying Collection Images Download ");
                if(retryListener == null) {
                    retryListener = new S3CollectionsDownloadListener();
                }
                startDownload(1, "images");
            }
        }
    };

    /**
     * Same as imagesRetryTask, for collection type 3 (audio).
     */
    private Runnable audiosRetryTask = new Runnable() {
        @Override
        public void run() {
            boolean downloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
            if(!downloaded) {
                Logger.log(Log.INFO, "CollectionController", "Retrying Collection Audios Download ");
                if(retryListener == null) {
                    retryListener = new S3CollectionsDownloadListener();
                }
                startDownload(3, "audio");
            }
        }
    };

    /**
     * Same as imagesRetryTask, for collection type 2 (docs).
     */
    private Runnable docsRetryTask = new Runnable() {
        @Override
        public void run() {
            boolean downloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);
            if(!downloaded) {
                Logger.log(Log.INFO, "CollectionController", "Retrying Collection Docs Download ");
                if(retryListener == null) {
                    retryListener = new S3CollectionsDownloadListener();
                }
                startDownload(2, "doc");
            }
        }
    };

    /**
     * Sets the static resolver, then runs init, so constructing the singleton can start downloads
     * at once.
     */
    private CollectionController() {
        contentResolver = UtterApp.appContext.getContentResolver();
        init();
    }

    /**
     * Asks MediaStore for the MINI_KIND thumbnail of an image id. The collection code calls it for
     * the side effect of having the thumbnail produced and ignores the Bitmap. Any exception
     * yields null instead of propagating.
     */
    public static Bitmap getImageThumbnail(long imageId) {
        Bitmap thumb = null;
        try {
            thumb = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception ex) {
            thumb = null;
        }
        return thumb;
    }

    /**
     * JSON file backing audioCollection, inside the COLLECTION folder; loadAudioCollection reads
     * it and writeAudioCollection rewrites it whole.
     */
    public static String getAudioCollectionPath() {
        return StoragePaths.getFolderTypeDir(StoragePaths.FolderType.COLLECTION) +
                File.separator +
                "audiocollection.data";
    }

    /**
     * Creates the instance on the first call; construction runs init, so that first call can start
     * collection downloads.
     */
    public static CollectionController getInstance() {
        if (instance == null)
            instance = new CollectionController();
        return instance;
    }

    /**
     * JSON file backing notesCollection, read by loadNotesCollection and rewritten by
     * writeNotesCollection.
     */
    public static String getNotesCollectionPath() {
        return StoragePaths.getFolderTypeDir(StoragePaths.FolderType.COLLECTION) +
                File.separator +
                "doccollection.data";
    }

    /**
     * Video counterpart of getImageThumbnail. It is used mainly to make MediaStore produce the
     * thumbnail, and any exception yields null.
     */
    public static Bitmap getVideoThumbnail(long videoId) {
        Bitmap thumb = null;
        try {
            thumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (Exception ex) {
            thumb = null;
        }
        return thumb;
    }

    /**
     * Fetches each collection (1 images, 2 doc, 3 audio) not downloaded yet; resumeDownloads
     * finishes one whose unzip was interrupted.
     */
    public void init() {
        // The three checks are independent, so any subset of the collections can be requested in
        // one call, each on its own background handler.
        if (!SettingsManager.getInstance().getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false)) {
            startDownload(1, "images");
        }
        if (!SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false)) {
            startDownload(2, "doc");
        }
        if (!SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false)) {
            startDownload(3, "audio");
        }
    }

    /**
     * Maps a collection type to its zip location, matching the path startDownload builds from the
     * same name. For example, type 2 gives appDir + "/sling_collection/doc.zip". Any other type
     * leaves the folder as the bare separator, which gives ".../sling_collection/.zip".
     */
    private String zipPath(int collectionType) {
        String folder = File.separator;
        switch (collectionType) {
            case 1:
                folder += "images";
                break;
            case 2:
                folder += "doc";
                break;
            case 3:
                folder += "audio";
                break;
        }
        return StoragePaths.getAppDir() + File.separator + "sling_collection" + folder + ".zip";
    }

    /**
     * Clears the type's downloaded flag and posts its retry task 60 * 1000 ms, one minute, later.
     * Removing the pending callback first keeps at most one queued retry per type, so repeated
     * failures within the minute do not stack retries. Types other than 1, 2 and 3 only create the
     * handler.
     */
    private void scheduleRetry(int collectionType) {
        if (handler == null) {
            handler = new BackgroundHandler();
        }
        switch (collectionType) {
            case 1:
                SettingsManager.getInstance().putBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false);
                handler.removeCallbacks(imagesRetryTask);
                handler.postDelayed(imagesRetryTask, 60 * 1000);
                break;

            case 2:
                SettingsManager.getInstance().putBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);
                handler.removeCallbacks(docsRetryTask);
                handler.postDelayed(docsRetryTask, 60 * 1000);
                break;

            case 3:
                SettingsManager.getInstance().putBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
                handler.removeCallbacks(audiosRetryTask);
                handler.postDelayed(audiosRetryTask, 60 * 1000);
                break;
        }
    }

    /**
     * Post-unzip step. For images it registers every extracted file with MediaStore, starts the
     * thumbnail index task, then adds .nomedia and removes .DS_Store files. For audio it only adds
     * .nomedia, and docs get no extra step. Every type ends by deleting its zip, and that zip is
     * what isDownloadComplete and resumeDownloads check.
     */
    private void finishDownload(int collectionType) {
        if(collectionType == 1) {
            String collectionDir = StoragePaths.getAppDir() + File.separator + "sling_collection" + File.separator + "images";
            // Rows are inserted synchronously before the index task starts, so the task's query
            // over sling_collection paths can find them.
            insertMediaRecursive(new File(collectionDir), "image/*");
            startMediaIndexTask();

            File noMediaFile = new File(StoragePaths.getAppDir() +
                    File.separator +
                    "sling_collection" +
                    File.separator +
                    "images" +
                    File.separator +
                    ".nomedia");

            // A failed create is only logged; the rest of finishDownload still runs.
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    Logger.log(Log.INFO, "CollectionController", "Error creating .nomedia file");
                }
            }

            String targetDirPath = StoragePaths.getAppDir() + File.separator + "sling_collection" + File.separator + "images";
            FileUtils.deleteFilesNamed(targetDirPath, ".DS_Store"); // delete .DS_Store files in the folder
        }

        if(collectionType == 3) {
            File noMediaFile = new File(StoragePaths.getAppDir() +
                    File.separator +
                    "sling_collection" +
                    File.separator +
                    "audio" +
                    File.separator +
                    ".nomedia");

            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    Logger.log(Log.INFO, "CollectionController", "Error creating .nomedia file");
                }
            }
        }
        // delete the zip file.
        String zipPath = zipPath(collectionType);
        // Removing the zip marks the type finished for isDownloadComplete and keeps
        // resumeDownloads from unzipping it again.
        FileUtils.deleteFile(zipPath);
        Logger.log(Log.INFO, "CollectionController", "S3CollectionsDownloadListener: Collections zip deleted " + zipPath);
    }

    private boolean zipExists(int collectionType) {
        String zipPath = zipPath(collectionType);
        File zip = new File(zipPath);
        return zip.exists();
    }

    /**
     * Posts the request to a fresh BackgroundHandler, so the caller returns at once. The zip is
     * saved to appDir/sling_collection/<filename>.zip, the same path zipPath gives for the
     * matching type; type 3 with "audio" yields .../sling_collection/audio.zip. The transfer id is
     * mapped to an ItemInfo holding the type, so the shared listener can tell which collection a
     * callback belongs to.
     */
    private void startDownload(final int collectionType, final String filename) {
        BackgroundHandler h = new BackgroundHandler();
        h.post(new Runnable() {
            @Override
            public void run() {
                // Created lazily inside the background task, so all three downloads share one
                // listener.
                if(downloadListener == null) {
                    downloadListener = new S3CollectionsDownloadListener();
                }
                String path = StoragePaths.getAppDir() + File.separator +
                        "sling_collection" +
                        File.separator + filename + ".zip";

                int fileTransferId = S3FileTransferHelper.getInstance().downloadFile(S3FileTransferHelper.getInstance().getCollectionsFolder() + filename + ".zip", path, downloadListener);
                // An id of -1 registers nothing, and the listener ignores callbacks whose id has
                // no entry.
                if(fileTransferId != -1) {
                    S3FileTransferHelper.getInstance().getTransferStates().put(fileTransferId, new ItemInfo(collectionType, path));
                }
            }
        });
    }

    /**
     * Walks the collection images, highest id first, and requires loadThumbnailPaths(false) to
     * have filled imagePaths. An id with a recorded thumbnail path gets its thumbnail regenerated
     * only if that file is gone, and is then dropped from the map; an id with no thumbnail row
     * gets one generated. For example, with map {5: a, 9: b} and collection ids {9}, id 9 is
     * checked and removed, leaving {5} for deleteThumbnails.
     */
    private void purgeStaleImages() {
        Cursor imageCursor = queryMediaSorted(imagesUri, MediaStore.Images.Media._ID);
        if (imageCursor != null) {
            if (imageCursor.getCount() > 0) {
                if (imageCursor.moveToFirst()) {
                    int imageId = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
                    boolean isImageThumbnailCreated;

                    do {
                        long imgId = imageCursor.getLong(imageId);
                        String imagePath = imagePaths.get(imgId);
                        if (imagePath != null) {
                            isImageThumbnailCreated = FileUtils.fileExists(imagePath);
                            if (!isImageThumbnailCreated) {
                                getImageThumbnail(imgId);
                            }
                            imagePaths.remove(imgId);
                        } else {
                            //Non-existent thumbnail
                            getImageThumbnail(imgId);
                        }

                    } while (imageCursor.moveToNext());
                }
            }
            imageCursor.close();
        }
    }

    /**
     * Loads every thumbnail row, with no path filter, into the id-to-path map for videos or
     * images. If two rows share an id, the one read later overwrites the map entry.
     */
    private void loadThumbnailPaths(boolean isVideo) {
        if (isVideo) {
            Cursor imageCursor = queryOrdered(videoThumbnailsUri, MediaStore.Video.Thumbnails.VIDEO_ID);
            if (imageCursor != null) {
                if (imageCursor.getCount() > 0) {
                    if (imageCursor.moveToFirst()) {
                        int thumbDataColumn = imageCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                        int thumbIdColumn = imageCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
                        do {
                            String thumbData = imageCursor.getString(thumbDataColumn);
                            long videoId = imageCursor.getLong(thumbIdColumn);
                            videoPaths.put(new Long(videoId), thumbData);
                        } while (imageCursor.moveToNext());
                    }
                }
                imageCursor.close();
            }
        } else {
            Cursor imageCursor = queryOrdered(imageThumbnailsUri, MediaStore.Images.Thumbnails.IMAGE_ID);
            if (imageCursor != null) {
                if (imageCursor.getCount() > 0) {
                    if (imageCursor.moveToFirst()) {
                        int thumbDataColumn = imageCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                        int thumbIdColumn = imageCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                        do {
                            String thumbData = imageCursor.getString(thumbDataColumn);
                            long imageId = imageCursor.getLong(thumbIdColumn);
                            imagePaths.put(new Long(imageId), thumbData);
                        } while (imageCursor.moveToNext());
                    }
                }
                imageCursor.close();
            }
        }
    }

    /**
     * Video counterpart of purgeStaleImages: it regenerates missing video thumbnails and drains
     * videoPaths of the collection ids, so only other ids reach deleteThumbnails.
     */
    private void purgeStaleVideos() {
        Cursor videoCursor = queryMediaSorted(videoUri, MediaStore.Video.Media._ID);
        if (videoCursor != null) {
            if (videoCursor.getCount() > 0) {
                if (videoCursor.moveToFirst()) {
                    int videoIdColumn = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
                    boolean isVideoThumbnailCreated;

                    do {
                        long vidId = videoCursor.getLong(videoIdColumn);
                        String videoPath = videoPaths.get(vidId);
                        if (videoPath != null) {
                            isVideoThumbnailCreated = FileUtils.fileExists(videoPath);
                            if (!isVideoThumbnailCreated) {
                                getVideoThumbnail(vidId);
                            }
                            videoPaths.remove(vidId);
                        } else {
                            //Non-existent thumbnail
                            getVideoThumbnail(vidId);
                        }

                    } while (videoCursor.moveToNext());
                }
            }
            videoCursor.close();
        }
    }

    /**
     * Deletes the MediaStore thumbnail rows for every id still in the map, one delete per id with
     * the id appended to the selection; for example, id 5 gives IMAGE_ID + "=5". The map itself is
     * not cleared here.
     */
    private void deleteThumbnails(boolean isVideo) {
        if (isVideo) {
            if (videoPaths != null && !videoPaths.isEmpty()) {
                Set<Long> mediaIds = videoPaths.keySet();
                for (Long id : mediaIds) {
                    contentResolver.delete(videoThumbnailsUri, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null);
                }
            }
        } else {
            if (imagePaths != null && !imagePaths.isEmpty()) {
                Set<Long> mediaIds = imagePaths.keySet();
                for (Long id : mediaIds) {
                    contentResolver.delete(imageThumbnailsUri, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id, null);
                }
            }
        }
    }

    /**
     * Returns media rows whose DATA path contains appDir/sling_collection/, with the directory
     * passed as a bound argument wrapped in % wildcards. " DESC" is appended, so callers pass a
     * bare column name.
     */
    public Cursor queryMediaSorted(Uri mediaUri, String sortColumn) {
        sortColumn += " DESC";
        return contentResolver.query(mediaUri,
                null,
                MediaStore.MediaColumns.DATA + " like ? ",
                new String[]{'%' + StoragePaths.getAppDir() + File.separator + "sling_collection" + File.separator + '%'},
                sortColumn);
    }

    /**
     * Same descending sort as queryMediaSorted but with no selection, so it returns every row of
     * the table.
     */
    public Cursor queryOrdered(Uri mediaUri, String sortColumn) {
        sortColumn += " DESC";
        return contentResolver.query(mediaUri,
                null,
                null,
                null,
                sortColumn);
    }

    /**
     * True only when all three flags are set and none of the three zips remains. For example, an
     * images flag set while images.zip is still on disk (unzip not finished) gives false, and
     * resumeDownloads then carries on with that type.
     */
    public boolean isDownloadComplete() {
        boolean isImagesDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false);
        boolean isAudiosDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
        boolean isDocsDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);

        return isImagesDownloaded && isAudiosDownloaded && isDocsDownloaded
                && !zipExists(1)
                && !zipExists(3)
                && !zipExists(2);
    }

    /**
     * Returns true only when the file parses to a non-null object. A missing file is created
     * empty, and a null read or a null parse result both yield a fresh empty list and return
     * false. If reading throws, the exception is printed and audioCollection keeps its previous
     * value, which may still be null.
     */
    public boolean loadAudioCollection() {
        String filepath = CollectionController.getAudioCollectionPath();
        if (FileUtils.fileExists(filepath)) {
            try {
                String json = FileUtils.readText(filepath);
                if (json != null) {
                    audioCollection = JsonUtils.fromJson(json, AudioCollectionList.class);
                    if (audioCollection == null) {
                        audioCollection = new AudioCollectionList();
                    } else {
                        return true;
                    }
                } else {
                    audioCollection = new AudioCollectionList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FileUtils.createFile(filepath);
            audioCollection = new AudioCollectionList();
        }
        return false;
    }

    /**
     * Same rules as loadAudioCollection for the notes file: true only on a non-null parse, an
     * empty list on a missing file or null result, and the previous value kept if reading throws.
     */
    public boolean loadNotesCollection() {
        String filepath = CollectionController.getNotesCollectionPath();
        if (FileUtils.fileExists(filepath)) {
            try {
                String json = FileUtils.readText(filepath);
                if (json != null) {
                    notesCollection = JsonUtils.fromJson(json, NotesCollectionList.class);
                    if (notesCollection == null) {
                        notesCollection = new NotesCollectionList();
                    } else {
                        return true;
                    }

                } else {
                    notesCollection = new NotesCollectionList();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FileUtils.createFile(filepath);
            notesCollection = new NotesCollectionList();
        }
        return false;
    }

    /**
     * Starts an image (not video) index task only when none exists or the previous one has
     * finished, so calls made while a task is running are dropped.
     */
    public void startMediaIndexTask() {
        if (mediaIndexTask == null || mediaIndexTask.getStatus() == AsyncTask.Status.FINISHED) {
            mediaIndexTask = new MediaIndexTask(false);
            mediaIndexTask.execute();
        }
    }

    /**
     * Removes by position and rewrites the file; an index outside 0 to size-1 throws from
     * ArrayList.remove before anything is written.
     */
    public void removeAudio(int index) {
        AudioCollectionList item = audioCollection;
        item.getAudioList().remove(index);
        writeAudioCollection();
    }

    /**
     * Same as removeAudio for notes: positional remove, then a full rewrite of the notes file.
     */
    public void removeNote(int index) {
        NotesCollectionList item = notesCollection;
        item.getNotesList().remove(index);
        writeNotesCollection();
    }

    /**
     * Reconciles the stored audio list with the files in the COLLECTION audio media folder and in
     * sling_collection/audio. Entries whose path is no longer on disk are dropped, unlisted files
     * are added if their metadata reports audio, and the result is sorted and saved. Matching is
     * by absolute path, so stored entries must hold the same absolute paths that listFilesByPath
     * returns.
     */
    public void refreshAudioCollection() {
        loadAudioCollection();

        ArrayList<AudioCollectionItem> audioList = getAudioList();
        // files to display as audio notes
        // flatten all files in audio notes folder
        HashMap<String, File> mediaFiles = listFilesByPath(StoragePaths.getMediaDir(StoragePaths.FolderType.COLLECTION, StoragePaths.MediaType.AUDIO));
        // listFilesByPath does not recurse and returns an empty map for a missing folder.
        HashMap<String, File> collectionAudioNotes = listFilesByPath(StoragePaths.getAppDir() +
                File.separator +
                "sling_collection" +
                File.separator +
                "audio");
        if (collectionAudioNotes != null && !collectionAudioNotes.isEmpty()) {
            // Both maps are keyed by absolute path, so each file appears only once.
            mediaFiles.putAll(collectionAudioNotes);
        }
        if (mediaFiles == null) {
            saveAudioList(audioList);
            return;
        }
        // iterate on mediaFiles and remove any item that's already in audioList.
        // the remaining items of mediaFiles are items that aren't in the database
        // and  are now added as db entries to audiolist.
        if (audioList != null && !audioList.isEmpty()) {
            // After this loop, mediaFiles holds only files absent from the stored list. For
            // example, with stored {A, B} and files on disk {B, C}, A leaves the list and B leaves
            // the map, leaving C to be added.
            for (Iterator<AudioCollectionItem> i = audioList.iterator(); i.hasNext(); ) {
                AudioCollectionItem item = i.next();
                if (mediaFiles.get(item.getFilePath()) != null) {
                    mediaFiles.remove(item.getFilePath());
                } else {
                    i.remove(); // purge items in database, but not on the filesystem.
                }
            }
        }
        Set<String> recordings = mediaFiles.keySet();
        if (!recordings.isEmpty()) {
            // One retriever is reused for every candidate file and released in the finally block,
            // even if a later step throws.
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
            for (String recordingPath : recordings) {
                File f = mediaFiles.get(recordingPath);
                String hasAudio;
                try {
                    metadataRetriever.setDataSource(recordingPath);
                    hasAudio = metadataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                } catch (Exception ex) {
                    // skip files that can't be read
                    continue;
                }
                // Only files whose METADATA_KEY_HAS_AUDIO is "yes", in any case, are added, each
                // with the file's last-modified time as timestamp and METADATA_KEY_DURATION parsed
                // as a long.
                if (hasAudio != null && hasAudio.equalsIgnoreCase("yes")) {
                    String sDuration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long duration = Long.parseLong(sDuration);
                    audioList.add(new AudioCollectionItem(recordingPath, FileUtils.getFileBaseName(recordingPath, false), f.lastModified(), duration));
                }
            }
            } finally {
                try {
                    metadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        // Newest first: a larger timestamp sorts earlier, so 200 comes before 100. Equal
        // timestamps fall back to ascending file name, so "a" comes before "b".
        Collections.sort(audioList, new Comparator<AudioCollectionItem>() {
            @Override
            public int compare(AudioCollectionItem arg0, AudioCollectionItem arg1) {
                if (arg0.getTimeStamp() < arg1.getTimeStamp()) {
                    return 1;
                } else if (arg0.getTimeStamp() > arg1.getTimeStamp()) {
                    return -1;
                }
                return arg0.getFileName().compareTo(arg1.getFileName());
            }
        });

        saveAudioList(audioList);
    }

    /**
     * Asks the media scanner to scan one path; the callback is empty, so completion is neither
     * awaited nor reported.
     */
    public void scanFile(String path) {
        MediaScannerConnection.scanFile(UtterApp.appContext, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
            }
        });
    }

    /**
     * Same reconciliation as refreshAudioCollection, over the COLLECTION note media folder plus
     * sling_collection/doc. New files are kept only if FileUtils reports "text/plain", and the
     * whole file text becomes the note text.
     */
    public void refreshNotesCollection() {
        loadNotesCollection();

        ArrayList<NotesCollectionItem> notesList = getNotesList();

        // files to display as note recordings
        // flatten all files in audio notes folder
        HashMap<String, File> mediaFiles = listFilesByPath(StoragePaths.getMediaDir(StoragePaths.FolderType.COLLECTION, StoragePaths.MediaType.NOTE));
        HashMap<String, File> collectionNotes = listFilesByPath(StoragePaths.getAppDir() +
                File.separator +
                "sling_collection" +
                File.separator +
                "doc");
        if (collectionNotes != null && !collectionNotes.isEmpty()) {
            mediaFiles.putAll(collectionNotes);
        }
        if (mediaFiles == null) {
            saveNotesList(notesList);
            return;
        }

        // iterate on mediaFiles and remove any item that's already in notesList.
        // the remaining items of mediaFiles are items that aren't in the database
        // and  are now added as db entries to notesList.
        if (notesList != null && !notesList.isEmpty()) {
            for (Iterator<NotesCollectionItem> i = notesList.iterator(); i.hasNext(); ) {
                NotesCollectionItem item = i.next();
                if (mediaFiles.get(item.getFilePath()) != null) {
                    mediaFiles.remove(item.getFilePath());
                } else {
                    i.remove(); // purge items in database, but not on the filesystem.
                }
            }
        }
        Set<String> recordings = mediaFiles.keySet();
        if (!recordings.isEmpty()) {
            for (String recordingPath : recordings) {
                File f = mediaFiles.get(recordingPath);
                String mime = FileUtils.getMimeType(f);
                if (mime != null && mime.equalsIgnoreCase("text/plain")) {
                    try {
                        // A file that fails to read is skipped after the error is printed; the
                        // remaining files are still added.
                        notesList.add(new NotesCollectionItem(recordingPath, FileUtils.readText(recordingPath), f.lastModified()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Newest timestamp first; equal timestamps are ordered by ascending note text.
        Collections.sort(notesList, new Comparator<NotesCollectionItem>() {
            @Override
            public int compare(NotesCollectionItem arg0, NotesCollectionItem arg1) {
                if (arg0.getTimeStamp() < arg1.getTimeStamp()) {
                    return 1;
                } else if (arg0.getTimeStamp() > arg1.getTimeStamp()) {
                    return -1;
                }
                return arg0.getNoteText().compareTo(arg1.getNoteText());
            }
        });

        saveNotesList(notesList);
    }

    /**
     * Replaces the list on the loaded audioCollection and rewrites the JSON file, so
     * audioCollection must already be loaded.
     */
    public void saveAudioList(ArrayList<AudioCollectionItem> list) {
        AudioCollectionList item = audioCollection;
        item.setAudioList(list);
        writeAudioCollection();
    }

    /**
     * Replaces the list on the loaded notesCollection and rewrites its JSON file.
     */
    public void saveNotesList(ArrayList<NotesCollectionItem> list) {
        NotesCollectionList item = notesCollection;
        item.setNotesList(list);
        writeNotesCollection();
    }

    /**
     * Writes the collection file.
     */
    public void writeAudioCollection() {
        // Serializes the whole collection to JSON, encodes it as UTF-8 and hands the bytes to
        // FileUtils.writeBytes for the audio collection path.
        String serialized = JsonUtils.toJson(audioCollection);
        byte[] content = serialized.getBytes(Charset.forName("UTF-8"));
        FileUtils.writeBytes(getAudioCollectionPath(), content, false);
    }

    /**
     * Notes counterpart of writeAudioCollection: the whole list becomes JSON, encoded as UTF-8.
     */
    public void writeNotesCollection() {
        String serialized = JsonUtils.toJson(notesCollection);
        byte[] content = serialized.getBytes(Charset.forName("UTF-8"));
        FileUtils.writeBytes(getNotesCollectionPath(), content, false);
    }

    /**
     * Inserts at position i and shifts later entries; ArrayList.add accepts 0 to size, so i equal
     * to size appends.
     */
    public void insertAudio(int i, AudioCollectionItem item) {
        AudioCollectionList audios = audioCollection;
        audios.getAudioList().add(i, item);
        writeAudioCollection();
    }

    /**
     * Walks dir recursively and inserts a MediaStore row for each regular file with its absolute
     * path and the given MIME type, always into the images table. Directories are descended into,
     * not inserted, and a missing dir does nothing.
     */
    public void insertMediaRecursive(File dir, String mimeType) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    insertMediaRecursive(file, mimeType);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    UtterApp.appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
        }
    }

    /**
     * Inserts a note at position i (0 to size) and rewrites the notes file.
     */
    public void insertNote(int i, NotesCollectionItem item) {
        NotesCollectionList notes = notesCollection;
        notes.getNotesList().add(i, item);
        writeNotesCollection();
    }

    /**
     * Completes collections whose flag is set but whose zip still exists, handling images, then
     * audio, then docs. It returns early when sling_collection is absent or everything is
     * complete. A successful unzip runs finishDownload and reports the event; a failed unzip
     * deletes the zip and starts the download again. Types whose flags are unset are left to init
     * and the retry tasks.
     */
    public void resumeDownloads() {
        String collectionsDir = StoragePaths.getAppDir() +
                File.separator +
                "sling_collection";

        File dir = new File(collectionsDir);
        if (!dir.exists()) {
            return;
        }

        if (isDownloadComplete()) {
            return;
        }

        boolean isImagesDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false);
        boolean isAudiosDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
        boolean isDocsDownloaded = SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);
        if (isImagesDownloaded && zipExists(1)) { // just unzip them
            boolean success = FileUtils.unzipToCollection(zipPath(1));
            if (success) {
                finishDownload(1);
                EventLogger.notifyEvent(8, 104, 1);
            } else {
                FileUtils.deleteFile(zipPath(1));
                startDownload(1, "images"); // retry
            }
        }

        if (isAudiosDownloaded && zipExists(3)) { // just unzip
            boolean success = FileUtils.unzipToCollection(zipPath(3));
            if (success) {
                finishDownload(3);
                EventLogger.notifyEvent(8, 104, 3);
            } else {
                FileUtils.deleteFile(zipPath(3));
                startDownload(3, "audio"); // retry
            }
        }

        if (isDocsDownloaded && zipExists(2)) { // just unzip
            boolean success = FileUtils.unzipToCollection(zipPath(2));
            if (success) {
                finishDownload(2);
                EventLogger.notifyEvent(8, 104, 2);
            } else {
                FileUtils.deleteFile(zipPath(2));
                startDownload(2, "doc"); // retry
            }
        }
    }

    /**
     * Requires audioCollection to have been loaded first.
     */
    public ArrayList<AudioCollectionItem> getAudioList() {
        return audioCollection.getAudioList();
    }

    /**
     * Lists the regular files directly inside filepath, keyed by absolute path, without walking
     * subfolders. A missing or unreadable folder makes listFiles return null, which gives an empty
     * map, never null.
     */
    public HashMap<String, File> listFilesByPath(String filepath) {
        File filesDir = new File(filepath);
        HashMap<String, File> files = new HashMap<String, File>();
        File[] found = filesDir.listFiles();
        if (found != null) {
            for (int i = 0; i < found.length; i++) {
                if (!found[i].isDirectory()) {
                    files.put(found[i].getAbsolutePath(), found[i]);
                }
            }
        }
        return files;
    }

    /**
     * Requires notesCollection to have been loaded first.
     */
    public ArrayList<NotesCollectionItem> getNotesList() {
        return notesCollection.getNotesList();
    }

    /**
     * Refreshes thumbnails for collection media in the background, then reports through
     * EventLogger on the UI thread.
     */
    class MediaIndexTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Selects a video or an image pass; startMediaIndexTask only creates image passes.
         */
        boolean isVideo;

        public MediaIndexTask(boolean isVideo) {
            this.isVideo = isVideo;
        }

        /**
         * Runs off the UI thread, and the order matters. loadThumbnailPaths must fill the map
         * before the purge drains it, and deleteThumbnails must come last so only ids the purge
         * did not handle are deleted. It returns true whenever it finishes.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            scanFile(String.valueOf(Environment.getExternalStorageDirectory()));
            loadThumbnailPaths(isVideo);
            if (isVideo) {
                purgeStaleVideos();
            } else {
                purgeStaleImages();
            }
            deleteThumbnails(isVideo);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; the event code sent differs between a video pass and an image
            // pass.
            if (result) {
                if (isVideo) {
                    EventLogger.notifyEvent(13, 65, null);
                } else {
                    EventLogger.notifyEvent(13, 64, null);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Receives transfer callbacks for every collection download that startDownload registers.
     */
    class S3CollectionsDownloadListener implements TransferListener {
        @Override
        public void onError(int fileTransferId, Exception e) {
            Logger.log(Log.DEBUG, "CollectionController", "S3CollectionsDownloadListener:onError");
        }

        @Override
        public void onStateChanged(int fileTransferId, TransferState state) {
            Logger.log(Log.INFO, "S3CollectionsDownloadListener: onStateChanged: state = " + state);
            S3FileTransferHelper fileTransferHelper = S3FileTransferHelper.getInstance();
            // Looks up the ItemInfo that startDownload registered; callbacks for unknown ids
            // return early.
            ItemInfo mediaInfo = fileTransferHelper.getTransferStates().get(fileTransferId);
            Logger.log(Log.INFO, "S3CollectionsDownloadListener: onStateChanged: mediaInfo " + (mediaInfo == null ? "is null" : "is not null"));
            if (mediaInfo == null) {
                return;
            }
            // The ItemInfo count value is used here as the collection type that startDownload
            // stored.
            int collectionType = mediaInfo.getCount();

            switch (state) {
                case COMPLETED:
                    Logger.log(Log.INFO, "S3CollectionsDownloadListener: Collections Downloaded." + collectionType);
                    // Removing the entry means a repeated COMPLETED for this id returns early at
                    // the null check.
                    fileTransferHelper.getTransferStates().remove(fileTransferId); // release transfer state
                    switch (collectionType) {
                        case 1:
                            // The flag is set before unzipping. If the process stops before
                            // finishDownload, the zip remains with the flag set, and that is the
                            // case resumeDownloads finishes.
                            SettingsManager.getInstance().putBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", true);
                            break;
                        case 3:
                            SettingsManager.getInstance().putBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", true);
                            break;
                        case 2:
                            SettingsManager.getInstance().putBoolean("IS_COLLECTION_DOCS_DOWNLOADED", true);
                            break;
                    }

                    String subFolder = File.separator;
                    switch (collectionType) {
                        case 1:
                            subFolder += "images";
                            break;
                        case 2:
                            subFolder += "doc";
                            break;
                        case 3:
                            subFolder += "audio";
                            break;
                    }
                    String zipFile = subFolder + ".zip";
                    // Rebuilds the same path as zipPath(collectionType); type 1 gives appDir +
                    // "/sling_collection/images.zip".
                    String zipPath = StoragePaths.getAppDir() +
                            File.separator +
                            "sling_collection" +
                            zipFile;

                    // If the unzip fails, the zip and the flag both stay, leaving completion to
                    // resumeDownloads; the event below is sent either way.
                    if (FileUtils.unzipToCollection(zipPath)) {
                        finishDownload(collectionType);
                    }
                    EventLogger.notifyEvent(8, 104, collectionType);
                    break;

                case FAILED:
                    Logger.log(Log.INFO, "CollectionController", "S3CollectionsDownloadListener: Collections Download Failed.");
                    // scheduleRetry clears the flag and re-requests the download one minute later.
                    scheduleRetry(collectionType);
                    break;

                case CANCELED:
                    // Cancellation only logs; no retry is scheduled.
                    Logger.log(Log.INFO, "CollectionController", "S3CollectionsDownloadListener: Collections Download Cancelled.");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int fileTransferId, long bytesCurrent, long bytesTotal) {
        }
    }
}
