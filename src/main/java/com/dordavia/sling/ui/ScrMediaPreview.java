/*
 * Shows one piece of chat media full screen, choosing from the launch extras among a still image,
 * an animated GIF, a streamed video or a YouTube video, in that order of precedence. onCreate
 * reads the extras and finds the progress bar and video view, then initViews sets up the toolbar
 * and fills whichever view matches. For images, a tap toggles the toolbar and caption bar, and a
 * handler-posted runnable hides both three seconds later; each toggle, rotation or teardown first
 * cancels the pending run. For streamed video, a MediaController drives toolbar visibility, and
 * the stored screen and video sizes are refit on every rotation.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.ui.utils.views.SlingVideoView;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.IOException;

import core.framework.common.logging.Logger;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoViewAttacher;
import youtube.player.sdk.core.api.YoutubeInitializationResult;
import youtube.player.sdk.core.api.YoutubePlayer;
import youtube.player.sdk.core.api.YoutubePlayerFragment;

/**
 * Media preview screen which plays a full screen image or video.
 * The video plays using video streaming. url is calculated based on the
 * storage configuration.
 *
 */
public class ScrMediaPreview extends PermissionActivity
        implements View.OnClickListener,
        PhotoViewAttacher.OnViewTapListener {

    /**
     * Serves both as the log tag and as the screen key passed to the analytics helper in onResume
     * and onPause.
     */
    private String logTag = "ScrMediaPreview";

    /**
     * Handler for hiding video controls
     */
    Handler handler = new Handler();
    /**
     * Last video size handed to fitVideoToScreen, kept so onConfigurationChanged can refit the
     * same video after rotation; zero until the player first reports a size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Screen size the video is fitted into, captured at the end of initViews and reordered between
     * orientations by onConfigurationChanged.
     */
    private int screenWidth;
    private int screenHeight;
    private boolean isGif;
    private boolean isYoutube;
    /**
     * Start offset for the YouTube player, first read from the launch extras, then replaced by the
     * timestamp parsed from the video path.
     */
    private int youtubeSeekMillis;
    private boolean openedFromHuw;

    /**
     * Auto-hide task for the toolbar and caption bar, posted three seconds after an image opens or
     * is tapped.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy of this runnable so one scheduling round cannot make it
            // fire twice.
            handler.removeCallbacks(this);
            // Each bar is animated out only while visible, so running this with both bars already
            // hidden changes nothing.
            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.startAnimation(slideOutTop);
                toolbar.setVisibility(View.GONE);
            }
            if (bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.startAnimation(slideDown);
                bottomBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fits a video to the screen, keeping its aspect ratio
     *
     * @param videoWidth  actual video width
     * @param videoHeight actual video height
     * @param screenWidth current view width
     * @param screenHeight current view height
     */
    private void fitVideoToScreen(int videoWidth, int videoHeight,
                                  int screenWidth, int screenHeight) {

        // Stored before any resizing so a later rotation can refit the same video without asking
        // the player again.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // Example: a 1920x1080 video on a 1080x1920 portrait screen gives ratios 1.78 and 0.5625;
        // the video is wider, so the height becomes 1080 / 1.78 = 607 and the view is 1080x607,
        // letterboxed.
        float videoRatio = ((float) videoWidth) / videoHeight;
        float screenRatio = ((float) screenWidth) / screenHeight;

        // A zero dimension would make the ratio infinite or NaN, so in that case the full screen
        // size is passed through unchanged.
        if (videoWidth >= 1 && videoHeight >= 1) {
            if (videoRatio > screenRatio) {
                screenHeight = (int) (screenWidth / videoRatio);
            } else {
                screenWidth = (int) (screenHeight * videoRatio);
            }
        }
        // The view receives the fitted size, not the video's own size.
        videoView.setDimensions(screenWidth, screenHeight);
    }

    /**
     * Animation for bottom bar
     */
    Animation slideInBottom;

    /**
     * Animation for toolbar when showing
     */
    Animation slideInTop;

    /**
     * Animation for bottom bar when hiding
     */
    Animation slideDown;

    /**
     * Animation for toolbar when hiding
     */
    Animation slideOutTop;

    /**
     * Layout which contains the bottom bar
     */
    LinearLayout bottomBar;

    /**
     * Toolbar of the screen
     */
    Toolbar toolbar;

    /**
     * Main video view
     */
    SlingVideoView videoView;

    /**
     * Progress bar
     */
    ProgressBar progressBar;

    /**
     * YouTube video player
     */
    YoutubePlayer youtubePlayer;

    /**
     * Hosts the YouTube player; created and loaded into flVideoContainer only on the YouTube path
     * of initViews.
     */
    YoutubePlayerFragment youtubeFragment;

    /**
     * To hold image path
     */
    private String imagePath;

    /**
     * To hold video path
     */
    private String videoPath;

    /**
     * To hold youtube url
     */
    private String youtubeUrl;

    /**
     * To hold caption
     */
    private String caption;

    /**
     * Flag to check this media is video
     */
    private boolean isVideo;

    /**
     * The media player
     */
    MediaController mediaController;

    /**
     * Plays the given video file using streaming
     * First check if the streaming server details stored in app configuration,
     * then only play the video.
     *
     * @param videoName name of the video file
     */
    private void playVideo(String videoName) {

        // With no storage configuration or an empty stream base or file name, only a toast is
        // shown; the progress bar stays visible because only onPrepared hides it.
        String videoStreamUrl = "";
        UtterStorageConfiguration config = AppConfigurationController.getInstance().
                getStorageConfiguration();
        if (config != null) {
            videoStreamUrl = config.getVideoStreamUrl();
        }

        if (StringUtils.isEmpty(videoStreamUrl) || StringUtils.isEmpty(videoName)) {
            UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
        } else {
            // The stream URL is the configured base followed directly by the file name, with no
            // separator added here.
            videoView.setVideoURI(Uri.parse(videoStreamUrl + videoName));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressBar.setVisibility(View.INVISIBLE);
                    // This listener reads the screenWidth and screenHeight fields when it fires,
                    // not when it is registered, so it sees the size captured at the end of
                    // initViews and any later rotation swap.
                    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                        @Override
                        public void onVideoSizeChanged(MediaPlayer mp,
                                                       int width, int height) {
                            fitVideoToScreen(mp.getVideoWidth(), mp.getVideoHeight(), screenWidth, screenHeight);
                        }
                    });
                    mediaPlayer.start();
                    // Goes through the overridden show, so the toolbar appears together with the
                    // playback controls.
                    mediaController.show();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Keeps the controls on screen for 60 seconds after playback ends.
                    mediaController.show(60000);
                }
            });
            // Playback is requested at once; the prepared listener above also starts the player
            // and hides the progress bar once the stream is ready.
            videoView.start();
        }
    }

    /**
     * Initialize views and scroll listeners
     */
    private void initViews() {

        // Animations are loaded with the application context, and their durations below are forced
        // to 250 ms whatever the animation resources specify.
        slideInBottom = AnimationUtils.loadAnimation(UtterApp.appContext
                , R.anim.slide_in_bottom);
        slideOutTop = AnimationUtils.loadAnimation(UtterApp.appContext
                , R.anim.slide_out_top);
        slideInTop = AnimationUtils.loadAnimation(UtterApp.appContext
                , R.anim.slide_in_top);
        slideDown = AnimationUtils.loadAnimation(UtterApp.appContext
                , R.anim.slide_down);

        slideDown.setDuration(250);
        slideInBottom.setDuration(250);
        slideOutTop.setDuration(250);
        slideInTop.setDuration(250);

        bottomBar = findViewById(R.id.llBottomBar);
        GifImageView gifImageView = findViewById(R.id.ivGifPreview);
        final ImageView imageView = findViewById(R.id.ivImagePreview);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Only the GIF view routes taps to this activity's onClick; the still image receives taps
        // through PhotoViewAttacher and onViewTap instead.
        gifImageView.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
            actionBar.setTitle("");
        }

        // A non-empty image path takes precedence over the video and YouTube flags; isGif is
        // consulted only inside this branch.
        if (!StringUtils.isEmpty(imagePath)) {
            progressBar.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);

            handler.removeCallbacks(hideControlsRunnable);
            // Schedules the first auto-hide so the bars disappear three seconds after an image
            // opens.
            handler.postDelayed(hideControlsRunnable, 3000);
            if (isGif) {

                try {
                    gifImageView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    // If the GIF cannot be read, the IOException is only logged and the GIF view
                    // stays visible but empty.
                    GifDrawable gifDrawable = new GifDrawable(imagePath);
                    gifImageView.setImageDrawable(gifDrawable);
                    gifDrawable.start();

                } catch (IOException io) {
                    Logger.log(Log.ERROR, "Preview", "GIF ERROR");
                }
            } else {
                gifImageView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                Point point = UiUtils.getScreenSize();
                // The bitmap is decoded against the screen size, so a large photo is bounded by
                // the display dimensions.
                imageView.setImageBitmap(ImageUtils.decodeBitmap(imagePath, point.x, point.y));
                final PhotoViewAttacher pw = new PhotoViewAttacher(imageView);
                pw.setOnViewTapListener(this);
            }

        } else if(isVideo){
            // The caption bar starts hidden for video, and the progress bar stays up until the
            // stream is prepared.
            bottomBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            gifImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);

            // Ties the toolbar to the controller, so it appears and disappears whenever the
            // controller's no-argument show or hide runs.
            mediaController = new MediaController(ScrMediaPreview.this){
                @Override
                public void hide(){
                    super.hide();
                    toolbar.setVisibility(View.GONE);
                }

                @Override
                public void show(){
                    super.show();
                    toolbar.setVisibility(View.VISIBLE);
                }
            };
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            playVideo(videoPath);
        } else if(isYoutube){

            // Youtube Fragment
            try{
                // A parse failure sets the offset to 0, discarding the value read from the extras
                // as well.
                youtubeSeekMillis = BotController.parseTimestamp(videoPath);
            } catch (Exception ex){
                youtubeSeekMillis = 0;
                ex.printStackTrace();
                Logger.log(Log.DEBUG, logTag, "Could not get seek time from Youtube Url");
            }

            youtubeFragment = new YoutubePlayerFragment();
            // Initialization reports back through this listener; the fragment itself is attached
            // by loadFragment after the call.
            youtubeFragment.initialize("YOUR_YOUTUBE_API_KEY",
                    new YoutubePlayer.OnInitializedListener() {
                        @Override
                        public void onInitializationSuccess(YoutubePlayer.Provider provider,
                                                            YoutubePlayer youTubePlayer,
                                                            boolean wasRestored) {

                            youtubePlayer = youTubePlayer;
                            try{
                                // The stripped path is what gets loaded; if stripping throws, the
                                // raw path is tried as is.
                                youtubeUrl = BotController.stripTimestamp(videoPath);
                            }catch (Exception ex){
                                ex.printStackTrace();
                                // Could not get correct youtube url... forced to try with previous one
                                youtubeUrl = videoPath;
                            }

                            // Loads at the parsed offset with the fullscreen button offered, but
                            // the player starts out of fullscreen.
                            youtubePlayer.loadVideo(youtubeUrl, youtubeSeekMillis);
                            youtubePlayer.setPlayerStyle(2);
                            youtubePlayer.setShowFullscreenButton(true);
                            youtubePlayer.setFullscreen(false);
                        }

                        @Override
                        public void onInitializationFailure(YoutubePlayer.Provider provider,
                                                            YoutubeInitializationResult error) {

                            // On failure, the media is opened externally through the formatted
                            // YouTube URL when openedFromHuw is set; otherwise a toast is shown,
                            // with the service message only for ordinal 5. Each path then leaves
                            // through onBackPressed, where youtubePlayer is still null, so the
                            // default back handling runs.
                            if(openedFromHuw){
                                UiUtils.openUrl(String.format(getString(R.string.youtube_video_url_format),
                                        videoPath));
                            } else if(error == null){
                                UiUtils.showToastWithDuration(getString(R.string.error_occurred), Toast.LENGTH_SHORT);
                            } else if(error.ordinal() != 5){
                                UiUtils.showToastWithDuration(getString(R.string.error_occurred), Toast.LENGTH_SHORT);
                            } else {
                                // the player service has to be enabled by the user
                                UiUtils.showToastWithDuration(getString(R.string.err_youtube_enable_service), Toast.LENGTH_SHORT);
                            }
                            onBackPressed();
                        }
                    });

            loadFragment(youtubeFragment, R.id.flVideoContainer);

        }


        // The caption is rendered as HTML; with no caption the bar is hidden for every media type
        // and toggleBottomBar never reopens it.
        if (!StringUtils.isEmpty(caption)) {
            TextView textView = findViewById(R.id.tvCaption);
            textView.setText(Html.fromHtml(caption));
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        //resolve actual width and height of the screen
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Captured once, in the orientation the screen was created in. They are read later by the
        // video size callback and by onConfigurationChanged, which reorders them for the new orientation.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Toggle bottom bar view of the screen
     */
    private void toggleBottomBar() {
        // Only VISIBLE and GONE are handled, so an INVISIBLE bar is left as is, and the bar is
        // reopened only when a caption exists.
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.startAnimation(slideDown);
            bottomBar.setVisibility(View.GONE);
        } else if (bottomBar.getVisibility() == View.GONE){
            if(!StringUtils.isEmpty(caption)){
                bottomBar.startAnimation(slideInBottom);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Toggle toolbar view of the screen
     */
    private void toggleToolbar() {
        // Same two-state toggle as the bottom bar, without a caption condition.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.startAnimation(slideOutTop);
            toolbar.setVisibility(View.GONE);
        } else if (toolbar.getVisibility() == View.GONE){
            toolbar.startAnimation(slideInTop);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Every exit through back reports RESULT_OK with an empty intent, whatever media was
        // shown.
        setResult(Activity.RESULT_OK, new Intent());

        if(isYoutube){
            if(youtubePlayer != null){
                // With a live YouTube player, the player is released and the activity finished
                // directly instead of using the default back handling.
                youtubePlayer.release();
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // A GIF tap toggles both bars and restarts the three-second auto-hide; a video view tap
        // toggles only the toolbar and schedules no hide.
        switch (v.getId()) {
            case R.id.ivGifPreview:
                handler.removeCallbacks(hideControlsRunnable);
                toggleToolbar();
                toggleBottomBar();
                handler.postDelayed(hideControlsRunnable, 3000);
                break;
            case R.id.vvChatVideo:
                toggleToolbar();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any pending auto-hide is cancelled on every rotation; only the portrait image case
        // schedules a new one.
        handler.removeCallbacks(hideControlsRunnable);

        if(isVideo){
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    toolbar.setVisibility(View.GONE);
                    // The stored screen size is reordered so the longer side is the width.
                    int shortSide = Math.min(screenWidth, screenHeight);
                    screenWidth = Math.max(screenWidth, screenHeight);
                    screenHeight = shortSide;
                    // Example: a stored 1080x1920 becomes 1920x1080; a 1920x1080 video then has
                    // the same ratio as the screen, so the width becomes 1080 x 1.78, about 1920,
                    // and the video fills the display.
                    fitVideoToScreen(videoWidth, videoHeight, screenWidth, screenHeight);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    toolbar.setVisibility(View.VISIBLE);
                    int longSide = Math.max(screenWidth, screenHeight);
                    screenWidth = Math.min(screenWidth, screenHeight);
                    screenHeight = longSide;
                    fitVideoToScreen(videoWidth, videoHeight, screenWidth, screenHeight);
                    break;
            }
        } else {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // In landscape, images hide both bars without scheduling a hide; a tap brings
                    // them back.
                    bottomBar.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    if(!StringUtils.isEmpty(caption)){
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideControlsRunnable, 3000);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before any view is built; without a bundle, all flags stay false and the
        // paths and caption stay null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imagePath = bundle.getString("EXTRA_IMAGE_PATH");
            videoPath = bundle.getString("EXTRA_VIDEO_PATH");
            caption = bundle.getString("EXTRA_CAPTION");
            isVideo = bundle.getBoolean("EXTRA_IS_VIDEO", false);
            isGif = bundle.getBoolean("EXTRA_IS_GIF", false);
            isYoutube = bundle.getBoolean("EXTRA_IS_YOUTUBE_VIDEO", false);
            youtubeSeekMillis = bundle.getInt("EXTRA_YOUTUBE_CURRENT_MILLIS", 0);
            openedFromHuw = bundle.getBoolean("EXTRA_IS_FROM_HUW", false);
        }

        // The progress bar and video view must be assigned before initViews, which uses both on
        // the image and video paths.
        setContentView(R.layout.scr_media_preview);
        progressBar = findViewById(R.id.pbVideoStream);
        videoView = findViewById(R.id.vvChatVideo);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending auto-hide so it cannot run against views of a destroyed activity.
        handler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button finishes directly, bypassing onBackPressed, so no result is set
                // and no YouTube player is released here.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        // Closes the analytics screen session opened in onResume, keyed by the same tag.
        analyticsHelper.stopScreen(this, logTag);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        // Starts an analytics screen session each time the screen returns to the foreground.
        analyticsHelper.trackScreen(this, logTag,
                new AnalyticsEvent.Builder()
                        .setScreenName(getString(R.string.anl_scr_media_preview))
                        .build());
    }

    @Override
    public void onViewTap(View view, float v, float v1) {
        // A tap on the still image behaves like a GIF tap: both bars toggle and the three-second
        // auto-hide starts again.
        handler.removeCallbacks(hideControlsRunnable);
        toggleToolbar();
        toggleBottomBar();
        handler.postDelayed(hideControlsRunnable, 3000);
    }
}
