package com.dordavia.sling.media;

import android.media.MediaPlayer;
import android.util.Log;

import core.framework.common.logging.Logger;
import com.dordavia.sling.ui.EventLogger;

import java.io.IOException;

/**
 * Singleton wrapper around one MediaPlayer that also listens for that player's completion and
 * errors. After release() the field is null until initPlayer() runs again, from
 * getCurrentPosition() or from a failed reset in play().
 */
public class MediaPlayerComponent
    implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Built eagerly when the class loads, so the first MediaPlayer is created at that point.
     */
    private static final MediaPlayerComponent INSTANCE = new MediaPlayerComponent();

    private static String TAG = "MediaPlayerComponent";

    private MediaPlayer mediaPlayer;
    private String currentSource = null;

    /**
     * Singleton constructor
     */
    private MediaPlayerComponent() {
        if (mediaPlayer == null) initPlayer();
    }

    public static MediaPlayerComponent getInstance() {
        return INSTANCE;
    }

    /**
     * Shared exception handler for media player component
     * @param ex
     */
    private void handlePlayException(Exception ex) {

        Logger.log(Log.ERROR, TAG + ": handlePlayExceptions(): " + "Exception: " + ex.getMessage());
        // release() also clears currentSource, so the next play() of any URL takes the
        // reset-or-recreate path instead of resuming.
        release();
        // Notify the error
        EventLogger.notifyEvent(2, 4, null);
    }

    /**
     * Assign listeners to MediaPlayer and instantiate object
     */
    private void initPlayer(){
        //create mediaPlayer
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Releases mediaPlayer resources
     */
    private void release(){

        Logger.log(Log.DEBUG, TAG, "Releasing resources");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Later null checks in getDuration(), stop() and play()'s reset rely on this to see the
        // player as gone.
        mediaPlayer = null;
        // Without this, play() with the same URL would take the resume branch on a released
        // player.
        currentSource = null;
    }

    public int getCurrentPosition(){
        //Recreate the player if it was released
        if(mediaPlayer==null)
            initPlayer();
        //Read current position
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Returns 0 while released instead of recreating the player, unlike getCurrentPosition().
     */
    public int getDuration(){
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    /**
     * A released player throws NullPointerException here. It is caught, reported through
     * handlePlayException (which sends the error event again) and treated as not playing.
     */
    public boolean isPlaying(){
        try {
            return mediaPlayer.isPlaying();

        } catch (IllegalStateException ex) {
            //Handle exception
            handlePlayException(ex);

        } catch (NullPointerException ex) {
            //Handle exception
            handlePlayException(ex);
        }

        //If any exception, mediaPlayer is not playing.
        return false;
    }

    /**
     * The pause event is sent only when playback was actually running.
     */
    public void pause(){
        //Pause if is playing
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            //Notify the pause
            EventLogger.notifyEvent(2, 78, null);
        }
    }

    public void play(String url) {

        boolean hasFailed = false;

        // Do not start playing an audio file currently being played
        if (url.equals(currentSource)) {

            // Same URL as the last load: resumes without reloading. url must be non-null because
            // equals is called on it.
            mediaPlayer.start();
            // Notify the start of reproduction
            EventLogger.notifyEvent(2, 5, null);

        } else {

            // Set before loading. If loading fails, handlePlayException clears it again through
            // release().
            currentSource = url;

            // reset() throws when the field is null after a release, or when the current state
            // forbids it. Either case marks the player for recreation below.
            try {
                //Reset mMediaPlayer to its initial state
                mediaPlayer.reset();
            } catch (IllegalStateException ex) {
                hasFailed = true;
            } catch (NullPointerException ex) {
                hasFailed = true;
            }


            // A player fresh from initPlayer() is already idle, so it needs no reset before
            // setDataSource.
            try {
                //If the media player does not exist (or it was initialized to null)
                //Create a new one
                if (hasFailed) {
                    //Instantiate a Media Player
                    initPlayer();
                }

                //Assign the datasource
                mediaPlayer.setDataSource(url);
                //Prepare synchronously
                mediaPlayer.prepare();

                //Start playback once prepared
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();

                        EventLogger.notifyEvent(2, 5, null);
                    }
                });
            } catch (IllegalArgumentException ex) {
                handlePlayException(ex);
            } catch (SecurityException ex) {
                handlePlayException(ex);
            } catch (IllegalStateException ex) {
                handlePlayException(ex);
            } catch (IOException ex) {
                handlePlayException(ex);
            }
        }
    }

    /**
     * Leaves the player idle and reusable rather than released. Clearing the source forces the
     * next play() to reload even the same URL.
     */
    public void stop(){

        if(mediaPlayer==null)
            return;
        currentSource = null;

        if(mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        mediaPlayer.reset();

    }

    /**
     * stop() resets the player, so replaying the finished URL loads it again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        EventLogger.notifyEvent(2, 3, null);
    }

    /**
     * Method fired when MediaPlayer has an error player. It could happen when trying to play
     * a file that does not exist.
     * The most popular reason for an error player is an invalid Data Source or
     * Media Player in an invalid state.
     * @param mp
     * @param what
     * @param extra
     * @return false, the error is not marked as handled
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // release() below nulls the field, so any later stop() on this instance returns early.
        boolean indicatesErrorHandled = false;//error has NOT been completely handled
        Logger.log(Log.ERROR, TAG + ": onError(): " +
                "MediaPlayer error: what: " + what + " extra: " + extra);

        //Notify the error
        EventLogger.notifyEvent(2, 4, null);

        //If an error has ocurred, the mediaPlayer object is left in an unusable state.
        //Reset the mediaPlayer to recalim the resources.
        mediaPlayer.reset();

        //Liberamos recursos del mediaplayer
        release();

        //The error could be handled completely, or not.
        //true to indicate that the error has been completely handled
        //false to indicate that it has not, so onCompletion will be called.
        return indicatesErrorHandled;
    }
}
