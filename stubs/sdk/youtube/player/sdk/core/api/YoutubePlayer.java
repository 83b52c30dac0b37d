package youtube.player.sdk.core.api;

/** Stand-in for the YouTube player API's player (see YoutubePlayerFragment). */
public interface YoutubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YoutubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YoutubeInitializationResult error);
    }

    void loadVideo(String videoId, int timeMillis);

    void setPlayerStyle(int style);

    void setShowFullscreenButton(boolean show);

    void setFullscreen(boolean fullscreen);

    void release();
}
