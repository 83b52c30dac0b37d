package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotStateManager;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.types.DownloadState;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.io.File;
import java.util.Arrays;

/**
 * Plays, discards or sends one recorded response. It listens on event channel 4 from onAttach
 * until onDetach. The host must be a ScrBotChatConversation, because several paths cast hostActivity to
 * it.
 */
public class BotAudioResponseFragment extends Fragment implements View.OnClickListener, EventListener {

	/* Constants */
	private static final String TAG = "FrgAudioResponse";

	/* Data */
	String formattedDuration = null;

	/* Handlers */
	Handler delayHandler = new Handler();
	Handler progressHandler;

	/* UI */
	ImageView sendButton;
	ImageView retryButton;
	Button playButton;
	Activity hostActivity;
	String durationMillisText;

	/* Operational Data */
	BotChatConversation conversation;
	int responseIndex;

	/* State Tracking */
	BotStateManager.PlaybackState playerState = BotStateManager.PlaybackState.STOPPED;

	/**
	 * The current record id
	 */
	private long recordId = -1;

	/**
	 * Unregister event notifier
	 */
	private void unregisterEventListener() {
		EventCenter.getInstance().getChannel(4)
				.unregister(this);
	}

	/**
	 * Register event notifier
	 */
	private void registerEventListener() {
		// This registration is paired with the unregister call in onDetach. Without it the fragment
		// keeps receiving events after it is torn down.
		EventCenter.getInstance().getChannel(4)
				.register(this, 1000);
	}

	/**
	 * Start playback of the recording.
	 */
	private void startPlayback() {
		/* Get file from media URL */
		String mediaUrl = conversation.getMediaUrl();

		/* Assuming Play Succeeds */
		playerState = BotStateManager.PlaybackState.PLAYING;

		/* Prepare Main Media Player */
		if (!StringUtils.isEmpty(mediaUrl)) {
			MediaPlayerComponent.getInstance()
					.play(mediaUrl);
			// A new main-looper handler is made for each playback. stopProgressUpdates only
			// removes callbacks from the most recent one.
			progressHandler = new Handler(Looper.getMainLooper());
			progressHandler.post(progressUpdater);
		}
	}

	/**
	 * Update play label with duration text
	 */
	private void updatePlayLabel(String formattedString) {
		// The label reads "<play or pause text> (<time>)". The state is checked again below to
		// pick the matching background and colour.
		// Fragment resource lookups throw IllegalStateException when the fragment is detached.
		// That is logged and the label is left as it was.
		try {
			String labelString = (MediaPlayerComponent.getInstance()
					.isPlaying() ? getString(R.string.lbl_pause) : BotController.getResString(R.string.lbl_play)) + " (" + formattedString + ")";
			if (MediaPlayerComponent.getInstance()
					.isPlaying()) {
				playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.response_record_selector));
				playButton.setTextColor(getResources().getColor(R.color.white));
			} else {
				playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.record_options_background_selector));
				playButton.setTextColor(getResources().getColor(R.color.primary));
			}
			playButton.setText(labelString);
		} catch (IllegalStateException e) {
			Logger.log(Log.ERROR, TAG, "Record Preview Illegal state");
		}
	}

	/**
	 * Load the duration of the audio file
	 */
	private void loadDuration(String filePath) {
		/* Initialize metadata retriever */
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		// Any failure here, such as a bad path or unreadable metadata, is only logged.
		// formattedDuration then keeps its earlier value.
		try {
			/* Load audio file */
			metaRetriever.setDataSource(filePath);
			/* Extract Data */
			durationMillisText = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A missing duration becomes "", which Long.parseLong rejects, so the exception path
			// is taken. A value such as "83000" parses to 83000 ms.
			formattedDuration = TimeUtils.formatMinutesSeconds(Long.parseLong(durationMillisText == null ? "" : durationMillisText));

			/* Show duration on play label */
			updatePlayLabel(formattedDuration);
		} catch (Exception e) {
			Logger.log(Log.ERROR, TAG, "RECORD BUBBLE EXCEPTION : " + e.getMessage());
		} finally {
			try {
				metaRetriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Cleanly stops progress updates
	 */
	private void stopProgressUpdates() {
		/* Remove Updates */
		if (progressHandler != null) {
			// Callbacks are removed before stopping, so the updater cannot run again against a
			// stopped player.
			progressHandler.removeCallbacks(progressUpdater);
		}

		playerState = BotStateManager.PlaybackState.STOPPED;
		MediaPlayerComponent.getInstance()
				.stop();
	}

	/**
	 * Updates the progress text for the current playback position
	 */
	private Runnable progressUpdater = new Runnable() {
		// While playing, this reschedules itself every 1000 ms. When paused, it shows the position
		// once without rescheduling. Otherwise it resets to the full duration. While the bot is
		// active it returns without rescheduling, which ends the loop.
		@Override
		public void run() {
			/* Skip updates while the bot is active */
			if (BotStateManager.getInstance()
					.isBotActive()) {
				return;
			}

			if (MediaPlayerComponent.getInstance()
					.isPlaying()) {
				/* Schedule Next Update */
				progressHandler.postDelayed(progressUpdater, 1000);
				updatePlayLabel(TimeUtils.formatMinutesSeconds(MediaPlayerComponent.getInstance()
						.getCurrentPosition()));
			} else {
				/* Check Paused */
				if (playerState == BotStateManager.PlaybackState.PAUSED) {
					updatePlayLabel(TimeUtils.formatMinutesSeconds(MediaPlayerComponent.getInstance()
							.getCurrentPosition()));
				} else {
					stopPlayback();
				}
			}
		}
	};

	//============================================
	// LIFECYCLE
	//============================================
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the context is not an Activity.
		hostActivity = (Activity) context;
		registerEventListener();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		/* Setup Root View */
		View rootView = inflater.inflate(R.layout.chat_botton_audio_options, container, false);

		/* Setup View Holder */
		retryButton = (ImageView) rootView.findViewById(R.id.ivBotRecordRetry);
		sendButton = (ImageView) rootView.findViewById(R.id.ivBotRecordSend);
		playButton = (Button) rootView.findViewById(R.id.btnBotRecordPlay);

		/* Initialize Listeners */
		retryButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		/* Return View */
		return rootView;
	}

	/**
	 * This undoes the registration made in onAttach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		unregisterEventListener();
		if (progressHandler != null) {
			progressHandler.removeCallbacks(progressUpdater);
		}
	}

	//============================================
	// EVENTS
	//============================================
	@Override
	public int eventNotify(int smiId, @Nullable Object object) {
		/* Handle Message Received */
		if (smiId == 256) {
			/* Notify User */
			UiUtils.showToastResource(R.string.msg_something_went_wrong_try_again, Toast.LENGTH_SHORT);

			/* Set Pending Variable */
			BotStateManager.getInstance()
					.setCachePending(false);

			/* Discard Recording */
			deleteRecording();
		}
		// The same value, 2, is returned whether or not the event was handled.
		return 2;
	}

	/**
	 * Make view disappear and notify host activity
	 */
	public void deleteRecording() {
		((ScrBotChatConversation) hostActivity).updateRecordingState(false);

		/* Delete Recorded Audio File */
		if (conversation != null) {
			/* Get file from media URL */
			String mediaUrl = conversation.getMediaUrl();

			// The media URL is treated as a local file path. The result of delete is ignored.
			File file = new File(mediaUrl);
			file.delete();
		}

		/* Reset Operational Data */
		resetPlayer();

		/* Notify Activity */
		((ScrBotChatConversation) hostActivity).onRecordingDiscarded();
	}

	/**
	 * Resets player status, labels and clears data
	 */
	public void resetPlayer() {
		// -1 is the same value the field starts with.
		recordId = -1;
		if (getView() != null) {
			getView().setVisibility(View.GONE);
		}
		stopProgressUpdates();
		// The conversation is cleared last, after playback and progress updates have stopped.
		conversation = null;
	}

	public void refreshDisplay() {
		stopProgressUpdates();
		// If no duration was ever loaded, formattedDuration is null and the label shows "null" in
		// the parentheses.
		updatePlayLabel(formattedDuration);
	}

	public void stopPlayback() {
		playerState = BotStateManager.PlaybackState.STOPPED;
		refreshDisplay();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBotRecordPlay: {
				if (BotStateManager.getInstance()
						.isBotActive()) {
					// When the bot is active, the host's recording state is cleared before
					// playback starts.
					playerState = BotStateManager.PlaybackState.PLAYING;
					/* Notify Activity */
					((ScrBotChatConversation) hostActivity).updateRecordingState(false);
					startPlayback();
				} else if (BotStateManager.getInstance()
						.isBotInactive()) {
					// Marking the state PAUSED makes the updater show the current position instead
					// of resetting the label.
					playerState = BotStateManager.PlaybackState.PAUSED;
					MediaPlayerComponent.getInstance()
							.pause();
				} else {
					playerState = BotStateManager.PlaybackState.PLAYING;
					startPlayback();
				}
				break;
			}

			case R.id.ivBotRecordRetry: {
				deleteRecording();
				break;
			}

			case R.id.ivBotRecordSend: {
				// Sending marks the media as in progress and posts the conversation. The action
				// payload follows after 1500 ms.
				conversation.setMediaDownloadState(DownloadState.IN_PROGRESS);

				EventLogger.notifyEvent(16, 264, Arrays.asList(conversation, true));

				// recordId is captured here because resetPlayer below sets it to -1 before the
				// delayed post runs.
				final long savedRecordId = recordId;

				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						EventLogger.notifyEvent(16, 281, new ActionPayload(responseIndex, savedRecordId));
					}
				}, 1500);

				/* Detach Recording Layout */
				resetPlayer();

				break;
			}
		}
	}

	//============================================
	// UTILITIES
	//============================================
	/**
	 * Set attached resource
	 */
	public void setConversation(BotChatConversation conversation, int responseIndex) {
		this.conversation = conversation;
		// conversation must not be null. Its duration is loaded before responseIndex is stored.
		loadDuration(this.conversation.getMediaUrl());
		this.responseIndex = responseIndex;
	}

	/**
	 * Set the attached record id
	 */
	public void setRecordId(long id) {
		this.recordId = id;
	}

	/**
	 * Immutable pair of response index and record id, posted after a send.
	 */
	class ActionPayload {

		private final int index;

		private final long recordId;

		public ActionPayload(int index, long recordId) {
			this.index = index;
			this.recordId = recordId;
		}

		public int getIndex() {
			return index;
		}

		public long getRecordId() {
			return recordId;
		}
	}
}
