/*
 * Renders a voice-message bubble with play/pause, retry, download, loading and seek controls, and
 * sends user input as numbered events to the fragment callback. Playback state lives in static
 * fields shared by every instance and is written through the public static setters. render
 * compares activeBubblePos with the bubble's position to decide whether it shows the shared
 * elapsed time and progress. setMediaBackground picks the visible control from the media status
 * and whether the local file exists. setBackground and getSeekBarThumbRes pick drawables from the
 * correct/incorrect status.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import java.io.File;

public class AudioBubble extends Bubble implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so one playback state covers all bubbles; render and showPlay use it only for the
     * bubble whose position equals activeBubblePos.
     */
    private static boolean isPlaying = false;
    private static String timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
    private static int audioProgress = 0;
    /**
     * Seek target in the same units as conversation.getDuration(), written when a drag ends and
     * read through getAudioSeek.
     */
    private static int audioSeek = 0;
    private static String TAG = "AudioBubble";
    /**
     * -1 matches no list position, so after reset every bubble renders as inactive.
     */
    private static int activeBubblePos = -1;

    private AudioBubbleViewHolder audioBubbleViewHolder;
    /**
     * Recomputed on each render from activeBubblePos.
     */
    private boolean isActive;

    /**
     * An inactive bubble, or progress 0, counts as paused and gives the inactive thumb. Unknown
     * statuses take the same thumbs as status 3.
     */
    private int getSeekBarThumbRes() {
        boolean isAudioPaused = !isActive || audioProgress == 0;

        int audioBubbleThumbRes = R.drawable.audio_bubble_thumb_active;

        int correctIncorrectStatus = conversation.getCorrectIncorrectStatus();
        switch (correctIncorrectStatus) {
            case 3:
            default: {
                audioBubbleThumbRes = isAudioPaused?
                        R.drawable.audio_bubble_thumb_deactive : R.drawable.audio_bubble_thumb_active;
                break;
            }

            case 1: {
                audioBubbleThumbRes = isAudioPaused?
                        R.drawable.audio_bubble_thumb_deactive_correct : R.drawable.audio_bubble_thumb_active_correct;
                break;
            }

            case 2: {
                audioBubbleThumbRes = isAudioPaused?
                        R.drawable.audio_bubble_thumb_deactive_incorrect : R.drawable.audio_bubble_thumb_active_incorrect;
                break;
            }
        }

        return audioBubbleThumbRes;
    }

    public static int getAudioSeek() {
        return audioSeek;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void reset() {
        // Returns the playing flag, elapsed text, progress and active position to their start
        // values; audioSeek keeps its last value.
        isPlaying = false;
        timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
        audioProgress = 0;
        activeBubblePos = -1;
    }

    public static void setActiveBubblePos(int currPosition) {
        AudioBubble.activeBubblePos = currPosition;
    }

    public static void setAudioProgress(int currProgress) {
        AudioBubble.audioProgress = currProgress;
    }

    public static void setAudioSeek(int currSeek) {
        AudioBubble.audioSeek = currSeek;
    }

    private void setMediaBackground() {
        boolean isAudioLoading = false;
        boolean showRetry = false;
        boolean showAudioDownload = false;

        int mediaStatus = conversation.getMediaStatus();
        // 1 shows retry, 2 the loading spinner and 3 download; any other status sets none of these
        // flags, so the play button shows.
        switch (mediaStatus) {
            case 1: {
                showRetry = true;
                break;
            }

            case 2: {
                isAudioLoading = true;
                break;
            }

            case 3: {
                showAudioDownload = true;
                break;
            }
        }

        String fileName = conversation.getMediaPath();
        // Sent and received media sit in different folders, chosen by whether the message is the
        // user's own.
        String localAudioFilePath = StoragePaths.getMediaFilePath(
                conversation.isMine()? StoragePaths.FolderType.SENT : StoragePaths.FolderType.RECEIVED,
                StoragePaths.MediaType.AUDIO, fileName);

        File audioFile = new File(localAudioFilePath);

        // A local copy overrides the download status. Example: status 3 with the file present
        // clears showAudioDownload, so the play button shows and the seek bar is enabled.
        if (audioFile.exists()) {
            showAudioDownload = false;

            // The retry listener is detached here; it is attached again below only when status 1
            // asks for retry.
            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);

            // A local file still marked in progress is uploaded again
            if (mediaStatus == 2) {
                String awsFilePath = S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaPath();

                LiveChatController.getInstance().startUpload(positionInList, chat.isPrivate(), conversation.getId(),
                        localAudioFilePath, awsFilePath);
            }

            UiUtils.setViewEnabled(audioBubbleViewHolder.sbAudioProgress, true);

        } else if (showAudioDownload) {
            UiUtils.setViewEnabled(audioBubbleViewHolder.sbAudioProgress, false);
        }

        // Play shows only when none of the loading, retry and download controls is shown.
        boolean showAudioPlay = !isAudioLoading && !showRetry && !showAudioDownload;

        UiUtils.setViewVisible(audioBubbleViewHolder.ivPlayPause, showAudioPlay);
        UiUtils.setViewVisible(audioBubbleViewHolder.pbAudioLoading, isAudioLoading);
        UiUtils.setViewVisible(audioBubbleViewHolder.ivAudioRetry, showRetry);
        UiUtils.setViewVisible(audioBubbleViewHolder.ivDownload, showAudioDownload);

        // Play and download always get this listener; their visibility decides which one can
        // actually be tapped.
        audioBubbleViewHolder.ivPlayPause.setOnClickListener(this);
        audioBubbleViewHolder.ivDownload.setOnClickListener(this);

        if (showRetry) {
            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(this);
        } else if (isAudioLoading) {
            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
        }
    }

    public static void setPlaying(boolean playing) {
        AudioBubble.isPlaying = playing;
    }

    public static void setTimeElapsed(String timeElapsed) {
        AudioBubble.timeElapsed = timeElapsed;
    }

    private boolean showPlay() {
        // The play icon shows unless this is the active bubble and the shared state says audio is
        // playing.
        return !isActive || !isPlaying;
    }

    public AudioBubble(LiveChatConversation conversation, LiveChat chat, EventCallback eventCallback) {
        super(conversation, chat, eventCallback);
        // fragmentListener receives event 6 from the play/pause tap and events 9 and 10 from the
        // seek handlers.
        this.fragmentListener = eventCallback;
    }

    @Override
    public void onClick(View view) {
        int clickedViewId = view.getId();

        switch (clickedViewId) {
            case R.id.ivPlayPause: {
                // Play and pause share one event; the receiver gets this bubble, which render also
                // stores as the button's tag.
                fragmentListener.onEvent(6, this);
                break;
            }

            case R.id.ivAudioRetry: {
                // Retry fetches this conversation's media again for its list position.
                LiveChatController.getInstance().fetchChatMedia(positionInList, chat.isPrivate(), conversation);
                break;
            }

            case R.id.ivDownload: {
                // Swaps the download icon for the spinner at once, before the transfer reports
                // back.
                UiUtils.setViewVisible(audioBubbleViewHolder.pbAudioLoading, true);
                UiUtils.setViewVisible(audioBubbleViewHolder.ivDownload, false);

                String fileName = conversation.getMediaPath();
                String localAudioFilePath = StoragePaths.getMediaFilePath(
                        conversation.isMine()? StoragePaths.FolderType.SENT : StoragePaths.FolderType.RECEIVED,
                        StoragePaths.MediaType.AUDIO, fileName);

                // The remote key is the media folder plus the file name. The local target is the
                // same path that setMediaBackground checks for.
                String awsFilePath = S3FileTransferHelper.getInstance().getMediaFolder() + fileName;

                LiveChatController.getInstance().startDownload(positionInList, chat.isPrivate(), conversation.getId(),
                        awsFilePath, localAudioFilePath);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);

        if (fromUser) {
            // Progress is treated as a percentage of the duration. Example: duration 90 and
            // progress 50 give 45, which is then formatted as minutes and seconds; the int cast
            // drops any fraction.
            setTimeElapsed(TimeUtils.formatMinutesSeconds((int)(conversation.getDuration() * seekBar.getProgress() / 100)));
            setAudioProgress(seekBar.getProgress());

            // Sent on every user move, after the shared elapsed time and progress have been
            // updated.
            fragmentListener.onEvent(9, this);
        }

        // The thumb depends on whether this bubble is the active one and on the shared
        // audioProgress, which user drags and setAudioProgress change.
        int seekBarThumbRes = getSeekBarThumbRes();
        audioBubbleViewHolder.sbAudioProgress.setThumb(context.getResources().getDrawable(seekBarThumbRes));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touch start sends the same event 9 as a drag, with the elapsed time at the touched
        // position.
        setTimeElapsed(TimeUtils.formatMinutesSeconds((int)(conversation.getDuration() * seekBar.getProgress() / 100)));
        setAudioProgress(seekBar.getProgress());

        fragmentListener.onEvent(9, this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setAudioProgress(seekBar.getProgress());
        // Example: duration 120 and progress 25 store a seek of 30, then event 10 passes this
        // bubble on.
        setAudioSeek((int)(conversation.getDuration() * seekBar.getProgress() / 100));

        fragmentListener.onEvent(10, this);
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        // Stored before super.render, so the holder field is already set when the base-class code
        // runs.
        audioBubbleViewHolder = (AudioBubbleViewHolder) holder;
        super.render(context, holder, position, isActiveChat);

        // isActive must be set before setBackground, because showPlay and the thumb choice both
        // read it.
        isActive = activeBubblePos == position;

        setBackground();
        setMediaBackground();

        audioBubbleViewHolder.ivPlayPause.setTag(this);

        // Inactive bubbles show the full duration and an empty bar; only the active bubble shows
        // the shared elapsed text and progress.
        String timeString = isActive? String.valueOf(timeElapsed) :
                TimeUtils.formatMinutesSeconds(conversation.getDuration());
        int progress = isActive? audioProgress : 0;

        // The listener is attached before setProgress. When the value changes, that call reaches
        // onProgressChanged with fromUser false, which refreshes the thumb.
        audioBubbleViewHolder.sbAudioProgress.setOnSeekBarChangeListener(this);

        audioBubbleViewHolder.tvAudioTimeElapsed.setText(timeString);
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);
    }

    @Override
    protected void setBackground() {
        boolean showAudioPlay = showPlay();

        // -1 marks a resource left unset. Only statuses 1, 2 and 3 set these values, so any other
        // status leaves the bubble, icon, track and text colour as they were.
        int bubbleBgRes = -1;
        int audioPlayPauseRes = -1;
        int audioSeekbarBgRes = -1;
        int audioTextColorRes = -1;
        // The spinner and the download tint have defaults, used for status 3 and for any unknown
        // status.
        int audioLoadingRes = R.drawable.phone_progress_indeterminate_circular;
        int colorRes = R.color.audio_neutral;

        int correctIncorrectStatus = conversation.getCorrectIncorrectStatus();
        switch (correctIncorrectStatus) {
            case 1: {
                audioPlayPauseRes = showAudioPlay?
                        R.drawable.chat_audioplay_correct : R.drawable.chat_audiopause_right;
                audioSeekbarBgRes = R.drawable.audio_bubble_seekbar_progress_bg_correct;
                bubbleBgRes = isMine()? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                audioTextColorRes = R.color.pb_audio_play_correct_background;
                audioLoadingRes = R.drawable.phone_progress_indeterminate_circular_green;
                colorRes = R.color.audio_correct;

                break;
            }

            case 2: {
                audioPlayPauseRes = showAudioPlay?
                        R.drawable.chat_audioplay_wrong : R.drawable.chat_audiopause_wrong;
                audioSeekbarBgRes = R.drawable.audio_bubble_seekbar_progress_bg_incorrect;
                bubbleBgRes = isMine()? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                audioTextColorRes = R.color.pb_audio_play_incorrect_background;
                audioLoadingRes = R.drawable.phone_progress_indeterminate_circular_dark;
                colorRes = R.color.audio_incorrect;

                break;
            }

            case 3: {
                audioPlayPauseRes = showAudioPlay?
                        R.drawable.chat_audioplay_normal : R.drawable.chat_audiopause_normal;
                audioSeekbarBgRes = R.drawable.audio_bubble_seekbar_progress_bg;
                bubbleBgRes = isMine()? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                audioTextColorRes = R.color.pb_audio_play_tutor_background;

                break;
            }
        }

        if (bubbleBgRes != -1) {
            audioBubbleViewHolder.rlBubble.setBackgroundResource(bubbleBgRes);
        }

        Resources resources = context.getResources();
        if (audioPlayPauseRes != -1) {
            audioBubbleViewHolder.ivPlayPause.setImageDrawable(resources.getDrawable(audioPlayPauseRes));
        }

        if (audioSeekbarBgRes != -1) {
            audioBubbleViewHolder.sbAudioProgress.setProgressDrawable(resources.getDrawable(audioSeekbarBgRes));
        }

        if (audioTextColorRes != -1) {
            audioBubbleViewHolder.tvAudioTimeElapsed.setTextColor(resources.getColor(audioTextColorRes));
        }

        Drawable audioLoading = resources.getDrawable(audioLoadingRes);
        // The new spinner drawable takes the old one's bounds, so the swap keeps its size and
        // position.
        Rect bounds = audioBubbleViewHolder.pbAudioLoading.getIndeterminateDrawable().getBounds();
        audioLoading.setBounds(bounds);
        audioBubbleViewHolder.pbAudioLoading.setIndeterminateDrawable(audioLoading);

        // Tints the download icon with the status colour.
        audioBubbleViewHolder.ivDownload.setColorFilter(ContextCompat.getColor(context, colorRes));

        int seekBarThumbRes = getSeekBarThumbRes();
        audioBubbleViewHolder.sbAudioProgress.setThumb(resources.getDrawable(seekBarThumbRes));
    }

    @Override
    protected void setText() {
        String correctedText = conversation.getCorrectedText();
        // A non-blank corrected text shows the text container, with the separator drawable from
        // getCorrectedTextSeparatorRes; otherwise the container is hidden.
        if (StringUtils.isNotBlank(correctedText)) {
            UiUtils.setViewVisible(audioBubbleViewHolder.rlTextContainer, true);

            audioBubbleViewHolder.tvCorrectedText.setText(correctedText, TextView.BufferType.SPANNABLE);
            audioBubbleViewHolder.vCorrectedTextSeparator.setBackground(context.getResources().
                    getDrawable(getCorrectedTextSeparatorRes()));
        } else {
            UiUtils.setViewVisible(audioBubbleViewHolder.rlTextContainer, false);
        }
    }
}
