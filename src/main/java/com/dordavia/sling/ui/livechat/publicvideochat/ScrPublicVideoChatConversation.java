/*
 * Runs one public video chat screen. handleIntent checks the launch extras, builds the dialogs,
 * binds the views, joins five event channels and asks for the chat. eventNotify then stores the
 * fetched chat in publicChat, adds the conversation fragment, and shows either the YouTube player
 * (status 1 or 3) or an upcoming countdown (status 5). The screen also sends text, picked or
 * captured media, and hold-to-record voice clips through LiveChatMessageFactory and
 * LiveChatController. For premium chats seen by unpaid users, a free-minutes timer is banked on
 * every pause and restarted on resume.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.ui.LoadingProgressDialog;
import com.dordavia.sling.ui.MessageDialog;
import com.dordavia.sling.ui.PermissionActivity;
import com.dordavia.sling.ui.ScrAddCaption;
import com.dordavia.sling.ui.ScrCameraPreview;
import com.dordavia.sling.ui.ScrMyPlan;
import com.dordavia.sling.ui.TextNotifyDialog;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PermissionsHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.livechat.LiveChatMessageFactory;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.net.MediaType;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is itself the click, text, event, touch and media-player listener. Dialogs send
 * their button clicks back to onClick, and several dialogs share the same button ids, so the view
 * tag tells them apart.
 */
public class ScrPublicVideoChatConversation extends PermissionActivity implements View.OnClickListener, TextWatcher, EventListener, View.OnTouchListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Also used as the wake lock tag and as the screen key for analytics start and stop tracking.
     */
    private static String TAG = "ScrPublicVideoChat";
    /**
     * Created when the activity is constructed. It only posts and removes retryRunnable.
     */
    private final Handler handler = new Handler();
    /**
     * Updated only by VideoPlayerListener. It is true while the latest player state is PAUSED.
     */
    private boolean videoPaused;
    /**
     * Read from an intent extra in handleIntent. When true, back goes to the splash flow.
     */
    private boolean arrivingFromNotification;
    /**
     * Set when the chat fetch succeeds (event 284). onResume reloads the active video only after
     * that.
     */
    private boolean chatFetched;
    /**
     * Null until a fetch event arrives. Events 287 and 288 replace it with the controller's
     * current chat.
     */
    private PublicVideoChat publicChat;
    private MessageDialog profanityDialog;
    private ConfirmationDialog retryDialog;
    private String chatId;
    private YouTubePlayerView vPVC;
    private ImageView btnSend;
    private ImageView btnMic;
    private ImageView ivRecDelete, ivRecPlay, ivRecSend;
    private TextView tvRecordingToolTip, tvRecordingTimerText, tvPlayingTimerText, tvTitle, tvChatInstruction, tvPVCUpcoming;
    private EditText etChatMessage;
    private ImageView ivPVCUpcomingBg, btnAbBack, ivPremiumCrown;
    private RelativeLayout rlChatInputBar, rlPVCUpcoming, rlRecordingContainer, rlRecording, rlRecorded;
    private LinearLayout llVideoSection, llPremiumTimerBanner, llRecStopContainer;
    private LoadingProgressDialog loadingDialog;
    private PremiumTimer premiumTimer;
    private TextView tvPremiumTimerText;
    private TextNotifyDialog premiumUpgradeDialog;
    /**
     * -1 means no metered viewing has started, and saveTimeSpentOnPremiumChat then records
     * nothing.
     */
    private long premiumStartTime = -1;
    private boolean keyboardVisible;
    private ProgressBar pbAudioProgress;
    private CountDownTimer playbackTimer, upcomingTimer, recordingCountDown;
    /**
     * recordedAudioPath comes from MediaUtils when a recording stops. savedRecordingTime holds the
     * recording timer's text from that moment, and it is shown on the playback panel.
     */
    private String recordedAudioPath, savedRecordingTime;
    /**
     * holdReleased becomes true when the finger lifts before the reveal animation ends.
     * recordingStarted becomes true when the reveal ends while the finger is still down.
     */
    private boolean holdReleased, recordingStarted;
    /**
     * Set when the reveal starts. A release within 150 ms of this counts as a quick tap and shows
     * the hold tooltip.
     */
    private long revealStartTime;
    private Animator revealAnimator;
    private MediaPlayer mediaPlayer;
    private VideoPlayerListener playerListener;
    private Snackbar snackbar;
    private EventCallback conversationCallback;
    private ConfirmationDialog deleteRecordingDialog;
    private BottomSheetDialog mediaPickerSheet;
    private String cameraImagePath;
    /**
     * Posted with a 10 s delay when the network is up but the live chat controller is not yet
     * initialized. Event 290 removes it, so the retry dialog appears only if that event is late.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryDialog.setMessage(getConnectivityErrorMessage());
            showDialog(retryDialog);
        }
    };
    /**
     * Created only when the chat allows sending. The mic touch handler acquires it on press and
     * releases it on lift.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Resizes the visible video area to the keyboard state. An upcoming chat sets its panel to the
     * keyboard-up height and a black background, or to the normal height and the placeholder. An
     * active or locked chat sets the player to the keyboard-up height, or back to WRAP_CONTENT.
     */
    private void updateVideoLayout() {
        if (publicChat != null) {
            if (publicChat.isUpcomingChat()) {
                RelativeLayout.LayoutParams params;
                params = (RelativeLayout.LayoutParams) rlPVCUpcoming.getLayoutParams();
                params.height = (int) (keyboardVisible ? getResources().getDimension(R.dimen.pvc_video_section_keyboard_up_height) :
                        getResources().getDimension(R.dimen.pvc_upcoming_video_height));
                rlPVCUpcoming.setLayoutParams(params);
                ivPVCUpcomingBg.setBackground(keyboardVisible ? new ColorDrawable(getResources().getColor(R.color.black)) :
                        getDrawable(R.drawable.catalogue_item_placeholder));
            } else if (publicChat.isActiveChat() || publicChat.isLockedChat()) {
                RelativeLayout.LayoutParams params;
                params = (RelativeLayout.LayoutParams) vPVC.getLayoutParams();
                params.height = keyboardVisible ? (int) getResources().getDimension(R.dimen.pvc_video_section_keyboard_up_height) :
                        RelativeLayout.LayoutParams.WRAP_CONTENT;
                vPVC.setLayoutParams(params);
            }
        }
    }


    private void startPlaybackTimer() {
        // The countdown lasts as long as the prepared clip, so it is started right after
        // playAudio. It ticks every 1000 ms, and AudioProgressTimer reads the live position on
        // each tick.
        playbackTimer = new AudioProgressTimer(mediaPlayer.getDuration(), 1000);
        playbackTimer.start();
    }

    private void startRecordingTimer() {
        // Reset to the start label, so stopping before the first tick still shows a valid time on
        // the playback panel.
        savedRecordingTime = getString(R.string.lbl_audio_progress_start);
        // recordings are limited to two minutes
        recordingCountDown = new RecordingTimer(120000, 1000);
        recordingCountDown.start();
    }

    /**
     * Takes one of three paths. Online with an initialized controller, it shows loading and
     * fetches the chat. Online but not initialized, it shows loading and arms the 10 s retry.
     * Offline, it shows the retry dialog at once.
     */
    private void checkConnectionAndLoad() {
        boolean networkAvailable = NetworkUtils.isConnected();
        if (networkAvailable && LiveChatCommunicationController.getInstance().isInitialized()) {
            showDialog(loadingDialog);
            // Nothing comes back here. eventNotify handles the fetch success, failure and error
            // events.
            PublicVideoChatController.getInstance().fetchPublicChat(chatId, false);
        } else if (networkAvailable) {
            // Removing any pending copy first means repeated calls leave exactly one retry
            // scheduled.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 10000);
            showDialog(loadingDialog);
        } else {
            retryDialog.setMessage(getConnectivityErrorMessage());
            showDialog(retryDialog);
        }
    }

    /**
     * Joins five channels with the same second argument. unregisterLiveChatListeners leaves the
     * same five in onDestroy, so the two lists must stay in step.
     */
    private void registerLiveChatListeners() {
        EventCenter.getInstance().getChannel(19).register(ScrPublicVideoChatConversation.this, 1000);
        EventCenter.getInstance().getChannel(3).register(ScrPublicVideoChatConversation.this, 1000);
        EventCenter.getInstance().getChannel(8).register(ScrPublicVideoChatConversation.this, 1000);
        EventCenter.getInstance().getChannel(15).register(ScrPublicVideoChatConversation.this, 1000);
        EventCenter.getInstance().getChannel(4).register(ScrPublicVideoChatConversation.this, 1000);
    }


    /**
     * One player is reused for every playback. playAudio and stopAudio reset it, and the activity
     * receives its completion and error callbacks.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Dismisses any snackbar already in place, so only one connection snackbar exists at a time.
     */
    private void showSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        snackbar = UiUtils.createSnackbar(this, findViewById(R.id.rlRootLayout));
    }

    /**
     * Detects the soft keyboard from the height the window loses. Example: at density 3 on
     * Lollipop or later the threshold is 148 dp = 444 px. A 2400 px root with a visible frame 1500
     * px tall gives a difference of 900, which counts as keyboard shown.
     */
    private void registerKeyboardListener() {
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        final int MIN_KEYBOARD_HEIGHT_DP = 100 + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            final Rect visibleFrame = new Rect();
            final int heightThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    MIN_KEYBOARD_HEIGHT_DP, contentView.getResources().getDisplayMetrics());

            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                // Every pixel of the root view outside the visible frame counts toward the
                // difference, bars as well as keyboard. Only a gap of at least the threshold is
                // treated as a keyboard.
                int heightDiff = contentView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);

                // This runs on every layout pass. onKeyboardVisibilityChanged ignores calls that
                // repeat the current state.
                if (heightDiff >= heightThreshold) {
                    onKeyboardVisibilityChanged(true);
                } else {
                    onKeyboardVisibilityChanged(false);
                }
            }
        });
    }

    /**
     * Must run after setContentView. It also creates the loading dialog that
     * checkConnectionAndLoad shows.
     */
    private void bindViews() {
        btnAbBack = (ImageView) findViewById(R.id.ivAbBack);
        btnAbBack.setOnClickListener(this);
        findViewById(R.id.ivMedia).setOnClickListener(this);
        llVideoSection = (LinearLayout) findViewById(R.id.llVideoSection);
        rlPVCUpcoming = (RelativeLayout) findViewById(R.id.rlPVCUpcoming);
        ivPVCUpcomingBg = (ImageView) findViewById(R.id.ivPVCUpcomingBg);
        tvPVCUpcoming = (TextView) findViewById(R.id.tvPVCUpcoming);
        vPVC = (YouTubePlayerView) findViewById(R.id.vPVC);
        // The player view follows the activity lifecycle through this observer.
        getLifecycle().addObserver(vPVC);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        ivPremiumCrown = (ImageView) findViewById(R.id.ivPremiumCrown);
        rlChatInputBar = (RelativeLayout) findViewById(R.id.rlChatInputBar);
        tvChatInstruction = (TextView) findViewById(R.id.tvChatInstruction);
        // The send button, text field and mic are looked up inside the input bar, not across the
        // whole layout.
        btnSend = (ImageView) rlChatInputBar.findViewById(R.id.ivSend);
        btnSend.setOnClickListener(this);
        etChatMessage = (EditText) rlChatInputBar.findViewById(R.id.etChatMessage);
        etChatMessage.addTextChangedListener(this);
        btnMic = (ImageView) rlChatInputBar.findViewById(R.id.ivMic);
        // The mic uses a touch listener because recording depends on press and release, not on a
        // click.
        btnMic.setOnTouchListener(this);
        rlRecordingContainer = (RelativeLayout) findViewById(R.id.rlRecordingContainer);
        rlRecording = (RelativeLayout) findViewById(R.id.rlRecording);
        rlRecorded = (RelativeLayout) findViewById(R.id.rlRecorded);
        tvRecordingTimerText = (TextView) findViewById(R.id.tvRecordingTimer);
        tvPlayingTimerText = (TextView) findViewById(R.id.tvPlayingTimer);
        pbAudioProgress = (ProgressBar) findViewById(R.id.pbAudioProgress);
        llRecStopContainer = (LinearLayout) findViewById(R.id.ivRecStopContainer);
        llRecStopContainer.setOnClickListener(this);
        ivRecDelete = (ImageView) findViewById(R.id.ivRecDelete);
        ivRecDelete.setOnClickListener(this);
        ivRecPlay = (ImageView) findViewById(R.id.ivRecPlay);
        ivRecPlay.setOnClickListener(this);
        ivRecSend = (ImageView) findViewById(R.id.ivRecSend);
        ivRecSend.setOnClickListener(this);
        tvRecordingToolTip = (TextView) findViewById(R.id.tvRecordingToolTip);
        loadingDialog = UiUtils.createProgressDialog(this, getString(R.string.str_progress_loading_msg));
        // premium timer
        llPremiumTimerBanner = (LinearLayout) findViewById(R.id.llPremiumTimerBanner);
        llPremiumTimerBanner.setOnClickListener(this);
        tvPremiumTimerText = (TextView) findViewById(R.id.tvTimerText);
    }

    /**
     * Tells the conversation callback (event 1) and resizes the video area only when the state
     * actually flips.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        if (keyboardVisible == visible) {
            return;
        }
        keyboardVisible = visible;
        if (conversationCallback != null) {
            conversationCallback.onEvent(1, visible);
        }
        updateVideoLayout();
    }


    /**
     * Leaves the field null afterwards. stopAudio and pauseAudioPlayback check for null.
     */
    private void releasePlayer() {
        Logger.log(Log.DEBUG, TAG, "MediaPlayer : Releasing resources");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Removes the fragment in flContainer and then recreates the activity, so onCreate runs
     * handleIntent again.
     */
    private void restartActivity() {
        removeFragment(R.id.flContainer);
        recreate();
    }

    /**
     * Gallery picks (101) are checked and passed to ScrAddCaption as 103. Camera (102) and caption
     * (103) results become media messages. A cancelled 102 or 103 deletes the file that was set
     * aside for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    // media picked from the gallery
                    Uri filePath = data.getData();
                    // The content Uri is turned into a file path, so the existence and size checks
                    // below work on a real file.
                    String path = MediaUtils.getPathFromUri(this, filePath);
                    final File mediaFile = new File(path);
                    if (!mediaFile.exists()) {
                        UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }
                    // Files larger than ImageUtils.MAX_FILE_SIZE are turned away before the
                    // caption screen opens.
                    if (mediaFile.length() > ImageUtils.MAX_FILE_SIZE) {
                        UiUtils.showToastWithGravity(getString(R.string.dlg_msg_file_size_is_too_large), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }
                    String mimeType = FileUtils.getMimeType(mediaFile);
                    boolean gif = false;
                    // Guava's GIF media type renders as image/gif, so only an exact match flags
                    // the pick as a GIF.
                    if (StringUtils.isNotBlank(mimeType) && mimeType.equals(MediaType.GIF.toString())) {
                        gif = true;
                    }
                    Intent i = new Intent(this, ScrAddCaption.class);
                    // Video is decided by the Uri's encoded path containing "video". It is checked
                    // before the GIF flag, so a video Uri never gets EXTRA_IS_GIF.
                    if (filePath.getEncodedPath().contains("video")) {
                        i.putExtra("EXTRA_IS_VIDEO", true);
                    } else if (gif) {
                        i.putExtra("EXTRA_IS_GIF", true);
                    }
                    i.putExtra("EXTRA_IMAGE_PATH", path);
                    // A fresh path in the sent-images folder receives the caption screen's
                    // compressed output.
                    i.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", StoragePaths.newMediaFilePath(StoragePaths.FolderType.SENT, StoragePaths.MediaType.IMAGE));
                    startActivityForResult(i, 103);
                    break;
                case 102:
                case 103:
                    Bundle imageData = data.getExtras();
                    if (imageData != null && !StringUtils.isEmpty(imageData.getString("EXTRA_IMAGE_PATH"))) {
                        // Message type is 3 by default, 4 for video and 5 for GIF. Voice clips use
                        // 2 below. Example: a result with EXTRA_IS_VIDEO true sends type 4 even if
                        // EXTRA_IS_GIF is also set.
                        int type = 3;
                        if (imageData.getBoolean("EXTRA_IS_VIDEO")) {
                            type = 4;
                        } else if (imageData.getBoolean("EXTRA_IS_GIF")) {
                            type = 5;
                        }
                        // The third argument is the duration slot. Voice clips fill it from file
                        // metadata, and media here passes -1.
                        LiveChatMessageFactory.getInstance().createMediaConversation(false, imageData.getString("EXTRA_IMAGE_PATH"), -1,
                                imageData.getString("EXTRA_CAPTION"), type, true);
                        // The same callback event (3, -9999) follows every outgoing message on
                        // this screen: text, media and voice.
                        conversationCallback.onEvent(3, -9999);
                    }
                    break;
                case 106:
                    setIntent(data);
                    restartActivity();
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 102:
                    // The camera path was reserved before ScrCameraPreview started, so on cancel
                    // that file is removed.
                    if (!StringUtils.isEmpty(cameraImagePath)) {
                        File imgFile = new File(cameraImagePath);
                        imgFile.delete();
                    }
                    break;
                case 103:
                    // A cancelled caption screen may return no data, so the null check guards the
                    // extras lookup. A cancelled camera result never reads data.
                    if (data != null) {
                        Bundle imageData = data.getExtras();
                        if (imageData != null && !StringUtils.isEmpty(imageData.getString("EXTRA_IMAGE_PATH"))) {
                            File imgFile = new File(imageData.getString("EXTRA_IMAGE_PATH"));
                            imgFile.delete();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (arrivingFromNotification) {
            UiUtils.restartToSplash(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * super.onClick runs first. The switch then covers views of this screen and buttons of the
     * dialogs and bottom sheet that were given this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.ivAbBack:
                onBackPressed();
                break;
            case R.id.ivMedia:
                // Each tap builds a new sheet. Both of its buttons route back to this method.
                mediaPickerSheet = new BottomSheetDialog(this);
                mediaPickerSheet.setContentView(R.layout.dlg_bs_media_picker);
                mediaPickerSheet.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
                mediaPickerSheet.findViewById(R.id.btnFromImages).setOnClickListener(this);
                mediaPickerSheet.show();
                break;
            case R.id.btnFromImages:
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickPhoto.setType("image/*");
                // The chooser's result comes back to onActivityResult as request 101.
                startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.title_select_media)), 101);
                dismissDialog(mediaPickerSheet);
                break;
            case R.id.btnCaptureImage:
                Intent cameraIntent = new Intent(ScrPublicVideoChatConversation.this, ScrCameraPreview.class);
                // The path is stored in a field before launch so a cancelled result can delete it.
                cameraImagePath = StoragePaths.newMediaFilePath(StoragePaths.FolderType.SENT, StoragePaths.MediaType.IMAGE);
                cameraIntent.putExtra("EXTRA_IMAGE_PATH", cameraImagePath);
                cameraIntent.putExtra("EXTRA_SHOW_CAPTION_SCREEN", true);
                startActivityForResult(cameraIntent, 102);
                mediaPickerSheet.dismiss();
                break;
            case R.id.btnPositive:
                // Here the tag is an int dialog id: 1115 and 1116 for the audio permission
                // dialogs, 404 for retry, 104 for delete recording.
                switch ((int) v.getTag()) {
                    case 1115:
                        // audio permission rationale
                        if (!PermissionsHelper.getInstance().hasAudioPermission(this)) {
                            ActivityCompat.requestPermissions(this, PermissionsHelper.AUDIO_PERMISSIONS, 3);
                        }
                        dismissDialog(audioRationaleDialog);
                        break;
                    case 1116:
                        // audio permission denied permanently, send the user to the settings
                        if (!PermissionsHelper.getInstance().hasAudioPermission(this)) {
                            PermissionsHelper.getInstance().openAppSettings(this);
                        }
                        dismissDialog(audioSettingsDialog);
                        break;
                    case 404:
                        // network error, retry
                        if (NetworkUtils.isConnected()) {
                            dismissDialog(retryDialog);
                            showDialog(loadingDialog);
                            LiveChatCommunicationController.getInstance().startListening();
                        } else {
                            dismissDialog(retryDialog);
                            showDialog(retryDialog);
                        }
                        break;
                    case 104:
                        // delete the recorded audio
                        dismissDialog(deleteRecordingDialog);
                        stopTimer(playbackTimer);
                        stopAudio();
                        setRecordingMode(false);
                        FileUtils.deleteFile(recordedAudioPath);
                        if (publicChat.isActiveChat()) {
                            setVideoPaused(false);
                        }
                        break;
                }
                break;
            case R.id.btnPositiveDlgBtnText:
                // For this button the tag is the MessageDialog itself. Its id 999 is the profanity
                // warning created in handleIntent.
                MessageDialog dialog = (MessageDialog) v.getTag();
                if (dialog.getDialogId() == 999) {
                    dismissDialog(dialog);
                }
                break;
            case R.id.btnNegative:
                switch ((int) v.getTag()) {
                    case 1115:
                        dismissDialog(audioRationaleDialog);
                        break;
                    case 1116:
                        dismissDialog(audioSettingsDialog);
                        break;
                }
                break;
            case R.id.ivCancel:
                // 291324 is the premium upgrade dialog id. Closing that dialog also closes the
                // screen.
                if ((int) v.getTag() == 291324) {
                    dismissDialog(premiumUpgradeDialog);
                    finish();
                }
                break;
            case R.id.btnAction:
                if ((int) v.getTag() == 291324) {
                    dismissDialog(premiumUpgradeDialog);
                    ScrMyPlan.launch(ScrPublicVideoChatConversation.this, getString(R.string.anl_payment_options_from_pvc_paywall_dlg), 2);
                }
                break;
            case R.id.ivSend:
                // Trimmed text is checked for profanity first. On a hit the warning is shown and
                // tracked, and the text stays in the field so it can be edited.
                String message = etChatMessage.getText().toString().trim();
                if (LiveChatController.getInstance().containsProfanity(this, message)) {
                    AnalyticsEvent event = new AnalyticsEvent.Builder("Public Video Chat", "DIALOG_SHOWN",
                            getString(R.string.anl_abuse_mgmt_dialog_shown)).build();
                    AnalyticsHelper.getInstance().sendEvent(event);
                    AnalyticsHelper.getInstance().trackAbuseDialogShown(this);
                    showDialog(profanityDialog);
                    return;
                }
                // The message is built before the field is cleared. Clearing then goes through
                // afterTextChanged, which hides the send button.
                LiveChatConversation conversation = LiveChatMessageFactory.getInstance().createTextConversation(false, message, false);
                etChatMessage.setText("");
                LiveChatController.getInstance().sendMessage(false, conversation);
                conversationCallback.onEvent(3, -9999);
                break;
            case R.id.ivRecStopContainer:
                // Swaps the live recording panel for the recorded one. stopTimer on the recording
                // countdown copies its current text into savedRecordingTime, so the next line
                // shows the recorded length.
                UiUtils.setViewVisible(rlRecording, false);
                UiUtils.setViewVisible(rlRecorded, true);
                stopTimer(recordingCountDown);
                tvPlayingTimerText.setText(savedRecordingTime);
                // Keeps the path MediaUtils returns. Play, delete and send all use it.
                recordedAudioPath = MediaUtils.getInstance().stopAudioRecording();
                recordingStarted = false;
                conversationCallback.onEvent(5, null);
                break;
            case R.id.ivRecDelete:
                // Playback stops before the confirmation appears. The file is deleted only through
                // the dialog's positive button (id 104).
                if (mediaPlayer.isPlaying()) {
                    stopAudio();
                    stopTimer(playbackTimer);
                }
                deleteRecordingDialog = new ConfirmationDialog(this, 104,
                        getString(R.string.msg_cnf_del_rec_aud), getString(R.string.yes_cap), getString(R.string.no_cap), true, this);
                deleteRecordingDialog.show();
                break;
            case R.id.ivRecPlay:
                // Until a recording has stopped there is no path, and a tap does nothing.
                if (StringUtils.isEmpty(recordedAudioPath)) {
                    Logger.log(Log.DEBUG, TAG, "recAudioFilePath null");
                    return;
                }
                // Acts as a play/stop toggle. Stopping through stopTimer also resets the icon,
                // label and progress bar.
                if (mediaPlayer.isPlaying()) {
                    stopAudio();
                    stopTimer(playbackTimer);
                } else {
                    playAudio(recordedAudioPath);
                    startPlaybackTimer();
                    ivRecPlay.setImageResource(R.drawable.ic_recording_stop);
                }
                break;
            case R.id.ivRecSend:
                stopTimer(playbackTimer);
                stopAudio();
                setRecordingMode(false);
                if (StringUtils.isNotBlank(recordedAudioPath)) {
                    // The duration is read in milliseconds from the file's metadata. It stays -1
                    // if the value is blank or reading fails, and the message is still sent.
                    long duration = -1;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(recordedAudioPath);
                        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (StringUtils.isNotBlank(durationStr)) {
                            duration = Long.parseLong(durationStr);
                        }
                    } catch (Exception e) {
                        Logger.log(Log.ERROR, TAG, "Exception in getting duration : " + e.getMessage());
                    } finally {
                        try { retriever.release(); } catch (java.io.IOException ignored) { } // release() declares IOException since API 29
                    }
                    LiveChatMessageFactory.getInstance().createMediaConversation(false, recordedAudioPath, duration, null,
                            2, true);
                    conversationCallback.onEvent(3, -9999);
                } else {
                    UiUtils.showToastResource(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT);
                }
                // Resumes the video paused when recording began.
                if (publicChat.isActiveChat()) {
                    setVideoPaused(false);
                }
                break;
            case R.id.ivMic:
                // A plain click on the mic only shows a toast. Recording is driven by onTouch.
                UiUtils.showToastWithDuration(getString(R.string.lbl_coming_soon), Toast.LENGTH_SHORT);
                break;
            case R.id.llPremiumTimerBanner:
                ScrMyPlan.launch(ScrPublicVideoChatConversation.this, getString(R.string.anl_payment_options_from_pvc_paywall_dlg), 2);
                break;
        }
    }

    /**
     * Resets the shared player, then prepares the file synchronously. Any of the four caught
     * exceptions releases the player and leaves the field null.
     */
    public void playAudio(String filePath) {
        Logger.log(Log.DEBUG, TAG, "MediaPlayer : Playing");
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IllegalArgumentException exception) {
            handlePlayError(exception);
        } catch (SecurityException exception) {
            handlePlayError(exception);
        } catch (IllegalStateException exception) {
            handlePlayError(exception);
        } catch (IOException exception) {
            handlePlayError(exception);
        }
    }

    /**
     * Sets the status bar to black on API 21 and later. handleIntent does the rest and may finish
     * the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }
        setContentView(R.layout.scr_public_video_chat_conversation);
        handleIntent();
    }

    /**
     * Several paths call conversationCallback without a null check, so it must be set before the
     * user can send or record. Only onKeyboardVisibilityChanged checks for null.
     */
    public void setConversationCallback(EventCallback callback) {
        conversationCallback = callback;
    }

    /**
     * Example: CONNECTED arrives while the snackbar is showing. It is restyled, and 2500 ms later
     * it is dismissed and cleared, but only if CommunicationController still reports connected
     * then. A problem state on a hidden snackbar shows it and stays.
     */
    public void onConnectionStateChanged(ConnectionState connectionState) {
        if (snackbar == null) {
            showSnackbar();
        }
        UiUtils.styleConnectionSnackbar(this, snackbar, connectionState);
        if (!snackbar.isShown()) {
            // A connected state while the condition above holds returns early. Only a problem
            // state calls show() here.
            if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.RECONNECTED) {
                snackbar.show();
            } else {
                return;
            }
        }
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CommunicationController.getInstance().isConnected() && snackbar != null) {
                                snackbar.dismiss();
                                snackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves the five event channels, ends the controller's current chat, and drops the
        // countdown and any pending retry.
        super.onDestroy();
        unregisterLiveChatListeners();
        PublicVideoChatController.getInstance().endCurrentChat();
        if (upcomingTimer != null) {
            upcomingTimer.cancel();
        }
        handler.removeCallbacks(retryRunnable);
    }

    /**
     * Returns early if the player was released. Otherwise reset puts it back to idle so playAudio
     * can load a new source.
     */
    public void stopAudio() {
        Logger.log(Log.DEBUG, TAG, "MediaPlayer : Stopping");
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
    }

    /**
     * Does nothing unless a clip is playing, so it is harmless to call at any time.
     */
    public void pauseAudioPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAudio();
            stopTimer(playbackTimer);
        }
    }

    private void handlePlayError(Exception e) {
        Logger.log(Log.ERROR, TAG, "handlePlayExceptions(): Exception: " + e.getMessage());
        this.releasePlayer();
    }

    /**
     * Resets the player when a clip ends. AudioProgressTimer runs on its own and finishes at the
     * clip's duration.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAudio();
    }

    /**
     * Returns false, so by MediaPlayer's contract the completion listener also runs. onCompletion
     * then calls stopAudio, which finds the field null and returns.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.log(Log.ERROR, TAG, "MediaPlayer: onError(): what: " + what + " extra: " + extra);
        mediaPlayer.reset();
        this.releasePlayer();
        return false;
    }

    @Override
    protected void onPause() {
        // Any running clip is stopped. A recording still in progress is abandoned: its timers
        // stop, the recorder stops and the file at recordedAudioPath is deleted.
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(this, TAG);
        stopAudio();
        if (recordingStarted) {
            recordingStarted = false;
            setRecordingMode(false);
            stopTimer(recordingCountDown);
            stopTimer(playbackTimer);
            MediaUtils.getInstance().stopAudioRecording();
            FileUtils.deleteFile(recordedAudioPath);
        }
        // Banks the premium minutes used since the timer started. onResume then restarts the timer
        // with whatever is left.
        saveTimeSpentOnPremiumChat();
    }

    @Override
    protected void onResume() {
        // Reapplies the current connection state, reloads an active video only after a successful
        // fetch, refreshes the premium timer, and checks for a blocked user.
        super.onResume();
        AnalyticsHelper.getInstance().trackScreen(this, TAG, new AnalyticsEvent.Builder()
                .setScreenName(getString(R.string.anl_scr_public_video_chat)).build());
        onConnectionStateChanged(CommunicationController.getInstance().getConnectionState());
        if (publicChat != null) {
            if (chatFetched && publicChat.isActiveChat()) {
                loadActiveVideo();
            }
            updatePremiumTimer(publicChat);
        }
        LoginController.getInstance().handleBlockedUser(ScrPublicVideoChatConversation.this);
    }

    /**
     * Waits until the player is ready. With a non-blank stream URL it loads from position 0, and
     * it pauses instead of playing while the upgrade dialog is up.
     */
    private void loadActiveVideo() {
        if (publicChat != null && vPVC != null) {
            vPVC.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    if (StringUtils.isNotBlank(publicChat.getsUrl())) {
                        if (premiumUpgradeDialog != null && premiumUpgradeDialog.isShowing()) {
                            youTubePlayer.pause();
                        } else {
                            youTubePlayer.play();
                        }
                        youTubePlayer.loadVideo(publicChat.getsUrl(), 0);
                    } else {
                        Logger.log(Log.DEBUG, TAG, "video failed empty sURL");
                    }
                }
            });
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Without audio permission it either opens the settings dialog or asks for permission, and
     * returns false so no recording starts. Down starts the reveal animation. Up or cancel ends
     * it, and any action other than down, up or cancel is left unhandled.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.ivMic && !PermissionsHelper.getInstance().hasAudioPermission(this)) {
            if (PermissionsHelper.getInstance().isAudioPermissionDeniedPermanently()) {
                showDialog(audioSettingsDialog);
            } else {
                ActivityCompat.requestPermissions(this, PermissionsHelper.AUDIO_PERMISSIONS, 3);
            }
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both flags are cleared on each press, so the state from an earlier hold can't
                // decide the new reveal's outcome.
                recordingStarted = false;
                holdReleased = false;
                // The wake lock is not reference counted, so the single release on ACTION_UP
                // or ACTION_CANCEL undoes any number of acquires from repeated presses.
                wakeLock.acquire();
                view.setPressed(true);
                UiUtils.setViewVisible(etChatMessage, false);
                // Recording begins only when this 300 ms reveal finishes with the finger still
                // down.
                animateRecordingReveal(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Once recording has started, ACTION_UP or ACTION_CANCEL only drops the wake lock
                // and the pressed state; the recording keeps going.
                if (!recordingStarted) {
                    holdReleased = true;
                    animateRecordingReveal(false);
                }
                wakeLock.release();
                view.setPressed(false);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Example: parent right 1080 and mic left 900 give cx = 180. A 1080×200 dummy view with cy =
     * 100 gives a final radius of hypot(900, 100) ≈ 905.6, so the circle covers the dummy view's
     * farthest corner.
     */
    private void animateRecordingReveal(boolean start) {
        if (start) {
            final View dummyView = findViewById(R.id.vRevealDummy);
            final View revealView = findViewById(R.id.rvfReveal);
            View parentView = findViewById(R.id.rlBottomParent);
            int cx = parentView.getRight() - btnMic.getLeft();
            int cy = (parentView.getTop() + parentView.getBottom()) / 2;
            float initialRadius = 0;
            float finalRadius = (float) Math.hypot(Math.max(cx, dummyView.getWidth() - cx), Math.max(cy, dummyView.getHeight() - cy));
            revealAnimator = ViewAnimationUtils.createCircularReveal(dummyView, cx, cy, initialRadius, finalRadius);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    revealView.setVisibility(View.GONE);
                    dummyView.setBackgroundResource(R.color.white);
                    // A release during the reveal ends the animator early, so this branch runs.
                    // The text field comes back, and a release within 150 ms shows the hold
                    // tooltip for 3 s.
                    if (holdReleased) {
                        UiUtils.setViewVisible(etChatMessage, true);
                        if ((System.currentTimeMillis() - ScrPublicVideoChatConversation.this.revealStartTime) < 150) {
                            UiUtils.setViewVisible(tvRecordingToolTip, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.setViewVisible(tvRecordingToolTip, false);
                                }
                            }, 3000);
                        }
                    } else {
                        // The finger is still down at the end of the reveal. The video is paused,
                        // the phone vibrates for 150 ms, the callback gets event 4, the recording
                        // panel opens and the two-minute timer starts.
                        setVideoPaused(true);
                        UiUtils.vibrateFor(150);
                        recordingStarted = true;
                        LiveChatController.getInstance().loadSentAudio();
                        conversationCallback.onEvent(4, null);
                        setRecordingMode(true);
                        startRecordingTimer();
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    UiUtils.setViewVisible(tvRecordingToolTip, false);
                    revealView.setVisibility(View.VISIBLE);
                    dummyView.setBackgroundResource(R.drawable.audio_rec_reveal_anim_bg);
                    ScrPublicVideoChatConversation.this.revealStartTime = System.currentTimeMillis();
                }
            });
            revealAnimator.start();
        } else {
            // Uses end(), not cancel(), so onAnimationEnd still runs and takes the holdReleased
            // branch.
            cancelAnimator(revealAnimator);
        }
    }

    /**
     * end() jumps to the final state and fires the end listeners. It is skipped when the animator
     * is null or not running.
     */
    private void cancelAnimator(Animator animator) {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    /**
     * The pause or play happens only once the player is ready, so it may take effect after this
     * returns.
     */
    public void setVideoPaused(boolean pause) {
        if (vPVC != null) {
            vPVC.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    if (pause) {
                        youTubePlayer.pause();
                    } else {
                        youTubePlayer.play();
                    }
                }
            });
        }
    }

    /**
     * True shows the recording container and live panel and hides the mic and text field. False
     * does the opposite and resets the playback label to its start text.
     */
    private void setRecordingMode(boolean recordingMode) {
        UiUtils.setViewVisible(btnMic, !recordingMode);
        UiUtils.setViewVisible(etChatMessage, !recordingMode);
        UiUtils.setViewVisible(rlRecordingContainer, recordingMode);
        UiUtils.setViewVisible(rlRecording, recordingMode);
        UiUtils.setViewVisible(rlRecorded, !recordingMode);
        if (!recordingMode) {
            tvPlayingTimerText.setText(getString(R.string.lbl_audio_progress_start));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only non-blank text shows the send button. Whitespace alone keeps the camera and mic
        // group visible.
        setSendButtonVisible(StringUtils.isNotBlank(s.toString()));
    }

    /**
     * Shows either the send button or the camera/mic group. addRule with 0 removes the right
     * alignment so the hidden button doesn't hold that position.
     */
    private void setSendButtonVisible(boolean isVisible) {
        LinearLayout llCameraMic = (LinearLayout) findViewById(R.id.llCameraMic);
        ImageView btnSend = (ImageView) findViewById(R.id.ivSend);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnSend.getLayoutParams();
        if (isVisible) {
            llCameraMic.setVisibility(View.GONE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btnSend.setLayoutParams(params);
            btnSend.setVisibility(View.VISIBLE);
        } else {
            llCameraMic.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            btnSend.setLayoutParams(params);
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * Cases that end with break return 2. Cases that return directly, and unknown ids, return 3.
     */
    @Override
    public int eventNotify(int eventId, Object object) {

        switch (eventId) {
            case 36:
            case 37:
            case 70:
            case 74:
                // connection state changes
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event object is a ConnectionState. Connect and reconnect also reload
                        // the video of an active chat.
                        ConnectionState state = (ConnectionState) object;
                        onConnectionStateChanged(state);
                        if (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED) {
                            if (publicChat != null && publicChat.isActiveChat()) {
                                loadActiveVideo();
                            }
                        }
                    }
                });
                break;
            case 284:
                // The fields are set before posting, so the UI runnable sees the fetched chat.
                chatFetched = true;
                publicChat = (PublicVideoChat) object;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.DEBUG, TAG, "PUBLIC_CHAT_FETCH_SUCCESS");
                        updateChatUi();
                        FrgPublicVideoChatConversation frgConversation = new FrgPublicVideoChatConversation();
                        // Clearing the back stack leaves exactly one conversation fragment in
                        // flContainer.
                        replaceFragmentClearingBackStack(frgConversation, R.id.flContainer);
                    }
                });
                break;
            case 288:
                // The chat is refreshed from the controller. The auto-grade hint shows only when
                // that is on and sending is allowed.
                publicChat = PublicVideoChatController.getInstance().getCurrentChat();
                if (publicChat.isAutoGrade() && publicChat.isSendMessageEnabled()) {
                    showAutoGradeHint();
                }
                break;
            case 287:
                publicChat = PublicVideoChatController.getInstance().getCurrentChat();
                // The object is an int status. 1, 3 and 5 rebuild the UI and send a message with
                // the user name. 2 closes the screen with the chat-closed message. Any other value
                // is ignored.
                int chatStatus = (int) object;
                switch (chatStatus) {
                    case 1:
                    case 3:
                    case 5:
                        updateChatUi();
                        PublicVideoChatController.getInstance().sendMessage(UserSessionManager.getInstance().getUserName(), true);
                        break;
                    case 2:
                        finishWithError(getString(R.string.msg_pvc_closed));
                        break;
                }
                break;
            case 285:
                Logger.log(Log.ERROR, TAG, "PUBLIC_CHAT_FETCH_FAILURE");
                // A fetch failure closes the screen with the chat-closed message. A fetch error
                // (286) uses the generic one.
                finishWithError(getString(R.string.msg_pvc_closed));
                break;
            case 286:
                Logger.log(Log.ERROR, TAG, "PUBLIC_CHAT_FETCH_ERROR");
                finishWithError(null);
                break;
            case 291:
                // The object is a boolean. False closes the screen. The loading dialog is
                // dismissed either way.
                if (!(boolean) object) {
                    finishWithError(null);
                }
                dismissDialog(loadingDialog);
                return 3;
            case 290:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log(Log.INFO, TAG, "LIVE_CHAT_SERVER_INITIALIZED");
                        // Success removes the pending retry and runs the connection check again,
                        // which now takes the fetch path.
                        boolean success = (boolean) object;
                        dismissDialog(retryDialog);
                        if (success) {
                            handler.removeCallbacks(retryRunnable);
                            checkConnectionAndLoad();
                        } else {
                            retryDialog.setMessage(getConnectivityErrorMessage());
                            showDialog(retryDialog);
                        }
                    }
                });
                return 3;
            case 289:
                Logger.log(Log.ERROR, TAG, "LIVE_CHAT_SERVER_NOT_INITIALIZED");
                // Skipped when the activity is already finishing, so no second toast or finish is
                // queued.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishWithError(null);
                        }
                    });
                }
                return 3;
            case 256:
                // audio recording failed
                stopTimer(recordingCountDown);
                stopTimer(playbackTimer);
                setRecordingMode(false);
                recordingStarted = false;
                conversationCallback.onEvent(5, null);
                FileUtils.deleteFile(recordedAudioPath);
                UiUtils.showToastResource(R.string.msg_something_went_wrong_try_again, Toast.LENGTH_SHORT);
                return 3;
            default:
                return 3;
        }
        return 2;
    }

    /**
     * The message is chosen from connectivity at call time, so the same dialog can say server
     * error or no internet.
     */
    private String getConnectivityErrorMessage() {
        return getString(NetworkUtils.isConnected() ? R.string.msg_chat_server_connectivity_error :
                R.string.msg_chat_server_connectivity_error_no_internet);
    }

    /**
     * A null or blank message falls back to the generic error text.
     */
    private void finishWithError(String message) {
        dismissDialog(loadingDialog);
        UiUtils.showToastWithDuration(StringUtils.isNotBlank(message) ? message :
                getString(R.string.msg_something_went_wrong), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * First hides the player and the upcoming panel and stops the old countdown, then shows only
     * what the status needs. For a status other than 1, 3 or 5, the video section stays visible
     * with both hidden.
     */
    private void updateChatUi() {
        llVideoSection.setVisibility(View.VISIBLE);
        rlPVCUpcoming.setVisibility(View.GONE);
        vPVC.setVisibility(View.GONE);
        if (upcomingTimer != null) {
            upcomingTimer.cancel();
        }
        boolean autoGrade = publicChat.isAutoGrade();
        switch (publicChat.getStatus()) {
            case 1:
            case 3:
                vPVC.setVisibility(View.VISIBLE);
                // The player's own controls show whether the video is live; this player version
                // has no UI switch for it.
                // One listener instance is reused, so repeated calls to updateChatUi pass the
                // player the same object.
                if (playerListener == null) {
                    playerListener = new VideoPlayerListener();
                }
                vPVC.addYouTubePlayerListener(playerListener);
                loadActiveVideo();
                break;
            case 5:
                rlPVCUpcoming.setVisibility(View.VISIBLE);
                if (StringUtils.isNotBlank(publicChat.gettUrl())) {
                    Glide.with(ScrPublicVideoChatConversation.this).load(publicChat.gettUrl())
                            .apply(new RequestOptions().centerCrop().placeholder(R.drawable.catalogue_item_placeholder)).into(ivPVCUpcomingBg);
                }
                // sts is compared with the current time. Example: 90000 ms ahead starts a
                // countdown ticking every second, while 1 ms or less shows the plain upcoming
                // label.
                long toUpcomingInterval = publicChat.getSts() - System.currentTimeMillis();
                if (toUpcomingInterval > 1) {
                    upcomingTimer = new UpcomingCountDownTimer(toUpcomingInterval, 1000);
                    upcomingTimer.start();
                } else {
                    tvPVCUpcoming.setText(getString(R.string.lbl_pvc_state_upcoming));
                }
                break;
        }
        // A blank title falls back to the generic live video sessions label.
        String title = StringUtils.isNotBlank(publicChat.getTitle()) ? publicChat.getTitle() : getString(R.string.title_live_video_sessions);
        tvTitle.setText(title);
        updateInputVisibility();
        UiUtils.setViewVisible(ivPremiumCrown, publicChat.isPremiumChat());
        updatePremiumTimer(publicChat);
        if (autoGrade && publicChat.isSendMessageEnabled()) {
            showAutoGradeHint();
        }
    }

    /**
     * Example: the hint appears 3 s after the call and disappears 3 s later, so it is gone 6 s
     * after the call.
     */
    private void showAutoGradeHint() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.setViewVisible(ScrPublicVideoChatConversation.this.findViewById(R.id.llAutoGrade), true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewVisible(ScrPublicVideoChatConversation.this.findViewById(R.id.llAutoGrade), false);
                    }
                }, 3000);
            }
        }, 3000);
    }

    /**
     * Does nothing for free chats or paid users. Example: ftm 10 gives 600000 ms. With 240000 ms
     * already spent, 360000 ms remain for an active chat's timer. Once spent time reaches 600000,
     * or no trial minutes are available, the upgrade dialog shows instead.
     */
    private void updatePremiumTimer(PublicVideoChat publicVideoChat) {
        if (!isPremiumRestricted()) {
            return;
        }
        long freeMillis = TimeUnit.MINUTES.toMillis(publicVideoChat.getFtm());
        long spentMillis = PublicVideoChatController.getInstance().getTimeSpentInChat(publicVideoChat.getId());
        Logger.log(Log.DEBUG, TAG, "TRON Time already spent " + spentMillis);
        if (!publicVideoChat.isFreeTrialMinutesAvailable() || spentMillis >= freeMillis) {
            showPremiumUpgrade();
            return;
        }
        long remainingTime = freeMillis - spentMillis;
        UiUtils.setViewVisible(llPremiumTimerBanner, true);
        switch (publicVideoChat.getStatus()) {
            case 1:
            case 3:
                premiumStartTime = System.currentTimeMillis();
                Logger.log(Log.DEBUG, TAG, "TRON startTime " + premiumStartTime + " Remaining time" + TimeUtils.formatDurationHours(remainingTime, false));
                startPremiumTimer(remainingTime);
                break;
            case 5:
                // An upcoming chat starts no timer. The banner only states the free minutes, using
                // the plural resource.
                String strFreeTm = getResources().getQuantityString(R.plurals.lbl_plurals_mins, publicVideoChat.getFtm(), publicVideoChat.getFtm());
                tvPremiumTimerText.setText(String.format(getString(R.string.msg_pvc_premium_timer_message), strFreeTm));
                break;
        }
    }

    /**
     * The dialog is created once and reused. Its id 291324 routes its buttons in onClick. Showing
     * it also stops the timer, hides the banner and pauses the video.
     */
    private void showPremiumUpgrade() {
        if (premiumUpgradeDialog == null)
            premiumUpgradeDialog = new TextNotifyDialog(this, 291324,
                    R.string.lbl_pvc_upgrade_to_premium_dlg, R.string.lbl_pvc_upgrade_to_premium_description,
                    R.string.btn_upgrade_now, true, R.drawable.pvc_payment_dlg_image, true, true, this, this);
        premiumUpgradeDialog.resizeIllustration();
        cancelPremiumTimer();
        UiUtils.setViewVisible(llPremiumTimerBanner, false);
        setVideoPaused(true);
        showDialog(premiumUpgradeDialog);
    }


    /**
     * Needs publicChat to be set. Input shows when sending is allowed, and the instruction shows
     * for locked chats.
     */
    public void updateInputVisibility() {
        UiUtils.setViewVisible(rlChatInputBar, publicChat.isSendMessageEnabled());
        UiUtils.setViewVisible(tvChatInstruction, publicChat.isLockedChat());
    }

    private void cancelPremiumTimer() {
        if (premiumTimer != null) {
            premiumTimer.cancel();
        }
    }

    /**
     * Order matters. retryDialog must exist before checkConnectionAndLoad can show it, views must
     * be bound before the loading dialog is used, and listeners join before the fetch so its
     * events are received. Any missing intent, extras or chat finishes the screen with the generic
     * error.
     */
    private void handleIntent() {

        Intent intent = getIntent();
        if (intent == null) {
            finishWithError(null);
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finishWithError(null);
            return;
        }
        // A missing chat id becomes an empty string, and the lookup result decides whether to
        // continue.
        chatId = bundle.getString("EXTRA_CHAT_ID", "");
        LiveChat chat = PublicVideoChatController.getInstance().getChatById(chatId);
        if (chat == null) {
            finishWithError(null);
            return;
        }
        arrivingFromNotification = bundle.getBoolean("EXTRA_ARRIVING_FROM_NOTIFICATION", false);
        retryDialog = new ConfirmationDialog(this, 404, getConnectivityErrorMessage(),
                getString(R.string.dlg_btn_retry), false, this);
        MessageDialog.Builder builder = new MessageDialog.Builder(this, 999);
        builder.setMessage(getString(R.string.dlg_msg_profanity_warning));
        builder.setPositiveText(getString(R.string.dlg_btn_edit_message));
        builder.setClickListener(this);
        profanityDialog = builder.build();
        bindViews();
        registerLiveChatListeners();
        checkConnectionAndLoad();
        if (chat.isSendMessageEnabled()) {
            // The keyboard listener and wake lock are set up only when the chat allows sending.
            registerKeyboardListener();
            PowerManager powerManager = (PowerManager) UtterApp.appContext.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.setReferenceCounted(false);
        }
        initMediaPlayer();

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers without an activity context launch the screen. The
     * notification extra is not set, so back behaves normally.
     */
    public static void start(Context context, String chatId) {
        Intent intent = new Intent(context, ScrPublicVideoChatConversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_CHAT_ID", chatId);
        context.startActivity(intent);
    }

    /**
     * True only for a loaded premium chat viewed by a user who has not paid.
     */
    private boolean isPremiumRestricted() {
        return publicChat != null && publicChat.isPremiumChat() && !SubscriptionController.getInstance().isPaidUser();
    }

    /**
     * Example: a timer started 240000 ms before the pause adds 240000 ms to the chat's tally and
     * cancels the running timer.
     */
    private void saveTimeSpentOnPremiumChat() {
        if (premiumStartTime != -1 && isPremiumRestricted()) {
            cancelPremiumTimer();
            long endTime = System.currentTimeMillis();
            long durationMillis = endTime - premiumStartTime;
            PublicVideoChatController.getInstance().addTimeSpentInChat(publicChat.getId(), durationMillis);
            Logger.log(Log.DEBUG, TAG, "saveUserTimeSpentForPremiumChat " + endTime
                    + " time spent " + TimeUtils.formatDurationHours(durationMillis, false));
        }
    }

    /**
     * Leaves exactly the five channels joined in registerLiveChatListeners.
     */
    private void unregisterLiveChatListeners() {
        EventCenter.getInstance().getChannel(19).unregister(ScrPublicVideoChatConversation.this);
        EventCenter.getInstance().getChannel(3).unregister(ScrPublicVideoChatConversation.this);
        EventCenter.getInstance().getChannel(8).unregister(ScrPublicVideoChatConversation.this);
        EventCenter.getInstance().getChannel(15).unregister(ScrPublicVideoChatConversation.this);
        EventCenter.getInstance().getChannel(4).unregister(ScrPublicVideoChatConversation.this);
    }

    /**
     * Cancels any earlier timer first, so only one premium countdown runs.
     */
    private void startPremiumTimer(long millis) {
        cancelPremiumTimer();
        premiumTimer = new PremiumTimer(millis, 1000);
        premiumTimer.start();
    }

    /**
     * Active chats only. Example trace: PAUSED sets videoPaused to true, and then PLAYING reloads
     * the stream URL from 0 and clears the flag. BUFFERING after PAUSED clears it without a
     * reload.
     */
    class VideoPlayerListener extends AbstractYouTubePlayerListener {
        @Override
        public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
            super.onStateChange(youTubePlayer, state);
            if (publicChat.isActiveChat()) {
                // In an active chat, moving to PLAYING after a PAUSED state calls loadVideo() with the
                // chat URL again instead of just continuing. videoPaused reflects only whether the
                // latest state was PAUSED.
                boolean playback = (videoPaused && state == PlayerConstants.PlayerState.PLAYING);
                if (playback) {
                    videoPaused = false;
                    youTubePlayer.loadVideo(publicChat.getsUrl(), 0);
                } else {
                    videoPaused = (state == PlayerConstants.PlayerState.PAUSED);
                }
            }
        }

        @Override
        public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
            super.onError(youTubePlayer, error);
            // Player errors are only logged. No retry or UI change follows.
            Logger.log(Log.DEBUG, TAG, "video onError: " + error.name());
        }
    }

    /**
     * Shows the time left until the scheduled start, once a second, and switches to the plain
     * upcoming label when it runs out.
     */
    public class UpcomingCountDownTimer extends CountDownTimer {

        UpcomingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvPVCUpcoming.setText(getString(R.string.lbl_pvc_state_upcoming));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String timeText = TimeUtils.formatDurationHours(millisUntilFinished, false);
            tvPVCUpcoming.setText(String.format(getString(R.string.lbl_pvc_state_upcoming_with_time), timeText));
        }
    }

    /**
     * Mirrors playback once a second. On finish it shows 100 % for 300 ms, then resets the bar to
     * 0 and restores the play icon.
     */
    public class AudioProgressTimer extends CountDownTimer {

        AudioProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvPlayingTimerText.setText(getString(R.string.lbl_audio_progress_start));
            pbAudioProgress.setProgress(100);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pbAudioProgress.setProgress(0);
                    ivRecPlay.setImageResource(R.drawable.ic_play);
                }
            }, 300);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int progress = 0;
            int playingMillis = mediaPlayer.getCurrentPosition();
            int totalMillis = mediaPlayer.getDuration();
            String playingTimeStr = TimeUtils.formatMinutesSeconds(playingMillis);
            tvPlayingTimerText.setText(playingTimeStr);
            if (totalMillis > 0) {
                // Example: 15000 ms played of 60000 gives 15000*100/60000 = 25. A zero or negative
                // duration leaves progress at 0.
                progress = (playingMillis * 100) / totalMillis;
            }
            pbAudioProgress.setProgress(progress);
        }
    }

    /**
     * Null-safe. Cancelling the playback timer resets the play icon, label and bar. Cancelling any
     * other timer copies the recording timer's text into savedRecordingTime.
     */
    private void stopTimer(CountDownTimer timer) {
        if (timer != null) {
            timer.cancel();
            if (timer instanceof AudioProgressTimer) {
                ivRecPlay.setImageResource(R.drawable.ic_play);
                tvPlayingTimerText.setText(getString(R.string.lbl_audio_progress_start));
                pbAudioProgress.setProgress(0);
            } else {
                savedRecordingTime = tvRecordingTimerText.getText().toString();
            }
        }
    }

    /**
     * Shows the free time left once a second. When it runs out, the upgrade dialog shows, which
     * also pauses the video and hides the banner.
     */
    private class PremiumTimer extends CountDownTimer {
        public PremiumTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            showPremiumUpgrade();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String remainingTimeMessage = TimeUtils.formatDurationHours(millisUntilFinished, false);
            tvPremiumTimerText.setText(String.format(getString(R.string.msg_pvc_premium_timer_text), remainingTimeMessage));
        }
    }

    public class RecordingTimer extends CountDownTimer {

        RecordingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Runs the stop button's handler, so a recording that reaches two minutes ends on the
            // recorded panel. The timer text is then stored and reset to its start label.
            onClick(llRecStopContainer);
            savedRecordingTime = tvRecordingTimerText.getText().toString();
            tvRecordingTimerText.setText(getString(R.string.lbl_audio_progress_start));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows elapsed time. Example: 83000 ms remaining formats 37000 ms.
            String mtcTimeText = TimeUtils.formatMinutesSeconds(120000 - millisUntilFinished);
            tvRecordingTimerText.setText(mtcTimeText);
        }
    }
}
