/*
 * Drives one audio message bubble in the bot chat list. It places the bubble left or right, shows
 * the play or pause icon, progress and time, and carries a translation area. Playback is shared:
 * MediaPlayerComponent plays the file at audioUrl, and BotStateManager records which bubble
 * position owns the player. onClick compares that owner with the play button's tag to choose play,
 * pause or switch. bind reads the item's stored play state; while it is playing, progressUpdater
 * reposts itself on the main looper to refresh progress and time. setAudioPath must be called
 * before a play is requested.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotStateManager;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;

public class AudioBotViewHolder extends ScaledViewHolder implements View.OnClickListener {

	/**
	 * Main-looper handler that runs progressUpdater; resetAudioBubbleUI removes pending runs from
	 * whichever handler is current.
	 */
	private Handler handler;
	public ItemClickListener listener;
	public Context context;

	LinearLayout conversationLayout;
	RelativeLayout bubbleLayout;
	ImageView playButton;
	TextView elapsedText;
	TextView audioText;
	ProgressBar progressBar;
	ProgressBar loaderBar;
	ImageView retryButton;
	View bubbleDivider;
	String audioUrl;
    TextView captionText;
    /**
     * Caption typeface captured in the constructor, after any chat font is applied; restored when
     * a translation brings no font, so a font from an earlier row does not carry over to a reused
     * holder.
     */
    private Typeface captionTypeface;
    TextView translatedToText;
    View botBubbleDivider;

	/**
	 * Posted without delay, so while the bot is active it runs on each pass of the main looper.
	 * When the bot is inactive and the tag is -1, the bar is zeroed and the full clip length is
	 * shown. An exception ends the loop, because the runnable is then not reposted.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			try {

				// The tag is the musicActiveTag that bind stored on the progress bar.
				int tag = (Integer) progressBar.getTag();

				if (isAudioActive()) {

					refreshElapsedTime(tag);
					updateProgress();

					if (handler != null) {
						handler.post(progressUpdater);
					}
				} else if (isInvalidPosition(tag)) {
					if (progressBar.getProgress() != 0) {
						progressBar.setProgress(0);
					}
					showAudioDuration();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	public AudioBotViewHolder(View itemView, ItemClickListener listener,
                              Context context) {
		super(itemView);
		conversationLayout = itemView.findViewById(R.id.llConversation);
		bubbleLayout = itemView.findViewById(R.id.rlBubble);

		LinearLayout audioBubble = itemView.findViewById(R.id.llAudioBubble);

		playButton = itemView.findViewById(R.id.ivPlayBtn);
		elapsedText = itemView.findViewById(R.id.tvAudioTimeElapsed);
		audioText = itemView.findViewById(R.id.tvAudioText);
		progressBar = itemView.findViewById(R.id.pbAudioProgress);
		loaderBar = itemView.findViewById(R.id.pbAudioLoader);
		retryButton = itemView.findViewById(R.id.ivAudioRetry);

		playButton.setOnClickListener(this);
		bubbleDivider = itemView.findViewById(R.id.vBotAudioBubbleDivider);

		audioText.setTextIsSelectable(true);
		// textScale comes from ScaledViewHolder and is applied in dip units.
		audioText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textScale);

        captionText = itemView.findViewById(R.id.tvCaption);
        translatedToText = itemView.findViewById(R.id.tvTranslatedTo);
        botBubbleDivider = itemView.findViewById(R.id.vBotBubbleDivider);


		Typeface chatFont = BotController.getInstance().loadChatFont(itemView.getContext());
		if (chatFont != null) {
			audioText.setTypeface(chatFont);
            captionText.setTypeface(chatFont);
            translatedToText.setTypeface(chatFont);
		}
		// Read after the chat font step, so this holds either the chat font or the layout's
		// default.
		captionTypeface = captionText.getTypeface();

		audioText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAudioTextClicked(v);
			}
		});

		this.context = context;
		this.listener = listener;
	}

	/**
	 * Percent played, in integer math: 50000 ms of 200000 ms gives 50000 * 100 / 200000 = 25.
	 */
	private void updateProgress() {

		int duration = MediaPlayerComponent.getInstance().getDuration();
		int currentDuration = MediaPlayerComponent.getInstance().getCurrentPosition();

		int progress = 0;

		if (duration > 0) { // Prevent ArithmeticException of DivideByZero
			progress = (currentDuration * 100 / duration);
		}
		progressBar.setProgress(progress);
	}

	private void refreshElapsedTime(int position) {

		try {

			// When the bot is inactive but the player still reports playing, the bubble is reset
			// to its stopped look instead of showing a position.
			if (!isAudioActive() && !isPlayerIdle()) {
				resetAudioBubbleUI(position);
				return;
			}

			String timeRemaining = TimeUtils
					.formatMinutesSeconds(MediaPlayerComponent.getInstance()
							.getCurrentPosition());
			elapsedText.setText(timeRemaining);

		} catch (Exception e) {
			resetAudioBubbleUI(position);
		}
	}

	/**
	 * Reads the clip length from the metadata of audioUrl. If there is no duration or the source
	 * cannot be opened, the exception is printed and the field keeps its earlier text; the
	 * retriever is released in every case.
	 */
	private void showAudioDuration() {

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(audioUrl);
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			long timeInMillisec = Long.parseLong(time != null ? time : "");

			String timeRemaining = TimeUtils
					.formatMinutesSeconds(timeInMillisec);
			elapsedText.setText(timeRemaining);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startProgressUpdates() {

		// Replaces any earlier handler with a fresh one; the runnable keeps itself going after
		// this first post.
		handler = new Handler(Looper.getMainLooper());
		handler.post(progressUpdater);
	}

	/**
	 * Passes position 0 to the listener, not the adapter position; without a listener the tap does
	 * nothing.
	 */
	private void onAudioTextClicked(View view) {

		if (listener != null) {
			listener.onItemClick(view, AudioBotViewHolder.this, 0);
		}
	}

	private boolean isPlayerIdle() {
		return !MediaPlayerComponent.getInstance().isPlaying();
	}

	/**
	 * Reads BotStateManager's bot-active flag, not the player; isPlayerIdle is the check that
	 * reads the player.
	 */
	private boolean isAudioActive() {
		return BotStateManager.getInstance().isBotActive();
	}

	/**
	 * Shows caption, divider and description together and renders the translated text as HTML. A
	 * non-blank font type x loads fonts/x.ttf from assets; otherwise captionTypeface is restored.
	 */
	public void bindTranslation(BubbleTranslation bubbleTranslation) {
		captionText.setVisibility(View.VISIBLE);
		botBubbleDivider.setVisibility(View.VISIBLE);
		translatedToText.setVisibility(View.VISIBLE);

		String translatedText = bubbleTranslation.getTranslatedText();
		captionText.setText(Html.fromHtml(translatedText));
		if (StringUtils.isNotBlank(bubbleTranslation.getFontType())) {
			Typeface fontType = FontLoader.loadTypeface(context.getAssets(),
                    "fonts/" + bubbleTranslation.getFontType() + ".ttf");
			captionText.setTypeface(fontType);
		} else {
			captionText.setTypeface(captionTypeface);
		}
		translatedToText.setText(bubbleTranslation.getTranslationDescription());
	}

	public void setAudioPath(String audioPath) {
		this.audioUrl = audioPath;
	}

	void showPlayingState() {

		playButton.setImageResource(R.drawable.chat_audiopause_normal);

		startProgressUpdates();
	}

	public void bind(BotChatConversation item, int musicActiveTag) {

		// A null state counts as stopped, so the switch never receives null.
		if (item.getAudioPlayState() == null) {
			item.setAudioPlayState(BotStateManager.PlaybackState.STOPPED);
		}

		progressBar.setTag(musicActiveTag);

		if (item.isOfBot()) {
			conversationLayout.setGravity(Gravity.LEFT);
			bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
		}
		else {
			conversationLayout.setGravity(Gravity.RIGHT);
			bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_right);
            // Only user bubbles force the translation area hidden; bot bubbles keep whatever
            // earlier translation calls set.
            hideTranslation();
		}

		switch (item.getAudioPlayState()) {
		case PLAYING:

			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}

			showPlayingState();

			break;

		// Shows the play icon and the player's frozen progress and position without starting
		// updates.
		case PAUSED:

			playButton.setImageResource(R.drawable.chat_audioplay_normal);

			updateProgress();

			refreshElapsedTime(musicActiveTag);
			break;

		case STOPPED:
			resetAudioBubbleUI(musicActiveTag);

			break;

		default:
			break;
		}
	}

    public void showLoadingTranslation() {
        captionText.setVisibility(View.GONE);
        botBubbleDivider.setVisibility(View.VISIBLE);
        translatedToText.setVisibility(View.VISIBLE);
        translatedToText.setText("Loading...");
    }

	@Override
	public void onClick(View v) {

		// The play button's tag must hold this bubble's Integer position.
		int position = (Integer) v.getTag();

		Logger.log(Log.DEBUG, "AudioBotViewHolder",
				"onClick: " + BotStateManager.getInstance().getState());

		if (!BotStateManager.getInstance().isBotActive()) {

			handlePlay(position);

		} else if (BotStateManager.getInstance().getState() == position) {

			// This bubble owns the player, so the tap toggles it.
			if (isAudioActive()) {
				handlePause(position);
			} else {
				handlePlay(position);
			}

		} else {
			// Another position owns the player. This holder's controls are reset, with the stored
			// position going only to the event log, before playback moves here.
			resetAudioBubbleUI(BotStateManager.getInstance().getState());
			handlePlay(position);
		}

	}
	void handlePause(int id) {
		Logger.log(Log.DEBUG, "AudioBotViewHolder", "handlePause");
		MediaPlayerComponent.getInstance().pause();

		playButton.setImageResource(R.drawable.chat_audioplay_normal);

		EventLogger.notifyEvent(8, 270, id);
	}

	/**
	 * Sets playback-requested on the chat screen before the cache check, so the flag is set even
	 * when the method returns early. The context must be that screen for the cast. Otherwise this
	 * position becomes the owner before the player starts audioUrl.
	 */
	void handlePlay(int id) {
		Logger.log(Log.DEBUG, "AudioBotViewHolder", "handlePlay");

		((ScrBotChatConversation) context).setAudioPlaybackRequested(true);

		if (BotStateManager.getInstance().isCachePending()) {
			UiUtils.showToastResource(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
			return;
		}

		BotStateManager.getInstance().setState(id);
		MediaPlayerComponent.getInstance().play(audioUrl);

		EventLogger.notifyEvent(8, 269, id);
	}

	/**
	 * Stops the progress loop on the current handler, shows the play icon, zeroes the bar and
	 * shows the full clip length; id reaches only the event log.
	 */
	void resetAudioBubbleUI(int id) {

		Logger.log(Log.DEBUG, "AudioBotViewHolder", "resetAudioBubbleUI");

		if (handler != null) {
			handler.removeCallbacks(progressUpdater);
		}

		playButton.setImageResource(R.drawable.chat_audioplay_normal);

		progressBar.setProgress(0);
			showAudioDuration();

		EventLogger.notifyEvent(8, 271, id);
	}

	public void hideTranslation() {
		captionText.setVisibility(View.GONE);
		botBubbleDivider.setVisibility(View.GONE);
		translatedToText.setVisibility(View.GONE);
	}

	/**
	 * -1 is the tag value treated as no active position.
	 */
	private boolean isInvalidPosition(int position) {
		return position == -1;
	}
}
