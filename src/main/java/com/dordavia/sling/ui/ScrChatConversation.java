/*
 * Drives the screen for one chat session. onCreate resolves the session from the intent, fills the
 * toolbar header, and hands the message list to a ChatConversationFragment. For active sessions
 * only, it also builds the bottom input bar and registers on the event channels. User actions
 * (text, hold-to-record audio, camera or gallery media, feedback, word corrections, dictionary
 * lookups) are sent through ChatMessageSender and reported as integer codes to the EventCallback
 * passed to setChatController. Events from EventCenter arrive in eventNotify and are moved to the
 * UI thread with runOnUiThread. The flags isRecording and isTyping, and the public selection
 * fields, are shared between touch handlers, timers and event callbacks, so they must be updated
 * together.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.TypingStatusEvent;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.TranslationController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.media.TextToSpeechManager;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.translate.APIDictionary;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StoragePaths.FolderType;
import com.dordavia.sling.util.StoragePaths.MediaType;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, touch, long-click, text-change and event listener. onClick and
 * eventNotify therefore dispatch on view ids and event codes instead of using per-view listener
 * objects.
 */
public class ScrChatConversation extends PermissionActivity implements UiMarker, View.OnClickListener,
        View.OnTouchListener, TextWatcher, View.OnLongClickListener, EventListener {

    // intent extras
    public static final String EXTRA_SESSION_ID = "session_id";

    //constants
    private static final String TAG = "ScrChatConversation";

    // request codes
    private static final int REQUEST_CODE_GALLERY = 101;
    /**
     * Request codes let onActivityResult tell results apart. The gallery, photo and video flows
     * each start the caption screen next, so their final result always comes back under
     * REQUEST_CODE_ADD_CAPTION.
     */
    private static final int REQUEST_CODE_CAPTURE_PHOTO = 102;
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 103;
    private static final int REQUEST_CODE_ADD_CAPTION = 3;
    private static final int REQUEST_CODE_COLLECTION = 4;

    //dialog IDs
    private static final int DLG_ID_FILE_TOO_LARGE = 0;
    /**
     * Each confirmation dialog gets one of these ids. onClick reads the id back from the pressed
     * button's tag to know which dialog the button belongs to.
     */
    private static final int DLG_ID_FEEDBACK_CONFIRM = 9999;
    private static final int DLG_ID_END_CHAT_CONFIRM_MANUAL = 9998;
    private static final int DLG_ID_SESSION_ENDED = 9997;

    // recording duration timer
    // respective constants
    private static final int RECORDING_TIMER_ON_TICK = 1000;
    /**
     * Recording is capped at 31000 ms. The timer ticks every 1000 ms to refresh the remaining-time
     * label, and its onFinish stops the recording and sends the clip.
     */
    private static final int RECORDING_TIMER_TOTAL = 31000;

    // corresponding fields
    private boolean isRecording = false;
    /**
     * True between sending a typing-started action and its matching typing-stopped action, so each
     * burst of input sends only one start.
     */
    private boolean isTyping = false;
    /**
     * Read from the session in onCreate. When false, the input bar is hidden, no events are
     * registered and the wake lock is never created.
     */
    private boolean isSessionActive;
    /**
     * Lets onBackPressed and the close icon know the overlay must be dismissed first.
     */
    private boolean isDictionaryShown;

    // down counter for recording duration
    private CountDownTimer recordingTimer;

    //various components
    private ResizableDialog mediaPickerDialog;
    /**
     * Created only for active sessions. It speaks the looked-up dictionary word and is shut down
     * in onDestroy.
     */
    private TextToSpeechManager audioPlayer;
    private LoadingProgressDialog chatServerDialog;
    private ConfirmationDialog endSessionDialog;
    private ConfirmationDialog sessionEndedDialog;
    private ConfirmationDialog feedbackDialog;

    // data fileds
    public int selectionStart = -1;
    /**
     * Public selection fields written by other code when the user selects a word; -1 and null mean
     * nothing is selected. selectionStart and selectionEnd are character offsets into selectedText
     * and become the index ranges of corrections and translations.
     */
    public int selectionEnd = -1;
    /**
     * Passed to the controller with the keyboard shown/hidden codes and when correction mode
     * closes. Reset to -1 whenever the dictionary overlay closes.
     */
    public int selectedPosition = -1;
    public String selectedText = null;
    public ChatConversation selectedMessage = null;

    /**
     * Receives every UI notification as an integer code plus optional data. Handlers call it
     * without a null check, so it must be set through setChatController before the user interacts
     * or events arrive.
     */
    private EventCallback chatController;

    private UtterUser toUser;
    /**
     * Built in onCreate. loadHeaderData reads its title and subtitle as text and decodes its
     * summary as an image path.
     */
    private ReminderConfig headerData;
    private String profilePhotoPath;
    private String trendName;

    /**
     * Taken from the intent extra or from the controller's current session, then overwritten by
     * session.getSessionId(). Each send looks the session up again by this id.
     */
    private long sessionId;

    /**
     * Picks the standard-user or tutor integer resource, depending on isStandardUser.
     */
    private int maxMessageLength;

    // common toolbar views
    private TextView userNameView;
    private TextView topicNameView;
    private ImageView recipientPicView;
    private ImageView userPresenceView;
    private ImageView collectionView;
    private LinearLayout tooltipLayout;
    private TextView tooltipTitleView;
    private TextView tooltipMessageView;
    private Button tooltipPositiveButton;
    private Button tooltipNegativeButton;
    private LinearLayout tooltipButtonsLayout;
    /**
     * Shown instead of the collection icon while the chat box has text; tapping it switches to the
     * feedback input.
     */
    private ImageView messageToggleView;

    // word translation overlay fields
    private RelativeLayout wordTranslationLayout;
    private RelativeLayout inputLayout;
    private ImageView speakerView;
    private TextView wordToTranslateView;
    private TextView translatedWordView;
    private TextView wordDescriptionView;
    /**
     * Renders the HTML word meaning; plain-text fallbacks use wordDescriptionView instead.
     */
    private WebView descriptionWebView;
    private ProgressBar dictionaryProgressBar;
    private ImageView closeView;

    /**
     * Generated before the camera preview starts so the result handler knows which file was
     * written. That file is deleted if the capture is cancelled.
     */
    private String cameraImagePath;
    private String cameraVideoPath;
    /**
     * Created only for active sessions, with reference counting off, so one release undoes any
     * number of acquires made during mic presses.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * When true, onKeyDown uses any key to leave correction mode instead of passing the key on.
     */
    public boolean isCorrectingWord = false;

    // feedback ticker fields
    private boolean isFeedbackVisible;
    /**
     * Persisted under IS_FEEDBACK_TOOLTIP_SHOWN, so once the tooltip is dismissed it stays hidden
     * in later sessions.
     */
    private boolean isFeedbackTooltipShown;
    /**
     * The three recording colour animators repeat forever. They are kept in fields so
     * animateRecordingColors(false) can end them.
     */
    private ValueAnimator layoutColorAnimator;
    private ValueAnimator timerTextColorAnimator;
    private ValueAnimator instructionTextColorAnimator;

    /**
     * A new Timer and task are created for each timeout. cancelTypingTimer must run before
     * scheduling so only one timeout is pending.
     */
    private Timer typingTimer = null;
    private TypingTimeoutTask typingTimerTask = null;

    /**
     * Shared by flipViews: the outgoing half speeds up and the incoming half slows down.
     */
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /////////////////////////////////////////////////////////////////////////////////////
    //GUI METHODS
    /////////////////////////////////////////////////////////////////////////////////////

    private void setRecordingMode(boolean recording) {
        // Swaps the bottom bar between the text input and the recording indicator. The send area
        // is shrunk to zero size instead of hidden, and the camera and collection icons are hidden
        // while recording.
        RelativeLayout rlMsgSend = (RelativeLayout) findViewById(R.id.rlMsgSend);
        ImageView ivCamera = (ImageView) findViewById(R.id.ivCamera);
        RelativeLayout llRecording = (RelativeLayout) findViewById(R.id.llRecording);
        TextView tvRecordTimer = (TextView)llRecording.findViewById(R.id.tvRecordTimer);
        TextView tvRecInstruction = (TextView)llRecording.findViewById(R.id.tvRecInstruction);


        // The timer label is reset only when leaving recording; while recording,
        // RecordingCountDownTimer overwrites it every tick.
        if(!recording){
            tvRecordTimer.setText(R.string.tv_bot_audio_record_timer_start);
        }
        // The send area is passed in, and its parent's background is what pulses. Ending the
        // animators leaves their last colour in place, so the else branch below sets that parent
        // back to white.
        animateRecordingColors(recording, rlMsgSend,tvRecordTimer,tvRecInstruction);

        LayoutParams lp = (LayoutParams) rlMsgSend.getLayoutParams();
        // Zero width and height collapse the send area while it keeps its layout params and rules,
        // so restoring WRAP_CONTENT/MATCH_PARENT brings it back unchanged.
        if (recording) {
            lp.height = 0;
            lp.width = 0;
        } else {
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.width = LayoutParams.MATCH_PARENT;
            ((ViewGroup)rlMsgSend.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
        }
        rlMsgSend.setLayoutParams(lp);
        ivCamera.setVisibility(recording ? View.GONE : View.VISIBLE);
         llRecording.setVisibility(recording ? View.VISIBLE : View.GONE);

        // The collection icon is only wired up for non-standard users in initViews, so it is left
        // alone otherwise.
        if (!UtterApp.isStandardUser) {
            collectionView.setVisibility(recording ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Toggles between the send icon (text present) and the camera/mic icons (empty box). It is
     * driven by afterTextChanged with true when length > 0, and reset by the keyboard-disabled
     * command. For non-standard users it also swaps the collection icon for the feedback toggle
     * and shows the one-time tooltip with only its positive button.
     */
    private void setSendMode(boolean enable) {
        LinearLayout llCameraMic = (LinearLayout) findViewById(R.id.llCameraMic);
        ImageView ivSend = (ImageView) findViewById(R.id.ivSend);
        LayoutParams lp = (LayoutParams) ivSend.getLayoutParams();
        if (enable) {
            llCameraMic.setVisibility(View.GONE);
            // With camera and mic gone, the send icon is pinned to the right edge. Passing 0 in
            // the else branch removes that rule again.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ivSend.setLayoutParams(lp);
            ivSend.setVisibility(View.VISIBLE);
            if (!UtterApp.isStandardUser) {
                messageToggleView.setVisibility(View.VISIBLE);
                collectionView.setVisibility(View.GONE);
                // The tooltip reappears each time text is entered until a tooltip button or toggle
                // sets isFeedbackTooltipShown.
                if(!isFeedbackTooltipShown){
                    tooltipLayout.setVisibility(View.VISIBLE);
                    tooltipButtonsLayout.setVisibility(View.VISIBLE);
                    tooltipNegativeButton.setVisibility(View.INVISIBLE);
                    tooltipPositiveButton.setVisibility(View.VISIBLE);
                }

            }
        } else {
            llCameraMic.setVisibility(View.VISIBLE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            ivSend.setLayoutParams(lp);
            ivSend.setVisibility(View.GONE);
            if (!UtterApp.isStandardUser) {
                messageToggleView.setVisibility(View.GONE);
                collectionView.setVisibility(View.VISIBLE);
                if(!isFeedbackTooltipShown){
                    tooltipLayout.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Switches the bottom bar between chat input and feedback input and carries the draft across,
     * so text is never lost. For example, "  hello " in the chat box becomes "hello" in the
     * feedback box, focused with the cursor at the end. With animate it uses flipViews, otherwise
     * it just swaps visibility.
     */
    private void switchFeedbackInput(boolean showFeedback, boolean animate) {
        isFeedbackVisible = showFeedback;
        RelativeLayout chatLayout = (RelativeLayout) findViewById(R.id.rlBottomBarEditTextCameraMic);
        RelativeLayout feedbackLayout = (RelativeLayout) findViewById(R.id.rlBottomBarSendFeedback);
        EditText editText = (EditText) findViewById(R.id.etChatMessage);
        EditText etFeedback = (EditText) findViewById(R.id.etFeedback);

        if (showFeedback) {
            etFeedback.setText(editText.getText().toString().trim());
            etFeedback.requestFocus();
            etFeedback.setSelection(etFeedback.getText().length());
        } else {
            editText.setText(etFeedback.getText().toString().trim());
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        }

        if (animate) {
            if (showFeedback) {
                flipViews(chatLayout, feedbackLayout);
            } else {
                flipViews(feedbackLayout, chatLayout);
            }
        } else {
            chatLayout.setVisibility(showFeedback ? View.GONE : View.VISIBLE);
            feedbackLayout.setVisibility(showFeedback ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * With animate true, it builds and starts three looping animators: the parent background
     * cycles ultralight→light→ultralight, and both labels cycle light→white→light. First and last
     * keyframes match, so each 3800 ms loop restarts with no jump. With animate false, it only
     * ends any that are running.
     */
    private void animateRecordingColors(boolean animate, RelativeLayout llRecording, TextView tvRecordTimer, TextView tvRecInstruction) {
        int[] transitionColors = new int[]{getResources().getColor(R.color.primary_ultralight),
                getResources().getColor(R.color.primary_light), getResources().getColor(R.color.primary_ultralight)};
        int[] colorsTransition = new int[]{getResources().getColor(R.color.primary_light),
                getResources().getColor(R.color.white), getResources().getColor(R.color.primary_light)};
        if (animate) {
            layoutColorAnimator = createColorAnimator(llRecording.getParent(), "backgroundColor", transitionColors);
            timerTextColorAnimator = createColorAnimator(tvRecordTimer, "textColor", colorsTransition);
            instructionTextColorAnimator = createColorAnimator(tvRecInstruction, "textColor", colorsTransition);
            layoutColorAnimator.start();
            timerTextColorAnimator.start();
            instructionTextColorAnimator.start();
        } else {
            cancelAnimator(layoutColorAnimator);
            cancelAnimator(timerTextColorAnimator);
            cancelAnimator(instructionTextColorAnimator);
        }
    }

    /**
     * Ends recording without sending: the path returned by stopAudioRecording is not used here. It
     * serves cancel gestures and the mic-disabled command, while ACTION_UP and the timer's
     * onFinish send the clip.
     */
    private void stopAudioRecording() {
        isRecording = false;
        setRecordingMode(false);
        cancelAudioRecordingTimer();
        MediaUtils.getInstance().stopAudioRecording();
    }

    /**
     * Nulling the field makes repeated calls harmless no-ops.
     */
    private void cancelAudioRecordingTimer() {
        Logger.log(Log.DEBUG, TAG, "cancelAudioRecordingTimer(): in cancel recording timer");
        if(recordingTimer != null){
            recordingTimer.cancel();
            recordingTimer = null;
            Logger.log(Log.DEBUG, TAG, "cancelAudioRecordingTimer(): recording timer cancelled");
        }
    }

    /**
     * Both the task and its Timer are cancelled; Timer.cancel also ends that timer's background
     * thread. Fields are nulled so the next scheduleTypingTimeout starts fresh.
     */
    private void cancelTypingTimer() {
        if (typingTimerTask != null) {
            typingTimerTask.cancel();
            typingTimerTask = null;
        }
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
    }

    /**
     * Sends the recorded file as media type 2 with no caption, then reports ivMic with data 2; the
     * press in onTouch reports the same id with 1.
     */
    private void sendAudioMessage(String audioPath) {
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        ChatMessageSender.getInstance().sendMediaMessage(sessionId, audioPath, null, 2,
                ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
        chatController.onEvent(R.id.ivMic, 2);
    }

    /**
     * Unregister events
     */
    private void unregisterEvents() {
        // Removes the listener from the same seven channels registerEvents joins. The dictionary
        // channel 11 is handled separately by unregisterDictionaryEvent.
        EventCenter.getInstance().getChannel(5).unregister(this);
        EventCenter.getInstance().getChannel(4).unregister(this);
        EventCenter.getInstance().getChannel(3).unregister(this);
        EventCenter.getInstance().getChannel(12).unregister(this);
        EventCenter.getInstance().getChannel(6).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
        EventCenter.getInstance().getChannel(15).unregister(this);
    }

    /**
     * end() jumps the animator to its final value and stops it. The null and running checks let
     * this run before recording ever started.
     */
    private void cancelAnimator(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    /**
     * Two-step flip around the X axis. The first view turns 0→90° in 250 ms and is hidden; then
     * the second turns -90→0° in 250 ms. The shadow is hidden during the flip and shown again 250
     * ms after the second half starts, once it has finished.
     */
    private void flipViews(final View collapsible, final View expandable) {
        final ObjectAnimator flip1Out = ObjectAnimator.ofFloat(collapsible, "rotationX", 0, 90);
        flip1Out.setDuration(250);
        flip1Out.setInterpolator(accelerateInterpolator);

        final ObjectAnimator flip2In = ObjectAnimator.ofFloat(expandable, "rotationX", -90, 0);
        flip2In.setDuration(250);
        flip2In.setInterpolator(decelerateInterpolator);

        flip1Out.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                collapsible.setVisibility(View.GONE);
                flip2In.start();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.rlBottomBarShadow).setVisibility(View.VISIBLE);
                    }
                }, 250);
                expandable.setVisibility(View.VISIBLE);
                // Resets the hidden view's rotation to upright so it shows correctly the next time
                // it flips in.
                ObjectAnimator flip1In = ObjectAnimator.ofFloat(collapsible, "rotationX", -90, 0);
                flip1In.start();
            }
        });

        findViewById(R.id.rlBottomBarShadow).setVisibility(View.GONE);
        flip1Out.start();
    }

    /**
     * ofInt with ArgbEvaluator blends each ARGB channel separately rather than the packed integer.
     * The property name maps to a setter such as setBackgroundColor or setTextColor on the target.
     * Because it repeats forever, callers must end it.
     */
    private ValueAnimator createColorAnimator(Object target, String propertyName, int[] colors) {
        ValueAnimator colorAnimation = ObjectAnimator.ofInt(target, propertyName, colors);
        colorAnimation.setDuration(3800);
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setInterpolator(new LinearInterpolator());
        return colorAnimation;
    }


    /**
     * Looks the session up on each call and returns its from-id, which is what callers pass as the
     * sender.
     */
    private String getSenderName() {
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        return ChatMessageSender.getFromId(session);
    }

    /**
     * Returns the session's to-id, used as the receiver of actions and messages.
     */
    private String getReceiverName() {
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        return ChatMessageSender.getToId(session);
    }


    /////////////////////////////////////////////////////////////////////////////////////
    //GUI methods (visible)
    /////////////////////////////////////////////////////////////////////////////////////

    private void showFeedbackInput() {
        // Showing feedback always uses the animated flip; sendFeedback switches back without
        // animation.
        isFeedbackVisible = true;
        switchFeedbackInput(true, true);
    }

    /**
     * Reads and clears the feedback box. For non-empty trimmed text it sends action 27 and then
     * the feedback message, and reports ivSendFeedback to the controller. Empty text sends
     * nothing, but the input is still switched back to chat.
     */
    private void sendFeedback() {
        EditText etFeedback = (EditText) findViewById(R.id.etFeedback);
        final String message = etFeedback.getText().toString().trim();
        etFeedback.setText("");
        if (!StringUtils.isEmpty(message)) {
            ChatMessageSender.getInstance().sendAction(sessionId, 27, getSenderName(), getReceiverName());
            ChatMessageSender.getInstance().sendFeedbackMessage(sessionId, message, false, false,
                    getSenderName(), getReceiverName());
            chatController.onEvent(R.id.ivSendFeedback, null);
        }
        switchFeedbackInput(false, false);
    }


    /**
     * Uses the layout toolbar as the action bar with its title hidden and a custom up indicator,
     * and caches the header views that loadHeaderData and the presence updates write to.
     */
    private void initToolbar() {
        // initializing views
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        }
        userNameView = (TextView) findViewById(R.id.tvUserName);
        topicNameView = (TextView) findViewById(R.id.tvTopicName);
        recipientPicView = (ImageView) findViewById(R.id.ivRecipientPic);
        userPresenceView = (ImageView) findViewById(R.id.ivUserPresence);

    }


    /**
     * Replaces any previous reference. Callers stop the old timer through
     * cancelAudioRecordingTimer before a new press can start one.
     */
    private void startAudioRecordingTimer() {
        Logger.log(Log.DEBUG, TAG, "initAudioRecordingTimer(): in init recording timer");
       recordingTimer = new RecordingCountDownTimer(RECORDING_TIMER_TOTAL, RECORDING_TIMER_ON_TICK);
        recordingTimer.start();
        Logger.log(Log.DEBUG, TAG, "initAudioRecordingTimer(): recording timer started");
    }

    /**
     * Wires up the input bar for active sessions only. Non-standard users get the collection,
     * feedback toggle and tooltip views. Standard users get adjusted chat-box margins, the word
     * translation overlay views, and initial enabled states read from ChatController. Both get the
     * mic, send and text watchers, plus a layout listener that detects the soft keyboard.
     */
    private void initViews(){
        // camera icon
        ImageView ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivCamera.setOnClickListener(this);

        // set appropriate message edittext limit
        maxMessageLength = UtterApp.isStandardUser ?
                getResources().getInteger(R.integer.chat_edittext_length)
                : getResources().getInteger(R.integer.chat_tutor_edittext_length);
        EditText etMessage = (EditText) findViewById(R.id.etChatMessage);
        // The length filter rejects input beyond maxMessageLength. Filters also apply to setText,
        // so text inserted from a collection is cut to the same limit.
        etMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxMessageLength)});

        collectionView = (ImageView) findViewById(R.id.ivCollection);
        ImageView feedBackToggle = (ImageView) findViewById(R.id.ivFeedBackToggle);
        messageToggleView = (ImageView) findViewById(R.id.ivMessageToggle);

        // collection icon
        if (!UtterApp.isStandardUser) {
            // These views are looked up only in this branch, so tooltip and toggle fields stay
            // null for standard users.
            collectionView.setVisibility(View.VISIBLE);
            collectionView.setOnClickListener(this);
            feedBackToggle.setOnClickListener(this);
            messageToggleView.setOnClickListener(this);

            tooltipLayout = (LinearLayout)findViewById(R.id.llTooltip);
            tooltipTitleView = (TextView)findViewById(R.id.tvToolTipTitle);
            tooltipMessageView = (TextView)findViewById(R.id.tvToolTipMsg);
            tooltipButtonsLayout = (LinearLayout)tooltipLayout.findViewById(R.id.llTooltipButtons);
            tooltipPositiveButton = (Button)tooltipButtonsLayout.findViewById(R.id.btnTTPositive);
            tooltipNegativeButton = (Button)tooltipButtonsLayout.findViewById(R.id.btnTTNegative);
            findViewById(R.id.btnTTNegative).setOnClickListener(this);
            findViewById(R.id.btnTTPositive).setOnClickListener(this);
            // Restores the persisted tooltip state; the default false means the tooltip is shown
            // until dismissed once.
            isFeedbackTooltipShown = SettingsManager.getInstance().getBoolean("IS_FEEDBACK_TOOLTIP_SHOWN",false);

        } else {
            // adjust chat box margins
            EditText editText = (EditText) findViewById(R.id.etChatMessage);
            // Standard users have no collection icon, so the chat box gets a left margin from
            // resources and equal top and bottom margins.
            LayoutParams etParams = (LayoutParams) editText.getLayoutParams();
            int leftMargin = (int) getResources().getDimension(R.dimen.chat_box_left_margin_for_student);
            int topMargin = (int) getResources().getDimension(R.dimen.chat_box_top_bottom_margin);
            etParams.setMargins(leftMargin, topMargin, 0, topMargin);
            editText.setLayoutParams(etParams);

            // word translation overlay layouts
            wordTranslationLayout = (RelativeLayout) findViewById(R.id.rlBottomBarWordTranslation);
            inputLayout = (RelativeLayout) findViewById(R.id.rlBottomBarEditTextCameraMic);
            speakerView = (ImageView) wordTranslationLayout.findViewById(R.id.ivAudioSpeaker);
            wordToTranslateView = (TextView) wordTranslationLayout.findViewById(R.id.tvWordToTranslate);
            translatedWordView = (TextView) wordTranslationLayout.findViewById(R.id.tvTranslatedWord);
            wordDescriptionView = (TextView) wordTranslationLayout.findViewById(R.id.tvDescription);
            descriptionWebView = (WebView) wordTranslationLayout.findViewById(R.id.wvDescription);
            // The WebView is drawn with a software layer instead of hardware acceleration.
            descriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dictionaryProgressBar = (ProgressBar) wordTranslationLayout.findViewById(R.id.pbDicProgress);
            closeView = (ImageView) wordTranslationLayout.findViewById(R.id.ivClose);

            // The initial enabled state comes from the controller; later changes arrive as command
            // events through handleCommandEvent.
            setInputEnabled(ChatController.getInstance().isKeyboardEnabled());
            setMicEnabled(ChatController.getInstance().isMicEnabled());
            setCameraEnabled(ChatController.getInstance().isMicEnabled());
        }

        // various icons
        ImageView ivMic = (ImageView) findViewById(R.id.ivMic);
        // The mic uses a touch listener rather than a click so recording can run while the finger
        // is held down.
        ivMic.setOnTouchListener(this);
        ImageView ivSend = (ImageView) findViewById(R.id.ivSend);
        ivSend.setOnClickListener(this);

        // feedback icon
        if (!UtterApp.isStandardUser) {
            ImageView ivSendFeedback = (ImageView) findViewById(R.id.ivSendFeedback);
            ivSendFeedback.setOnClickListener(this);
        }

        // message edit text
        final EditText etChatMessage = (EditText) findViewById(R.id.etChatMessage);
        // The activity watches the chat box both to switch send mode and to send
        // typing-started/stopped actions.
        etChatMessage.addTextChangedListener(this);
        // feedback edit text
        final EditText etFeedback = (EditText) findViewById(R.id.etFeedback);
        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TextView tvFeedbackHint = (TextView)findViewById(R.id.tvFeedbackHint);
                LayoutParams layoutParams = (LayoutParams) etFeedback.getLayoutParams();
                // When there is feedback text, a hint appears and the box moves up using the
                // larger bottom-margin dimension.
                if(s.length() > 0){

                    tvFeedbackHint.setVisibility(View.VISIBLE);
                    layoutParams.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.feedback_chat_box_bottom_margin_with_hint));
                    etFeedback.setLayoutParams(layoutParams);
                }else{
                    tvFeedbackHint.setVisibility(View.GONE);
                    layoutParams.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.feedback_chat_box_bottom_margin));
                }
            }
        });

        // on message edit text taps, word translation views are to be closed
        etChatMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch reports code 8 to the controller. Returning false lets the EditText
                // still handle the touch for focus and cursor placement.
                chatController.onEvent(8, null);
                return false;
            }
        });

        // soft keyboard visibility is derived from the visible display frame height
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The keyboard threshold is 100 dp, plus 48 dp on API 21 and above, converted to pixels.
        // At density 2.0 on API 21+, that is 148 dp = 296 px.
        final int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100 + (Build.VERSION.SDK_INT >=21 ? 48 : 0) , contentView.getResources().getDisplayMetrics());
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            final Rect visibleDisplayFrame = new Rect();
            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
                // heightDiff is the root view height minus the visible frame height. For example,
                // 1920 - 1100 = 820 ≥ 296, so the keyboard counts as shown; a difference of 100
                // counts as hidden.
                int heightDiff = contentView.getRootView().getHeight() -
                        (visibleDisplayFrame.bottom - visibleDisplayFrame.top);
                boolean isReallyShown = heightDiff >= threshold;
                if (!isReallyShown) {
                    if(!UtterApp.isStandardUser) {
                        getSupportActionBar().show();
                    }
                    // Fires on every global layout pass, so the controller receives code 4
                    // (hidden) or 3 (shown) repeatedly, each time with the current
                    // selectedPosition. Non-standard users also lose the action bar while the
                    // keyboard is up.
                    chatController.onEvent(4, selectedPosition);
                } else {
                    if(!UtterApp.isStandardUser) {
                        getSupportActionBar().hide();
                    }
                    chatController.onEvent(3, selectedPosition);
                }
            }
        };
        // The listener stays attached for the life of the content view.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Runs on the UI thread (posted by eventNotify for code 21) and casts the event data to
     * ChatConversationAction. Enable and disable codes change the mic, input and camera widgets
     * directly. Codes that arrive while input is disabled also reset send mode, so a stale send
     * icon does not stay visible.
     */
    private void handleCommandEvent(Object eventData) {
        ChatConversationAction action = (ChatConversationAction) eventData;
        switch (action.getAction()){
            // mic cases
            case 8:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_MIC_ENABLED");
                setMicEnabled(true);
                break;
            case 9:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_MIC_DISABLED");
                setMicEnabled(false);
                break;
            case 6:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_KEYBOARD_ENABLED");
                setInputEnabled(true);
                break;
            case 7:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_KEYBOARD_DISABLED");
                setInputEnabled(false);
                // reset send button image
                setSendMode(false);
                break;
            case 10:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_CAMERA_ENABLED");
                setCameraEnabled(true);
                break;
            case 11:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_CAMERA_DISABLED");
                setCameraEnabled(false);
                break;
            // These four codes only relay to the controller: 23→10, 24→11, 20→6, 21→7. They change
            // no views here.
            case 23:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_AUDIO_REC_STARTED");
                chatController.onEvent(10, null);
                break;
            case 24:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_AUDIO_REC_STOPPED");
                chatController.onEvent(11, null);
                break;
            case 20:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_TYPING_STARTED");
                chatController.onEvent(6, null);
                break;
            case 21:
                Logger.log(Log.INFO, TAG, "processCommandReceivedEvent(): Received command: ACTION_TYPING_STOPPED");
                chatController.onEvent(7, null);
                break;
            default: break;
        }
    }

    /**
     * Sends action 20, the same code handleCommandEvent logs as typing started when it arrives
     * from the peer.
     */
    private void sendTypingStarted() {
        ChatMessageSender.getInstance().sendAction(sessionId, 20,
                getSenderName(), getReceiverName());
    }

    /**
     * Sends action 21, which is logged as typing stopped on the receiving side.
     */
    private void sendTypingStopped() {
        ChatMessageSender.getInstance().sendAction(sessionId, 21,
                getSenderName(), getReceiverName());
    }

    /**
     * Hides the view for empty data so the toolbar shows no blank line, and shows it with the text
     * otherwise.
     */
    private void setTextOrHide(TextView view, String data) {
        boolean hide = StringUtils.isEmpty(data);
        if (hide) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(data);
        }
    }

    /**
     * Load all header data in screen
     */
    private void loadHeaderData() {
        // load name
        setTextOrHide(userNameView, headerData.getTitle());

        // The subtitle row is hidden when the session has no trend name.
        setTextOrHide(topicNameView, headerData.getSubtitle());

        // load image
        Context context = UtterApp.appContext;
        // The avatar is decoded at the toolbar icon size from resources. The default profile
        // drawable is used whenever decoding returns null.
        int avImageSize = (int) context.getResources().getDimension(R.dimen.ab_profile_ic_width_height);
        Bitmap img = ImageUtils.decodeBitmap(headerData.getSummary(), avImageSize, avImageSize);
        if (img == null) {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.chat_ab_profile);
        }
        recipientPicView.setImageBitmap(img);
    }

    /**
     * A new dialog is built on each tap. Both buttons route to onClick, which dismisses it through
     * the mediaPickerDialog field after starting the chosen flow.
     */
    private void showMediaPicker() {
        mediaPickerDialog = new ResizableDialog(this);
        mediaPickerDialog.setContentView(R.layout.dlg_media_picker);
        mediaPickerDialog.findViewById(R.id.btnFromGallery).setOnClickListener(this);
        mediaPickerDialog.findViewById(R.id.btnCaptureImage).setOnClickListener(this);

        mediaPickerDialog.setCanceledOnTouchOutside(true);
        mediaPickerDialog.show();
    }

    /**
     * The informational dialog has a single OK button and no click listener from this activity.
     */
    private void showFileTooLargeDialog() {
        ConfirmationDialog dlgConf = new ConfirmationDialog(this, DLG_ID_FILE_TOO_LARGE,
                getString(R.string.dlg_msg_file_size_is_too_large), getString(R.string.dlg_btn_ok), true, null);
        dlgConf.show();
    }

    /**
     * Each call makes its own Timer. Callers cancel the previous one first, so at most one timeout
     * is pending: 2000 ms after text changes, 30000 ms during a mic press.
     */
    private void scheduleTypingTimeout(long after) {
        typingTimer = new Timer();
        typingTimerTask = new TypingTimeoutTask();
        typingTimer.schedule(typingTimerTask, after);
    }

    /**
     * Runs on the timer's background thread, so state changes and the network action are posted to
     * the UI thread. That keeps isTyping updated on the same thread that reads it.
     */
    private class TypingTimeoutTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isTyping = false;
                    sendTypingStopped();
                }
            });
        }
    }

    /**
     * Show/Hide corrections view. 'word' parameter is only useful when entering into edit mode.
     *
     * @param showCorrection true if need to show correction else false.
     * @param word           wrong word.
     */
    public void setWordCorrectionMode(boolean showCorrection, String word) {
        // Requires a non-empty word when showCorrection is true, since its first character is
        // read. The whole word is highlighted as one range. Input type follows the first letter:
        // "apple" gives plain text, "Apple" adds sentence capitalisation. When leaving, code 2 is
        // sent with selectedPosition before the selection fields are reset, so the controller
        // still sees the old position.
        isCorrectingWord = showCorrection;
        RelativeLayout rlWordCorrection = (RelativeLayout) findViewById(R.id.rlBottomBarWordCorrection);
        RelativeLayout rlEditTxt = (RelativeLayout) findViewById(R.id.rlBottomBarEditTextCameraMic);
        ImageView ivSendCorrection = (ImageView) rlWordCorrection.findViewById(R.id.ivSendCorrection);
        TextView tvWrongWord = (TextView) rlWordCorrection.findViewById(R.id.tvWrongWord);
        EditText etCorrectWord = (EditText) rlWordCorrection.findViewById(R.id.etCorrectWord);

        if (showCorrection) {
            rlEditTxt.setVisibility(View.GONE);
            rlWordCorrection.setVisibility(View.VISIBLE);

            ivSendCorrection.setOnClickListener(this);

            tvWrongWord.setText(word);
            WordHandler wordHandler = new WordHandler(this);
            SelectedTextIndices thisWord = new SelectedTextIndices(0, word.length());
            ArrayList<SelectedTextIndices> list = new ArrayList<>();
            list.add(thisWord);
            wordHandler.highlightWords(tvWrongWord, list, new ArrayList<SelectedTextIndices>());

            etCorrectWord.setText("");
            // Character.getType tells lowercase letters apart from every other category, so digits
            // and symbols also get sentence capitalisation.
            if (Character.LOWERCASE_LETTER == Character.getType(word.charAt(0))) {
                etCorrectWord.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                etCorrectWord.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            }

            etCorrectWord.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etCorrectWord, InputMethodManager.SHOW_IMPLICIT);
        } else {
            chatController.onEvent(2, this.selectedPosition);

            this.selectionStart = -1;
            this.selectionEnd = -1;
            this.selectedPosition = -1;
            this.selectedMessage = null;
            rlWordCorrection.setVisibility(View.GONE);
            rlEditTxt.setVisibility(View.VISIBLE);
            ivSendCorrection.setOnClickListener(null);
            findViewById(R.id.etChatMessage).requestFocus();
        }
    }

    /**
     * Handles three cases. Loading (dictionary given, showLoading true) shows the word, speaker
     * and a progress bar, blanks the WebView and slides fully. Loaded shows the translation plus
     * either plain text or HTML, with a partial slide. Hide restores the input bar, resets
     * selectedPosition and tells the controller. With show true and a null dictionary, only the
     * layout swap happens.
     */
    public void showDictionary(boolean show, boolean showLoading, APIDictionary dictionary) {
        if (show) {
            hideKeyboard();
            inputLayout.setVisibility(View.GONE);
            wordTranslationLayout.setVisibility(View.VISIBLE);

            Animation animation;
            if (dictionary != null) {
                String wordToFind = dictionary.getWordToFind();
                wordToTranslateView.setText(wordToFind);

                speakerView.setVisibility(View.VISIBLE);
                speakerView.setOnClickListener(this);
                // The speaker icon's tag holds the word so onClick can speak it without other
                // state.
                speakerView.setTag(dictionary.getWordToFind());

                if (showLoading) {
                    dictionaryProgressBar.setVisibility(View.VISIBLE);
                    translatedWordView.setVisibility(View.GONE);
                    wordDescriptionView.setVisibility(View.GONE);
                    descriptionWebView.setVisibility(View.GONE);
                    closeView.setVisibility(View.GONE);
                    // Loading about:blank clears the previous word's description while the new
                    // lookup runs.
                    descriptionWebView.loadUrl("about:blank");

                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                    wordTranslationLayout.startAnimation(animation);
                } else {
                    dictionaryProgressBar.setVisibility(View.GONE);
                    translatedWordView.setVisibility(View.VISIBLE);
                    closeView.setVisibility(View.VISIBLE);

                    String wordDescription = dictionary.getWordMeaning();
                    // The two fixed TranslationController messages are compared ignoring case and
                    // shown as plain text; any other meaning is treated as HTML.
                    if (wordDescription.equalsIgnoreCase(TranslationController.notAvailableMessage)
                            || wordDescription.equalsIgnoreCase(TranslationController.somethingWentWrongMessage)){
                            wordDescriptionView.setText(wordDescription);
                            wordDescriptionView.setVisibility(View.VISIBLE);

                    }
                    else {
                        descriptionWebView.setVisibility(View.VISIBLE);
                        WebSettings settings = descriptionWebView.getSettings();
                        descriptionWebView.getSettings().setLoadWithOverviewMode(true);
                        descriptionWebView.setWebViewClient(new WebViewClient() {

                            @Override
                            public void onLoadResource(WebView view, String url) {
                                // History is cleared on resource loads and page finish so the
                                // description WebView keeps no back stack between words.
                                view.clearHistory();
                                super.onLoadResource(view, url);
                            }
                            @Override
                            public boolean shouldOverrideUrlLoading(
                                    WebView view, String url) {
                                // Returning true stops the WebView from navigating when a link in
                                // the description is tapped.
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                view.clearHistory();
                                super.onPageFinished(view,url);
                            }


                        });
                        settings.setJavaScriptEnabled(false);
                        settings.setDomStorageEnabled(true);
                        // The meaning HTML is loaded with the description URL as base, so relative
                        // references resolve against it; the history URL is empty.
                        descriptionWebView.loadDataWithBaseURL(dictionary.getWordDescriptionUrl(), dictionary.getWordMeaning(), "text/html", "utf-8", "");

                    }




                    String translatedWord = dictionary.getTranslateWord();
                        translatedWordView.setText(translatedWord);

                    closeView.setOnClickListener(this);

                    animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_partial);
                    wordTranslationLayout.startAnimation(animation);
                }
            }

            isDictionaryShown = true;
        } else {
            wordTranslationLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.VISIBLE);

            speakerView.setOnClickListener(null);
            closeView.setOnClickListener(null);

            selectedPosition = -1;
            notifyDictionaryClosed();
            isDictionaryShown = false;
        }
    }

    /**
     * Channel 11 carries dictionary results. It is dropped as soon as a result or not-found event
     * arrives, and again in onDestroy.
     */
    public void unregisterDictionaryEvent(){
        EventCenter.getInstance().getChannel(11).unregister(this);
    }
    /////////////////////////////////////////////////////////////////////////////////////
    //GUI methods (callbacks)
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void afterTextChanged(Editable s) {
        // Any text switches to the send icon; an empty box restores the camera and mic.
        setSendMode(s.length() > 0);
    }

    /**
     * Called by EventCenter for the registered channels, possibly off the main thread. View work
     * is therefore posted with runOnUiThread, capturing eventData in the runnables. Most cases
     * return 2; codes 36 and 37 and unknown codes return 3; dictionary codes 54–56 return 1.
     */
    @Override
    public int eventNotify(int eventCode, Object eventData) {
        switch (eventCode) {
            case 9:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleTypingEvent(eventData);
                    }
                });
                return 2;
            case 21:
                Logger.log(Log.DEBUG, TAG, "eventNotify(): COMMAND_RECEIVED");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleCommandEvent(eventData);
                    }
                });
                return 2;
            case 66:
                return 2;
            case 103:
                final String id = (String) eventData;
                // The avatar is refreshed only when the event's id matches the recipient. It is
                // redecoded from the recipient's stored photo path at toolbar size.
                if(id.equals(toUser.getId())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public  void run() {
                            Logger.log(Log.INFO, TAG, "REFRESH_USER_PROFILE_PIC: id.equals(toUser.getId()) = true ");
                            Context context = UtterApp.appContext;
                            int avImageSize = (int) context.getResources().getDimension(R.dimen.ab_profile_ic_width_height);
                            Bitmap img = ImageUtils.decodeBitmap(toUser.getProfilePhotoPath(), avImageSize, avImageSize);
                            if (img == null) {
                                img = BitmapFactory.decodeResource(getResources(), R.drawable.chat_ab_profile);
                            }
                            recipientPicView.setImageBitmap(img);
                        }
                    });
                }
                Logger.log(Log.INFO, TAG, "REFRESH_USER_PROFILE_PIC: id = "+id);
                return 2;
            case 36:
                Logger.log(Log.DEBUG,TAG,"Updating the to user availability status ");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userPresenceView.setImageResource(R.drawable.user_available);
                    }
                });
                return 3;
            case 37:
                Logger.log(Log.DEBUG, TAG, "CHAT_SERVER_DISCONNECTED Event : Showing chat server conn lost prompt.");
                return 3;
            case 72:
                Logger.log(Log.DEBUG, TAG, "eventNotify(): CHAT_SESSION_ENDED_SUCCESS_LOCALLY");
                finish();
                return 2;
            case 73:
                // Finishing is delayed 100 ms on a BackgroundHandler and then posted to the UI
                // thread, since finish must run there.
                new BackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }, 100);
                return 2;
            case 54:
                // Drops the dictionary channel first so only one result is handled per lookup. The
                // overlay is posted to the UI thread, while the translation record is sent from
                // the calling thread.
                unregisterDictionaryEvent();
                Logger.log(Log.INFO, "ScrChatConversion", "Translation Succeeded");
                if (eventData != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDictionary(true, false, (APIDictionary) eventData);
                        }
                    });
                }
                // The record uses the current selection offsets. For example, selectionStart 4 and
                // selectionEnd 9 mark characters 4 to 9 of selectedMessage's text. selectedMessage
                // must still be set when this event arrives.
                SelectedTextIndices indices = new SelectedTextIndices(selectionStart, selectionEnd);
                Conversation.Translation translation = new Conversation.Translation();
                translation.setSelectedTextIndices(indices);
                Session session = ChatConversationManager.getInstance().getSession(sessionId);
                ChatMessageSender.getInstance().sendTranslation(selectedMessage, selectedMessage.getText(),
                        translation, ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
                return 1;
            case 55:
                // No overlay is shown for a missing word; the selection position is cleared and
                // the controller is told the dictionary closed, as when it is dismissed.
                Logger.log(Log.INFO, "ScrChatConversion", "Dictionary word not found");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedPosition = -1;
                        notifyDictionaryClosed();
                    }
                });
                unregisterDictionaryEvent();
                return 1;
            case 56:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 56 shows the overlay in its loading state; a later code 54 replaces
                        // it with the result.
                        showDictionary(true, true, (APIDictionary) eventData);
                    }
                });
                return 1;
            default:
                break;
        }
        return 3;
    }


    /**
     * Register events
     */
    public void registerEvents() {
        // Joins the same seven channels unregisterEvents leaves. The second argument is 1000 for
        // channels 5, 4 and 6 and 100 for 3, 12, 8 and 15. Called only from onCreate for active
        // sessions.
        EventCenter.getInstance().getChannel(5).register(this, 1000);
        EventCenter.getInstance().getChannel(4).register(this, 1000);
        EventCenter.getInstance().getChannel(3).register(this, 100);
        EventCenter.getInstance().getChannel(12).register(this, 100);
        EventCenter.getInstance().getChannel(6).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 100);
        EventCenter.getInstance().getChannel(15).register(this, 100);
    }

    /**
     * Public so lookup code can listen on channel 11 only while a dictionary request is pending.
     */
    public void registerDictionaryEvent(){
        EventCenter.getInstance().getChannel(11).register(this, 1000);
    }

    public boolean isFeedbackVisible() {
        return isFeedbackVisible;
    }

    /**
     * Code 5 tells the controller the overlay is gone. It is used both when the user closes it and
     * when a word is not found.
     */
    public void notifyDictionaryClosed() {
        chatController.onEvent(5, null);
    }

    /**
     * Runs on the UI thread (posted for event code 9). Only type 1 is forwarded, as code 7, the
     * same code sent when a typing-stopped command arrives.
     */
    protected void handleTypingEvent(Object eventData) {
        TypingStatusEvent evt = (TypingStatusEvent) eventData;
        // Only type 1 is forwarded; other event types are ignored.
        if (evt.getType() == 1) {
            chatController.onEvent(7, null);
        }
    }

    /**
     * Must be called before the user can interact; every UI handler forwards through this
     * callback.
     */
    public void setChatController(EventCallback chatController) {
        this.chatController = chatController;
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. On OK, gallery picks are checked for
     * existence and size and then go to the caption screen with a fresh compressed-output path.
     * Photos go there with one path for both extras, and videos are flagged as video. The caption
     * result sends the media, and a collection result fills the chat box. On cancel, files already
     * written are deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GALLERY:
                    // RESULT_OK for these request codes assumes a non-null data intent; getData
                    // must give a URI that MediaUtils can resolve to a file path.
                    Uri originalUri = data.getData();
                    // get image path
                    final String originalImagePath = MediaUtils.getPathFromUri(this, originalUri);
                    File originalFile = new File(originalImagePath);
                    if (!originalFile.exists()) {
                        UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }

                    // Files larger than ImageUtils.MAX_FILE_SIZE never reach the caption
                    // screen.
                    if (originalFile.length() > ImageUtils.MAX_FILE_SIZE) {
                        showFileTooLargeDialog();
                        return;
                    }

                    Intent intent = new Intent(ScrChatConversation.this, ScrAddCaption.class);
                    // A picked item counts as video when its encoded URI path contains "video";
                    // otherwise no video flag is set.
                    if (originalUri.getEncodedPath().contains("video")) {
                        intent.putExtra("EXTRA_IS_VIDEO", true);
                    }
                    intent.putExtra("EXTRA_IMAGE_PATH", originalImagePath);
                    intent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH",
                            StoragePaths.newMediaFilePath(FolderType.SENT, MediaType.IMAGE));
                    startActivityForResult(intent, REQUEST_CODE_ADD_CAPTION);
                    break;

                case REQUEST_CODE_CAPTURE_PHOTO:
                    Intent captionActivity = new Intent(ScrChatConversation.this, ScrAddCaption.class);
                    captionActivity.putExtra("EXTRA_IMAGE_PATH", cameraImagePath);
                    // Camera photos pass the same path as source and compressed output, so the
                    // caption screen writes over the captured file.
                    captionActivity.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", cameraImagePath);
                    startActivityForResult(captionActivity, REQUEST_CODE_ADD_CAPTION);
                    break;

                case REQUEST_CODE_CAPTURE_VIDEO:
                    Intent videoCaptionIntent = new Intent(ScrChatConversation.this, ScrAddCaption.class);
                    videoCaptionIntent.putExtra("EXTRA_IMAGE_PATH", cameraVideoPath);
                    videoCaptionIntent.putExtra("EXTRA_IS_VIDEO", true);
                    startActivityForResult(videoCaptionIntent, REQUEST_CODE_ADD_CAPTION);
                    break;

                case REQUEST_CODE_ADD_CAPTION:
                    Bundle extra = data.getExtras();
                    if (extra != null && !StringUtils.isEmpty(extra.getString("EXTRA_IMAGE_PATH"))) {
                        // The caption screen's video flag picks media type 4 for video and 3 for
                        // image, and its caption is sent with the file. An empty path sends
                        // nothing.
                        int type = extra.getBoolean("EXTRA_IS_VIDEO") ? 4 : 3;
                        Session session = ChatConversationManager.getInstance().getSession(sessionId);
                        ChatMessageSender.getInstance().sendMediaMessage(sessionId, extra.getString("EXTRA_IMAGE_PATH"),
                                extra.getString("EXTRA_CAPTION"), type,
                                ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
                        chatController.onEvent(R.id.ivCamera, null);
                    }
                    break;

                case REQUEST_CODE_COLLECTION:
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // The collection screen returns its text under EXTRA_IS_TEXT. Only
                        // non-empty text replaces the chat box, which triggers the text watcher
                        // and typing-started.
                        String collectionText = bundle.getString("EXTRA_IS_TEXT");
                        if (collectionText != null && !collectionText.isEmpty()) {
                            EditText editText = (EditText) findViewById(R.id.etChatMessage);
                            editText.setText(collectionText.trim());
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_CAPTION:
                    if (data != null) {
                        Bundle extra = data.getExtras();
                        if (extra != null && !StringUtils.isEmpty(extra.getString("EXTRA_IMAGE_PATH"))) {
                            // A cancelled caption screen may still return the path it wrote; that
                            // file is removed.
                            File f = new File(extra.getString("EXTRA_IMAGE_PATH"));
                            f.delete();
                        }
                    }
                    break;

                case REQUEST_CODE_CAPTURE_PHOTO:
                    if (!StringUtils.isEmpty(cameraImagePath)) {
                        File f = new File(cameraImagePath);
                        // Cancelled photo capture removes the file path made before launch, if one
                        // was set.
                        f.delete();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * An open dictionary overlay takes the first back press and stops there. Otherwise the
     * keyboard is hidden, an active session brings the chat list forward, and the default back
     * handling finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (isDictionaryShown) {
            showDictionary(false, false, null);
            return;
        }
        EditText etChatMessage = (EditText) findViewById(R.id.etChatMessage);
        if (etChatMessage != null) {
            hideKeyboard();
        }
        if (isSessionActive) {
            openChatList();
        }
        super.onBackPressed();
    }

    /**
     * One handler for dialog buttons, toolbar and input icons, the media picker, correction,
     * dictionary and tooltip views. Dialog buttons carry their dialog id as an int tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNegative:
                // The tag must be an Integer set by ConfirmationDialog; the cast fails otherwise.
                int id = (int) v.getTag();
                switch (id) {
                    case DLG_ID_FEEDBACK_CONFIRM:
                        dismissDialog(feedbackDialog);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btnPositive:
                id = (int) v.getTag();
                switch (id) {
                    case DLG_ID_FEEDBACK_CONFIRM:
                        dismissDialog(feedbackDialog);
                        sendFeedback();
                        break;
                    case DLG_ID_END_CHAT_CONFIRM_MANUAL:
                        endSessionDialog.dismiss();
                        Session session = ChatConversationManager.getInstance().getSession(sessionId);
                        // Ends the session through ChatController with flags true, false; the
                        // screen closes later through the session-ended events in eventNotify.
                        ChatController.getInstance().endSession(session, true,false);
                        break;
                    case DLG_ID_SESSION_ENDED:
                        sessionEndedDialog.dismiss();
                        // Finishes first, then brings the home screen up with SINGLE_TOP, reusing
                        // it if it is already on top.
                        finish();
                        Intent intent = new Intent(this, ScrHome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btnCaptureImage:
                Intent intent = new Intent(this, ScrCameraPreview.class);
                // The path is stored before launch because the result only carries the request
                // code; onActivityResult reads cameraImagePath.
                cameraImagePath = StoragePaths.newMediaFilePath(FolderType.SENT, MediaType.IMAGE);
                intent.putExtra("EXTRA_IMAGE_PATH", cameraImagePath);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_PHOTO);
                mediaPickerDialog.dismiss();
                break;

            case R.id.ivCamera:
                showMediaPicker();
                break;

            case R.id.btnFromGallery:
                // Picks from external images through a chooser; the result arrives as
                // REQUEST_CODE_GALLERY.
                Intent mediaPicker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                mediaPicker.setType("image/*");
                startActivityForResult(Intent.createChooser(mediaPicker, getString(R.string.title_select_media)),
                        REQUEST_CODE_GALLERY);
                mediaPickerDialog.dismiss();
                break;

            case R.id.ivSend:
                EditText etMessage = (EditText) findViewById(R.id.etChatMessage);
                // The box is cleared even for whitespace-only input, but only non-empty trimmed
                // text is sent and reported.
                String message = etMessage.getText().toString().trim();
                etMessage.setText("");
                if (!StringUtils.isEmpty(message)) {
                    Session session = ChatConversationManager.getInstance().getSession(sessionId);
                    ChatMessageSender.getInstance().sendTextMessage(sessionId, message, false,
                            ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));
                    chatController.onEvent(v.getId(), null);
                }

                // Sending ends the typing burst at once instead of waiting for the 2000 ms
                // timeout.
                if (isTyping) {
                    isTyping = false;
                    cancelTypingTimer();
                    sendTypingStopped();
                }
                break;

            case R.id.ivSendFeedback:

                // Feedback goes straight out when the session timer shows at most 5 minutes
                // (300000 ms) elapsed. For example, 240000 elapsed gives 60000 ≥ 0, so it is sent;
                // 360000 gives -60000, so a confirmation dialog asks first, and its Yes calls
                // sendFeedback.
                long timeSpent = 5L*60L*1000L - ChatController.getInstance().getTimer().getElapsedMillis();
                boolean feedbackAllowed = timeSpent >= 0L;
                if (feedbackAllowed) {
                    sendFeedback();
                } else {
                    feedbackDialog = new ConfirmationDialog(this, DLG_ID_FEEDBACK_CONFIRM,
                            getString(R.string.msg_dlg_send_feedback), getString(R.string.yes_cap),
                            getString(R.string.no_cap), false, this);
                    feedbackDialog.show();
                }
                break;

            case R.id.ivFeedBackToggle:
                // Returning from feedback to chat also dismisses and persists the tooltip, so
                // using either toggle counts as having seen it.
                tooltipLayout.setVisibility(View.GONE);
                isFeedbackTooltipShown = true;
                SettingsManager.getInstance().putBoolean("IS_FEEDBACK_TOOLTIP_SHOWN",true);
                switchFeedbackInput(false, true);
                break;

            case R.id.ivCollection:
                // The collection screen is told it was opened from chat and for which session;
                // chosen text returns under REQUEST_CODE_COLLECTION.
                Intent collectionIntent = new Intent(this, ScrCollection.class);
                collectionIntent.putExtra("EXTRA_COLLECTION_FROM_CHAT",true);
                collectionIntent.putExtra("EXTRA_SESSION_ID", sessionId);
                startActivityForResult(collectionIntent, REQUEST_CODE_COLLECTION);
                break;

            case R.id.ivMessageToggle:
                // Opens the feedback input with the flip animation and carries the current chat
                // text across.
                tooltipLayout.setVisibility(View.GONE);
                isFeedbackTooltipShown = true;
                SettingsManager.getInstance().putBoolean("IS_FEEDBACK_TOOLTIP_SHOWN",true);
                showFeedbackInput();
                break;



            case R.id.ivSendCorrection:
                EditText etCorrection = (EditText) findViewById(R.id.etCorrectWord);
                String correctMessage = etCorrection.getText().toString().trim();
                StringBuffer newMessage = new StringBuffer(selectedText);
                newMessage.insert(selectionEnd, " " + correctMessage);
                SelectedTextIndices newWordIndex = new SelectedTextIndices(selectionEnd + 1, selectionEnd + correctMessage.length() + 1);
                Conversation.Word.Correction newWordCorrection = new Conversation.Word.Correction();
                newWordCorrection.setCorrect(newWordIndex);

                SelectedTextIndices oldWordIndex = new SelectedTextIndices(selectionStart, selectionEnd);
                Conversation.Word.Correction oldWordCorrection = new Conversation.Word.Correction();
                oldWordCorrection.setInCorrect(oldWordIndex);

                // The two index ranges are merged into one Correction holding both the correct and
                // incorrect spans, then wrapped in a Word for sendCorrection.
                Conversation.Word.Correction combinedCorrection = new Conversation.Word.Correction();
                combinedCorrection.setCorrect(newWordCorrection.getCorrect());
                combinedCorrection.setInCorrect(oldWordCorrection.getInCorrect());

                Conversation.Word wordObj = new Conversation.Word();
                wordObj.setCorrection(combinedCorrection);
                Session session = ChatConversationManager.getInstance().getSession(sessionId);
                ChatMessageSender.getInstance().sendCorrection(selectedMessage, newMessage.toString(), wordObj,
                        ChatMessageSender.getFromId(session), ChatMessageSender.getToId(session));

                chatController.onEvent(v.getId(), null);
                // hide corrections dialogue
                setWordCorrectionMode(false, null);
                break;

            case R.id.ivAudioSpeaker:
                chatController.onEvent(v.getId(), null);
                // The tag was set to the word in showDictionary; the controller is told about the
                // tap before speaking.
                String wordToPlay = (String) v.getTag();
                audioPlayer.speak(wordToPlay);
                break;

            case R.id.ivClose:
                if (isDictionaryShown) {
                    showDictionary(false, false, null);
                }
                break;

            case R.id.btnTTNegative:
                // The negative tooltip button shows the follow-up title and message and leaves
                // only the positive button, which dismisses the tooltip for good.
                tooltipTitleView.setText(getString(R.string.title_fb_tt_title_1));
                tooltipMessageView.setText(getString(R.string.msg_fb_tt_title_1));
                tooltipLayout.setVisibility(View.VISIBLE);
                tooltipButtonsLayout.setVisibility(View.VISIBLE);
                tooltipNegativeButton.setVisibility(View.INVISIBLE);
                tooltipPositiveButton.setVisibility(View.VISIBLE);
                break;
            // Dismissing through the positive button persists the flag, so setSendMode stops
            // showing the tooltip.
            case R.id.btnTTPositive:
                tooltipLayout.setVisibility(View.GONE);
                isFeedbackTooltipShown = true;
                SettingsManager.getInstance().putBoolean("IS_FEEDBACK_TOOLTIP_SHOWN", true);
                break;
        }
    }

    /**
     * Intent data marks where the screen was launched from. Notification, chat-request popup and
     * topic list launches use the controller's current session; any other data uses the session id
     * extra. Without data or a session, the header uses empty defaults and the session counts as
     * inactive. Active sessions get presence, wake lock, input bar and events; inactive ones hide
     * the bottom bar, leaving a read-only history. The fragment always gets the id and active
     * flag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_chat_conversation);
        new LoadingProgressDialog(this);
        chatServerDialog = new LoadingProgressDialog(this);
        chatServerDialog.setMessage(getString(R.string.dlg_progress_msg_chat_server_disconnected));
        chatServerDialog.setCancelable(false);

        initToolbar();

        Uri data = getIntent().getData();
        if (data != null) {

            String data_string = data.toString();
            Session session;
            if(data_string.equals("LAUNCHED_FROM_NOTIFICATION")||data_string.equals("LAUNCHED_FROM_CHAT_REQ_POPUP")||
            data_string.equals("LAUNCHED_FROM_TOPIC_LIST")){
                session = ChatController.getInstance().getSession();
            }
            else {
                // -1 is the fallback id when the extra is missing, in which case the lookup
                // returns whatever the manager gives for -1.
                sessionId = getIntent().getExtras().getLong(EXTRA_SESSION_ID,-1);
                session = ChatConversationManager.getInstance().getSession(sessionId);
            }
            if (session != null) {
                session.getTutorName();
                trendName = session.getTrendName();
                session.getStudentName();
                sessionId = session.getSessionId();
                isSessionActive = session.isActive();
                if(UtterApp.isStandardUser){
                    // The recipient is the tutor for standard users and the student otherwise;
                    // profilePhotoPath stays null when no user is found.
                    toUser=UserSessionManager.getInstance().getUser(session.getTutorId());
                    UserSessionManager.getInstance().getUser(session.getStudentId());
                }else {
                    toUser=UserSessionManager.getInstance().getUser(session.getStudentId());
                   UserSessionManager.getInstance().getUser(session.getTutorId());
                }
                profilePhotoPath = toUser == null ? null : toUser.getProfilePhotoPath();

                if (isSessionActive) {
                    userPresenceView.setImageResource(R.drawable.user_available);
                    PowerManager pm = (PowerManager) UtterApp.appContext.getSystemService(Context.POWER_SERVICE);
                    // A full wake lock that also lights the screen on release. It is acquired only
                    // while the mic is held, and released on finger up, cancel, mic disable and
                    // pause.
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
                    wakeLock.setReferenceCounted(false);
                    userPresenceView.setVisibility(View.VISIBLE);
                }else {
                    userPresenceView.setVisibility(View.GONE);
                }
            }
        }
        // create header data object
        headerData = new ReminderConfig(this, toUser== null ? "" :toUser.getDisplayName(), trendName, profilePhotoPath, isSessionActive?new int[]{2}:null, new int[] { 0, 1 });
        // Header loading needs initToolbar to have cached the views first, which is why it runs
        // after that call.
        loadHeaderData();

        // views initialization
        if (isSessionActive) {
            // The text-to-speech manager, input views and event registration exist only for active
            // sessions.
            audioPlayer = new TextToSpeechManager();
            initViews();
            registerEvents();
        } else {
            RelativeLayout rlBottomLayout = (RelativeLayout) findViewById(R.id.rlBottomLayout);
            rlBottomLayout.setVisibility(View.GONE);
        }

        Fragment chat_conversation_fragment = new ChatConversationFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_SESSION_ID, sessionId);
        args.putBoolean("isActive",isSessionActive);
        chat_conversation_fragment.setArguments(args);
        // The fragment reads the session id and active flag from its arguments under the keys set
        // above.
        loadFragment(chat_conversation_fragment, R.id.flContainer);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // End chat is offered only to non-standard users in an active session; selecting it opens
        // a confirmation dialog.
        if (!UtterApp.isStandardUser && isSessionActive) {
            menu.add(0, R.id.chat_screen_end_session, 0, R.string.str_end_chat);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both unregistrations run whether or not registration happened; the speech manager exists
     * only for active sessions, hence the null check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvents();
        unregisterDictionaryEvent();
        if (audioPlayer != null) {
            audioPlayer.shutdown();
        }
    }
    /**
     * While correcting a word, any key closes correction mode and is consumed; otherwise keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isCorrectingWord) {
            setWordCorrectionMode(false, null);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Long-pressing the camera records video to a new sent-media file passed as the capture
     * output. The result comes back as REQUEST_CODE_CAPTURE_VIDEO, and cameraVideoPath is read
     * there. Returns false, so the long click is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.ivCamera) {
            cameraVideoPath = StoragePaths.newMediaFilePath(FolderType.SENT, MediaType.VIDEO);
            Uri fileUri = Uri.fromFile(new File(cameraVideoPath));
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // Capture is limited to 10 seconds and to ImageUtils.MAX_FILE_SIZE bytes. Quality 0
            // requests low quality.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            // The size limit reuses the same cap the gallery path checks against.
            videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, ImageUtils.MAX_FILE_SIZE);
            videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(videoIntent, REQUEST_CODE_CAPTURE_VIDEO);
        }
        return false;
    }

    /**
     * Up/Home goes through onBackPressed so the overlay and chat-list handling apply. The default
     * handler still runs after either case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.chat_screen_end_session:
                endSessionDialog = new ConfirmationDialog(this, DLG_ID_END_CHAT_CONFIRM_MANUAL,
                        getString(R.string.dlg_msg_end_chat_manually_cnf),
                        getString(R.string.yes_cap), getString(R.string.no_cap), true, this);
                endSessionDialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen stops analytics and media playback. Any recording is ended without
     * sending, typing timeouts are dropped and the wake lock is released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(this, TAG);
        MediaPlayerComponent.getInstance().stop();

        // stop any active recording
        if(isRecording){
            isRecording = false;
            setRecordingMode(false);
            cancelAudioRecordingTimer();
            MediaUtils.getInstance().stopAudioRecording();
        }
       cancelTypingTimer();
       if (wakeLock != null) {
           wakeLock.release();
       }

    }

    /**
     * Tracks the screen under its analytics name each time it becomes visible; onPause stops it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
        builder.setScreenName(getString(R.string.anl_scr_chat_conversation));
        AnalyticsHelper.getInstance().trackScreen(this, TAG, builder.build());
    }

    /**
     * Handles screen-element clicks; only the toolbar back icon is acted on.
     */
    public void onScreenElementClicked(View v) {
        switch (v.getId()) {
            case R.id.ivAbBack:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * A change with both before and count zero is ignored. Otherwise the 2000 ms timeout restarts
     * and typing-started is sent once per burst. For example, typing "h" then "e" within 2 s sends
     * one start, and the stop goes 2 s after the last keystroke.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before != 0 || count != 0) {
            cancelTypingTimer();
            scheduleTypingTimeout(2000);
            if (!isTyping) {
                isTyping = true;
                sendTypingStarted();
            }
        }
    }

    /**
     * Press-and-hold recording. Down holds the wake lock, vibrates 200 ms and reports ivMic with
     * 1. It also shows the recording UI, starts the 31 s countdown and signals typing with a 30000
     * ms timeout. Up sends the clip if still recording; if the countdown already sent it, only
     * cleanup runs. Cancel stops without sending.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                wakeLock.acquire();
                Vibrator vibrator = (Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200);
                v.setPressed(true);

                isRecording = true;
                // isRecording is set before reporting to the controller, so later handlers see the
                // recording state.
                chatController.onEvent(R.id.ivMic, 1);
                setRecordingMode(true);

                startAudioRecordingTimer();

                  LiveChatController.getInstance().loadSentAudio();
                cancelTypingTimer();
                scheduleTypingTimeout(30000);
                if (!isTyping) {
                    isTyping = true;
                    sendTypingStarted();
                }
                return true;
            case MotionEvent.ACTION_UP:
                wakeLock.release();
                v.setPressed(false);

                if (isRecording) {
                    isRecording = false;
                    setRecordingMode(false);
                    cancelAudioRecordingTimer();
                    String audioPath = MediaUtils.getInstance().stopAudioRecording();
                    // A null path from stopAudioRecording means there is nothing to send, so no
                    // message or controller event follows.
                    if (audioPath != null) {
                        sendAudioMessage(audioPath);
                    }
                }


                // Releasing the mic ends the typing burst at once rather than waiting out the
                // 30000 ms timeout.
                if (isTyping) {
                    isTyping = false;
                    cancelTypingTimer();
                    sendTypingStopped();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                wakeLock.release();
                v.setPressed(false);
                if (isRecording) {
                    stopAudioRecording();
                }
                return true;
            default: return false;
        }
    }

    /**
     * Enables or disables only the camera icon; setInputEnabled also changes it.
     */
    public void setCameraEnabled(boolean enabled){
        ImageView ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivCamera.setEnabled(enabled);
    }

    /**
     * Turning input off disables the send icon, send area, chat box and camera together, so media
     * cannot be sent when text is blocked.
     */
    public void setInputEnabled(boolean enabled) {
        ImageView ivSend = (ImageView) findViewById(R.id.ivSend);
        ivSend.setEnabled(enabled);
        RelativeLayout rlSend = (RelativeLayout) findViewById(R.id.rlMsgSend);
        rlSend.setEnabled(enabled);
        EditText etMsg = (EditText) findViewById(R.id.etChatMessage);
        etMsg.setEnabled(enabled);
        ImageView ivCamera = (ImageView) findViewById(R.id.ivCamera);
        ivCamera.setEnabled(enabled);
    }

    /**
     * Any recording in progress is stopped without sending, whether the mic is being enabled or
     * disabled. The wake lock is released only when disabling.
     */
    public void setMicEnabled(boolean enabled){
        if (!enabled && wakeLock != null) {
            wakeLock.release();
        }
        if(isRecording){
            stopAudioRecording();
        }
        ImageView ivMic = (ImageView) findViewById(R.id.ivMic);
       ivMic.setEnabled(enabled);
    }

    /**
     * REORDER_TO_FRONT brings an existing chat list activity forward instead of creating another
     * on top.
     */
    public void openChatList() {
        Intent intent = new Intent(ScrChatConversation.this, ScrChats.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Inner class so its callbacks can reach the activity's views, isRecording and
     * sendAudioMessage. Its callbacks run on the thread that created it, here the UI thread from
     * onTouch.
     */
    public class RecordingCountDownTimer extends CountDownTimer {
        public RecordingCountDownTimer(long totalMillis, long interval){
            super(totalMillis,interval);
        }

        @Override
        public void onTick(long milliSeconds){
            RelativeLayout llRecording = (RelativeLayout)findViewById(R.id.llRecording);
            TextView tvTimer = (TextView)llRecording.findViewById(R.id.tvRecordTimer);

            // The remaining milliseconds are narrowed to int for formatting; at most 31000, so
            // this fits.
            String formattedCount = TimeUtils.formatMinutesSeconds((int)milliSeconds);
            tvTimer.setText(formattedCount);
        }

        @Override
        public void  onFinish(){
            // Runs only if the user is still holding the mic. It stops and sends the clip like a
            // finger-up, and clears isRecording so the later ACTION_UP only releases the wake lock
            // and ends typing.
            if(isRecording) {
                RelativeLayout llRecording = (RelativeLayout) findViewById(R.id.llRecording);
                TextView tvTimer = (TextView) llRecording.findViewById(R.id.tvRecordTimer);
                // The label is set to the audio-progress start text before recording mode is
                // switched off.
                tvTimer.setText(ScrChatConversation.this.getString(R.string.lbl_audio_progress_start));
                ScrChatConversation.this.isRecording = false;
                ScrChatConversation.this.setRecordingMode(false);
                String audioPath = MediaUtils.getInstance().stopAudioRecording();
                if (audioPath != null) {
                    ScrChatConversation.this.sendAudioMessage(audioPath);
                }
            }
        }
    }
}
