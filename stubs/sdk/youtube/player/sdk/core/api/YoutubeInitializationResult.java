package youtube.player.sdk.core.api;

/** Stand-in for the YouTube player API's initialisation result (see YoutubePlayerFragment). */
public enum YoutubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, UNKNOWN_ERROR, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED
}
