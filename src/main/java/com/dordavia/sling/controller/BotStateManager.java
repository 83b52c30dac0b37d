/*
 * Holds process-wide bot state: an int state where -1 means no bot, two cache flags, and the
 * pending audio recording. The activity checks combine that state with whether
 * MediaPlayerComponent is playing. reset stops playback and discards any pending recording, and
 * createFolders prepares the bot media folders.
 */
package com.dordavia.sling.controller;

import android.os.Handler;

import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.util.BotFilePaths;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BotStateManager {
    private static final BotStateManager INSTANCE = new BotStateManager();
    /**
     * -1 is the inactive value used by reset, isBotActive and isBotInactive.
     */
    private int state = -1;
    private boolean cachePending;
    private boolean cacheReady;

    public static String IMAGE_EXTENSION = ".jpg";

    /**
     * The work is posted to a Handler bound to the calling thread's Looper, so the caller must run
     * on a Looper thread. The .nomedia file keeps Android's media scanner out of the images and
     * audio folders. Existing markers are left alone, and an IOException is only printed.
     */
    private void createNoMediaFolders() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                List<String> mediaFolders = new ArrayList<>(Arrays.asList("images", "audio"));
                for (String dirName : mediaFolders) {
                    String dirPath = BotFilePaths.getBotsDir() + File.separator + dirName;
                    File dir = new File(dirPath);
                    File noMediaFile = new File(dirPath + File.separator + ".nomedia");
                    if (!noMediaFile.exists()) {
                        try {
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            noMediaFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public static BotStateManager getInstance() {
        return INSTANCE;
    }

    public enum PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    public int getState() {
        return state;
    }

    public boolean isBotActive() {
        // Both checks require playback, so when nothing is playing both return false whatever the
        // state.
        return state != -1 && MediaPlayerComponent.getInstance().isPlaying();
    }

    public boolean isBotInactive() {
        return state == -1 && MediaPlayerComponent.getInstance().isPlaying();
    }

    public boolean isCachePending() {
        return cachePending;
    }

    public boolean isCacheReady() {
        return cacheReady;
    }

    /**
     * cachePending is not cleared directly; clearPendingFile clears it, and it deletes the
     * recording only if the flag was set.
     */
    public void reset() {
        state = -1;
        cacheReady = false;
        if (MediaPlayerComponent.getInstance().isPlaying()) {
            MediaPlayerComponent.getInstance().stop();
        }
        clearPendingFile();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCachePending(boolean cachePending) {
        this.cachePending = cachePending;
    }

    public void setCacheReady(boolean cacheReady) {
        this.cacheReady = cacheReady;
    }

    public void createFolders() {
        createNoMediaFolders();
    }

    public void queueBotAudio() {
        // Starts recording to a new BOT audio path but does not set cachePending itself, so
        // clearPendingFile discards this recording only once that flag has been set.
        MediaUtils.getInstance().startAudioRecording(StoragePaths.newMediaFilePath(StoragePaths.FolderType.BOT, StoragePaths.MediaType.AUDIO));
    }

    public void clearPendingFile() {
        if (isCachePending()) {
            setCachePending(false);
            // The path returned when recording stops is deleted only if it is not blank.
            String local = MediaUtils.getInstance().stopAudioRecording();
            if (StringUtils.isNotBlank(local)) {
                File file = new File(local);
                file.delete();
            }
        }
    }
}
