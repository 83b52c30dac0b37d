package com.dordavia.sling.ui;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.util.TimeUtils;

import core.framework.common.logging.Logger;

/**
 * Chat bubble for audio content
 * Contains the following view components
 * 1. progress bar
 * 2. Audio bubble play button
 * 3. Media retry control
 * 4. Time elapsed
 */
public class AudioBubble2 extends ChatBubble implements View.OnClickListener {

  /**
   * These statics are shared by every audio bubble, so only one clip's elapsed text, progress and
   * position are remembered. A rebound row restores its state from here when it matches
   * playingPosition.
   */
  private static String progressStartText =
      UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
  private static int progressValue = 0;
  private ConversationAudioViewHolder holder;
  /**
   * -1 means nothing is playing. List positions start at 0, so no row matches.
   */
  private static int playingPosition = -1;
  private boolean isCurrent;
  private static boolean playing = false;

  /**
   * Sets whether the audio clip is playing; read it with isPlaying().
   */
  public static void setPlaying(boolean p) {
    playing = p;
  }

  public static boolean isPlaying() {
    return playing;
  }

  /**
   * Set the play button time elapsed text
   */
  public static void setProgressStartText(String progressText) {
    progressStartText = progressText;
  }

  /**
   * Reset to defaults
   */
  public static void reset() {
    // After reset no row matches playingPosition, so every bubble reads its duration from its file
    // again.
    playing = false;
    progressStartText =
        UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
    progressValue = 0;
    playingPosition = -1;
  }

  /**
   * Set the index [position] of the item which is playing.
   */
  public static void setPlayingPosition(int pos) {
    playingPosition = pos;
  }

  /**
   * Only the bubble that is both current and playing shows the pause icon. Every other row shows
   * play even while the shared playing flag is true.
   */
  private boolean shouldShowPlayIcon() {
    if (isCurrent && playing) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Set the audio progress bar position value
   */
  public static void setProgressValue(int pos) {
    progressValue = pos;
  }

  public AudioBubble2(ChatConversation conv) {
    super(conv);
  }

  /**
   * Play button and retry is mutually exclusive
   * Bind the click event
   *
   */
  private void bindControls() {
    // Status 0 shows retry, 1 the loader, 2 the play button, and any other value hides all three.
    // Both listeners are cleared first so a reused holder keeps no click from its previous state.
    int status = conversation.getMediaStatus();
    boolean btnVisibility = false;
    boolean loaderVisibility = false;
    boolean retryVisibility = false;
    holder.retry.setOnClickListener(null);
    holder.playButton.setOnClickListener(null);
    switch (status) {
      case 0:
        retryVisibility = true;
        holder.retry.setOnClickListener(this);
        break;
      case 1:
        loaderVisibility = true;
        break;
      case 2:
        btnVisibility = true;
        holder.playButton.setOnClickListener(this);
    }
    setViewVisible(holder.loader, loaderVisibility);
    setViewVisible(holder.retry, retryVisibility);
    setViewVisible(holder.playButton, btnVisibility);
  }

  /**
   * Handles play and retry clicks
   */
  @Override
  public void onClick(View view) {
    // The play button's tag is this bubble, set in bindView, so the play/pause event carries the
    // bubble that was tapped.
    int id = view.getId();
    if (id == R.id.ivPlayBtn) {
      // Play / pause the audio
      EventLogger.notifyEvent(1, 2, view.getTag());
    } else if (id == R.id.ivAudioRetry) {
      // Retry downloading an un-downloaded content
      ChatController.getInstance().retryMediaTransfer(conversation);
    }
  }

  /**
   * Bind the play button, time elapsed and progress bar.
   *
   * If this bubble was the one last played, use the last saved time elapsed text and bar position.
   * For other audio clips read the duration from the media file.
   */
  @Override
  public void bindView(View view, Context context, int position, boolean render) {
    super.bindView(view, context, position, render);
    // Must be set before applyBubbleStyle, which reads isCurrent through shouldShowPlayIcon.
    isCurrent = playingPosition == position;
    // holder must be assigned before applyBubbleStyle and bindControls, which both dereference it.
    holder = (ConversationAudioViewHolder) view.getTag();
    // Bind the background bubble
    applyBubbleStyle();
    bindControls();
    holder.playButton.setTag(this);
    int progress = 0;
    String timeElapsedText;
    // The current bubble shows the saved text and bar position. Other bubbles show their full
    // duration with the bar at 0.
    if (isCurrent) {
      // Get the time elapsed text and progress bar position from static variables
      timeElapsedText = progressStartText + "";
      progress = progressValue;
    } else {
      // Extract the duration from File
      String path = conversation.getMediaPath();
      timeElapsedText = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
      // With no path, or when the metadata can't be read, the default start label is shown.
      if (path != null) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
          metaRetriever.setDataSource(path);
          String duration =
              metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          if (duration != null) {
            // millis has to be in milisec
            long millis = Long.parseLong(duration);
            timeElapsedText = TimeUtils.formatMinutesSeconds(millis);
          }
        } catch (Exception ex) {
          Logger.log(Log.ERROR, "AudioBubble", "Exception in getting duration : " + ex.getMessage());
        } finally {
          // Releasing in finally frees the retriever even when setDataSource or parseLong throws.
          try { metaRetriever.release(); } catch (java.io.IOException ignored) { } // release() declares IOException since API 29
        }
      }
    }
    holder.timeElapsed.setText(timeElapsedText);
    holder.progress.setProgress(progress);
  }

  /**
   * Styles are chosen from the correct status. 1 and 4 keep the correct defaults and only swap in
   * the pause icon or left background; 4 also shows the revealed marker. 3 and 5 use the normal
   * style and 2 the wrong style. A value of -1 means the view is left untouched.
   */
  protected void applyBubbleStyle() {
    int bckgResId = -1;
    int playResId = -1;
    int progressForegroundId = -1;
    int timeElapsedTextColor = -1;
    boolean showPlay = shouldShowPlayIcon();
    int correctStatus = conversation.getCorrectIncorrectStatus();
    setViewVisible(holder.revealedMarker, false);
    // Defaults
    bckgResId = R.drawable.chat_bubble_correct_right;
    timeElapsedTextColor = R.color.pb_audio_play_correct_background;
    progressForegroundId = R.drawable.pb_audio_play_correct_selector;
    playResId = R.drawable.chat_audioplay_correct;
    switch (correctStatus) {
      case 1:
        if (!showPlay) playResId = R.drawable.chat_audiopause_right;
        if (!isOutgoing) bckgResId = R.drawable.chat_bubble_correct_left;
        break;
      case 4:
        if (!showPlay) playResId = R.drawable.chat_audiopause_right;
        if (!isOutgoing) bckgResId = R.drawable.chat_bubble_correct_left;
        setViewVisible(holder.revealedMarker, true);
        break;
      case 3:
      case 5:
        playResId = showPlay ? R.drawable.chat_audioplay_normal : R.drawable.chat_audiopause_normal;
        progressForegroundId = R.drawable.pb_audio_play_tutor_selector;
        timeElapsedTextColor = R.color.pb_audio_play_tutor_background;
        bckgResId = isOutgoing ? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
        break;
      case 2:
        playResId = showPlay ? R.drawable.chat_audioplay_wrong : R.drawable.chat_audiopause_wrong;
        progressForegroundId = R.drawable.pb_audio_play_incorrect_selector;
        timeElapsedTextColor = R.color.pb_audio_play_incorrect_background;
        bckgResId = isOutgoing ? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
        break;
      default:
        // Unknown status: leave the current style untouched
        bckgResId = -1;
        timeElapsedTextColor = -1;
        progressForegroundId = -1;
        playResId = -1;
        break;
    }

    // Apply the styles
    if (bckgResId != -1) {
      holder.bubbleBackground.setBackgroundResource(bckgResId);
    }
    Resources resources = context.getResources();
    if (playResId != -1) {
      holder.playButton.setImageDrawable(resources.getDrawable(playResId));
    }
    if (progressForegroundId != -1) {
      holder.progress.setProgressDrawable(resources.getDrawable(progressForegroundId));
    }
    if (timeElapsedTextColor != -1) {
      holder.timeElapsed.setTextColor(context.getResources().getColor(timeElapsedTextColor));
    }
  }

}
